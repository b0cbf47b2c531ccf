/*
 * Holds a camera settings catalogue in two language versions, English and Chinese, plus nine tag
 * lists that choose which settings each mode shows. Each catalogue entry pairs a tag with a
 * display name, a type and two arrays: valuetag holds the raw value that is stored or sent, and
 * values holds the label shown at the same index. A caller picks a catalogue by language, picks a
 * list from settingTagLists, and looks up each listed tag in that catalogue. Both catalogues have
 * the same tags in the same order with identical valuetag arrays, so a lookup gives the same raw
 * values in either language.
 */
package app.camera2;

/**
 * Declared abstract and holding only static members, so it is never instantiated directly and
 * everything is reached through the class name. No field is final, so any code can replace a
 * catalogue string or a tag list at run time.
 */
public abstract class CameraSettingTags {
    /**
     * In entries with type 0, valuetag and values have equal lengths, and index i of one labels
     * index i of the other. For example, in burst_number the raw value 5 sits at index 1 and shows
     * as '7 photos'. Entries with type 2 carry empty arrays. Raw values mix strings such as
     * '1920x1080 60' with integers. The text uses single quotes, which strict JSON rejects, so the
     * parser must accept that quoting. To add a choice, add it to both arrays at the same
     * position.
     */
    public static String englishSettingsJson =
            "[" +
            "{'tag': 'video_size', 'name': 'Video size', 'type': 0, 'valuetag': ['5120x2880 60', '5120x2880 30', '3840x2160 60', '3840x2160 30', '2704x1520 60', '2704x1520 30', '1920x1080 120', '1920x1080 60', '1920x1080 30', '1280x720 240', '1280x720 120', '1280x720 60'], 'values': ['5K / 60fps', '5K / 30fps', '4K / 60fps', '4K / 30fps', '2.7K / 60fps', '2.7K / 30fps', '1080P / 120fps', '1080P / 60fps', '1080P / 30fps', '720P / 240fps', '720P / 120fps', '720P / 60fps']}, " +
            "{'tag': 'video_size_slow', 'name': 'Video size', 'type': 0, 'valuetag': ['3840x2160 60', '2704x1520 60', '1920x1080 60', '1280x720 120', '1280x720 60'], 'values': ['4K / 60fps', '2.7K / 60fps', '1080P / 60fps', '720P / 120fps', '720P / 60fps']}, " +
            "{'tag': 'video_file_length', 'name': 'Loop recording', 'type': 0, 'valuetag': [60, 180, 300], 'values': ['1Min', '3Min', '5Min']}, " +
            "{'tag': 'image_stabilization', 'name': 'Image stabilization', 'type': 0, 'valuetag': [0, 1], 'values': ['OFF', 'ON']}, " +
            "{'tag': 'wind_noise_reduction', 'name': 'Wind Noise Reduction', 'type': 0, 'valuetag': [0, 1], 'values': ['off', 'on']}, " +
            "{'tag': 'fast_motion', 'name': 'Fast motion', 'type': 0, 'valuetag': [2, 4, 6, 10, 15], 'values': ['2x', '4x', '6x', '10x', '15x']}, " +
            "{'tag': 'video_timelapse_interval', 'name': 'Timelapse', 'type': 0, 'valuetag': [1, 3, 5, 10, 30, 60], 'values': ['1s', '3s', '5s', '10s', '30s', '60s']}, " +
            "{'tag': 'video_timelapse_duration', 'name': 'Timelapse duration', 'type': 0, 'valuetag': [65535, 5, 10, 15, 20, 30, 60], 'values': ['Unlimited', '5 min', '10 min', '15 min', '20 min', '30 min', '60 min']}, " +
            "{'tag': 'photo_timelapse_interval', 'name': 'Interval', 'type': 0, 'valuetag': [3, 5, 10, 30, 60], 'values': ['3s', '5s', '10s', '30s', '60s']}, " +
            "{'tag': 'photo_timelapse_duration', 'name': 'Duration', 'type': 0, 'valuetag': [65535, 5, 10, 15, 20, 30, 60], 'values': ['Unlimited', '5 min', '10 min', '15 min', '20 min', '30 min', '60 min']}, " +
            "{'tag': 'image_size', 'name': 'Photo Resolution', 'type': 0, 'valuetag': ['5120x3840', '4640x3480', '4320x3240', '3648x2736', '3264x2448', '2592x1944', '1600x1200'], 'values': ['20MP', '16MP', '14MP', '10MP', '8MP', '5MP', '2MP']}, " +
            "{'tag': 'capture_delay', 'name': 'Self-timer', 'type': 0, 'valuetag': [2000, 5000, 10000], 'values': ['2S', '5S', '10S']}, " +
            "{'tag': 'burst_number', 'name': 'Photo Burst', 'type': 0, 'valuetag': [2, 5, 6, 7], 'values': ['3 photos', '7 photos', '15 photos', '30 photos']}, " +
            "{'tag': 'exposure_compensation', 'name': 'EV', 'type': 0, 'valuetag': [-2147483646, -2147483647, 0, 1, 2], 'values': ['-2.0', '-1.0', '0.0', '+1.0', '+2.0']}, " +
            "{'tag': 'white_balance', 'name': 'WB', 'type': 0, 'valuetag': [1, 2, 3, 4, 5], 'values': ['Auto', 'Daylight', 'Shade', 'Tungsten Light', 'Fluorescent']}, " +
            "{'tag': 'date_stamp', 'name': 'Date Stamp', 'type': 0, 'valuetag': [1, 2, 3], 'values': ['OFF', 'Date', 'Date and time']}, " +
            "{'tag': 'light_frequency', 'name': 'Frequency', 'type': 0, 'valuetag': [0, 1], 'values': ['50HZ', '60HZ']}, " +
            "{'tag': 'screen_saver', 'name': 'Screen saver', 'type': 0, 'valuetag': [0, 60, 180, 300], 'values': ['OFF', '1 Min', '3 Min', '5 Min']}, " +
            "{'tag': 'format', 'name': 'Format Camera', 'type': 2, 'valuetag': [], 'values': []}, " +
            "{'tag': 'app_ver', 'name': 'App Version', 'type': 2, 'valuetag': [], 'values': []}, " +
            "{'tag': 'product_name', 'name': 'Product Name', 'type': 2, 'valuetag': [], 'values': []}, " +
            "{'tag': 'fw_ver', 'name': 'FW Version', 'type': 2, 'valuetag': [], 'values': []}" +
            "]";

