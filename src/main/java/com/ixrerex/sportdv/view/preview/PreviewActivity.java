/*
 * Drives the live preview screen for a connected camera: it sizes a 16:9 preview area, starts the
 * video stream through W18DVToolApi, and mirrors the device's mode, resolution, time settings,
 * counters, battery level and latest file thumbnail in the UI. Device events arrive as "W18RTNMSG"
 * broadcasts that carry a JSON "rtnMsg", and the receiver only turns each event type into a
 * gHandler message. The handler then does the UI work on the main thread. A typical path runs from
 * the first video frame to updateStatus, then a device-status event, then refreshView, which also
 * closes the loading dialog that setting changes, start and stop open. The receiver and battery
 * polling are active only between onStart and onStop, and the settings, mode, navigation and
 * camera buttons refuse with a busy toast while the device records or captures.
 */
package com.ixrerex.sportdv.view.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import com.ixrerex.sportdv.util.GLog;
import com.ixrerex.sportdv.util.GlobalParams;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.file.FileDevActivity;
import com.ixrerex.sportdv.view.setting.SettingActivity;
import com.ixrerex.sportdv.widget.LoadingDialog;
import com.ixrerex.sportdv.widget.ModeSelectDialog;
import com.ixrerex.sportdv.widget.ParamSelectDialog;
import com.lanterel.api.W18DVToolApi;
import com.lanterel.api.W18Global;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener; onClick dispatches on view id for every button wired in
 * initView.
 */
public class PreviewActivity extends XFBaseActivity implements View.OnClickListener{
    private final String TAG = "PreviewActivity";
    private Button btn_back;
    private Button btn_goset, btn_set_resolution, btn_settime;
    private ImageView btn_gofile;
    private ImageView iv_battery;
    private TextView tv_battery;
    private Button btn_set_videomode, btn_set_capturemode, btn_start, btn_change_cam;
    private TextView tv_resolution, tv_time;
    private TextView tv_count_time, tv_mode;

    /**
     * Reference to the open mode picker; showModeSetDialog dismisses any previous one before
     * creating a new one, and dismissModeSetDialog clears it.
     */
    ModeSelectDialog gModeSelectDialog;
    /**
     * Shared by the resolution dialog and the time-setting dialog, so only one of them is tracked
     * at a time; each dismiss helper clears it only when the dialog is still showing.
     */
    ParamSelectDialog gParamSelectDialog;

    /**
     * Becomes true on the first W18_TYPE_VIDEOFRAME_SHOW event and is never reset; onStart uses it
     * to restart the stream after a stop, while the very first start relies on the delayed
     * MSG_START_VIDEO_STREAM from initView.
     */
    private boolean isInitVideoViewSucc = false;
    /**
     * Back presses counted within a 3000 ms window; MSG_CLEAR_CLICKBACK sets it back to zero.
     */
    private int gCntClickBack = 0;

    private RelativeLayout parentView;
    /**
     * Layout params of the preview container, resized in initView to the screen width and a 16:9
     * height.
     */
    private RelativeLayout.LayoutParams mPortraitParams;

    /**
     * Handler message codes; each is posted from a lifecycle step, a button, a dialog callback or
     * the broadcast receiver, and is handled in gHandler.
     */
    private final int MSG_START_VIDEO_STREAM = 0xA001;
    private final int MSG_VIDEO_STREAM_SHOW = 0xA002;
    private final int MSG_REFRESH_VIEW = 0xA003;
    private final int MSG_LOADING_SHOW = 0xA004;
    private final int MSG_LOADING_DISMISS = 0xA005;
    private final int MSG_SHOTCUT_RTN = 0xA006;
    private final int MSG_DEV_LOST = 0xA007;
    private final int MSG_UPDATE_TFCARD_INFO = 0xA008;
    private final int MSG_CLEAR_CLICKBACK = 0xA009;
    private final int MSG_KILL_PROCESS = 0xA00A;
    private final int MSG_REFRESH_BATTERY_INFO = 0xA00B;
    private final int MSG_REFRESH_BATTERY_INFO_RESP = 0xA00C;
    private final int MSG_GET_LATESTFILE_THUMB = 0xA00E;
    /**
     * Battery polling period in milliseconds, one request a minute.
     */
    private static final int REFRESH_BATTERY_INFO_FREQ = 60000;

