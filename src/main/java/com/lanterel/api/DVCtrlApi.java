package com.lanterel.api;

import org.json.JSONObject;

/**
 * Camera control obtained from W18DVToolApi.getDVCtrl(). Each timed setting comes as a group of
 * four: Info (JSON), Value (int), Str (the options) and a setter. setModeResolutionValue takes the
 * mode first, like the getters' single mode argument, and the value second.
 */
public interface DVCtrlApi {
    /**相机初始化*/
	int launch();
    /**重新加载相机状态*/
	int reloadStatus();
	
	/**设置心跳保活线程是否开启*/
	int setKeepAliveThreadOpen(boolean bool);
	boolean isRtspDisable();
	
	/**中止*/
	int abort();
	
	/**读取参数列表中为Battery的内容*/
	int getBatteryInfo();
	/**请求Battery状态*/
	int reqBatteryInfo();
	
	/**格式化*/
	int formatDeviceCard();

	/**设备时间同步*/
	int syncDeviceTime();
	/**读取相机当前拍摄定时时间信息*/
	JSONObject getCaptureTimerTimeInfo();
	/**读取相机当前拍摄定时时间*/
	int getCaptureTimerTimeValue();
	/**读取相机当前拍摄定时时间可选项*/
	String getCaptureTimerTimeStr();
	/**设置相机当前拍摄定时时间*/
	int setCaptureTimerTimeValue(int value);
	
	/**读取相机当前拍摄自动时间信息*/
	JSONObject getCaptureAutoTimeInfo();
	/**读取相机当前拍摄自动时间*/
	int getCaptureAutoTimeValue();
	/**读取相机当前拍摄自动时间可选项*/
	String getCaptureAutoTimeStr();
	/**设置相机当前拍摄自动时间*/
	int setCaptureAutoTimeValue(int value);
	
	/**读取相机当前拍摄感应时间信息*/
	JSONObject getCaptureMotionTimeInfo();
	/**读取相机当前拍摄感应时间*/
	int getCaptureMotionTimeValue();
	/**读取相机当前拍摄感应时间可选项*/
	String getCaptureMotionTimeStr();
	/**设置相机当前拍摄感应时间*/
	int setCaptureMotionTimeValue(int value);
	
	/**读取相机当前录像快动作时间信息*/
	JSONObject getRecordFastTimeInfo();
	/**读取相机当前录像快动作时间*/
	int getRecordFastTimeValue();
	/**读取相机当前录像快动作时间可选项*/
	String getRecordFastTimeStr();
	/**设置相机当前录像快动作时间*/
	int setRecordFastTimeValue(int value);
	
	/**读取相机当前缩时录像时间信息*/
	JSONObject getRecordLapseTimeInfo();
	/**读取相机当前缩时录像时间*/
	int getRecordLapseTimeValue();
	/**读取相机当前缩时录像时间可选项*/
	String getRecordLapseTimeStr();
	/**设置相机当前缩时录像时间*/
	int setRecordLapseTimeValue(int value);
	
	/**读取相机当前循环录像时间信息*/
	JSONObject getRecordLoopTimeInfo();
	/**读取相机当前循环录像时间*/
	int getRecordLoopTimeValue();
	/**读取相机当前循环录像时间可选项*/
	String getRecordLoopTimeStr();
	/**设置相机当前循环录像时间*/
	int setRecordLoopTimeValue(int value);
	
	/**读取相机当前分辨率信息*/
	JSONObject getModeResolutionInfo(int mode);
	/**读取相机当前分辨率*/
	int getModeResolutionValue(int mode);
	/**读取相机当前分辨率可选项*/
	String getModeResolutionStr(int mode);
	/**设置相机当前分辨率*/
	int setModeResolutionValue(int mode,int value);
	
	/**读取相机曝光值*/
	int getExposureValue();
	/**设置相机曝光值*/
	int setExposureValue(int value);
	
	/**读取相机白平衡值*/
	int getWhiteBalanceValue();
	/**设置相机白平衡值*/
	int setWhiteBalanceValue(int value);
	
	/**读取相机灯源频率值*/
	int getLightFreqValue();
	/**设置相机灯源频率值*/
	int setLightFreqValue(int value);
	
	/**读取相机屏保值*/
	int getScreenSaverValue();
	/**设置相机屏保值*/
	int setScreenSaverValue(int value);
	
	/**相机换摄像头*/
	int changeCam();
	/**读取相机Wifi开关状态*/
	int getWifiOnOff();
	/**设置相机Wifi开关状态为关闭*/
	int setWifiOff();
	/**读取相机当前录像模式*/
	int getCurModeRecord();
	/**读取相机当前拍照模式*/
	int getCurModeCapture();
	/**读取相机当前工作模式*/
	int getCurMode();
	/**设置相机当前工作模式*/
	int changeMode(int value);
	
	/**相机是否在录像*/
	boolean isRecording();
	/**相机是否在拍照*/
	boolean isCapturing();
	
	/**SD卡是否存在*/
	boolean isSDCardExist();
	
	/**读取相机剩余容量*/
	long getTFCardSizeLeft();
	/**读取相机总容量*/
	long getTFCardSizeTotal();
		
	/**设置相机传感器模式*/
	int setSensorMode(int value);
	/**读取相机传感器模式*/
	int getSensorMode();
	/**
	 * 通用方法，传入Tag获取相机某项参数
	 * */
	int getSetValue(String string);
	/**
	 * 通用方法，传入对应Tag设置相机某项参数
	 * */
	int setSetValue(String cmdTag, int value);
	
	
	/**图像旋转*/
	int getImageRotationOnOff();
	/**
	 * On/off settings are passed and returned as int, not boolean.
	 */
	int setImageRotationOnOff(int value);
	
	/**数码章显示*/
	int getTimeWaterMarkOnOff();
	int setTimeWaterMarkOnOff(int value);
	
	/**提示灯*/
	int getIndicatedLightOnOff();
	int setIndicatedLightOnOff(int value);
	
	/**录像声音开关*/
	int getRecordSoundOnOff();
	int setRecordSoundOnOff(int value);
	
	
	
	
	/**
	 * Takes a file URL. W18DVToolApi.deleteDevFile does not go through this method; it calls
	 * DeviceController.deleteDevFile2.
	 */
	int deleteDevFile(String fileUrl);
	
	
	/**获取SD剩余可拍照片数*/
	int getRemainImageNum();
	/**获取SD剩余录像时间*/
	int getRemainRecordingTime();
	/**获取录像时长*/
	int getRecordingTime();
	/**获取拍照时长*/
	float getCaptureTime();
	

	int resetDevice();

	/**
	 * Sends the new SSID and password together with pwdKey in a single request.
	 */
	int reqResetWifiInfo(String newSSID, String newPwd, String pwdKey);
}
