/*
 * Stand-in for the text files a camera's firmware holds: the probe and version files that DeviceInfoTool parses and
 * the setting menus and names that the app's SetDaos (app.setting.V3SetDao, V316SetDao, MstarSetDao) read,
 * in the formats written at the top of those classes. CameraWebServer serves them; the native bridge stand-in
 * (stubs/com/lanterel/api/v.java) keeps its V316 tables by V316 below, so both cameras agree.
 *
 * An item is {tag, English name, type (0 list, 1 on/off, 2 item), value label 0, value label 1, ...}; its
 * value count is item.length - 3, and a setting's value is an index into its labels. The camera has one
 * language: every language file, whatever locale it is named for, holds the English names below.
 */
package standin;

public final class CameraMenus {
    private CameraMenus() {
    }

    /** The V3 model: DeviceController reads the dual-sensor config (ConfigV3Resp) for it. */
    public static final String V3_PRODUCT = "T24007.V1.0";
    public static final String V316_PRODUCT = "SDV316";

    private static final String[] OFF_ON = {"Off", "On"};

    /** V3: one flat list (menu.cfg). */
    public static final String[][] V3 = {
            {"video_resolution", "Video resolution", "0", "4K 30fps", "2.7K 30fps", "1080P 60fps", "1080P 30fps", "720P 60fps"},
            {"video_slowp", "Slow motion resolution", "0", "1080P 120fps", "720P 240fps"},
            {"video_time_length", "Loop recording", "0", "Off", "1 min", "3 min", "5 min"},
            {"video_delayp", "Time-lapse interval", "0", "Off", "1 s", "2 s", "5 s", "10 s", "30 s", "60 s"},
            {"photo_resolution", "Photo resolution", "0", "16M", "12M", "8M", "5M"},
            {"Time_take_photos", "Self-timer", "0", "Off", "3 s", "5 s", "10 s"},
            {"Automatically_take_pictures", "Auto photo interval", "0", "Off", "3 s", "10 s", "15 s", "30 s"},
            {"Motion_pictures", "Burst", "0", "Off", "3 photos", "5 photos", "10 photos"},
            {"record_sound", "Record sound", "1", "Off", "On"},
            {"exposure", "Exposure", "0", "-2", "-1", "0", "+1", "+2"},
            {"white_balance", "White balance", "0", "Auto", "Daylight", "Cloudy", "Tungsten", "Fluorescent"},
            {"light_freq", "Light frequency", "0", "50Hz", "60Hz"},
            {"Image_rotation", "Image rotation", "1", "Off", "On"},
            {"LED_lights", "Indicator light", "1", "Off", "On"},
            {"screen_switch", "Screen saver", "0", "Off", "1 min", "3 min", "5 min"},
            {"time_water_mark", "Date stamp", "1", "Off", "On"},
            {"video_open_ctl", "Lens", "0", "Single lens", "Dual lens"},
            {"wifionoff", "Wi-Fi", "1", "Off", "On"},
            {"date_time", "Sync time", "2"},
            {"tfcard_info", "Memory card", "2"},
            {"format", "Format card", "2"},
            {"reset", "Factory reset", "2"},
    };

    /**
     * V316: nine tables, 0-7 one per device mode (0 video, 1 slow motion, 2 loop, 3 time-lapse, 4 photo, 5 auto
     * photo, 6 burst, 7 self-timer), 8 the system table (setting_keys.xml). Slot = item index: slot 0 is the
     * mode's resolution, slot 1 its timing setting.
     */
    public static final String[][][] V316 = {
            {{"ml_record_resolution", "Video resolution", "0", "4K 30fps", "2.7K 30fps", "1080P 60fps", "1080P 30fps", "720P 60fps"}},
            {{"ml_record_slowmotion", "Slow motion resolution", "0", "1080P 120fps", "720P 240fps"}},
            {{"ml_record_resolution", "Video resolution", "0", "4K 30fps", "2.7K 30fps", "1080P 60fps", "1080P 30fps", "720P 60fps"},
                    {"ml_record_length", "Loop length", "0", "1 min", "3 min", "5 min"}},
            {{"ml_timelapse_resolution", "Time-lapse resolution", "0", "4K", "2.7K", "1080P"},
                    {"ml_record_interval", "Time-lapse interval", "0", "1 s", "2 s", "5 s", "10 s", "30 s", "60 s"}},
            {{"ml_photo_resolution", "Photo resolution", "0", "16M", "12M", "8M", "5M"}},
            {{"ml_photo_resolution", "Photo resolution", "0", "16M", "12M", "8M", "5M"},
                    {"ml_photo_interval", "Auto photo interval", "0", "3 s", "10 s", "15 s", "30 s"}},
            {{"ml_photo_resolution", "Photo resolution", "0", "16M", "12M", "8M", "5M"},
                    {"ml_photo_freq", "Burst", "0", "3 photos", "5 photos", "10 photos"}},
            {{"ml_photo_resolution", "Photo resolution", "0", "16M", "12M", "8M", "5M"},
                    {"ml_photo_countdown", "Self-timer", "0", "3 s", "5 s", "10 s"}},
            {{"ml_device_time_config", "Sync time", "2"},
                    {"ml_device_wireless", "Wi-Fi", "1", "Off", "On"},
                    {"ml_device_beep", "Key sound", "1", "Off", "On"},
                    {"ml_device_screensaver", "Screen saver", "0", "Off", "1 min", "3 min", "5 min"},
                    {"tfcard_info", "Memory card", "2"},
                    {"ml_device_format", "Format card", "2"},
                    {"ml_device_resetfactory", "Factory reset", "2"}},
    };

