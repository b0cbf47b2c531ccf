/*
 * Settings store: load the data, then read the grouped list, single items, or values by tag.
 */
package app.setting;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SetDao {
    JSONArray getSetList();

    JSONObject getSetItem(String tag);

    String getSetValue(String tag, int index);

    void loadSets();
}
