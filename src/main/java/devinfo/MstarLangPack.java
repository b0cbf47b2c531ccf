package devinfo;

/**
 * Names the MSTAR01 camera's strings file (under raw/strings/) for the phone's locale:
 * strings_zh-CN for Chinese in CN or SG, strings_zh-TW for Chinese in TW, HK or MO, and the
 * English file strings for any other locale.
 */
public class MstarLangPack {

	public static String getLangFileName(String country, String language){
		String code = LangCode.of(country, language);
		return code.equals("en-US") ? "strings" : "strings_" + code;
	}
}
