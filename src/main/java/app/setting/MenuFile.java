package app.setting;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the V3, V316 and MSTAR01 settings share: reading their downloaded text files (UTF-8) and
 * building, finding and reading setting items. An item is {tag, name, type, values, valuetag};
 * valuetag holds the indexes "0", "1", ... of the values, the numbers the camera's set commands
 * take.
 */
class MenuFile {

    /**
     * The file's lines; none when it cannot be read.
     */
    static List<String> lines(String path) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    /**
     * A names file of tag=name lines, as a map.
     */
    static Map<String, String> names(String path) {
        Map<String, String> names = new HashMap<>();
        for (String line : lines(path)) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                names.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return names;
    }

    /**
     * A menu file of tag=type,label|label|... lines, as items named from names (a tag it lacks
     * is its own name).
     */
    static JSONArray menu(String path, Map<String, String> names) {
        JSONArray items = new JSONArray();
        for (String line : lines(path)) {
            int eq = line.indexOf('=');
            int comma = line.indexOf(',', eq);
            if (eq > 0 && comma > eq) {
                List<String> labels = new ArrayList<>();
                for (String label : line.substring(comma + 1).split("\\|")) {
                    if (!label.isEmpty()) {
                        labels.add(label);
                    }
                }
                String tag = line.substring(0, eq).trim();
                items.put(item(tag, names.get(tag), Integer.parseInt(line.substring(eq + 1, comma).trim()), labels));
            }
        }
        return items;
    }

    static JSONObject item(String tag, String name, int type, List<String> labels) {
        JSONObject item = new JSONObject();
        try {
            item.put("tag", tag);
            item.put("name", name != null ? name : tag);
            item.put("type", type);
            JSONArray values = new JSONArray();
            JSONArray valueTags = new JSONArray();
            for (int i = 0; i < labels.size(); i++) {
                values.put(labels.get(i));
                valueTags.put(String.valueOf(i));
            }
            item.put("values", values);
            item.put("valuetag", valueTags);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * The first item with the tag, in a flat list or a list of groups; null when none has it.
     */
    static JSONObject find(JSONArray list, String tag) {
        for (int i = 0; i < list.length(); i++) {
            Object entry = list.opt(i);
            JSONObject item = entry instanceof JSONArray ? find((JSONArray) entry, tag) : (JSONObject) entry;
            if (item != null && tag.equals(item.optString("tag"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * values[index], the index clamped into the values as LySetDao does; null for no item or no
     * values.
     */
    static String value(JSONObject item, int index) {
        if (item == null) {
            return null;
        }
        JSONArray values = item.optJSONArray("values");
        if (values == null || values.length() == 0) {
            return null;
        }
        if (index > values.length() - 1) {
            index = values.length() - 1;
        } else if (index < 0) {
            index = 0;
        }
        return values.optString(index);
    }
}
