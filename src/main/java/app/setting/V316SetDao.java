package app.setting;

import android.util.Xml;

import app.camera.DeviceController;
import app.log.Logger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * V316 settings, read from the files DeviceInfoTool downloaded into rootPath (UTF-8 XML):
 * <pre>
 * setting_keys.xml  the camera's nine setting tables, in order:
 *   &lt;settings&gt;
 *     &lt;group id="0"&gt;
 *       &lt;item tag="ml_record_resolution" type="0"&gt;&lt;value&gt;4K 30fps&lt;/value&gt;&lt;value&gt;1080P 30fps&lt;/value&gt;&lt;/item&gt;
 *     &lt;/group&gt;
 *     ...
 *   &lt;/settings&gt;
 *   groups 0-7 are the device modes (0 video, 1 slow motion, 2 loop, 3 time-lapse, 4 photo,
 *   5 auto photo, 6 burst, 7 self-timer), group 8 the system table; an item's place in its
 *   group is its slot in the camera's table (slot 0 the mode's resolution, slot 1 its timing
 *   setting). type 0 list, 1 on/off (values Off, On), 2 item (no values).
 * lang_v316         the names in the phone's language:
 *   &lt;strings&gt;&lt;string tag="ml_record_resolution"&gt;Video resolution&lt;/string&gt;...&lt;/strings&gt;
 * zh-EN.xml         the camera's own names, the same form; used for a tag that lang_v316 lacks
 * </pre>
 * A tag named in neither file is shown as the tag. net_config.lua holds only version details,
 * which DeviceInfoTool reads. getSetList() is the nine groups as JSONArrays of items; a
 * setting's value is an index into its values.
 */
public class V316SetDao implements SetDao {
    private final String TAG = "WeltaNexDao_V316";
    private DeviceController context;
    private JSONArray setList = new JSONArray();

    public V316SetDao(DeviceController context) {
        this.context = context;
    }

    /**
     * Reads the files at once, so the list is complete when SetTool announces it.
     */
    @Override
    public void loadSets() {
        Map<String, String> names = new HashMap<>();
        JSONArray list = new JSONArray();
        try {
            readNames(context.deviceInfo.getZhEnPath(), names);
            readNames(context.deviceInfo.getLangV316Path(), names);
            XmlPullParser parser = open(context.deviceInfo.getSettingKeysPath());
            JSONArray group = null;
            String tag = null;
            int type = 0;
            List<String> labels = new ArrayList<>();
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("group")) {
                        group = new JSONArray();
                    } else if (parser.getName().equals("item")) {
                        tag = parser.getAttributeValue(null, "tag");
                        type = Integer.parseInt(parser.getAttributeValue(null, "type"));
                        labels = new ArrayList<>();
                    } else if (parser.getName().equals("value")) {
                        labels.add(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("item")) {
                        group.put(MenuFile.item(tag, names.get(tag), type, labels));
                    } else if (parser.getName().equals("group")) {
                        list.put(group);
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
        this.setList = list;
        Logger.log(TAG, "loadSets() groups:" + setList.length());
    }

    private XmlPullParser open(String path) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(String.join("\n", MenuFile.lines(path))));
        return parser;
    }

    private void readNames(String path, Map<String, String> names) throws XmlPullParserException, IOException {
        XmlPullParser parser = open(path);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("string")) {
                String tag = parser.getAttributeValue(null, "tag");
                names.put(tag, parser.nextText());
            }
        }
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
