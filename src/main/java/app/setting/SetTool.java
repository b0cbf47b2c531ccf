/*
 * Guards settings access behind init. Until init has run, the list, item and value getters return
 * null. After that they forward to a WeltaNexManager built around the same controller. init resets
 * the manager, marks the tool ready and tells the controller that settings were refreshed.
 */
package app.setting;

import app.camera.DeviceController;
import weltanex.WeltaNexManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetTool {
    private final String TAG = "WeltaNexTool";
    private DeviceController context;
    private WeltaNexManager setData;
    private boolean ready = false;

    public SetTool(DeviceController context) {
        this.context = context;
        this.setData = new WeltaNexManager(context);
    }

    /**
     * Loads nothing and does not touch ready. It only hands back the manager's delegate.
     */
    public SetDao loadSets() {
        return setData.getDelegate();
    }

    /**
     * Always returns 0. ready is never set back to false, so later calls only reset again and
     * notify again.
     */
    public int init() {
        setData.reset();
        ready = true;
        context.notifySetSysRefreshed();
        return 0;
    }

    public JSONArray getSetList() {
        if (!ready) {
            return null;
        }
        return setData.getEntries();
    }

    public JSONObject getSetItem(String tag) {
        if (!ready) {
            return null;
        }
        return setData.getEntry(tag);
    }

    public String getSetValue(String tag, int index) {
        if (!ready) {
            return null;
        }
        return setData.getValue(tag, index);
    }
}