    /**
     * Matches the English catalogue entry for entry, with the same tags, types and valuetag
     * arrays; only name and values are translated. A change to a tag or a raw value here must also
     * be made in the English string. Otherwise the two languages show or send different choices
     * for the same setting.
     */
    public static String chineseSettingsJson =
            "[" +
            "{'tag': 'video_size', 'name': '视频尺寸', 'type': 0, 'valuetag': ['5120x2880 60', '5120x2880 30', '3840x2160 60', '3840x2160 30', '2704x1520 60', '2704x1520 30', '1920x1080 120', '1920x1080 60', '1920x1080 30', '1280x720 240', '1280x720 120', '1280x720 60'], 'values': ['5K / 60fps', '5K / 30fps', '4K / 60fps', '4K / 30fps', '2.7K / 60fps', '2.7K / 30fps', '1080P / 120fps', '1080P / 60fps', '1080P / 30fps', '720P / 240fps', '720P / 120fps', '720P / 60fps']}, " +
            "{'tag': 'video_size_slow', 'name': '视频尺寸', 'type': 0, 'valuetag': ['3840x2160 60', '2704x1520 60', '1920x1080 60', '1280x720 120', '1280x720 60'], 'values': ['4K / 60fps', '2.7K / 60fps', '1080P / 60fps', '720P / 120fps', '720P / 60fps']}, " +
            "{'tag': 'video_file_length', 'name': '循环时间', 'type': 0, 'valuetag': [60, 180, 300], 'values': ['1分钟', '3分钟', '5分钟']}, " +
            "{'tag': 'image_stabilization', 'name': '图像防抖', 'type': 0, 'valuetag': [0, 1], 'values': ['关', '开']}, " +
            "{'tag': 'wind_noise_reduction', 'name': '降噪', 'type': 0, 'valuetag': [0, 1], 'values': ['关', '开']}, " +
            "{'tag': 'fast_motion', 'name': '快录', 'type': 0, 'valuetag': [2, 4, 6, 10, 15], 'values': ['2x', '4x', '6x', '10x', '15x']}, " +
            "{'tag': 'video_timelapse_interval', 'name': '缩时间隔', 'type': 0, 'valuetag': [1, 3, 5, 10, 30, 60], 'values': ['1秒', '3秒', '5秒', '10秒', '30秒', '60秒']}, " +
            "{'tag': 'video_timelapse_duration', 'name': '缩时时长', 'type': 0, 'valuetag': [65535, 5, 10, 15, 20, 30, 60], 'values': ['无限制', '5分钟', '10分钟', '15分钟', '20分钟', '30分钟', '60分钟']}, " +
            "{'tag': 'photo_timelapse_interval', 'name': '时间间隔', 'type': 0, 'valuetag': [3, 5, 10, 30, 60], 'values': ['3秒', '5秒', '10秒', '30秒', '60秒']}, " +
            "{'tag': 'photo_timelapse_duration', 'name': '时长', 'type': 0, 'valuetag': [65535, 5, 10, 15, 20, 30, 60], 'values': ['无限制', '5分钟', '10分钟', '15分钟', '20分钟', '30分钟', '60分钟']}, " +
            "{'tag': 'image_size', 'name': '照片尺寸', 'type': 0, 'valuetag': ['5120x3840', '4640x3480', '4320x3240', '3648x2736', '3264x2448', '2592x1944', '1600x1200'], 'values': ['20MP', '16MP', '14MP', '10MP', '8MP', '5MP', '2MP']}, " +
            "{'tag': 'capture_delay', 'name': '延时拍照', 'type': 0, 'valuetag': [2000, 5000, 10000], 'values': ['2秒', '5秒', '10秒']}, " +
            "{'tag': 'burst_number', 'name': '连拍', 'type': 0, 'valuetag': [2, 5, 6, 7], 'values': ['3连拍', '7连拍', '15连拍', '30连拍']}, " +
            "{'tag': 'exposure_compensation', 'name': '曝光补偿', 'type': 0, 'valuetag': [-2147483646, -2147483647, 0, 1, 2], 'values': ['-2.0', '-1.0', '0.0', '+1.0', '+2.0']}, " +
            "{'tag': 'white_balance', 'name': '白平衡', 'type': 0, 'valuetag': [1, 2, 3, 4, 5], 'values': ['自动', '阳光', '多云', '白炽灯', '荧光灯']}, " +
            "{'tag': 'date_stamp', 'name': '日期戳记', 'type': 0, 'valuetag': [1, 2, 3], 'values': ['关闭', '日期', '时间和日期']}, " +
            "{'tag': 'light_frequency', 'name': '电源频率', 'type': 0, 'valuetag': [0, 1], 'values': ['50HZ', '60HZ']}, " +
            "{'tag': 'screen_saver', 'name': '自动熄屏', 'type': 0, 'valuetag': [0, 60, 180, 300], 'values': ['关闭', '1分钟', '3分钟', '5分钟']}, " +
            "{'tag': 'format', 'name': '格式化', 'type': 2, 'valuetag': [], 'values': []}, " +
            "{'tag': 'app_ver', 'name': '应用程序版本', 'type': 2, 'valuetag': [], 'values': []}, " +
            "{'tag': 'product_name', 'name': '产品名称', 'type': 2, 'valuetag': [], 'values': []}, " +
            "{'tag': 'fw_ver', 'name': '固件版本', 'type': 2, 'valuetag': [], 'values': []}" +
            "]";

