/*
 * Gives static access to camera features by passing every call to the single DeviceController
 * instance. The calls cover setup, downloads, file listing and thumbnails, live preview, remote
 * and local playback, and settings. The class keeps no fields of its own, so all state lives in
 * the controller singleton and is shared by every caller. Results come straight from the
 * controller without being checked or changed here.
 */
package com.lanterel.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.RelativeLayout;

import app.camera.DeviceController;

import org.json.JSONArray;
import org.json.JSONObject;

//DV管理模块
public class W18DVToolApi {
	//共用接口
	/**工具初始化*/
	public static void initTool(Activity act_ctx){
		// The Activity overload calls attach, while the Application overload below calls initApp;
		// the two are separate controller methods.
		DeviceController.getInstance().attach(act_ctx);
	}
	public static void initTool(Application app){
		DeviceController.getInstance().initApp(app);
	}
	/**影像区相关初始化*/
	public static int initVideoView(Context ctx,RelativeLayout videoView,int viewWidth,int viewHeight)
	{
		// Passes only the view size; the overload below also passes a video size and calls
		// initPreviewViewWithSize.
		return DeviceController.getInstance().initPreviewView(ctx, videoView, viewWidth, viewHeight);
	}
	/**影像区相关初始化*/
	public static int initVideoView(Context ctx,RelativeLayout videoView,int viewWidth,int viewHeight,int videoWidth,int videoHeight)
	{
		return DeviceController.getInstance().initPreviewViewWithSize(ctx, videoView, viewWidth, viewHeight, videoWidth, videoHeight);
	}
	/**外部调用设置影像比例(界面显示区域)*/
	public static int changeVideoViewRatio(int viewWidth,int viewHeight)
	{
		// Changes only the display rectangle of the preview. setShotCutSize changes the screenshot
		// size instead.
		return DeviceController.getInstance().setPreviewRect(viewWidth, viewHeight);
	}
	/**外部调用设置截图大小*/
	public static int setShotCutSize(int videoWidth,int videoHeight)
	{
		// Sets the screenshot size only; the display rectangle set by changeVideoViewRatio stays
		// as it is.
		return DeviceController.getInstance().setShotCutSize(videoWidth, videoHeight);
	}
	/**外部调用设置预览区域的清屏颜色*/
	public static int setClearColor(float R,float G,float Bb,float A)
	{
		// The four floats are passed straight to setClearColor in R, G, Bb, A order.
		return DeviceController.getInstance().setClearColor(R, G, Bb, A);
	}
	
	/**调用下载功能*/
	public static void downloadFile(String filePath,String type,String preFix)
	{
		// Goes through the controller's downloader. Results go to the listener registered
		// with setDownloadCallbackListener.
		DeviceController.getInstance().downloader.addDownload(filePath,type,preFix);
	}
	/**取消下载功能*/
	public static void downloadCancel(){DeviceController.getInstance().downloader.exitDownload();}
	/**设置下载回调监听*/
	public static void setDownloadCallbackListener(W18DLToolCallbackListener dl_callback)
	{
		DeviceController.getInstance().setDlListener(dl_callback);
	}
	
	/**断开设备连接*/
	public static void disConnectDevice(){DeviceController.getInstance().release();}
	
	/**搜索设备*/
	public static int searchDevice()
	{
		// Device search uses checkDevice, while refreshFileData uses the separate startSearch.
		return DeviceController.getInstance().checkDevice();
	}
	
	/**获取文件扩展信息(Thumb)*/
	public static void getFileExtInfos(int startIndex,int size,String preFix,String postFix,String opt1,String sHandlerMark)
	{
		// The paged form passes startIndex and size to startSizedTask. The form below starts a
		// task without a range, and sHandlerMark is passed through unchanged in both.
		DeviceController.getInstance().thumbnailCache.startSizedTask(startIndex,size,preFix,postFix,opt1,sHandlerMark);
	}
	public static void getFileExtInfos(String preFix,String postFix,String opt1, String sHandlerMark)
	{
		DeviceController.getInstance().thumbnailCache.startTask(preFix,postFix,opt1,sHandlerMark);
	}
	/**获取文件大小信息*/
	public static void getFileExtInfosFileSize(String preFix,String postFix)
	{
		// Calls startPlainTask, which takes only the prefix and suffix and no opt1 or handler
		// mark.
		DeviceController.getInstance().thumbnailCache.startPlainTask(preFix,postFix);
	}
	/**停止获取Thumb*/
	public static int stopGetThumbs(){return DeviceController.getInstance().thumbnailCache.shutdown();}
	/**按时间排序获取size个文件*/
	public static JSONArray getFilesOrderByTimeWithLength(int size)
	{
		// Any ordering comes from searchHelper; this method only passes size to fetchRecent.
		return DeviceController.getInstance().searchHelper.fetchRecent(size);
	}
	public static JSONArray getAllFilesOrderByTimeDESC()
	{
		return DeviceController.getInstance().searchHelper.fetchAll();
	}
	/**从index开始按时间排序获取length个文件*/
	public static JSONArray getFilesOrderByTimeIndexAndLength(int index,int length)
	{
		// index and length go unchanged to fetchRange, so a page of ten starting at the
		// twenty-first file is fetchRange(20, 10).
		return DeviceController.getInstance().searchHelper.fetchRange(index,length);
	}
	/**获取文件总数*/
	public static int getAllFileCount()
	{
		// The count comes from the same searchHelper as the fetch methods above.
		return DeviceController.getInstance().searchHelper.getCount();
	}
	/**删除设备上对应的文件*/
	public static int deleteDevFile(String uriStr)
	{
		// Uses DeviceController.deleteDevFile, not DVCtrlApi.deleteDevFile.
		return DeviceController.getInstance().deleteDevFile(uriStr);
	}
	/**清理缓存*/
	public static int cleanCache()
	{
		// Clears the cache of the thumbnail helper that the getFileExtInfos methods use.
		return DeviceController.getInstance().thumbnailCache.clearCache();
	}
	/**刷新文件数据*/
	public static int refreshFileData()
	{
		// Restarts the controller's search to reload the file data.
		return DeviceController.getInstance().startSearch();
	}
	