    /** MSTAR01's menu files, in DeviceInfoTool's order (the device modes of V316 above). */
    public static final String[] MSTAR01_MODES = {"normal_rec", "slowly_rec", "loop_rec", "timelapse_rec",
            "normal_pic", "auto_pic", "continue_pic", "timing_pic"};

    /**
     * MSTAR01: MSTAR01[i] is the menu user_menus_mode_MSTAR01_MODES[i], MSTAR01[8] the menu user_menus_setting. The
     * op_ items of the setting menu are actions: choosing value 1 does it.
     */
    public static final String[][][] MSTAR01 = {
            {{"op_video_resolution", "Video resolution", "0", "4K 30fps", "2.7K 30fps", "1080P 60fps", "1080P 30fps", "720P 60fps"}},
            {{"op_slow_resolution", "Slow motion resolution", "0", "1080P 120fps", "720P 240fps"}},
            {{"op_video_resolution", "Video resolution", "0", "4K 30fps", "2.7K 30fps", "1080P 60fps", "1080P 30fps", "720P 60fps"},
                    {"op_loop_length", "Loop length", "0", "1 min", "3 min", "5 min"}},
            {{"op_video_resolution", "Video resolution", "0", "4K 30fps", "2.7K 30fps", "1080P 60fps", "1080P 30fps", "720P 60fps"},
                    {"op_lapse_interval", "Time-lapse interval", "0", "1 s", "2 s", "5 s", "10 s", "30 s", "60 s"}},
            {{"op_photo_resolution", "Photo resolution", "0", "16M", "12M", "8M", "5M"}},
            {{"op_photo_resolution", "Photo resolution", "0", "16M", "12M", "8M", "5M"},
                    {"op_auto_interval", "Auto photo interval", "0", "3 s", "10 s", "15 s", "30 s"}},
            {{"op_photo_resolution", "Photo resolution", "0", "16M", "12M", "8M", "5M"},
                    {"op_burst_count", "Burst", "0", "3 photos", "5 photos", "10 photos"}},
            {{"op_photo_resolution", "Photo resolution", "0", "16M", "12M", "8M", "5M"},
                    {"op_timer_delay", "Self-timer", "0", "3 s", "5 s", "10 s"}},
            {{"op_record_sound", "Record sound", "1", "Off", "On"},
                    {"op_white_balance", "White balance", "0", "Auto", "Daylight", "Cloudy", "Tungsten", "Fluorescent"},
                    {"op_time", "Sync time", "0", "Cancel", "Sync"},
                    {"op_format", "Format card", "0", "Cancel", "Format"},
                    {"op_system_reset", "Factory reset", "0", "Cancel", "Reset"}},
    };

    // ---- the files ----

    /** V3 menu.cfg and the MSTAR01 menus: one line per item, tag=type,label|label|... */
    public static String menu(String[][] items) {
        StringBuilder sb = new StringBuilder();
        for (String[] item : items) {
            sb.append(item[0]).append('=').append(item[2]).append(',');
            for (int i = 3; i < item.length; i++) {
                sb.append(i > 3 ? "|" : "").append(item[i]);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** V3 language files and MSTAR01 strings: one line per tag, tag=name. */
    public static String names(String[][]... groups) {
        StringBuilder sb = new StringBuilder();
        for (String[][] items : groups) {
            for (String[] item : items) {
                sb.append(item[0]).append('=').append(item[1]).append('\n');
            }
        }
        return sb.toString();
    }

    /** V316 setting_keys.xml. */
    public static String v316Keys() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<settings>\n");
        for (int g = 0; g < V316.length; g++) {
            sb.append("<group id=\"").append(g).append("\">\n");
            for (String[] item : V316[g]) {
                sb.append("<item tag=\"").append(item[0]).append("\" type=\"").append(item[2]).append("\">");
                for (int i = 3; i < item.length; i++) {
                    sb.append("<value>").append(item[i]).append("</value>");
                }
                sb.append("</item>\n");
            }
            sb.append("</group>\n");
        }
        return sb.append("</settings>\n").toString();
    }

    /** V316 language files (zh-EN.xml and the locale's file). */
    public static String v316Names() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<strings>\n");
        for (String[][] items : V316) {
            for (String[] item : items) {
                sb.append("<string tag=\"").append(item[0]).append("\">").append(item[1]).append("</string>\n");
            }
        }
        return sb.append("</strings>\n").toString();
    }

    public static String v3BuildProp() {
        return "ro.build.user=standin\nro.build.date.utc=1704067200\n";
    }

    public static String v3Cfg() {
        return "software_version=1.0.0\nproduct_type=" + V3_PRODUCT + "\nupdated=2024-01-01\nManufacturer=Stand-in\n";
    }

    public static String v316BuildInfo() {
        return "build_info = {\n    build_time = \"2024-01-01 00:00:00\",\n    build_by_who = \"standin\",\n}\n";
    }

    public static String v316NetConfig() {
        return "net_config = {\n    producttype = \"" + V316_PRODUCT + "\",\n    softwareversion = \"1.0.0\",\n"
                + "    updated = \"2024-01-01\",\n    manufacturer = \"Stand-in\",\n}\n";
    }
}
