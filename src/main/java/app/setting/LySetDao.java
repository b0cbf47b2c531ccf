/*
 * Loads the camera's settings list on a background thread. It picks a settings JSON by device
 * locale and parses it. It then regroups the items into pages in the order of
 * CameraSettingTags.settingTagLists, cutting video_size and image_size down to the sizes the
 * connected camera reports. Lookups scan those pages by tag. setList is replaced with an empty
 * array when loading starts and filled in place, so a reader may see an empty or partial list
 * until the thread ends.
 */
package app.setting;

import android.content.res.Configuration;

import app.camera.DeviceController;
import app.camera2.CameraSettingTags;
import devicestate.CameraState;
import app.log.Logger;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LySetDao implements SetDao {
    private final String TAG = "WeltaNexDao_LY";
    private DeviceController context;
    /**
     * An array of pages. Each page is an array of item objects carrying "tag", "values" and
     * "valuetag".
     */
    private JSONArray setList = new JSONArray();

    /**
     * Returns at once, and each call starts its own thread. Two overlapping calls each replace
     * setList and fill their own copy.
     */
    @Override
    public void loadSets() {
        Logger.log(TAG, "initSetData()");
        new Thread(new Runnable() {
            @Override
            public void run() {
            Logger. log(TAG, "initSetData() run");
                try {
                    // Needs context.application to be set before the thread runs. The locale it
                    // reads decides which settings JSON is parsed.
                    Configuration configuration = context.application.getResources().getConfiguration();
                    Locale locale = configuration.locale;
                    String strCountry = locale.getCountry();
                    String strLanguage = locale.getLanguage();
                    String settingJson = resolveLanguageKey(strCountry, strLanguage);
                    JSONArray oriSetList = new JSONArray(settingJson);

                    LySetDao.this.setList = new JSONArray();
                    for (int tagPageIndex = 0; tagPageIndex < CameraSettingTags.settingTagLists.length; tagPageIndex++) {
                        String[] tags = CameraSettingTags.settingTagLists[tagPageIndex];
                        JSONArray oneList = new JSONArray();
                        // Page and item order follow the tag lists, not the source JSON. A tag
                        // missing from the JSON is skipped, and the break keeps only the first
                        // item with a given tag.
                        for (int tagIndex = 0; tagIndex < tags.length; tagIndex++) {
                            String tag = tags[tagIndex];
                            for (int setIndex = 0; setIndex < oriSetList.length(); setIndex++) {
                                JSONObject item = (JSONObject) oriSetList.get(setIndex);
                                String itemTag = item.getString("tag");
                                if (tag.equals(itemTag)) {
                                    if (tag.equals("video_size") || tag.equals("image_size")) {
                                        // The parsed item is changed in place before it is added,
                                        // so the stored item already holds the camera-filtered
                                        // lists.
                                        LySetDao.this.syncSupportedList(tag, item);
                                    }
                                    oneList.put(item);
                                    break;
                                }
                            }
                        }
                        LySetDao.this.setList.put(oneList);
                    }
                    Logger.log(TAG, "initSetData() end length:" + LySetDao.this.setList.length());
                } catch (JSONException e) {
                    // Pages finished before the failure stay in setList.
                    e.printStackTrace();
                    Logger.log(TAG, "initSetData() error!!!");
                }
            }
        }).start();
    }

    /**
     * Linear scan that returns the first item whose "tag" matches, in page order. A JSONException
     * ends the whole search and returns null.
     */
    @Override
    public JSONObject getSetItem(String tag) {
        JSONObject item = null;
        for (int i = 0, len = this.setList.length(); i < len; i++) {
            try {
                JSONArray oneList = (JSONArray) setList.get(i);
                int listLen = oneList.length();
                for (int listIndex = 0; listIndex < listLen; listIndex++) {
                    item = oneList.getJSONObject(listIndex);
                    String tagRemote = item.getString("tag");
                    if (tagRemote.equals(tag)) {
                        Logger.log(TAG, "tag:" + tag + " item:" + item);
                        return item;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
        }
        return null;
    }

    /**
     * Clamps the index into range. With 3 values, 5 becomes 2 and -1 becomes 0. With no values,
     * the index becomes -1, get throws, and the result is null.
     */
    @Override
    public String getSetValue(String tag, int index) {
        JSONObject obj = getSetItem(tag);
        if (obj == null) {
            return null;
        }
        try {
            JSONArray value_list = obj.getJSONArray("values");
            int valueSize = value_list.length();
            if (index > valueSize - 1) {
                index = valueSize - 1;
            } else if (index < 0) {
                index = 0;
            }
            return (String) value_list.get(index);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Case is ignored on both codes. Only zh-CN and zh-SG choose the Chinese JSON. Every other
     * branch, including zh-TW and the listed languages, gives the English JSON, which is also the
     * default.
     */
    private String resolveLanguageKey(String strCountry, String strLanguage) {
        Logger.log(TAG, "strCountry:" + strCountry + " strLanguage:" + strLanguage);
        String settingJson = CameraSettingTags.englishSettingsJson;
        if ("EN".equals(strLanguage.toUpperCase())) {
            settingJson = CameraSettingTags.englishSettingsJson;
        } else {
            if (("ZH".equals(strLanguage.toUpperCase()) && "TW".equals(strCountry.toUpperCase()))
                    || ("ZH".equals(strLanguage.toUpperCase()) && "HK".equals(strCountry.toUpperCase()))
                    || ("ZH".equals(strLanguage.toUpperCase()) && "MO".equals(strCountry.toUpperCase()))) {
                settingJson = CameraSettingTags.englishSettingsJson;
            } else if (("ZH".equals(strLanguage.toUpperCase()) && "CN".equals(strCountry.toUpperCase()))
                    || ("ZH".equals(strLanguage.toUpperCase()) && "SG".equals(strCountry.toUpperCase()))) {
                settingJson = CameraSettingTags.chineseSettingsJson; // 中文
            } else if (("TH".equals(strLanguage.toUpperCase()) || "ES".equals(strLanguage.toUpperCase())
                    || "RU".equals(strLanguage.toUpperCase()) || "PT".equals(strLanguage.toUpperCase())
                    || "PL".equals(strLanguage.toUpperCase()) || "KO".equals(strLanguage.toUpperCase())
                    || "JA".equals(strLanguage.toUpperCase()) || "IT".equals(strLanguage.toUpperCase())
                    || "DE".equals(strLanguage.toUpperCase()) || "FR".equals(strLanguage.toUpperCase())
                    || "NL".equals(strLanguage.toUpperCase()))
                    || ("CZ".equals(strCountry.toUpperCase()) && "CS".equals(strLanguage.toUpperCase()))
                    || "SK".equals(strLanguage.toUpperCase())
                    || ("SE".equals(strCountry.toUpperCase()) && "SV".equals(strLanguage.toUpperCase()))
                    || ("DK".equals(strCountry.toUpperCase()) && "DA".equals(strLanguage.toUpperCase()))
                    || "NO".equals(strLanguage.toUpperCase())
                    || ("GR".equals(strCountry.toUpperCase()) && "EL".equals(strLanguage.toUpperCase()))
                    || "HU".equals(strLanguage.toUpperCase()) || "FI".equals(strLanguage.toUpperCase())) {
                settingJson = CameraSettingTags.englishSettingsJson;
            }
        }
        return settingJson;
    }

    /**
     * Rebuilds "valuetag" in the camera's supported-size order, dropping sizes the camera lacks.
     * Each value is the original display text at the matching tag's index, or the raw size string
     * if there is no match. Example: valuetag ["1080P","720P"], values ["1080P FHD","720P HD"],
     * camera supports ["720P","4K"]. The result is valuetag ["720P","4K"] and values ["720P
     * HD","4K"].
     */
    private void syncSupportedList(String strKey, JSONObject item) {
        Logger.log(TAG, "syncSupportedList() tag:" + strKey + " item:" + item);
        // context.device must be a CameraState, or the cast throws.
        CameraState pCurrDevice = (CameraState) this.context.device;
        JSONArray aryValues = new JSONArray();
        JSONArray aryValueTag = new JSONArray();

        if (strKey.equals("video_size") || strKey.equals("image_size")) {
            List<String> aryCamSupport = null;
            if (strKey.equals("video_size")) {
                aryCamSupport = pCurrDevice.supportedVideoSizes;
            }
            if (strKey.equals("image_size")) {
                aryCamSupport = pCurrDevice.supportedImageSizes;
            }

            JSONArray aryOriValueTag = null;
            try {
                aryOriValueTag = item.getJSONArray("valuetag");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray aryOriValues = null;
            try {
                aryOriValues = item.getJSONArray("values");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (int supportIndex = 0; supportIndex < aryCamSupport.size(); ++supportIndex) {
                String strCamSupport = aryCamSupport.get(supportIndex);
                aryValueTag.put(strCamSupport);
                // value tag
                if (aryOriValueTag == null) {
                    continue;
                }
                int nIndexValueTag = -1;
                for (int iValueTagIndex = 0; iValueTagIndex < aryOriValueTag.length(); iValueTagIndex++) {
                    try {
                        if (aryOriValueTag.getString(iValueTagIndex) .equals(strCamSupport)) {
                            nIndexValueTag = iValueTagIndex;
                            break;
                        }
                    } catch (Exception e) {
                        Logger.log(TAG, "aryOriValueTag.getString error!!!");
                        e.printStackTrace();
                    }
                }

                // Value
                if (nIndexValueTag == -1 || aryOriValues == null) {
                    aryValues.put(strCamSupport);
                    continue;
                }

                // 有此值
                try {
                    String strValueTmp = aryOriValues.getString(nIndexValueTag);
                    aryValues.put(strValueTmp);
                    continue;
                } catch (Exception e) {
                    aryValues.put(strCamSupport);
                    Logger.log(TAG, "aryOriValues.getString error!!!");
                    e.printStackTrace();
                    continue;
                }
            }
        }

        try {
            // Both lists on the shared item are replaced. For any other key, they would be
            // replaced with empty arrays.
            item.put("valuetag", aryValueTag);
            item.put("values", aryValues);
        } catch (Exception e) {
            Logger.log(TAG, "put SET_4_VALUETAG SET_3_VALUES error!!!");
            e.printStackTrace();
        }
        Logger.log(TAG, "syncSupportedList() tag:" + strKey + " item:" + item + " end~~~~");
    }


    /**
     * The controller is stored and read later from the loading thread, so its application and
     * device must be set by then.
     */
    public LySetDao(DeviceController context) {
        this.context = context;
    }

    /**
     * Returns the live array, not a copy. It stays empty until loadSets has filled it.
     */
    @Override
    public JSONArray getSetList() {
        return this.setList;
    }
}