    /**
     * Eleven tags: video_size with all twelve size choices, then image_stabilization and
     * wind_noise_reduction, then the tail shared by every list.
     */
    public static String[] videoModelTags;
    /**
     * Uses video_size_slow, which offers five of the twelve sizes, and leaves out
     * wind_noise_reduction; otherwise the same as videoModelTags.
     */
    public static String[] slowVideoModelTags;
    /**
     * The videoModelTags list with video_file_length inserted after video_size. Its raw values 60,
     * 180 and 300 show as 1, 3 and 5 minutes. With twelve tags it is the longest list.
     */
    public static String[] loopRecordingModelTags;
    /**
     * Swaps image_stabilization and wind_noise_reduction for video_timelapse_interval and
     * video_timelapse_duration. In the duration entry, raw value 65535 is the choice labelled
     * Unlimited.
     */
    public static String[] timelapseVideoModelTags;
    /**
     * Adds fast_motion after video_size and keeps image_stabilization, but drops
     * wind_noise_reduction.
     */
    public static String[] fastMotionModelTags;
    /**
     * Just image_size followed by the shared tail. With nine tags it is the shortest list.
     */
    public static String[] photoBasicModelTags;
    /**
     * Inserts photo_timelapse_interval and photo_timelapse_duration after image_size. These
     * entries are separate from the video timelapse ones, and the photo interval has no 1 second
     * choice.
     */
    public static String[] photoTimelapseModelTags;
    /**
     * Adds burst_number after image_size. Its raw values 2, 5, 6 and 7 are not the photo counts;
     * the counts appear only in the paired labels.
     */
    public static String[] photoBurstModelTags;
    /**
     * Adds capture_delay after image_size, whose raw values 2000, 5000 and 10000 show as 2, 5 and
     * 10 seconds.
     */
    public static String[] photoSelfTimerModelTags;