	/**获取设备信息*/
	public static JSONObject getDevInfos()
	{
		// Builds the JSON from the controller's deviceInfo at the time of the call.
		return DeviceController.getInstance().deviceInfo.toJson();
	}
	/**开始视频*/
	public static int startVideoStream(String streamUrl)
	{
		//将串流地址传进来
		return DeviceController.getInstance().startPreview(streamUrl);
	}
	/**
	 * Reports isDeviceReady, so it tells whether the device is ready, not just whether a link is
	 * open.
	 */
	public static boolean isDeviceConnected(){return DeviceController.getInstance().isDeviceReady();}
	/**停止视频*/
	public static int stopVideoStream()
	{
		return DeviceController.getInstance().stopPreviewStream();
	}
	/**截图*/
	public static int getShotCut()
	{
		// The screenshot request goes through the controller's togglePreview.
		return DeviceController.getInstance().togglePreview();
	}
	/**获取渲染视图比例宽度*/
	public static int getRenderViewRatioWidth()
	{
		// The width and height come from the controller's preview, as set by initVideoView or
		// changeVideoViewRatio.
		return DeviceController.getInstance().getPreviewWidth();
	}
	/**获取渲染视图比例高度*/
	public static int getRenderViewRatioHeight()
	{
		return DeviceController.getInstance().getPreviewHeight();
	}
	//=============相册相关=============================//
	/**初始化播放器*/
	public static int initVideoPlaybackView(Context ctx,RelativeLayout videoView,int viewWidth,int viewHeight)
	{
		// Remote playback uses its own view and its own start, stop, pause and resume calls, apart
		// from the live preview ones.
		return DeviceController.getInstance().initPlaybackView(ctx, videoView, viewWidth, viewHeight);
	}
	/**获取播放器信息*/
	public static JSONObject getPlaybackStatus()
	{
		return DeviceController.getInstance().getPlaybackVideoInfo();
	}
	/**获取播放器提供的回调状态*/
	public static int getPlaybackVideoState()
	{
		return DeviceController.getInstance().getPlaybackVideoState();
	}
	/**开始播放器*/
	public static int playbackVideoStart(String streamUrl)
	{
		return DeviceController.getInstance().startPlayback(streamUrl);
	}
	/**停止播放器*/
	public static int playbackVideoStop()
	{
		return DeviceController.getInstance().stopPlayback();
	}
	/**暂停播放器*/
	public static int playbackVideoPause()
	{
		return DeviceController.getInstance().pausePlayback();
	}
	/**恢复播放器*/
	public static int playbackVideoResume()
	{
		return DeviceController.getInstance().resumePlayback();
	}
	
	//=============相册相关本地=============================//
	/**初始化本地播放器*/
	public static int initVideoViewPlaybackLocal(Context ctx,RelativeLayout videoView,int viewWidth,int viewHeight)
	{
		// Local playback calls a parallel set of controller methods, separate from the remote
		// playback ones above.
		return DeviceController.getInstance().initLocalPlaybackView(ctx, videoView, viewWidth, viewHeight);
	}
	/**获取播放器信息*/
	public static JSONObject getPlaybackLocalStatus()
	{
		return DeviceController.getInstance().getLocalPlaybackInfo();
	}
	/**获取播放器提供的回调状态*/
	public static int getPlaybackLocalVideoState()
	{
		return DeviceController.getInstance().getPlaybackLocalVideoState();
	}
	/**开始本地播放器*/
	public static int playbackLocalVideoStart(String streamUrl)
	{
		return DeviceController.getInstance().startLocalPlayback(streamUrl);
	}
	/**停止本地播放器*/
	public static int playbackLocalVideoStop()
	{
		return DeviceController.getInstance().stopLocalPlayback();
	}
	/**暂停本地播放器*/
	public static int playbackLocalVideoPause()
	{
		return DeviceController.getInstance().pauseLocalPlayback();
	}
	/**恢复本地播放器*/
	public static int playbackLocalVideoResume()
	{
		return DeviceController.getInstance().resumeLocalPlayback();
	}
	/**本地播放器跳转Seek*/
	public static int playbackLocalVideoSeek(double seekTime)
	{
		// seekTime is passed through unchanged as a double.
		return DeviceController.getInstance().seekLocalPlayback(seekTime);
	}
	
	//=============相机相关==============================//
	
	/**获取对应Tag的设置数据*/
	public static JSONObject getSetData(String cmdTag)
	{
		// Looks up one setting by its tag through paramHelper; getAllSetData below returns the
		// full list from the same helper.
		return DeviceController.getInstance().paramHelper.getSetItem(cmdTag);
	}
	public static JSONArray getAllSetData()
	{
		return DeviceController.getInstance().paramHelper.getSetList();
	}
	
	/**
	 * Asks the controller's device for the control interface each time instead of keeping a
	 * reference here.
	 */
	public static DVCtrlApi getDVCtrl()	{return DeviceController.getInstance().device.getCtrlApi();}
	
	/**更新设备状态*/
	public static int updateDevStatus()
	{
		// Refreshes the control parameters that the DVCtrlApi getters read.
		return DeviceController.getInstance().refreshCtrlParams();
	}
}
