package app.setting;

import app.camera.DeviceController;
import app.log.Logger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * V3 settings, one flat list in menu.cfg's order, read from the files DeviceInfoTool downloaded
 * into rootPath (all UTF-8 text):
 * <pre>
 * menu.cfg   one line per setting: tag=type,label0|label1|...
 *            type 0 list, 1 on/off (labels Off|On), 2 item (no labels: "tag=2,")
 *            e.g. video_resolution=0,4K 30fps|1080P 60fps|1080P 30fps
 * lang_v3    the names in the phone's language: one line per setting, tag=name
 *            e.g. video_resolution=Video resolution
 * zh-CN.bin  the camera's own names, the same lines; used for a tag that lang_v3 lacks
 * </pre>
 * A tag named in neither file is shown as the tag. A setting's value is an index into its labels.
 */
public class V3SetDao implements SetDao {
    private final String TAG = "WeltaNexDao_V3";
    private DeviceController context;
    private JSONArray setList = new JSONArray();

    public V3SetDao(DeviceController context) {
        this.context = context;
    }

    /**
     * Reads the files at once, so the list is complete when SetTool announces it.
     */
    @Override
    public void loadSets() {
        Map<String, String> names = MenuFile.names(context.deviceInfo.getZhCnBinPath());
        names.putAll(MenuFile.names(context.deviceInfo.getLangV3Path()));
        this.setList = MenuFile.menu(context.deviceInfo.getMenuCfgPath(), names);
        Logger.log(TAG, "loadSets() length:" + setList.length());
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
