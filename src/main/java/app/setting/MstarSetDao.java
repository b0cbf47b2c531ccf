package app.setting;

import app.camera.DeviceController;
import app.log.Logger;

import java.io.File;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MSTAR01 settings, read from the menu files DeviceInfoTool downloaded into its local dir (all
 * UTF-8 text):
 * <pre>
 * user_menus_mode_normal_rec, _slowly_rec, _loop_rec, _timelapse_rec, _normal_pic, _auto_pic,
 * _continue_pic, _timing_pic
 *                     one menu per mode: one line per setting, tag=type,label0|label1|...
 *                     type 0 list, 1 on/off (labels Off|On), 2 item (no labels: "tag=2,")
 *                     e.g. op_photo_resolution=0,16M|12M|8M
 * user_menus_setting  the camera's system menu (the probe file), the same lines; its op_time,
 *                     op_format and op_system_reset are actions: value 1 does it
 * strings             the names: one line per setting, tag=name; a tag it lacks shows as the tag
 * </pre>
 * getSetList() is grouped like V316's: nine JSONArrays, 0-7 the mode menus in the order above
 * (app modes 0-3 and 5-8), 8 the system menu. A setting's value is an index into its labels.
 */
public class MstarSetDao implements SetDao {
    private final String TAG = "WeltaNexDao_MSTAR01";
    private static final String[] MENUS = {"user_menus_mode_normal_rec", "user_menus_mode_slowly_rec",
            "user_menus_mode_loop_rec", "user_menus_mode_timelapse_rec", "user_menus_mode_normal_pic",
            "user_menus_mode_auto_pic", "user_menus_mode_continue_pic", "user_menus_mode_timing_pic",
            "user_menus_setting"};
    private DeviceController context;
    private JSONArray setList = new JSONArray();

    public MstarSetDao(DeviceController context) {
        this.context = context;
    }

    /**
     * Reads the files at once, so the list is complete when SetTool announces it.
     */
    @Override
    public void loadSets() {
        String dir = context.deviceInfo.getLocalDir() + File.separator;
        Map<String, String> names = MenuFile.names(dir + "strings");
        JSONArray list = new JSONArray();
        for (String menu : MENUS) {
            list.put(MenuFile.menu(dir + menu, names));
        }
        this.setList = list;
        Logger.log(TAG, "loadSets() groups:" + setList.length());
    }

    @Override
    public JSONArray getSetList() {
        return this.setList;
    }

    @Override
    public JSONObject getSetItem(String tag) {
        return MenuFile.find(setList, tag);
    }

    @Override
    public String getSetValue(String tag, int index) {
        return MenuFile.value(getSetItem(tag), index);
    }
}
