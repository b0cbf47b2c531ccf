package com.lanterel.api;

/**
 * Holds only constants shared across the API: keys for device info, file and setting JSON, and
 * playback JSON; file type names; return codes; special setting tags; event type codes; broadcast
 * strings; device type values; mode numbers; setting kinds; and playback states. It has no
 * behaviour, so changing a value changes what every user of that constant sends or matches.
 */
public class W18Global {
	/**
	 * Key names for the fields of the device info JSON.
	 */
	public static final String W18_DEVINFO_TAG_DEVTYPE = "devType";
	public static final String W18_DEVINFO_TAG_MANUFACTURER = "manufacturer";
	public static final String W18_DEVINFO_TAG_PRODUCTTYPE = "producttype";
	public static final String W18_DEVINFO_TAG_HARDWAREVERSION = "hardwareversion";
	public static final String W18_DEVINFO_TAG_SOFTWAREVERSION = "softwareversion";
	public static final String W18_DEVINFO_TAG_BUILDBYWHO = "buildByWho";
	public static final String W18_DEVINFO_TAG_BUILDTIME = "buildTime";
	public static final String W18_DEVINFO_TAG_UPDATED = "updated";
	
	/**
	 * The two file type strings.
	 */
	public static final String W18_FILE_TYPE_PHOTO = "photo";
	public static final String W18_FILE_TYPE_VIDEO = "video";
	
	/**
	 * Success is 0 and every other code is a distinct negative number from -1 to -16, so result <
	 * 0 detects any failure and each failure can be told apart by value.
	 */
	public static final int W18_RTN_CODE_SUCCESS = 0;
	public static final int W18_RTN_CODE_FAIL = -1;
	public static final int W18_RTN_CODE_NO_DEV = -2;
	public static final int W18_RTN_CODE_DEV_NOTCONNECT = -3;
	public static final int W18_RTN_CODE_HAS_DEV = -4;
	public static final int W18_RTN_CODE_ISSEARCHING = -5;
	public static final int W18_RTN_CODE_ILLEGALAPP = -6;
	public static final int W18_RTN_CODE_PARAMSNULL = -7;
	public static final int W18_RTN_CODE_VIDEOVIEW_NOTINIT = -8;
	public static final int W18_RTN_CODE_VIDEO_IS_STREAMING = -9;
	public static final int W18_RTN_CODE_VIDEO_NOT_STREAMING = -10;
	public static final int W18_RTN_CODE_DEV_IS_BUSY = -11;
	public static final int W18_RTN_CODE_DEV_IS_IDLE = -12;
	public static final int W18_RTN_CODE_NO_TFCARD = -13;
	public static final int W18_RTN_CODE_STORAGE_NOT_ENOUGTH = -14;
	public static final int W18_RTN_CODE_NOT_SUPPORT = -15;
	public static final int W18_RTN_CODE_VIDEO_PREPARING = -16;
	
	/**
	 * W18_JSON_TYPE is shared by SET_2_TYPE and FILE_1_TYPE, and FILE_0_NAME reuses SET_1_NAME.
	 * Setting and file entries therefore use the same "type" and "name" keys, and the numbers in
	 * the names show each key's position within its group.
	 */
	public static final String W18_JSON_TYPE = "type";
	public static final String W18_JSON_TAG_SET_0_TAG = "tag";
	public static final String W18_JSON_TAG_SET_1_NAME = "name";
	public static final String W18_JSON_TAG_SET_2_TYPE = W18_JSON_TYPE;
	public static final String W18_JSON_TAG_SET_3_VALUES = "values";
	public static final String W18_JSON_TAG_SET_4_VALUETAG = "valuetag";
	
	public static final String W18_JSON_TAG_FILE_0_NAME = W18_JSON_TAG_SET_1_NAME;
	public static final String W18_JSON_TAG_FILE_1_TYPE = W18_JSON_TYPE;
	public static final String W18_JSON_TAG_FILE_2_URL = "url";
	public static final String W18_JSON_TAG_FILE_3_SIZE = "size";
	public static final String W18_JSON_TAG_FILE_4_THUMBURL = "thumburl";
	public static final String W18_JSON_TAG_FILE_5_URLSEC = "url_sec_video";
	public static final String W18_JSON_TAG_FILE_6_URLTHUMBPIC = "url_thumb_pic";
	
	public static final String W18_JSON_TAG_FILE_7_OPT1 = "opt1";
	
	/**
	 * Reset, format and time sync each have three tags here, and card info has two, so a check for
	 * one of these operations may need to match any of its tags.
	 */
	public static final String W18_SET_SPEC_TAG_MSTAR01_RESET = "op_system_reset";
	public static final String W18_SET_SPEC_TAG_MSTAR01_FORMAT = "op_format";
	public static final String W18_SET_SPEC_TAG_MSTAR01_SYNCTIME = "op_time";
	public static final String W18_SET_SPEC_TAG_RESET = "reset";
	public static final String W18_SET_SPEC_TAG_WIFIONOFF = "ml_device_wireless";
	public static final String W18_SET_SPEC_TAG_SYNCTIME = "date_time";
	public static final String W18_SET_SPEC_TAG_FORMAT = "format";
	public static final String W18_SET_SPEC_TAG_PRODUCTNAME = "product_name";
	public static final String W18_SET_SPEC_TAG_FWVER = "fw_ver";
	public static final String W18_SET_SPEC_TAG_TFCARD = "tfcard_info";
	
