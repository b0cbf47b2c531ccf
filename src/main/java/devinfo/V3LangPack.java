package devinfo;

/**
 * Names the V3 camera's language file (under /system/res/lang/) for the phone's locale: zh-CN.bin
 * for Chinese in CN or SG, zh-TW.bin for Chinese in TW, HK or MO, en-US.bin for any other locale.
 */
public class V3LangPack {
	/* the last language file URL requested */
	public static String langUrl = "";

	public static String getLangFileName(String country, String language){
		return LangCode.of(country, language) + ".bin";
	}
}
