package devinfo;

/**
 * The camera language of a locale: "zh-CN" (Chinese in CN or SG), "zh-TW" (Chinese in TW, HK or
 * MO), otherwise the English "en-US".
 */
class LangCode {

	static String of(String country, String language){
		if("ZH".equals(language.toUpperCase())){
			String c = country.toUpperCase();
			if(c.equals("CN") || c.equals("SG"))
				return "zh-CN";
			if(c.equals("TW") || c.equals("HK") || c.equals("MO"))
				return "zh-TW";
		}
		return "en-US";
	}
}
