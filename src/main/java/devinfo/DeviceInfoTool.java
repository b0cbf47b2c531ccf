/*
 * Works out which camera family is attached and fills the public version and build fields for it,
 * in two or three rounds. refresh() first tries an iCatch session; if it opens, the device is "LY"
 * and nothing is downloaded. Otherwise it asks three addresses for one probe file each, and the
 * shared listener counts every success or failure until the batch is done. advanceDownload() then
 * starts a family-specific batch, and when that batch is done resolveDevType() sets devType from
 * the files that arrived. The two mode flags, finishedCount and the three lists are shared by all
 * rounds, and refresh() refuses to start while a round is running.
 */
package devinfo;

import app.camera.AppConfig;
import app.camera.DeviceController;
import app.log.Logger;
import download.DownloadInfo;
import download.DownloadManager;

import com.icatchtek.control.customer.ICatchCameraSession;
import com.icatchtek.reliant.customer.exception.IchTransportException;
import com.icatchtek.reliant.customer.transport.ICatchINETTransport;
import com.icatchtek.reliant.customer.transport.ICatchITransport;
import com.lanterel.api.W18DLToolCallbackListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoTool {

	private final String TAG = "XFDevInfoTool";
	private DownloadManager downloader;
	
	/**
	 * Parallel lists: the URL at index i is saved under the local name at the same index, and the
	 * size of downloadUrls is the batch size that completion is checked against.
	 */
	private ArrayList downloadUrls;
	private ArrayList downloadFileNames;
	/**
	 * Local names of the files whose download succeeded in the current batch; advanceDownload and
	 * resolveDevType decide on its contents only.
	 */
	private ArrayList downloadedFiles;
	/**
	 * Counts success and failure callbacks alike for the current batch, so a batch ends even when
	 * some files never arrive.
	 */
	private int finishedCount = 0;
	
	/* 设备软件版本 */
	public String softwareVersion = "";
	/* 设备硬件版本 */
	public String hardwareVersion = "";
	/* 设备型号 */
	public String productType = "";
	/* 设备固件最近更新时间 */
	public String updatedTime = "";
	/* 设备生产商 */
	public String manufacturer = "";
	/* 谁编译的固件 */
	public String buildByWho = "";
	/* 固件编译时间 */
	public String buildTime = "";
	/* 设备类型 V3 V316 MSTAR01 LY */
	public String devType = "";
	
	/**
	 * Holds only the language file name returned by a lang pack, not a full path under localDir.
	 */
	public String langFilePath = "";
	
	/**
	 * checkingDevInfo is true during the probe batch and fallbackMode during the family batch;
	 * both false means idle, and the listener uses them to decide what a finished batch leads to.
	 */
	private boolean checkingDevInfo = false;
	private boolean fallbackMode = false;
	
	private DeviceController callback;
	private String country;
	private String language;
	private String localDir;

	/**
	 * Set by tryConnectLy on every refresh that reaches it, whether or not the session opens.
	 */
	public ICatchITransport transport = null;
	public ICatchCameraSession cameraSession = null;
	
	
	/**
	 * Must be built with a controller whose application and rootPath are already set, since both
	 * are read here.
	 */
	public DeviceInfoTool(DeviceController cb){
		
		this.callback = cb;
		
		// Country and language choose which language file the V3 and V316 batches request;
		// refresh() reads them again later.
		Locale locale = callback.application.getResources().getConfiguration().locale;
		country = locale.getCountry();
		language = locale.getLanguage();
		localDir = callback.rootPath;
		downloader = new DownloadManager();
		downloader.setCallback(downloadListener);
		File downloadDir = new File(localDir);
		// Creates the download folder up front so every DownloadInfo writes into an existing
		// directory.
		if(!downloadDir.exists()){
			downloadDir.mkdirs();
		}
	}
	
	
	
	/**
	 * The name passed back here is matched against the names given to DownloadInfo, so
	 * parseFile and resolveDevType depend on those names staying identical.
	 */
	W18DLToolCallbackListener downloadListener = new W18DLToolCallbackListener(){

		@Override
		public void downloadProgressRtn(String name, float percent) {}

		@Override
		public void downloadSpeedRtn(String name, long speed) {}

		@Override
		public void downloadStartRtn(String name) {}

		// The file is parsed before its name is recorded and counted, so the fields are already
		// filled when the last callback triggers the next step.
		@Override
		public void downloadSuccessRtn(String name, String path) {
			Logger.log(TAG, "fileName:" + name);

			parseFile(name);
			downloadedFiles.add(name);

			finishedCount++;
			// In the probe batch the third report, success or failure, moves on to picking the
			// family.
			if(checkingDevInfo){
				if(isDownloadComplete()){
					advanceDownload();
				}
			}
			else if(fallbackMode){
				// In the family batch the last report decides devType and then tells the
				// controller to refresh its display of the values.
				if(isDownloadComplete()){
					resolveDevType();
					callback.refreshDeviceInfos();
				}
			}
		}

		// A failure adds nothing to downloadedFiles but still counts, so the batch finishes and
		// the missing name steers the later decisions.
		@Override
		public void downloadFailRtn(String name) {
			
			Logger.log(TAG, "dl fail fileName:" + name);
			finishedCount++;
			if(checkingDevInfo){
				if(isDownloadComplete()){
					advanceDownload();
				}
			}
			else if(fallbackMode){
				if(isDownloadComplete()){
					resolveDevType();
					callback.refreshDeviceInfos();
				}
			}
			
			
		}

		@Override
		public void downloadCancelRtn(String name) {}
		
	};
	
	/* the single probe file that arrived tells which device family to load */
	private void advanceDownload(){
		
		
		// Exactly one success among the three probes names the family; for example only build.prop
		// arriving leads to the V3 batch, only build_info.lua to the V316 batch.
		if(downloadedFiles.size() == 1){
			String firstDownload = (String) downloadedFiles.get(0);
			if(firstDownload.equals("build.prop")){
				startV3Download();
			}
			else if(firstDownload.equals("build_info.lua")){
				startV316Download();
			}
			else if(firstDownload.equals("user_menus_setting")){
				startMenuDownload();
			}
			else{
				callback.refreshDeviceInfos();
			}
		}
		else{
			// Reached when no probe or more than one probe arrived: the search ends with devType
			// still empty and both modes cleared.
			checkingDevInfo = false;
			fallbackMode = false;
			callback.refreshDeviceInfos();
		}
	}
	
	
	/**
	 * Fetches the nine menu and string files used to recognise the MSTAR01 family; fallbackMode
	 * makes the listener call resolveDevType when all nine have reported.
	 */
	private void startMenuDownload(){
		Logger.log(TAG);
		
		
		
		// The counter and lists are reset before any request goes out, so no callback from this
		// batch can be counted against the previous one.
		finishedCount = 0;
		checkingDevInfo = false;
		fallbackMode = true;
		int size;
		if(downloadUrls != null){
			downloadUrls.clear();
			downloadUrls = null;
		}
		if(downloadFileNames != null){
			downloadFileNames.clear();
			downloadFileNames = null;
		}
		if(downloadedFiles != null){
			downloadedFiles.clear();
			downloadedFiles = null;
		}
		downloadUrls = new ArrayList();
		downloadFileNames = new ArrayList();
		downloadedFiles = new ArrayList();
		

		String url = AppConfig.camera("http://192.168.1.1/customer/UI/release/assets/default/raw/menu/user_menus_mode_normal_rec");
		downloadUrls.add(url);
		downloadFileNames.add("user_menus_mode_normal_rec");
		
		
		url = AppConfig.camera("http://192.168.1.1/customer/UI/release/assets/default/raw/menu/user_menus_mode_slowly_rec");
		downloadUrls.add(url);
		downloadFileNames.add("user_menus_mode_slowly_rec");
		
		url = AppConfig.camera("http://192.168.1.1/customer/UI/release/assets/default/raw/menu/user_menus_mode_loop_rec");
		downloadUrls.add(url);
		downloadFileNames.add("user_menus_mode_loop_rec");
		
		url = AppConfig.camera("http://192.168.1.1/customer/UI/release/assets/default/raw/menu/user_menus_mode_timelapse_rec");
		downloadUrls.add(url);
		downloadFileNames.add("user_menus_mode_timelapse_rec");
		
		url = AppConfig.camera("http://192.168.1.1/customer/UI/release/assets/default/raw/menu/user_menus_mode_normal_pic");
		downloadUrls.add(url);
		downloadFileNames.add("user_menus_mode_normal_pic");
		
		url = AppConfig.camera("http://192.168.1.1/customer/UI/release/assets/default/raw/menu/user_menus_mode_auto_pic");
		downloadUrls.add(url);
		downloadFileNames.add("user_menus_mode_auto_pic");
		
		url = AppConfig.camera("http://192.168.1.1/customer/UI/release/assets/default/raw/menu/user_menus_mode_continue_pic");
		downloadUrls.add(url);
		downloadFileNames.add("user_menus_mode_continue_pic");
		
		url = AppConfig.camera("http://192.168.1.1/customer/UI/release/assets/default/raw/menu/user_menus_mode_timing_pic");
		downloadUrls.add(url);
		downloadFileNames.add("user_menus_mode_timing_pic");
		
		url = AppConfig.camera("http://192.168.1.1/customer/UI/release/assets/default/raw/strings/strings"); 
		downloadUrls.add(url);
		downloadFileNames.add("strings");
		size = downloadUrls.size();
		
		
		
		
		
		
		// Any copy from an earlier run is removed first, so after a failed download the path holds
		// no old file.
		for(int i = 0; i < size; i++){
			String filePath = localDir + File.separator + (String)downloadFileNames.get(i);
			File deleteFile = new File(filePath);
			if(deleteFile.exists()){
				deleteFile.delete();
			}	
			DownloadInfo listener = new DownloadInfo((String)downloadFileNames.get(i),(String)downloadUrls.get(i), localDir );
			downloader.downloadFile(listener);
		}
	}
	
	/**
	 * Fetches the V3 config, the two language resources and the menu file; 320x240.cfg fills the
	 * version fields when parsed, but resolveDevType needs only the other three.
	 */
	private void startV3Download(){
		Logger.log(TAG);
		
		
		checkingDevInfo = false;
		fallbackMode = true;
		finishedCount = 0;
		
		if(downloadUrls != null){
			downloadUrls.clear();
			downloadUrls = null;
		}
		if(downloadFileNames != null){
			downloadFileNames.clear();
			downloadFileNames = null;
		}
		if(downloadedFiles != null){
			downloadedFiles.clear();
			downloadedFiles = null;
		}
		downloadUrls = new ArrayList();
		downloadFileNames = new ArrayList();
		downloadedFiles = new ArrayList();
		

		String url = AppConfig.camera("http://192.168.100.1/system/res/cfg/320x240.cfg");
		downloadUrls.add(url);
		url = AppConfig.camera("http://192.168.100.1:80/system/res/lang/zh-CN.bin");
		downloadUrls.add(url);
		url = AppConfig.camera("http://192.168.100.1:80/data/menu.cfg");
		downloadUrls.add(url);
		// The remote file name depends on the locale read earlier, and the full URL is also stored
		// in the lang pack's static langUrl.
		url = AppConfig.camera("http://192.168.100.1:80/system/res/lang/") + V3LangPack.getLangFileName(country, language);
		V3LangPack.langUrl = url;
		downloadUrls.add(url);
		
		downloadFileNames.add("320x240.cfg");
		downloadFileNames.add("zh-CN.bin");
		downloadFileNames.add("menu.cfg");
		// The locale-specific file is always saved as lang_v3, which is the name getLangV3Path and
		// resolveDevType expect.
		downloadFileNames.add("lang_v3");
		
		int size = downloadUrls.size();
		
		
		
		
		
		
		for(int i = 0; i < size; i++){
			String filePath = localDir + File.separator + (String)downloadFileNames.get(i);
			File deleteFile = new File(filePath);
			if(deleteFile.exists()){
				deleteFile.delete();
			}	
			DownloadInfo listener = new DownloadInfo((String)downloadFileNames.get(i),(String)downloadUrls.get(i), localDir );
			downloader.downloadFile(listener);
		}
	}
	
	/**
	 * Same pattern as the V3 batch for the other address: net_config.lua fills the version fields,
	 * the XML files and the locale-chosen language file, saved as lang_v316, complete the set.
	 */
	private void startV316Download(){
		
		Logger.log(TAG);
		
		checkingDevInfo = false;
		fallbackMode = true;
		finishedCount = 0;
		
		if(downloadUrls != null){
			downloadUrls.clear();
			downloadUrls = null;
		}
		if(downloadFileNames != null){
			downloadFileNames.clear();
			downloadFileNames = null;
		}
		if(downloadedFiles != null){
			downloadedFiles.clear();
			downloadedFiles = null;
		}

		downloadUrls = new ArrayList();
		downloadFileNames = new ArrayList();
		downloadedFiles = new ArrayList();

		String url = AppConfig.camera("http://192.168.10.1:8082/usr/share/app/sdv/net_config.lua");
		downloadUrls.add(url);
		url = AppConfig.camera("http://192.168.10.1:8082/usr/share/minigui/res/lang/setting_keys.xml");
		downloadUrls.add(url);
		url = AppConfig.camera("http://192.168.10.1:8082/usr/share/minigui/res/lang/zh-EN.xml");
		downloadUrls.add(url);
		// Built the same way as the V3 language URL, from the V316 lang pack, whose static langUrl
		// also receives it.
		url = AppConfig.camera("http://192.168.10.1:8082/usr/share/minigui/res/lang/") + V316LangPack.getLangFileName(country, language);
		V316LangPack.langUrl = url;
		downloadUrls.add(url);

		
		downloadFileNames.add("net_config.lua");
		downloadFileNames.add("setting_keys.xml");
		downloadFileNames.add("zh-EN.xml");
		downloadFileNames.add("lang_v316");
		
		int size = downloadUrls.size();
		for(int i = 0; i < size; i++){
			String filePath = localDir + File.separator + (String)downloadFileNames.get(i);
			File deleteFile = new File(filePath);
			if(deleteFile.exists()){
				deleteFile.delete();
			}	
			DownloadInfo listener = new DownloadInfo((String)downloadFileNames.get(i),(String)downloadUrls.get(i), localDir );
			downloader.downloadFile(listener);
		}
	
	
	}
	
	/**
	 * Called once the family batch has ended; checks V3, then V316, then MSTAR01, and the first
	 * family whose every required file arrived wins.
	 */
	private void resolveDevType(){
		devType = "";
		// If any required file failed, no family matches and devType stays "", which toJson
		// reports as is.
		if(downloadedFiles.contains("zh-CN.bin") && downloadedFiles.contains("menu.cfg") && downloadedFiles.contains("lang_v3")){
			devType = "V3";
			langFilePath = V3LangPack.getLangFileName(country, language);
		}
		else if(downloadedFiles.contains("net_config.lua") && 
				downloadedFiles.contains("setting_keys.xml") && 
				downloadedFiles.contains("zh-EN.xml") &&
				downloadedFiles.contains("lang_v316")){
			devType = "V316";
			langFilePath = V316LangPack.getLangFileName(country, language);
		}
		else if(downloadedFiles.contains("user_menus_mode_normal_rec") && 
				downloadedFiles.contains("user_menus_mode_slowly_rec") && 
				downloadedFiles.contains("user_menus_mode_loop_rec") &&
				downloadedFiles.contains("user_menus_mode_timelapse_rec") &&
				downloadedFiles.contains("user_menus_mode_normal_pic") && 
				downloadedFiles.contains("user_menus_mode_auto_pic") && 
				downloadedFiles.contains("user_menus_mode_continue_pic") &&
				downloadedFiles.contains("user_menus_mode_timing_pic") && 
				downloadedFiles.contains("strings")){
			devType = "MSTAR01";
			langFilePath = MstarLangPack.getLangFileName(country, language);
		}

		// Clearing both modes lets the next refresh() start again.
		checkingDevInfo = false;
		fallbackMode = false;

			
		Logger.log(TAG, "\ndevType:" + devType
				+ ",\nsoftwareversion:"+softwareVersion
				+ ",\nhardwareversion:" + hardwareVersion
				+ ",\nproducttype:" + productType
				+ ",\nupdated:" + updatedTime
				+ ",\nmanufacturer:" + manufacturer
				+ ",\nbuildByWho:" + buildByWho
				+ ",\nbuildTime:" + buildTime);
	}
	
	/**
	 * Requires downloadUrls to be non-null; true once finishedCount has reached the batch size,
	 * for example 3 for the probe batch and 9 for the menu batch.
	 */
	private boolean isDownloadComplete(){
		
		Logger.log(TAG, "");
		if(finishedCount == downloadUrls.size()){
			
			Logger.log(TAG, "download end~~~~~");
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Keys are the lowercase names used in the log line, not the field names; on a JSONException
	 * the object is returned with the keys put so far.
	 */
	public JSONObject toJson(){
		
		JSONObject json = new JSONObject();
		try {
			json.put("devType", devType);
			json.put("softwareversion", softwareVersion);
			json.put("hardwareversion", hardwareVersion);
			json.put("producttype", productType);
			json.put("updated", updatedTime);
			json.put("manufacturer", manufacturer);
			json.put("buildByWho", buildByWho);
			json.put("buildTime", buildTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
		
	}
	
	public String getLocalDir(){
		return localDir;
	}
	
	/**
	 * These getters build fixed paths under localDir from the local names the batches use; they do
	 * not check whether the file exists.
	 */
	public String getZhEnPath(){
		return localDir + File.separator + "zh-EN.xml";
	}
	
	public String getLangV316Path(){
		return localDir + File.separator + "lang_v316";
	}
	
	public String getNetConfigPath(){
		return localDir + File.separator + "net_config.lua";
	}
	
	public String getSettingKeysPath(){
		return localDir + File.separator + "setting_keys.xml";
	}
	
	public String getLangV3Path(){
		return localDir + File.separator + "lang_v3";
	}
	
	public String getZhCnBinPath(){
		return localDir + File.separator + "zh-CN.bin";
	}
	
	public String getMenuCfgPath(){
		return localDir + File.separator + "menu.cfg";
	}
	
	/**
	 * Starts a new detection; it returns at once while either mode flag is set, so a second call
	 * during a run is ignored.
	 */
	public void refresh(){
		
		Logger.log(TAG);
		
		if( fallbackMode == true || checkingDevInfo == true){

			
			Logger.log(TAG, "ischecking devinfos~~~~ all true");
			return;
		}
		
		checkingDevInfo = true;
		fallbackMode = false;

		// The locale is read again so the language files follow the current setting.
		Locale locale = callback.application.getResources().getConfiguration().locale;
		country = locale.getCountry();
		language = locale.getLanguage();

		if(downloader == null){
			downloader = new DownloadManager();
			downloader.setCallback(downloadListener);
		}
		
		// All public info fields are cleared first, so a failed detection leaves them empty rather
		// than holding an earlier device's values.
		finishedCount = 0;
		devType = "";
		softwareVersion = "";
		hardwareVersion = "";
		productType = "";
		updatedTime = "";
		manufacturer = "";
		buildByWho = "";
		buildTime = "";
		int size;
		if(downloadUrls != null){
			downloadUrls.clear();
			downloadUrls = null;
		}
		if(downloadFileNames != null){
			downloadFileNames.clear();
			downloadFileNames = null;
		}
		if(downloadedFiles != null){
			downloadedFiles.clear();
			downloadedFiles = null;
		}
		downloadUrls = new ArrayList();
		downloadFileNames = new ArrayList();
		downloadedFiles = new ArrayList();
		
		// tryConnectLy runs before any download and returns only when the session attempt has
		// finished.
		boolean ret = tryConnectLy();
		Logger.log(TAG, "checkConnectLy() retValue:"+ret);
		// On an LY device the URL lists stay empty, so the loop below requests nothing and the
		// modes are cleared here.
		if(ret){
			
			callback.refreshDeviceInfos();
			checkingDevInfo = false;
			fallbackMode = false;
		}
		else{
			

			// One probe per camera family, each at its own address; which of them arrives decides
			// the next batch in advanceDownload.
			String url = AppConfig.camera("http://192.168.100.1:80/system/build.prop"); 
			downloadUrls.add(url);
			downloadFileNames.add("build.prop");
			
			url = AppConfig.camera("http://192.168.10.1:8082/usr/share/app/sdv/build_info.lua");
			downloadUrls.add(url);
			downloadFileNames.add("build_info.lua");
			
			url = AppConfig.camera("http://192.168.1.1/customer/UI/release/assets/default/raw/menu/user_menus_setting");
			downloadUrls.add(url);
			downloadFileNames.add("user_menus_setting");
		}
		
		size = downloadUrls.size();
		
		
		
		
		
		for(int i = 0; i < size; i++){
			String filePath = localDir + File.separator + (String)downloadFileNames.get(i);
			File deleteFile = new File(filePath);
			if(deleteFile.exists()){
				deleteFile.delete();
			}	
			DownloadInfo listener = new DownloadInfo((String)downloadFileNames.get(i),(String)downloadUrls.get(i), localDir );
			downloader.downloadFile(listener);
		}
		
	
	}
	
	/**
	 * Only these four names have parsers; every other downloaded file is recorded by name only.
	 */
	private void parseFile(String name){
		Logger.log(TAG, "name:"+name);
		if(name.equals("320x240.cfg")){
			parse320x240Cfg();
		}
		else if(name.equals("build.prop")){
			parseBuildProp();
		}
		else if(name.equals("build_info.lua")){
			parseBuildInfo();
		}
		else if(name.equals("net_config.lua")){
			parseNetConfig();
		}
	}
	
	
	/**
	 * Reads key=value lines; a line like "Manufacturer= X1 " yields "X1" after the prefix is
	 * dropped and the value trimmed.
	 */
	private void parse320x240Cfg(){
		
		Logger.log(TAG);
		
		File file = new File(localDir + File.separator + "320x240.cfg");

		FileReader fReader = null;
		BufferedReader bReader = null;
		try {
			fReader = new FileReader(file);
			bReader = new BufferedReader(fReader);
			
			String tempString = null;
			// tempString is replaced by the stripped value after each match, so the later checks
			// in the same pass test that value, not the original line.
			while((tempString = bReader.readLine()) != null){
				if(tempString.contains("software_version")){
					tempString = tempString.replace("software_version=", "").trim();
					softwareVersion = tempString;
				}
				if(tempString.contains("product_type")){
					tempString = tempString.replace("product_type=", "").trim();
					productType = tempString;
				}
				if(tempString.contains("updated")){
					tempString = tempString.replace("updated=", "").trim();
					updatedTime = tempString;
				}
				if(tempString.contains("Manufacturer")){
					manufacturer = tempString.replace("Manufacturer=", "").trim();
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				if(bReader != null)
					bReader.close();
				if(fReader != null)
					fReader.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
		
			
	/**
	 * Takes the builder name and the build time from a Java-style properties file, line by line.
	 */
	private void parseBuildProp(){
			
	    Logger.log(TAG);
			
		File file = new File(localDir + File.separator + "build.prop");
		
		FileReader fReader = null;
		BufferedReader bReader = null;
		try {
			fReader = new FileReader(file);
			bReader = new BufferedReader(fReader);
			
			String tempString = null;
			while((tempString = bReader.readLine()) != null){
				if(tempString.contains("ro.build.user")){
					tempString = tempString.replace("ro.build.user=", "").trim();
					buildByWho = tempString;
				}
				// The value is a count of seconds; for example 60 becomes 60000 ms before
				// formatting in the device's default time zone.
				if(tempString.contains("ro.build.date.utc")){
					tempString = tempString.replace("ro.build.date.utc=", "").trim();
					String sTime = "";
					
					try{
					long ms = Long.parseLong(tempString) * 1000;
					Date date = new Date(ms);
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					sTime = sdf.format(date);
					}catch(Exception e){
						AppConfig.log(TAG, "V3_BUILDPRO utc secs to str error!!!!");
					}
					
					this.buildTime = sTime;
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				if(bReader != null)
					bReader.close();
				if(fReader != null)
					fReader.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * Reads Lua table lines of the form build_time = "value",; the key, every '=', quote and comma
	 * are removed and the rest trimmed.
	 */
	private void parseBuildInfo(){
		
		Logger.log(TAG);
		
		File file = new File(localDir + File.separator + "build_info.lua");
		FileReader fReader = null;
		BufferedReader bReader = null;
		try {
			fReader = new FileReader(file);
			bReader = new BufferedReader(fReader);
			
			String tempString = null;
			while((tempString = bReader.readLine()) != null){
				if(tempString.contains("build_time")){
					// Every comma and '=' anywhere on the line is removed, not only the
					// separators.
					tempString = tempString.replace("build_time", "").replace("=", "").replace("\"", "").replace(",", "").trim();
					this.buildTime = tempString;
				}
				if(tempString.contains("build_by_who")){
					this.buildByWho = tempString.replace("build_by_who", "").replace("=", "").replace("\"", "").replace(",", "").trim();
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				if(bReader != null)
					bReader.close();
				if(fReader != null)
					fReader.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
		
	/**
	 * Uses the same stripping as parseBuildInfo; productType and manufacturer keep their first
	 * match, while softwareVersion and updatedTime keep their last.
	 */
	private void parseNetConfig(){
		Logger.log(TAG);
		
		File file = new File(localDir+File.separator+"net_config.lua");
		FileReader fReader = null;
		BufferedReader bReader = null;
		try {
			fReader = new FileReader(file);
			bReader = new BufferedReader(fReader);

			boolean gotProductType = false;
			boolean gotManu = false;
			
			String tempString = null;
			while((tempString = bReader.readLine()) != null){
				// The flag stops later lines that also contain producttype from overwriting the
				// first value found.
				if(gotProductType == false && tempString.contains("producttype")){
					tempString = tempString.replace("producttype", "").replace("=", "").replace("\"", "").replace(",", "").trim();
					this.productType = tempString;
					gotProductType = true;
				}
				if(tempString.contains("softwareversion")){
					tempString = tempString.replace("softwareversion", "").replace("=", "").replace("\"", "").replace(",", "").trim();
					this.softwareVersion = tempString;
				}
				if(tempString.contains("updated")){
					tempString = tempString.replace("updated", "").replace("=", "").replace("\"", "").replace(",", "").trim();
					this.updatedTime = tempString;
				}
				if(gotManu == false && tempString.contains("manufacturer")){
					this.manufacturer = tempString.replace("manufacturer", "").replace("=", "").replace("\"", "").replace(",", "").trim();
					gotManu = true;
				}
			}
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			try{
				if(bReader != null)
					bReader.close();
				if(fReader != null)
					fReader.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
		
			
	/**
	 * Tries to open an iCatch camera session to the camera address from the given local address;
	 * success is the only test for the LY family.
	 */
	private boolean tryConnectLy(){

		Logger.log(TAG, "checkConnectLy() ipAddress:"+"192.168.1.1"+" localIP:"+"192.168.1.11");
		boolean prepareSessionRet = false;
		
		
		
		// Both addresses are passed through AppConfig.camera before use.
		transport = new ICatchINETTransport(AppConfig.camera("192.168.1.1"), AppConfig.camera("192.168.1.11"));
		Logger.log(TAG, "checkConnectLy() transport not  null");
		try {
			// A transport failure is only logged, and the session is still tried, which then
			// decides the result.
			transport.prepareTransport();
		} catch (IchTransportException e1) {
			Logger.log(TAG, "checkConnectLy() transport.prepareTransport()  exception");
			e1.printStackTrace();
		}
		cameraSession = ICatchCameraSession.createSession();
		
		try {
			prepareSessionRet = cameraSession.prepareSession(transport);
		} catch (IchTransportException e) {
			e.printStackTrace();
		}
		
		if(!prepareSessionRet){
			Logger.log(TAG, "checkConnectLy() ICatchCameraSession  prepareSession failed to preparePanoramaSession!!!");
		}
		else{
			Logger.log(TAG, "checkConnectLy() ICatchCameraSession  prepareSession:"+cameraSession);
		}
		
		Logger.log(TAG, "checkConnectLy() ICatchCameraSession  prepareSession ret:"+prepareSessionRet);
		
		// Only devType is set for LY; the version fields stay as refresh() cleared them.
		if(prepareSessionRet){
			
			this.devType = "LY";
			
			Logger.log(TAG, "\ndevType:" + devType
					+ ",\nsoftwareversion:"+softwareVersion
					+ ",\nhardwareversion:" + hardwareVersion
					+ ",\nproducttype:" + productType
					+ ",\nupdated:" + updatedTime
					+ ",\nmanufacturer:" + manufacturer
					+ ",\nbuildByWho:" + buildByWho
					+ ",\nbuildTime:" + buildTime);
		}
		
		// true makes refresh() skip the probe downloads and report at once.
		return prepareSessionRet;
	}
	
}