    /**
     * Each element is created by an assignment expression, so a named field and its matching
     * element point to one array object. Static initializers run in text order, so the fields
     * above stay null until this line runs. Reassigning a named field later changes only that
     * field, while editing an array's contents shows through both references. Positions run from 0
     * for videoModelTags to 8 for photoSelfTimerModelTags, so code that indexes this table depends
     * on that order. Every list ends with exposure_compensation, white_balance, date_stamp,
     * light_frequency, screen_saver, format, product_name and fw_ver, so the lists differ only in
     * their leading tags.
     */
    public static String[][] settingTagLists ={
        videoModelTags = new String[]{
            "video_size",
            "image_stabilization",
            "wind_noise_reduction",
            "exposure_compensation",
            "white_balance",
            "date_stamp",
            "light_frequency",
            "screen_saver",
            "format",
            "product_name",
            "fw_ver"
        },
        slowVideoModelTags = new String[]{
            "video_size_slow",
            "image_stabilization",
            "exposure_compensation",
            "white_balance",
            "date_stamp",
            "light_frequency",
            "screen_saver",
            "format",
            "product_name",
            "fw_ver"
        },
        // loop rec
        loopRecordingModelTags = new String[]{
            "video_size",
            "video_file_length",
            "image_stabilization",
            "wind_noise_reduction",
            "exposure_compensation",
            "white_balance",
            "date_stamp",
            "light_frequency",
            "screen_saver",
            "format",
            "product_name",
            "fw_ver"
        },
        // timelapse video
        timelapseVideoModelTags = new String[]{
            "video_size",
            "video_timelapse_interval",
            "video_timelapse_duration",
            "exposure_compensation",
            "white_balance",
            "date_stamp",
            "light_frequency",
            "screen_saver",
            "format",
            "product_name",
            "fw_ver"
        },
        fastMotionModelTags = new String[]{
            "video_size",
            "fast_motion",
            "image_stabilization",
            "exposure_compensation",
            "white_balance",
            "date_stamp",
            "light_frequency",
            "screen_saver",
            "format",
            "product_name",
            "fw_ver"
        },
        photoBasicModelTags = new String[]{
            "image_size",
            "exposure_compensation",
            "white_balance",
            "date_stamp",
            "light_frequency",
            "screen_saver",
            "format",
            "product_name",
            "fw_ver"
        },
        photoTimelapseModelTags = new String[]{
            "image_size",
            "photo_timelapse_interval",
            "photo_timelapse_duration",
            "exposure_compensation",
            "white_balance",
            "date_stamp",
            "light_frequency",
            "screen_saver",
            "format",
            "product_name",
            "fw_ver"
        },
        photoBurstModelTags = new String[]{
            "image_size",
            "burst_number",
            "exposure_compensation",
            "white_balance",
            "date_stamp",
            "light_frequency",
            "screen_saver",
            "format",
            "product_name",
            "fw_ver"
        },
        photoSelfTimerModelTags = new String[]{
            "image_size",
            "capture_delay",
            "exposure_compensation",
            "white_balance",
            "date_stamp",
            "light_frequency",
            "screen_saver",
            "format",
            "product_name",
            "fw_ver"
        }
    };
}