	public static final String W18_SET_SPEC_TAG_RESET2 = "ml_device_resetfactory";
	public static final String W18_SET_SPEC_TAG_SYNCTIME2 = "ml_device_time_config";
	public static final String W18_SET_SPEC_TAG_FORMAT2 = "ml_device_format";
	public static final String W18_SET_SPEC_TAG_TFCARD2 = "ml_device_deviceinfo_sd";
	
	public static final String W18_JSON_TAG_SHOTCUT_0_PATH = "shotcut_path";
	
	/**
	 * Event type codes are all positive and all distinct, so they never clash with each other or
	 * with the return codes above, which are zero or negative.
	 */
	public static final int W18_TYPE_CONNECT_DEV_LOST = 0x2004;
	public static final int W18_TYPE_CONNECT_DEV_FAIL = 0x3002;
	public static final int W18_TYPE_CONNECT_DEV_SUCCESS = 0x3001;
	public static final int W18_TYPE_CONNECT_DEV_ERROR = 0xCF02;
	public static final int W18_TYPE_GET_BATTERY = 0xC00C;
	public static final int W18_TYPE_RESET_SUCCESS = 0xC00B;
	
	public static final int W18_TYPE_UPDATE_TFCARD_STATUS = 0xC00A;
	public static final int W18_TYPE_SHOTCUT = 0xC009;
	
	public static final int W18_TYPE_SEARCH_OVERTIME = 0xCF01;
	public static final int W18_TYPE_REFRESH_FILE_SYS_SUCCESS = 0xCF03;
	public static final int W18_TYPE_REFRESH_FILE_SYS_FAIL = 0xCF04;
	public static final int W18_TYPE_REFRESH_SET_SYS_SUCCESS = 0xCF05;
	public static final int W18_TYPE_REFRESH_SET_SYS_FAIL = 0xCF06;
	public static final int W18_TYPE_REFRESH_FILE_THUMB = 0xCF07;
	public static final int W18_TYPE_UPDATE_DEVICE_STATUS = 0xCF08;
	
	public static final int W18_TYPE_VIDEOFRAME_SHOW = 0xD012;
	public static final int W18_TYPE_VIDEOFRAME_ENABLE = 0xD100;
	public static final int W18_TYPE_VIDEOFRAME_END = 0xD011;
	public static final int W18_TYPE_VIDEOFRAME_END_ERR = 0xD013;
	
	public static final int W18_TYPE_SDCARD_FORMAT_SUCCESS = 0xC00D;
	public static final int W18_TYPE_SDCARD_FORMAT_FAIL = 0xC00E;
	
	public static final int W18_TYPE_SDCARD_FULL = 0xC011;
	public static final int W18_TYPE_SDCARD_PLUGOUT = 0xC010;
	public static final int W18_TYPE_SDCARD_PLUGIN = 0xC00F;
	
	/**
	 * The first string is the broadcast action; the second is the key its message is stored under.
	 */
	public static final String W18_BROADCAST_TAG_ACTION = "W18RTNMSG";
	public static final String W18_BROADCAST_TAG_RTNMSG = "rtnMsg";
	
	/**
	 * Possible values stored under W18_DEVINFO_TAG_DEVTYPE.
	 */
	public static final String W18_DEVINFO_DEVTYPE_MSTAR01 = "MSTAR01";
	public static final String W18_DEVINFO_DEVTYPE_V316 = "V316";
	public static final String W18_DEVINFO_DEVTYPE_LY = "LY";
	public static final String W18_DEVINFO_DEVTYPE_V3 = "V3";
	
	public static final String W18_DEVINFO_PRODUCTTYPE_V316_HJX = "HJX";
	
	/**
	 * Record modes take 0 to 4 and capture modes 5 to 8 in one range. A mode below 5 is a record
	 * mode, and W18_MODE_CAPTURE_TIMER at 8 is a capture mode.
	 */
	public static final int W18_MODE_RECORD_NORMAL = 0;
	public static final int W18_MODE_RECORD_SLOW = 1;
	public static final int W18_MODE_RECORD_LOOP = 2;
	public static final int W18_MODE_RECORD_LAPSE = 3;
	public static final int W18_MODE_RECORD_FAST = 4;
	public static final int W18_MODE_CAPTURE_NORMAL = 5;
	public static final int W18_MODE_CAPTURE_AUTO = 6;
	public static final int W18_MODE_CAPTURE_MOTION = 7;
	public static final int W18_MODE_CAPTURE_TIMER = 8;
	
	/**
	 * The three setting kinds, numbered 0 to 2.
	 */
	public static final int W18_TYPE_SET_LIST = 0;
	public static final int W18_TYPE_SET_ONOFF = 1;
	public static final int W18_TYPE_SET_ITEM = 2;
	
	/**
	 * The error state is the only negative playback state; the other states run from 0 for idle to
	 * 3 for pause.
	 */
	public static final int W18_PLAYBACK_STATE_ERROR = -1;
	public static final int W18_PLAYBACK_STATE_IDLE = 0;
	public static final int W18_PLAYBACK_STATE_PREPARING = 1;
	public static final int W18_PLAYBACK_STATE_PLAYING = 2;
	public static final int W18_PLAYBACK_STATE_PAUSE = 3;
	
	/**
	 * Keys of the playback status JSON. "name" is written out again here with the same text as
	 * W18_JSON_TAG_SET_1_NAME.
	 */
	public static final String W18_PLAYBACK_TAG_STATE = "state";
	public static final String W18_PLAYBACK_TAG_NAME = "name";
	public static final String W18_PLAYBACK_TAG_TIME_DUR = "duration";
	public static final String W18_PLAYBACK_TAG_TIME_CUR = "current";
	
	
}