    /**
     * Current loading dialog, or null; showLoadingDialog replaces it and dismissLoadingDialog
     * clears it.
     */
    LoadingDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Keeps the display on while this window is visible, so the live preview is not
        // interrupted by the screen timeout.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initView();
    }
    @Override
    protected void onResume() {
        GLog.d(TAG);
        super.onResume();
    }
    @Override
    protected void onStart() {
        GLog.d(TAG);
        super.onStart();
        // The receiver is active only from here to onStop, so device events that arrive while the
        // screen is stopped are not seen by it.
        registerBroadcastReceiver();
        // False on the first start, when initView's delayed message starts the stream; true after
        // a stop, so the stream stopped in onStop is restarted here behind a loading dialog.
        if(isInitVideoViewSucc) {
            showLoadingDialog();
            W18DVToolApi.startVideoStream("");
        }
        // Pending polls are removed before a new chain starts, so repeated starts never leave two
        // 60 s polling loops running at once.
        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO);
        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO_RESP);
        startRefreshBatteryInfo();
    }
    @Override
    protected void onStop() {
        GLog.d(TAG);
        super.onStop();
        // Stops the stream, event delivery and battery polling; onStart sets each of these up
        // again.
        W18DVToolApi.stopVideoStream();
        unregisterBroadcastReceiver();
        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO);
        gHandler.removeMessages(MSG_REFRESH_BATTERY_INFO_RESP);
    }
    @Override
    protected void onDestroy() {
        GLog.d(TAG);
        super.onDestroy();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through clickBack and super is not called, so the framework's default back
        // handling never finishes the activity; leaving needs a second press within 3000 ms.
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                clickBack();
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }
    private void initView(){
        GLog.d(TAG);
        btn_back = (Button)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_goset = (Button)findViewById(R.id.btn_goset);
        btn_goset.setOnClickListener(this);
        btn_set_resolution = (Button)findViewById(R.id.btn_set_resolution);
        btn_set_resolution.setOnClickListener(this);
        btn_settime = (Button)findViewById(R.id.btn_settime);
        btn_settime.setOnClickListener(this);
        // The time button, the time text and both battery views start hidden; refreshViewTop and
        // refreshBatteryInfo show them once device data arrives.
        btn_settime.setVisibility(View.GONE);
        tv_resolution = (TextView)findViewById(R.id.tv_resolution);
        tv_time = (TextView)findViewById(R.id.tv_time);
        tv_time.setVisibility(View.GONE);
        iv_battery = (ImageView) findViewById(R.id.battery);
        iv_battery.setVisibility(View.GONE);
        tv_battery = (TextView) findViewById(R.id.battery_cnt);
        tv_battery.setVisibility(View.GONE);
        btn_gofile = (ImageView)findViewById(R.id.btn_gofile);
        btn_gofile.setOnClickListener(this);
        btn_set_videomode = (Button)findViewById(R.id.btn_set_videomode);
        btn_set_videomode.setOnClickListener(this);
        btn_set_capturemode = (Button)findViewById(R.id.btn_set_capturemode);
        btn_set_capturemode.setOnClickListener(this);
        tv_count_time = (TextView)findViewById(R.id.tv_count_time);
        tv_count_time.setText("");
        tv_count_time.setVisibility(View.VISIBLE);
        tv_mode = (TextView)findViewById(R.id.tv_mode);
        btn_start = (Button)findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);
        btn_change_cam = (Button)findViewById(R.id.btn_change_cam);
        btn_change_cam.setOnClickListener(this);
        //设置预览view
        int w, h;
        // Width comes from the default display's metrics, so the preview spans the full screen
        // width in the current orientation.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(displayMetrics);
        w = displayMetrics.widthPixels;
        parentView = (RelativeLayout)findViewById(R.id.previewbg);
        //播放的画面是16:9 所为即宽 * 9 / 16 = 预览界面高
        h = w * 9 / 16;
        // The cast requires previewbg to be a child of a RelativeLayout, and the same params
        // object is updated and set back so the new size applies. For a 1080 pixel width, 1080 * 9
        // / 16 = 9720 / 16, and integer division gives 607 rather than 607.5.
        mPortraitParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
        mPortraitParams.width = w;
        mPortraitParams.height = h;
        parentView.setLayoutParams(mPortraitParams);
        // The library gets the container together with the same w and h just applied to it.
        W18DVToolApi.initVideoView(this, parentView, w, h);
        // Snapshot thumbnails use 100 by 100, the size getLatestFileThumb also requests and the
        // W18_TYPE_REFRESH_FILE_THUMB handler filters on.
        W18DVToolApi.setShotCutSize(100, 100);
        // The dialog stays up until the first device-status refresh or the 10000 ms timeout; the
        // stream start and the first thumbnail fetch are both posted 1000 ms later.
        showLoadingDialog();
        gHandler.sendEmptyMessageDelayed(MSG_START_VIDEO_STREAM, 1000);
        gHandler.sendEmptyMessageDelayed(MSG_GET_LATESTFILE_THUMB, 1000);
    }

    /**
     * Fetches the newest file on the device and asks the library for its 100 by 100 extra info,
     * which feeds the round thumbnail on the file button.
     */
    private void getLatestFileThumb()
    {
        // Asks for at most one entry, ordered by time; a null or empty result skips the request
        // entirely.
        JSONArray fileList = W18DVToolApi.getFilesOrderByTimeWithLength(1);
        if(fileList != null && fileList.length() > 0) {
            GLog.d(TAG, "get first thumb:" + fileList.toString());
            try {
                JSONObject fileInfo = (JSONObject) fileList.get(0);
                // name and url are required: if either is missing, get or getString throws
                // JSONException, which is printed, and no request is sent.
                String filename = (String) fileInfo.get("name");
                String url = fileInfo.getString("url");
                String thumb = "";
                // The thumbnail picture and short video URLs are optional and are passed as empty
                // strings when absent.
                if(fileInfo.has("url_thumb_pic")) {
                    thumb = fileInfo.getString("url_thumb_pic");
                }
                String thumb_video = "";
                if(fileInfo.has("url_sec_video")) {
                    thumb_video = fileInfo.getString("url_sec_video");
                }
                // The return value is not used; the thumbnail on btn_gofile changes only through
                // MSG_SHOTCUT_RTN, which the receiver posts for a W18_TYPE_REFRESH_FILE_THUMB URL
                // containing 100x100.
                W18DVToolApi.getFileExtInfos(100, 100, filename, url, thumb, thumb_video);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces any loading dialog with a fresh one and schedules MSG_LOADING_DISMISS after 10000
     * ms, so the dialog closes even if no device-status refresh arrives.
     */
    private void showLoadingDialog() {
        // An old dialog is dismissed before its reference is overwritten, so at most one tracked
        // loading dialog is on screen.
        if (null != dialog) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        dialog = new LoadingDialog(this, R.style.normal_dialog);
        // Not cancelable, so the back key cannot close it; only dismissLoadingDialog does.
        dialog.setCancelable(false);
        if (!dialog.isShowing()) {
            dialog.show();
        }
        gHandler.sendEmptyMessageDelayed(MSG_LOADING_DISMISS, 10000);
    }
    /**
     * Removes the pending timeout so it cannot fire later against a dialog shown afterwards; with
     * no dialog open, the call only clears the timeout.
     */
    private void dismissLoadingDialog(){
        if(gHandler.hasMessages(MSG_LOADING_DISMISS))
            gHandler.removeMessages(MSG_LOADING_DISMISS);
        if (null != dialog) {
            dialog.dismiss();
            dialog = null;
        }
    }
    /**
     * The answer is handled when a W18_TYPE_UPDATE_DEVICE_STATUS broadcast posts MSG_REFRESH_VIEW.
     */
    private void updateStatus(){
        GLog.d(TAG);
        W18DVToolApi.updateDevStatus();     //dispatch event 形式返回
    }
    /**
     * Redraws the top bar, the controls and the counter from the library's current state, then
     * closes the loading dialog, so every device-status event ends any loading wait started by a
     * mode change, a setting change, start or stop.
     */
    private void refreshView(){
        GLog.d(TAG);
        refreshViewTop();
        refreshViewCtrlView();
        refreshCountTime();
        dismissLoadingDialog();
    }
    private void refreshViewTop(){
        // Modes 0, 1, 4 and 5 have no time setting. Modes 2, 3, 6, 7 and 8 show the matching
        // time text and the button that opens showSetParamsDialog.
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        // A null resolution string shows as empty text.
        String resolution = W18DVToolApi.getDVCtrl().getModeResolutionStr(curMode);
        tv_resolution.setText(resolution != null ? resolution : "");

        // Any mode not listed in the cases leaves the button and the time text as they were.
        switch(curMode){
            case W18Global.W18_MODE_RECORD_NORMAL:
            case W18Global.W18_MODE_RECORD_SLOW:
            case W18Global.W18_MODE_RECORD_FAST:
            case W18Global.W18_MODE_CAPTURE_NORMAL:
                btn_settime.setVisibility(View.GONE);
                tv_time.setVisibility(View.GONE);
                break;
            case W18Global.W18_MODE_RECORD_LOOP:
                btn_settime.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.VISIBLE);
                tv_time.setText(W18DVToolApi.getDVCtrl().getRecordLoopTimeStr());
                break;
            case W18Global.W18_MODE_RECORD_LAPSE:
                btn_settime.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.VISIBLE);
                tv_time.setText(W18DVToolApi.getDVCtrl().getRecordLapseTimeStr());
                break;
            case W18Global.W18_MODE_CAPTURE_AUTO:
                btn_settime.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.VISIBLE);
                tv_time.setText(W18DVToolApi.getDVCtrl().getCaptureAutoTimeStr());
                break;
            case W18Global.W18_MODE_CAPTURE_MOTION:
                btn_settime.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.VISIBLE);
                tv_time.setText(W18DVToolApi.getDVCtrl().getCaptureMotionTimeStr());
                break;
            case W18Global.W18_MODE_CAPTURE_TIMER:
                btn_settime.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.VISIBLE);
                tv_time.setText(W18DVToolApi.getDVCtrl().getCaptureTimerTimeStr());
                break;
        }
    }
    /**
     * The two mode buttons show the active mode with a selected icon and the other group's
     * remembered mode with a normal icon, while tv_mode names the active mode.
     */
    private void refreshViewCtrlView(){
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        // Modes numerically below W18_MODE_CAPTURE_NORMAL are treated as record modes, and
        // everything else as capture modes.
        if(curMode < W18Global.W18_MODE_CAPTURE_NORMAL) {
            //录制模式
            //开始按钮的背景
            if(W18DVToolApi.getDVCtrl().isRecording())
                btn_start.setBackground(getResources().getDrawable(R.drawable.video_recording_on));
            else
                btn_start.setBackground(getResources().getDrawable(R.drawable.video_recording_off));
            //模式的背景
            if(curMode == W18Global.W18_MODE_RECORD_NORMAL){
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordnormal_selected));
                tv_mode.setText(getResources().getString(R.string.record_normal));
            } else if(curMode == W18Global.W18_MODE_RECORD_SLOW){
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordslow_selected));
                tv_mode.setText(getResources().getString(R.string.record_slow));
            } else if(curMode == W18Global.W18_MODE_RECORD_LOOP){
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordloop_selected));
                tv_mode.setText(getResources().getString(R.string.record_loop));
            } else{
                // Any record mode other than normal, slow and loop gets the fast icon and text.
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordfast_selected));
                tv_mode.setText(getResources().getString(R.string.record_fast));
            }
            //拍照模式按钮的背景
            int curModeCapture = W18DVToolApi.getDVCtrl().getCurModeCapture();
            // The capture button shows the capture mode kept by the device while a record mode is
            // active, unselected; anything other than normal, auto or motion shows the timer icon.
            if(curModeCapture == W18Global.W18_MODE_CAPTURE_NORMAL) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturenormal_normal));
            } else if(curModeCapture == W18Global.W18_MODE_CAPTURE_AUTO) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_captureauto_normal));
            } else if(curModeCapture == W18Global.W18_MODE_CAPTURE_MOTION) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturetriple_normal));
            } else {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturetimer_normal));
            }
        }else {
            //拍照模式
            btn_start.setBackground(getResources().getDrawable(R.drawable.video_capturing));
            //拍照模式的背景
            if(curMode == W18Global.W18_MODE_CAPTURE_NORMAL) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturenormal_selected));
                tv_mode.setText(getResources().getString(R.string.capture_normal));
            } else if(curMode == W18Global.W18_MODE_CAPTURE_AUTO) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_captureauto_selected));
                tv_mode.setText(getResources().getString(R.string.capture_auto));
            } else if(curMode == W18Global.W18_MODE_CAPTURE_MOTION) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturetriple_selected));
                tv_mode.setText(getResources().getString(R.string.capture_motion));
            } else {
                // Any capture mode other than normal, auto and motion is shown as timer.
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_capturetimer_selected));
                tv_mode.setText(getResources().getString(R.string.capture_timer));
            }
            //录制状态的背景
            int curModeRecord = W18DVToolApi.getDVCtrl().getCurModeRecord();
            // The video button shows the record mode kept by the device, drawn in its unselected
            // style.
            if(curModeRecord == W18Global.W18_MODE_RECORD_NORMAL){
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordnormal_normal));
            } else if(curModeRecord == W18Global.W18_MODE_RECORD_SLOW){
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordslow_normal));
            } else if(curModeRecord == W18Global.W18_MODE_RECORD_LOOP){
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordloop_normal));
            } else{
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_recordfast_normal));
            }
        }

        // The camera switch is hidden first and shown again only when getSensorMode returns 0, so
        // any other value leaves it hidden.
        btn_change_cam.setVisibility(View.GONE);
        int sensorMode = W18DVToolApi.getDVCtrl().getSensorMode();
        if(sensorMode == 0) {
            btn_change_cam.setVisibility(View.VISIBLE);
        }
    }
    /**
     * When both flags are set, the recording time wins because it is written last; when idle, the
     * text is cleared but the view stays visible.
     */
    private void refreshCountTime(){
        if(W18DVToolApi.getDVCtrl().isRecording() ||
                W18DVToolApi.getDVCtrl().isCapturing()) {
            if( W18DVToolApi.getDVCtrl().isCapturing()) {
                // Capture time shows as a plain number, while recording time is formatted through
                // GlobalParams.secToTime.
                tv_count_time.setText("" + W18DVToolApi.getDVCtrl().getCaptureTime());
            }

            if( W18DVToolApi.getDVCtrl().isRecording()) {
                tv_count_time.setText(GlobalParams.secToTime(W18DVToolApi.getDVCtrl().getRecordingTime()));
            }
            tv_count_time.setVisibility(View.VISIBLE);
        } else {
            tv_count_time.setText("");
            tv_count_time.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Builds a picker from the current mode's resolution info: its values array becomes the list,
     * its name the title, and getModeResolutionValue gives the preselected index.
     */
    private void showSetResolutionDialog(){
        if(null != gParamSelectDialog){
            gParamSelectDialog = null;
        }
        gParamSelectDialog = new ParamSelectDialog(PreviewActivity.this, R.style.normal_dialog);
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        int index = W18DVToolApi.getDVCtrl().getModeResolutionValue(curMode);
        JSONObject modeResolutionInfo = W18DVToolApi.getDVCtrl().getModeResolutionInfo(curMode);
        JSONArray values = null;
        String title = "";
        // If either key is missing, values stays null and the title empty, and the dialog is still
        // shown with them.
        try {
            values = modeResolutionInfo.getJSONArray("values");
            title = modeResolutionInfo.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        gParamSelectDialog.setLstParams(values);
        gParamSelectDialog.setIndexSelected(index);
        gParamSelectDialog.setTitleText(title);
        gParamSelectDialog.setParamSelectCallback(new ParamSelectDialog.ParamSelectCallback() {
            @Override
            public void respSelectedIndex(int index) {
                // The loading message is posted first, then the value is set for the mode read
                // again at selection time; the dialog waits for the next refresh or the 10 s
                // timeout.
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
                int curMode = W18DVToolApi.getDVCtrl().getCurMode();
                W18DVToolApi.getDVCtrl().setModeResolutionValue(curMode, index);
                dismissSetResolutionDialog();
            }
        });
        gParamSelectDialog.show();
    }
    /**
     * Clears the reference only if the dialog is still showing.
     */
    private void dismissSetResolutionDialog(){
        if(gParamSelectDialog != null && gParamSelectDialog.isShowing()){
            gParamSelectDialog.dismiss();
            gParamSelectDialog = null;
        }
    }
    /**
     * Opens the time picker for the five modes that have a time setting; btn_settime, which opens
     * it, is visible only in those modes, as set by refreshViewTop.
     */
    private void showSetParamsDialog(){
        if(null != gParamSelectDialog){
            gParamSelectDialog = null;
        }
        gParamSelectDialog = new ParamSelectDialog(PreviewActivity.this, R.style.normal_dialog);
        // Each mode pairs an info object, which supplies the values and title, with that setting's
        // current index.
        int index = 0;
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        JSONObject timeInfo = null;
        if(curMode == W18Global.W18_MODE_RECORD_LOOP) {
            timeInfo = W18DVToolApi.getDVCtrl().getRecordLoopTimeInfo();
            index = W18DVToolApi.getDVCtrl().getRecordLoopTimeValue();
        }else if(curMode == W18Global.W18_MODE_RECORD_LAPSE){
            timeInfo = W18DVToolApi.getDVCtrl().getRecordLapseTimeInfo();
            index = W18DVToolApi.getDVCtrl().getRecordLapseTimeValue();
        } else if (curMode == W18Global.W18_MODE_CAPTURE_AUTO) {
            timeInfo = W18DVToolApi.getDVCtrl().getCaptureAutoTimeInfo();
            index = W18DVToolApi.getDVCtrl().getCaptureAutoTimeValue();
        } else if (curMode == W18Global.W18_MODE_CAPTURE_MOTION) {
            timeInfo = W18DVToolApi.getDVCtrl().getCaptureMotionTimeInfo();
            index = W18DVToolApi.getDVCtrl().getCaptureMotionTimeValue();
        } else if (curMode == W18Global.W18_MODE_CAPTURE_TIMER) {
            timeInfo = W18DVToolApi.getDVCtrl().getCaptureTimerTimeInfo();
            index = W18DVToolApi.getDVCtrl().getCaptureTimerTimeValue();
        }
        JSONArray values = null;
        String title = "";
        try {
            values = timeInfo.getJSONArray("values");
            title = timeInfo.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        gParamSelectDialog.setLstParams(values);
        gParamSelectDialog.setIndexSelected(index);
        gParamSelectDialog.setTitleText(title);
        gParamSelectDialog.setParamSelectCallback(new ParamSelectDialog.ParamSelectCallback() {
            @Override
            public void respSelectedIndex(int index) {
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
                // The setter is chosen by the mode current at selection time, with the same
                // five-way split used to build the list.
                int curMode = W18DVToolApi.getDVCtrl().getCurMode();
                if(curMode == W18Global.W18_MODE_RECORD_LOOP){
                    W18DVToolApi.getDVCtrl().setRecordLoopTimeValue(index);
                }else if(curMode == W18Global.W18_MODE_RECORD_LAPSE){
                    W18DVToolApi.getDVCtrl().setRecordLapseTimeValue(index);
                } else if (curMode == W18Global.W18_MODE_CAPTURE_AUTO) {
                    W18DVToolApi.getDVCtrl().setCaptureAutoTimeValue(index);
                } else if (curMode == W18Global.W18_MODE_CAPTURE_MOTION) {
                    W18DVToolApi.getDVCtrl().setCaptureMotionTimeValue(index);
                } else if (curMode == W18Global.W18_MODE_CAPTURE_TIMER) {
                    W18DVToolApi.getDVCtrl().setCaptureTimerTimeValue(index);
                }
                dismissSetParamsDialog();
            }
        });
        gParamSelectDialog.show();
    }
    private void dismissSetParamsDialog(){
        if(gParamSelectDialog != null && gParamSelectDialog.isShowing()){
            gParamSelectDialog.dismiss();
            gParamSelectDialog = null;
        }
    }


    /**
     * isVideo picks whether the record or the capture mode list is offered, and the current mode
     * is passed along with it.
     */
    private void showModeSetDialog(boolean isVideo){
        if(null != gModeSelectDialog){
            if(gModeSelectDialog.isShowing())
                gModeSelectDialog.dismiss();
            gModeSelectDialog = null;
        }
        gModeSelectDialog = new ModeSelectDialog(PreviewActivity.this, R.style.normal_dialog);
        gModeSelectDialog.setMode(isVideo, W18DVToolApi.getDVCtrl().getCurMode());
        gModeSelectDialog.setModeSelectCallback(new ModeSelectDialog.ModeSelectCallback() {
            @Override
            public void respSelectMode(int mode) {
                // The picker closes first; the loading dialog is posted, so it appears after
                // changeMode returns and stays until the next refresh or its 10 s timeout.
                dismissModeSetDialog();
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
                W18DVToolApi.getDVCtrl().changeMode(mode);
            }
        });
        gModeSelectDialog.show();
    }
    private void dismissModeSetDialog(){
        if(null != gModeSelectDialog){
            if(gModeSelectDialog.isShowing())
                gModeSelectDialog.dismiss();
            gModeSelectDialog = null;
        }
    }
    /**
     * Returns a 200 by 200 round copy: the source is stretched to a square, an opaque circle of
     * radius 100 centred at (100, 100) is drawn on a transparent ARGB_8888 bitmap, and the image
     * is drawn over it with SRC_IN so only pixels inside the circle keep their colour. A 320 by
     * 180 frame, for example, is scaled to 200 by 200 before cropping, so its aspect ratio is not
     * kept.
     */
    private Bitmap drawCircleView(Bitmap bitmap){
        Bitmap target = Bitmap.createScaledBitmap(bitmap, 200, 200, true);
        Bitmap outputBmp = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(outputBmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(100, 100, 100, paint);
        // reset drops the anti-alias flag and any earlier settings, and the xfermode must be set
        // after it, or reset would clear that too.
        paint.reset();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(target, 0, 0, paint);
        return outputBmp;
    }
    /**
     * Decodes the image at path and shows its circular version on the file button.
     */
    private void respShotcutReturn(String path){
        Bitmap bmp = BitmapFactory.decodeFile(path);
        Bitmap circleBmp = drawCircleView(bmp);
        btn_gofile.setImageBitmap(circleBmp);
    }

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it uses
     * that thread's looper, the main thread; every UI change triggered by a device event runs
     * here.
     */
    Handler gHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Posted from initView 1000 ms after the video view is set up, and starts the
                // first stream.
                case MSG_START_VIDEO_STREAM: {
                    W18DVToolApi.startVideoStream("");
                    break;
                }
                // The first frame marks the video view as working and asks for device status,
                // which leads to the first refreshView.
                case MSG_VIDEO_STREAM_SHOW:
                    isInitVideoViewSucc = true;
                    updateStatus();
                    break;
                case MSG_REFRESH_VIEW:
                    refreshView();
                    break;
                case MSG_LOADING_SHOW:
                    showLoadingDialog();
                    break;
                case MSG_LOADING_DISMISS:
                    dismissLoadingDialog();
                    break;
                case MSG_SHOTCUT_RTN:
                    respShotcutReturn((String)msg.obj);
                    break;
                // On device loss, events stop, the open dialogs are closed and the whole process
                // is killed 500 ms later.
                case MSG_DEV_LOST:
                    ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.device_lost));
                    unregisterBroadcastReceiver();
                    dismissLoadingDialog();
                    dismissModeSetDialog();
                    dismissModeSetDialog();
                    dismissSetResolutionDialog();
                    gHandler.sendEmptyMessageDelayed(MSG_KILL_PROCESS, 500);
                    break;
                case MSG_UPDATE_TFCARD_INFO:
                    // A total size of zero or less is read as a removed card, and anything larger
                    // as an inserted one.
                    if(W18DVToolApi.getDVCtrl().getTFCardSizeTotal() <= 0)
                        ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.tfcard_pluginout));
                    else
                        ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.tfcard_pluginin));
                    break;
                case MSG_CLEAR_CLICKBACK:
                    gCntClickBack = 0;
                    break;
                case MSG_KILL_PROCESS:
                    android.os.Process.killProcess(android.os.Process.myPid());
                    break;
                // Polls every 60000 ms; when reqBatteryInfo returns -2 the view is updated at once
                // from getBatteryInfo, otherwise the update waits for the W18_TYPE_GET_BATTERY
                // event.
                case MSG_REFRESH_BATTERY_INFO:
                    if (W18DVToolApi.getDVCtrl().reqBatteryInfo() == -2)
                        refreshBatteryInfo();
                    gHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY_INFO, REFRESH_BATTERY_INFO_FREQ);
                    break;
                case MSG_REFRESH_BATTERY_INFO_RESP:
                    refreshBatteryInfo();
                    break;
                case MSG_GET_LATESTFILE_THUMB:
                    getLatestFileThumb();
                    break;
            }
        }
    };
    /**
     * Exit needs two presses within 3000 ms: each press cancels the pending reset, the first shows
     * a hint and schedules a new reset, and the second stops the stream and disconnects behind a
     * loading dialog without scheduling one.
     */
    private void clickBack(){
        if(gHandler.hasMessages(MSG_CLEAR_CLICKBACK))
            gHandler.removeMessages(MSG_CLEAR_CLICKBACK);
        // Presses at 0 and 1000 ms give counts 1 and 2 and disconnect; presses at 0 and 4000 ms
        // give 1, a reset at 3000, then 1 again. A press after the disconnect makes the count 3
        // and only schedules the reset.
        gCntClickBack++;
        if(gCntClickBack == 2){
            showLoadingDialog();
            W18DVToolApi.stopVideoStream();
            W18DVToolApi.disConnectDevice();
        } else if(gCntClickBack == 1){
            ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.press_twice_exit));
            gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK, 3000);
        } else{
            gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK, 3000);
        }
    }

    /**
     * Sends one request now and starts the 60000 ms chain that MSG_REFRESH_BATTERY_INFO keeps
     * rescheduling.
     */
    private void startRefreshBatteryInfo() {
        W18DVToolApi.getDVCtrl().reqBatteryInfo();
        gHandler.sendEmptyMessageDelayed(MSG_REFRESH_BATTERY_INFO, REFRESH_BATTERY_INFO_FREQ);
    }

    /**
     * -2 hides the battery views, -1 shows the charged icon, and 0 to 33, 34 to 89 and 90 to 100
     * pick the low, mid and full icons; 50, for example, falls in the mid range.
     */
    private void refreshBatteryInfo() {
        int batteryLevel = W18DVToolApi.getDVCtrl().getBatteryInfo();
        if (batteryLevel == -2) {
            iv_battery.setVisibility(View.GONE);
            tv_battery.setVisibility(View.GONE);
        } else if (batteryLevel == -1) {
            tv_battery.setVisibility(View.GONE);
            iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_charged));
            iv_battery.setVisibility(View.VISIBLE);
        } else {
            // A value outside these ranges, such as 120, keeps the previous icon but still makes
            // the view visible.
            if (batteryLevel >= 0 && batteryLevel <= 33) {
                iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_low));
            } else if (batteryLevel >= 34 && batteryLevel <= 89) {
                iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_mid));
            } else if (batteryLevel >= 90 && batteryLevel <= 100) {
                iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_full));
            }
           iv_battery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Every button except back and start is refused with a busy toast while the device records or
     * captures.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.btn_back){
            clickBack();
        } else if(id == R.id.btn_set_resolution) {
            if(W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording())
                ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.device_busy));
            else
                showSetResolutionDialog();
        } else if(id == R.id.btn_settime) {
            if(W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording())
                ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.device_busy));
            else
                showSetParamsDialog();
        } else if(id == R.id.btn_set_videomode) {
            if(W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording())
                ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.device_busy));
            else
                showModeSetDialog(true);
        } else if(id == R.id.btn_set_capturemode) {
            if(W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording())
                ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.device_busy));
            else
                showModeSetDialog(false);
        } else if(id == R.id.btn_start) {
            GLog.d(TAG, "onclick start!");
            // Start toggles between abort and launch. After abort, any result other than busy
            // shows the loading dialog; after launch, only success does, and return codes not
            // listed produce no feedback.
            if(W18DVToolApi.getDVCtrl().isRecording() ||
                    W18DVToolApi.getDVCtrl().isCapturing()) {
                if(W18DVToolApi.getDVCtrl().abort() == W18Global.W18_RTN_CODE_DEV_IS_BUSY){
                    ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.device_busy));
                } else {
                    showLoadingDialog();
                }
            } else {
                int rtn  = W18DVToolApi.getDVCtrl().launch();
                if(rtn == W18Global.W18_RTN_CODE_SUCCESS){
                    showLoadingDialog();
                } else if(rtn == W18Global.W18_RTN_CODE_DEV_IS_BUSY){
                    ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.device_busy));
                } else if(rtn == W18Global.W18_RTN_CODE_NO_TFCARD){
                    ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.tfcard_notexist));
                } else if(rtn == W18Global.W18_RTN_CODE_STORAGE_NOT_ENOUGTH){
                    ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.storage_not_enough));
                }
            }
        } else if(id == R.id.btn_goset) {
            if(W18DVToolApi.getDVCtrl().isRecording() ||
                    W18DVToolApi.getDVCtrl().isCapturing()) {
                ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.device_busy));
            } else{
                // The settings screen replaces this one; finishing leads to onStop, which stops
                // the stream and the events.
                Intent toSet = new Intent(PreviewActivity.this, SettingActivity.class);
                startActivity(toSet);
                finish();
            }
        } else if(id == R.id.btn_gofile) {
            if(W18DVToolApi.getDVCtrl().isRecording() ||
                    W18DVToolApi.getDVCtrl().isCapturing()) {
                ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.device_busy));
            } else{
                // The file browser opens only when the card reports a total size above zero.
                if(W18DVToolApi.getDVCtrl().getTFCardSizeTotal() <= 0)
                    ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.tfcard_notexist));
                else {
                    Intent toFileDev = new Intent(PreviewActivity.this, FileDevActivity.class);
                    startActivity(toFileDev);
                    finish();
                }
            }
        } else if(id == R.id.btn_change_cam) {
            if(W18DVToolApi.getDVCtrl().isRecording() ||
                    W18DVToolApi.getDVCtrl().isCapturing()) {
                ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.device_busy));
            } else{
                int rtn =  W18DVToolApi.getDVCtrl().changeCam();
                if (rtn != W18Global.W18_RTN_CODE_SUCCESS) {
                    ToastUtil.showToast(PreviewActivity.this, getResources().getString(R.string.change_cam_err));
                }
            }
        }
    }
    /**
     * Non-null exactly while registered; the null check lets unregister run twice, for example
     * after MSG_DEV_LOST and again in onStop.
     */
    private BroadcastReceiver gBroadcastReceiver = null;
    private void unregisterBroadcastReceiver(){
        if(gBroadcastReceiver != null){
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }
    /**
     * Creates the receiver only once and registers it for the W18RTNMSG action.
     */
    private void registerBroadcastReceiver(){
        if(gBroadcastReceiver == null)
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // rtnMsg is a JSON object whose integer type selects the event; the other
                    // fields read depend on that type.
                    String rtnMsg = intent.getStringExtra("rtnMsg");
                    try {
                        JSONObject dataInfo = new JSONObject(rtnMsg);
                        int type = dataInfo.getInt("type");
                        switch (type){
                            // Each event type is reposted as a handler message and handled after
                            // onReceive returns; unknown types are only logged.
                            case W18Global.W18_TYPE_VIDEOFRAME_SHOW:
                                gHandler.sendEmptyMessage(MSG_VIDEO_STREAM_SHOW);
                                break;
                            case W18Global.W18_TYPE_CONNECT_DEV_LOST:
                                gHandler.sendEmptyMessage(MSG_DEV_LOST);
                                break;
                            case W18Global.W18_TYPE_SHOTCUT:{
                                // The snapshot path travels as the message object to
                                // respShotcutReturn.
                                String path = dataInfo.getString("shotcut_path");
                                Message msg = gHandler.obtainMessage();
                                msg.what = MSG_SHOTCUT_RTN;
                                msg.obj = path;
                                gHandler.sendMessage(msg);
                                break;
                            }
                            case W18Global.W18_TYPE_REFRESH_FILE_THUMB:
                                GLog.d(TAG, "W18_TYPE_REFRESH_FILE_THUMB rtn:" + dataInfo.toString());
                                dataInfo.getString("name");
                                String url = dataInfo.getString("thumburl");
                                // Only the 100x100 variant is forwarded, matching the size
                                // requested in getLatestFileThumb and setShotCutSize.
                                if(url.contains("100x100")) {
                                    Message msg = gHandler.obtainMessage();
                                    msg.what = MSG_SHOTCUT_RTN;
                                    msg.obj = url;
                                    gHandler.sendMessage(msg);
                                }
                                break;
                            case W18Global.W18_TYPE_UPDATE_TFCARD_STATUS:
                                gHandler.sendEmptyMessage(MSG_UPDATE_TFCARD_INFO);
                                break;
                            case W18Global.W18_TYPE_UPDATE_DEVICE_STATUS:
                                // The logged mode is read when the event is received, while the
                                // view itself is refreshed later on the handler.
                                GLog.d(TAG, "now mode:" + W18DVToolApi.getDVCtrl().getCurMode());
                                gHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
                                break;
                            case W18Global.W18_TYPE_GET_BATTERY:
                                gHandler.sendEmptyMessage(MSG_REFRESH_BATTERY_INFO_RESP);
                                break;
                        }
                    } catch (JSONException e) {
                        // Malformed JSON or a missing field is printed and the event ignored; the
                        // raw message is logged either way.
                        e.printStackTrace();
                    }
                    GLog.d(TAG, rtnMsg);
                }
            };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("W18RTNMSG");
        // API 26 and later register with RECEIVER_NOT_EXPORTED, which keeps other apps' broadcasts
        // out on Android 13 and later, and with the app's own permission, which keeps them out
        // before that. Older versions use the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(gBroadcastReceiver, intentFilter, receiverPermission(), null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gBroadcastReceiver, intentFilter);
        }
    }
}
