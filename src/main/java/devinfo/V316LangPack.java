package devinfo;

/**
 * Names the V316 camera's language file (under /usr/share/minigui/res/lang/) for the phone's
 * locale: zh-CN.xml for Chinese in CN or SG, zh-TW.xml for Chinese in TW, HK or MO, en-US.xml for
 * any other locale.
 */
public class V316LangPack {
	/* the last language file URL requested */
	public static String langUrl = "";

	public static String getLangFileName(String country, String language){
		return LangCode.of(country, language) + ".xml";
	}
}
