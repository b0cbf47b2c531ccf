/*
 * Runs the live preview screen for a connected camera device. From here the user starts or stops
 * recording and capture, switches record and capture modes, changes resolution and timing values,
 * switches camera, and opens the settings or file screens. Device events arrive as broadcasts with
 * action "W18RTNMSG", carrying a JSON "rtnMsg" whose "type" picks a gHandler message. All screen
 * updates then run in gHandler, which redraws from state read back through
 * W18DVToolApi.getDVCtrl(). At startup the preview area is sized to 16:9, the video view is set
 * up, and a loading dialog is shown. The video-enable event starts the stream, and the first frame
 * dismisses the dialog and refreshes the view. onStart and onStop register and unregister the
 * receiver and restart or stop the stream, so device events are handled only while the screen is
 * in the foreground.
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
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.file.FileDevActivity;
import com.ixrerex.sportdv.view.setting.LYSettingActivity;
import com.ixrerex.sportdv.widget.LYModeSelectDialog;
import com.ixrerex.sportdv.widget.LoadingDialog;
import com.ixrerex.sportdv.widget.ParamSelectDialog;
import com.lanterel.api.W18DVToolApi;
import com.lanterel.api.W18Global;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LYPreviewActivity extends XFBaseActivity implements View.OnClickListener {
    private final String TAG = "LYPreviewActivity";
    private RelativeLayout parentView;
    private TextView tv_resolution;
    private TextView tv_time;
    private Button btn_back;
    private Button btn_goset;
    private Button btn_set_resolution;
    private Button btn_settime;
    private Button btn_set_videomode;
    private Button btn_set_capturemode;
    private TextView tv_count_time;
    private TextView tv_mode;
    private Button btn_start;
    private Button btn_change_cam;
    private ImageView btn_gofile;
    private ImageView iv_battery;
    private TextView tv_battery;
    /**
     * Becomes true on the first shown frame and never goes back to false. After that, onStart
     * restarts the stream itself instead of waiting for another enable event.
     */
    private boolean isInitVideoViewSucc = false;
    private boolean isWaitingEnable = false;
    /**
     * Counts back presses for the press-twice-to-exit rule. clickBack increments it, and
     * MSG_CLEAR_CLICKBACK resets it to zero three seconds after the latest press.
     */
    private int gCntClickBack = 0;
    /**
     * Null whenever no receiver is registered. registerBroadcastReceiver and
     * unregisterBroadcastReceiver use that null check as their registration flag.
     */
    private BroadcastReceiver gBroadcastReceiver;

    /**
     * Message codes dispatched by gHandler's switch. Each must differ from the others, or two
     * cases would share one code.
     */
    private final int MSG_START_VIDEO_STREAM = 0xa001;
    private final int MSG_VIDEO_STREAM_SHOW = 0xa002;
    private final int MSG_REFRESH_VIEW = 0xa003;
    private final int MSG_LOADING_SHOW = 0xa004;
    private final int MSG_LOADING_DISMISS = 0xa005;
    private final int MSG_SHOTCUT_RTN = 0xa006;
    private final int MSG_DEV_LOST = 0xa007;
    private final int MSG_UPDATE_TFCARD_INFO = 0xa008;
    private final int MSG_CLEAR_CLICKBACK = 0xa009;
    private final int MSG_GO_CONNECT = 0xa00a;
    private final int MSG_RELOAD_STATUS = 0xa00b;

    /**
     * Shared by the resolution dialog and the time-value dialog, so only one of them is referenced
     * at a time.
     */
    ParamSelectDialog gParamSelectDialog;
    LYModeSelectDialog gModeSelectDialog;
    LoadingDialog dialog;

    private RelativeLayout.LayoutParams portraitParams;
    /**
     * Created on the activity's thread during construction, so every message, including those
     * posted from the receiver, is handled on the main thread and may touch views.
     */
    Handler gHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_START_VIDEO_STREAM:
                    // The loading dialog stays up until the first frame arrives as
                    // MSG_VIDEO_STREAM_SHOW, or until its ten-second timeout fires.
                    showLoadingDialog();
                    W18DVToolApi.startVideoStream("");
                    break;
                case MSG_LOADING_DISMISS:
                    dismissLoadingDialog();
                    break;
                case MSG_VIDEO_STREAM_SHOW:
                    // Lets onStart restart the stream directly when the activity comes back to the
                    // foreground.
                    isInitVideoViewSucc = true;
                    dismissLoadingDialog();
                    break;
                case MSG_REFRESH_VIEW:
                    refreshView();
                    break;
                case MSG_LOADING_SHOW:
                    showLoadingDialog();
                    break;
                case MSG_SHOTCUT_RTN:
                    // The receiver placed the thumbnail file path in msg.obj as a String.
                    respShotcutReturn((String) msg.obj);
                    break;
                case MSG_DEV_LOST:
                    ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.device_lost));
                    // Unregistering first keeps later device broadcasts from reaching this screen
                    // while it is being torn down. The open dialogs are then closed, and the
                    // connect screen opens after a 500 ms delay.
                    unregisterBroadcastReceiver();
                    dismissLoadingDialog();
                    dismissModeSetDialog();
                    dismissModeSetDialog();
                    dismissSetResolutionDialog();
                    gHandler.sendEmptyMessageDelayed(MSG_GO_CONNECT, 500);
                    break;
                case MSG_UPDATE_TFCARD_INFO:
                    long sizeTotal = W18DVToolApi.getDVCtrl().getTFCardSizeTotal();
                    // A total size of zero or less is reported as a card removal; any positive
                    // size is reported as a card insertion.
                    if (sizeTotal <= 0)
                        ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.tfcard_pluginout));
                    else
                        ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.tfcard_pluginin));
                    break;
                case MSG_CLEAR_CLICKBACK:
                    gCntClickBack = 0;
                    break;
                // Opens the connect screen and finishes this activity; the process keeps running.
                case MSG_GO_CONNECT:
                    Intent intent = new Intent(LYPreviewActivity.this, ConnectActivity.class);
                    startActivity(intent);
                    LYPreviewActivity.this.finish();
                    break;
                case MSG_RELOAD_STATUS:
                    // Queued from initView one second after the screen is built.
                    W18DVToolApi.getDVCtrl().reloadStatus();
                    break;
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        // Keeps the display on while this preview is visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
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
        // Registering here pairs with the unregister call in onStop, so broadcasts are handled
        // only between start and stop.
        registerBroadcastReceiver();
        // On the first start the flag is still false, and the stream waits for the video-enable
        // broadcast. On later starts the stream stopped in onStop is restarted here.
        if (isInitVideoViewSucc) {
            showLoadingDialog();
            W18DVToolApi.startVideoStream("");
        }
    }

    protected void onStop() {
        GLog.d(TAG);
        super.onStop();
        // Runs each time the screen leaves the foreground, including after finish() when
        // navigating to settings, files or connect.
        W18DVToolApi.stopVideoStream();

        unregisterBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        GLog.d(TAG);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key skips super and uses clickBack's double-press rule. Unlike the on-screen
        // back button, it does not check whether the device is recording or capturing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clickBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        GLog.d(TAG);
        btn_back = (Button) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        btn_goset = (Button) findViewById(R.id.btn_goset);
        btn_goset.setOnClickListener(this);
        btn_set_resolution = (Button) findViewById(R.id.btn_set_resolution);
        btn_set_resolution.setOnClickListener(this);
        btn_settime = (Button) findViewById(R.id.btn_settime);
        btn_settime.setOnClickListener(this);
        // The time button and label and the battery views start hidden. refreshViewTop and
        // refreshBatteryInfo show them once device state is known.
        btn_settime.setVisibility(View.GONE);
        tv_resolution = (TextView) findViewById(R.id.tv_resolution);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_time.setVisibility(View.GONE);
        iv_battery = (ImageView) findViewById(R.id.battery);
        iv_battery.setVisibility(View.GONE);
        tv_battery = (TextView) findViewById(R.id.battery_cnt);
        tv_battery.setVisibility(View.GONE);
        btn_gofile = (ImageView) findViewById(R.id.btn_gofile);
        btn_gofile.setOnClickListener(this);
        btn_set_videomode = (Button) findViewById(R.id.btn_set_videomode);
        btn_set_videomode.setOnClickListener(this);
        btn_set_capturemode = (Button) findViewById(R.id.btn_set_capturemode);
        btn_set_capturemode.setOnClickListener(this);
        tv_count_time = (TextView) findViewById(R.id.tv_count_time);
        tv_count_time.setText("");
        tv_count_time.setVisibility(View.VISIBLE);
        tv_mode = (TextView) findViewById(R.id.tv_mode);
        btn_start = (Button) findViewById(R.id.btn_start);
        btn_start.setOnClickListener(this);
        btn_change_cam = (Button) findViewById(R.id.btn_change_cam);
        btn_change_cam.setOnClickListener(this);

        /////set view size as 16:9
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        parentView = (RelativeLayout) findViewById(R.id.previewbg);
        // Height is width times 9 over 16, using integer division. For a width of 1080 this gives
        // 9720 / 16 = 607, with the fraction dropped.
        int screenHeight = (screenWidth * 9) / 16;

        // The layout's existing params object is changed in place, so its other RelativeLayout
        // rules are kept and only width and height change.
        portraitParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
        portraitParams.width = screenWidth;
        portraitParams.height = screenHeight;
        parentView.setLayoutParams(portraitParams);

        //init SDK
        W18DVToolApi.initVideoView(this, parentView, screenWidth, screenHeight);
        W18DVToolApi.setShotCutSize(100, 100);

        // The loading dialog covers the time until the first refresh or frame event dismisses it,
        // or until its ten-second timeout.
        showLoadingDialog();
        isWaitingEnable = true;
        gHandler.sendEmptyMessageDelayed(MSG_RELOAD_STATUS, 1000);
    }

    /**
     * Replaces any existing loading dialog with a new one that cannot be cancelled. Each call also
     * queues a ten-second MSG_LOADING_DISMISS as a fallback in case no event arrives.
     */
    private void showLoadingDialog() {
        if (dialog != null) {
            if (dialog.isShowing())
                dialog.dismiss();
            dialog = null;
        }
        dialog = new LoadingDialog(this, R.style.normal_dialog);
        dialog.setCancelable(false);
        if (!dialog.isShowing())
            dialog.show();
        gHandler.sendEmptyMessageDelayed(MSG_LOADING_DISMISS, 10 * 1000);
    }

    private void dismissLoadingDialog() {
        // removeMessages drops every pending timeout, so a timeout left over from an earlier show
        // cannot close a dialog shown later.
        if (gHandler.hasMessages(MSG_LOADING_DISMISS))
            gHandler.removeMessages(MSG_LOADING_DISMISS);
        // Nothing to close if no dialog exists, as when the timeout fires after an event already
        // dismissed it.
        if (null == dialog)
            return;
        dialog.dismiss();
        dialog = null;
    }

    /**
     * Runs for every frame-show and device-status event. It rereads all state from the device
     * control and dismisses the loading dialog, which is how the dialogs shown for mode,
     * resolution and time changes end.
     */
    private void refreshView() {
        GLog.d(TAG);
        refreshViewTop();
        refreshViewCtrlView();
        refreshBatteryInfo();

        //refresh time
        refreshCountTime();
        dismissLoadingDialog();
    }

    private void refreshViewTop() {
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        //refresh resolution
        String strResolution = W18DVToolApi.getDVCtrl().getModeResolutionStr(curMode);
        // A null resolution string is shown as empty text rather than passed to setText.
        if (strResolution == null) strResolution = "";
        tv_resolution.setText(strResolution);
        //refresh time
        switch (curMode) {
            case W18Global.W18_MODE_RECORD_NORMAL:
            case W18Global.W18_MODE_RECORD_SLOW:
            case W18Global.W18_MODE_CAPTURE_NORMAL://single capture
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
            case W18Global.W18_MODE_RECORD_FAST:
                btn_settime.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.VISIBLE);
                tv_time.setText(W18DVToolApi.getDVCtrl().getRecordFastTimeStr());
                break;
            case W18Global.W18_MODE_CAPTURE_AUTO:
                btn_settime.setVisibility(View.VISIBLE);
                tv_time.setVisibility(View.VISIBLE);
                tv_time.setText(W18DVToolApi.getDVCtrl().getCaptureAutoTimeStr());
                break;
            case W18Global.W18_MODE_CAPTURE_MOTION://continues capture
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

    private void refreshViewCtrlView() {
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        // Relies on the mode constants being ordered: values below W18_MODE_CAPTURE_NORMAL are
        // record modes, and values at or above it are capture modes. This same test is repeated in
        // refreshCountTime.
        if (curMode < W18Global.W18_MODE_CAPTURE_NORMAL) {
            //record
            if (W18DVToolApi.getDVCtrl().isRecording())
                btn_start.setBackground(getResources().getDrawable(R.drawable.video_recording_on));
            else
                btn_start.setBackground(getResources().getDrawable(R.drawable.video_recording_off));

            // The active record mode gets a "selected" icon and sets the mode label. The capture
            // button below shows the device's stored capture mode with a "normal" icon.
            if (curMode == W18Global.W18_MODE_RECORD_NORMAL) {
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_ly_recordnormal_selected));
                tv_mode.setText(getResources().getString(R.string.ly_record_normal));
            } else if (curMode == W18Global.W18_MODE_RECORD_SLOW) {
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_ly_recordslowmotion_selected));
                tv_mode.setText(getResources().getString(R.string.ly_record_slowmotion));
            } else if (curMode == W18Global.W18_MODE_RECORD_LOOP) {
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_ly_recordlooprecord_selected));
                tv_mode.setText(getResources().getString(R.string.ly_record_looprecord));
            } else if (curMode == W18Global.W18_MODE_RECORD_LAPSE) {
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_ly_recordvtimelapse_selected));
                tv_mode.setText(getResources().getString(R.string.ly_record_vtimelapse));
            } else if (curMode == W18Global.W18_MODE_RECORD_FAST) {
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_ly_recordfastmotion_selected));
                tv_mode.setText(getResources().getString(R.string.ly_record_fastmotion));
            }

            // The capture mode is read separately, so the capture button keeps showing the last
            // capture mode while a record mode is active.
            int curModeCapture = W18DVToolApi.getDVCtrl().getCurModeCapture();
            if (curModeCapture == W18Global.W18_MODE_CAPTURE_NORMAL) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_ly_capturesingle_normal));
            } else if (curModeCapture == W18Global.W18_MODE_CAPTURE_AUTO) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_ly_captureptimelapse_normal));
            } else if (curModeCapture == W18Global.W18_MODE_CAPTURE_MOTION) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_ly_captureburst_normal));
            } else if (curModeCapture == W18Global.W18_MODE_CAPTURE_TIMER) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_ly_captureselftime_normal));
            }
        } else {
            //capture
            btn_start.setBackground(getResources().getDrawable(R.drawable.video_capturing));
            // Mirrors the record branch: the active capture mode is highlighted, and the video
            // button shows the stored record mode with a "normal" icon.
            if (curMode == W18Global.W18_MODE_CAPTURE_NORMAL) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_ly_capturesingle_selected));
                tv_mode.setText(getResources().getString(R.string.ly_capture_single));
            } else if (curMode == W18Global.W18_MODE_CAPTURE_AUTO) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_ly_captureptimelapse_selected));
                tv_mode.setText(getResources().getString(R.string.ly_capture_ptimelapse));
            } else if (curMode == W18Global.W18_MODE_CAPTURE_MOTION) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_ly_captureburst_selected));
                tv_mode.setText(getResources().getString(R.string.ly_capture_burst));
            } else if (curMode == W18Global.W18_MODE_CAPTURE_TIMER) {
                btn_set_capturemode.setBackground(getResources().getDrawable(R.drawable.video_ly_captureselftime_selected));
                tv_mode.setText(getResources().getString(R.string.ly_capture_selftime));
            }

            int curModeRecord = W18DVToolApi.getDVCtrl().getCurModeRecord();
            if (curModeRecord == W18Global.W18_MODE_RECORD_NORMAL) {
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_ly_recordnormal_normal));
            } else if (curModeRecord == W18Global.W18_MODE_RECORD_SLOW) {
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_ly_recordslowmotion_normal));
            } else if (curModeRecord == W18Global.W18_MODE_RECORD_LOOP) {
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_ly_recordlooprecord_normal));
            } else if (curModeRecord == W18Global.W18_MODE_RECORD_LAPSE) {
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_ly_recordvtimelapse_normal));
            } else if (curModeRecord == W18Global.W18_MODE_RECORD_FAST) {
                btn_set_videomode.setBackground(getResources().getDrawable(R.drawable.video_ly_recordfastmotion_normal));
            }
        }
        //refresh change_cam
        btn_change_cam.setVisibility(View.GONE);
        // The camera switch button is shown only when the sensor mode is 0; any other value keeps
        // it hidden.
        if (W18DVToolApi.getDVCtrl().getSensorMode() == 0)
            btn_change_cam.setVisibility(View.VISIBLE);
    }

    /**
     * Updates the start button and counter for the current activity. While capturing, the start
     * icon alternates by the parity of getCaptureTime on each refresh: 4 gives the red icon and 5
     * gives the plain one. While recording, the counter shows the recording time formatted by
     * secToTime.
     */
    private void refreshCountTime() {
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        boolean isCapture = W18DVToolApi.getDVCtrl().isCapturing();
        boolean isRecord = W18DVToolApi.getDVCtrl().isRecording();
        // If both flags were true, the record branch runs after the capture branch, so the
        // recording time replaces the empty counter text.
        if (isRecord || isCapture) {
            if (isCapture) {
                tv_count_time.setText("");
                int captureTime = (int) W18DVToolApi.getDVCtrl().getCaptureTime();
                if ((captureTime % 2) == 0)
                    btn_start.setBackground(getResources().getDrawable(R.drawable.video_capturing_red));
                else
                    btn_start.setBackground(getResources().getDrawable(R.drawable.video_capturing));
            }
            if (isRecord) {
                long lRecordTime = W18DVToolApi.getDVCtrl().getRecordingTime();
                tv_count_time.setText(GlobalParams.secToTime(lRecordTime));
            }
            tv_count_time.setVisibility(View.VISIBLE);
        } else {
            tv_count_time.setText("");
            tv_count_time.setVisibility(View.VISIBLE);
            // When idle in a capture mode, the plain capture icon is restored so a red icon from
            // blinking does not stay.
            if (curMode >= W18Global.W18_MODE_CAPTURE_NORMAL)
                btn_start.setBackground(getResources().getDrawable(R.drawable.video_capturing));
        }
    }

    /**
     * Builds the resolution list for the current mode from the JSON's "values" array and "name"
     * title, preselecting the device's current index. If the JSON lacks either key, the array
     * stays null or the title stays empty.
     */
    private void showSetResolutionDialog() {
        if (gParamSelectDialog != null)
            gParamSelectDialog = null;
        gParamSelectDialog = new ParamSelectDialog(this, R.style.normal_dialog);
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        int idx = W18DVToolApi.getDVCtrl().getModeResolutionValue(curMode);
        JSONObject objRes = W18DVToolApi.getDVCtrl().getModeResolutionInfo(curMode);
        JSONArray array = null;
        String strTitle = "";
        try {
            array = objRes.getJSONArray("values");
            strTitle = objRes.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        gParamSelectDialog.setLstParams(array);
        gParamSelectDialog.setIndexSelected(idx);
        gParamSelectDialog.setTitleText(strTitle);

        gParamSelectDialog.setParamSelectCallback(new ParamSelectDialog.ParamSelectCallback() {
            @Override
            public void respSelectedIndex(int idx) {
                // Posting the message queues the loading dialog on gHandler instead of showing it
                // inside the dialog callback. The dialog stays until the next refresh or its
                // timeout.
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
                int curMode = W18DVToolApi.getDVCtrl().getCurMode();
                // The mode is read again at selection time, so the value goes to whatever mode is
                // current when the user picks.
                W18DVToolApi.getDVCtrl().setModeResolutionValue(curMode, idx);
                dismissSetResolutionDialog();
            }
        });
        gParamSelectDialog.show();
    }

    private void dismissSetResolutionDialog() {
        if (gParamSelectDialog != null && gParamSelectDialog.isShowing()) {
            gParamSelectDialog.dismiss();
            gParamSelectDialog = null;
        }
    }

    /**
     * Picks the info and current index for the time value of the active mode. The settime button
     * is visible only in these six modes, as set by refreshViewTop, so this dialog opens for them.
     */
    private void showSetParamsDialog() {
        if (gParamSelectDialog != null)
            gParamSelectDialog = null;
        gParamSelectDialog = new ParamSelectDialog(this, R.style.normal_dialog);
        int idx = 0;
        int curMode = W18DVToolApi.getDVCtrl().getCurMode();
        JSONObject obj = null;
        if (curMode == W18Global.W18_MODE_RECORD_LOOP){
            obj = W18DVToolApi.getDVCtrl().getRecordLoopTimeInfo();
            idx = W18DVToolApi.getDVCtrl().getRecordLoopTimeValue();
        }else if (curMode == W18Global.W18_MODE_RECORD_LAPSE){
            obj = W18DVToolApi.getDVCtrl().getRecordLapseTimeInfo();
            idx = W18DVToolApi.getDVCtrl().getRecordLapseTimeValue();
        }else if (curMode == W18Global.W18_MODE_RECORD_FAST){
            obj = W18DVToolApi.getDVCtrl().getRecordFastTimeInfo();
            idx = W18DVToolApi.getDVCtrl().getRecordFastTimeValue();
        }else if (curMode == W18Global.W18_MODE_CAPTURE_AUTO){
            obj = W18DVToolApi.getDVCtrl().getCaptureAutoTimeInfo();
            idx = W18DVToolApi.getDVCtrl().getCaptureAutoTimeValue();
        }else if (curMode == W18Global.W18_MODE_CAPTURE_MOTION){
            obj = W18DVToolApi.getDVCtrl().getCaptureMotionTimeInfo();
            idx = W18DVToolApi.getDVCtrl().getCaptureMotionTimeValue();
        }else if (curMode == W18Global.W18_MODE_CAPTURE_TIMER){
            obj = W18DVToolApi.getDVCtrl().getCaptureTimerTimeInfo();
            idx = W18DVToolApi.getDVCtrl().getCaptureTimerTimeValue();
        }
        JSONArray array = null;
        String strTitle = "";
        try {
            array = obj.getJSONArray("values");
            strTitle = obj.getString("name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        gParamSelectDialog.setLstParams(array);
        gParamSelectDialog.setIndexSelected(idx);
        gParamSelectDialog.setTitleText(strTitle);

        gParamSelectDialog.setParamSelectCallback(new ParamSelectDialog.ParamSelectCallback() {
            @Override
            public void respSelectedIndex(int idx) {
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
                // Reads the mode again and writes the chosen index through the setter matching
                // that mode. If no branch matches, nothing is written, and the dialog still
                // closes.
                int curMode = W18DVToolApi.getDVCtrl().getCurMode();
                if (curMode == W18Global.W18_MODE_RECORD_LOOP)
                    W18DVToolApi.getDVCtrl().setRecordLoopTimeValue(idx);
                else if (curMode == W18Global.W18_MODE_RECORD_LAPSE)
                    W18DVToolApi.getDVCtrl().setRecordLapseTimeValue(idx);
                else if (curMode == W18Global.W18_MODE_RECORD_FAST)
                    W18DVToolApi.getDVCtrl().setRecordFastTimeValue(idx);
                else if (curMode == W18Global.W18_MODE_CAPTURE_AUTO)
                    W18DVToolApi.getDVCtrl().setCaptureAutoTimeValue(idx);
                else if (curMode == W18Global.W18_MODE_CAPTURE_MOTION)
                    W18DVToolApi.getDVCtrl().setCaptureMotionTimeValue(idx);
                else if (curMode == W18Global.W18_MODE_CAPTURE_TIMER)
                    W18DVToolApi.getDVCtrl().setCaptureTimerTimeValue(idx);
                dismissSetParamsDialog();
            }
        });
        gParamSelectDialog.show();
    }

    private void dismissSetParamsDialog() {
        if (gParamSelectDialog != null && gParamSelectDialog.isShowing()) {
            gParamSelectDialog.dismiss();
            gParamSelectDialog = null;
        }
    }

    /**
     * isVideo chooses between the record and capture mode lists, and the current mode is passed so
     * the dialog can mark it.
     */
    private void showModeSetDialog(boolean isVideo) {
        if (gModeSelectDialog != null) {
            if (gModeSelectDialog.isShowing())
                gModeSelectDialog.dismiss();
            gModeSelectDialog = null;
        }
        gModeSelectDialog = new LYModeSelectDialog(this, R.style.normal_dialog);
        gModeSelectDialog.setMode(isVideo, W18DVToolApi.getDVCtrl().getCurMode());
        gModeSelectDialog.setModeSelectCallback(new LYModeSelectDialog.ModeSelectCallback() {
            @Override
            public void respSelectMode(int mode) {
                // The mode dialog closes before the loading dialog appears. changeMode is sent
                // only for a different mode. Picking the current mode still shows loading, which
                // then lasts until the next refresh or the ten-second timeout.
                dismissModeSetDialog();
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
                int curMode = W18DVToolApi.getDVCtrl().getCurMode();
                if (mode != curMode)
                    W18DVToolApi.getDVCtrl().changeMode(mode);
            }
        });
        gModeSelectDialog.show();
    }

    private void dismissModeSetDialog() {
        if (gModeSelectDialog != null) {
            if (gModeSelectDialog.isShowing())
                gModeSelectDialog.dismiss();
            gModeSelectDialog = null;
        }
    }

    /**
     * Produces a round 200x200 thumbnail from any bitmap. The source is scaled to 200x200, and an
     * opaque circle of radius 100 centered at (100,100) exactly fills the target. SRC_IN then
     * keeps source pixels only where the circle is opaque, so the corners stay transparent.
     */
    private Bitmap drawCircleView(Bitmap srcPlace) {
        srcPlace = Bitmap.createScaledBitmap(srcPlace, 200, 200, true);
        Bitmap finalPlace = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalPlace);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(100, 100, 100, paint);

        // reset clears the anti-alias flag and the circle's paint state before the transfer mode
        // is set for the bitmap draw.
        paint.reset();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(srcPlace, 0, 0, paint);
        return finalPlace;
    }

    private void respShotcutReturn(String strPath) {
        // Decodes the thumbnail file at the path sent by the device event and shows it rounded on
        // the file button.
        Bitmap bFile = BitmapFactory.decodeFile(strPath);
        bFile = drawCircleView(bFile);
        btn_gofile.setImageBitmap(bFile);
    }

    /**
     * Each press first cancels the pending reset, so the three-second window runs from the latest
     * press. For example, a press at 0 s sets the count to 1 and schedules a reset at 3 s. A
     * second press at 2 s cancels that reset, sets the count to 2, stops the stream and
     * disconnects. Later presses only re-arm the reset.
     */
    private void clickBack() {
        if (gHandler.hasMessages(MSG_CLEAR_CLICKBACK)) {
            gHandler.removeMessages(MSG_CLEAR_CLICKBACK);
        }
        gCntClickBack++;
        // No reset is scheduled at count 2, so the count stays there until a further press
        // schedules one.
        if (gCntClickBack == 2) {
            showLoadingDialog();
            W18DVToolApi.stopVideoStream();
            W18DVToolApi.disConnectDevice();
        } else if (gCntClickBack == 1) {
            ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.press_twice_exit));
            gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK, 3000);
        } else
            gHandler.sendEmptyMessageDelayed(MSG_CLEAR_CLICKBACK, 3000);
    }

    /**
     * Chooses the battery icon from the reported level. -2 hides both views, -1 shows the charged
     * icon, 0–33 shows low, 34–89 mid and 90–100 full; for example, 50 gives the mid icon. Any
     * other value keeps the previous icon but still shows it. tv_battery is only ever hidden here.
     */
    private void refreshBatteryInfo() {
        int battery = W18DVToolApi.getDVCtrl().getBatteryInfo();
        if (battery == -2) {
            iv_battery.setVisibility(View.GONE);
            tv_battery.setVisibility(View.GONE);
        } else if (battery == -1) {
            tv_battery.setVisibility(View.GONE);
            iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_charged));
            iv_battery.setVisibility(View.VISIBLE);
        } else {
            if (battery >= 0 && battery <= 33)
                iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_low));
            else if (battery >= 34 && battery <= 89)
                iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_mid));
            else if (battery >= 90 && battery <= 100)
                iv_battery.setBackgroundDrawable(getDrawable(R.drawable.battery_full));
            iv_battery.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Most buttons are refused with a device-busy toast while the device is recording or
     * capturing. The start button is the exception: it stops the active operation or launches a
     * new one.
     */
    public void onClick(View v) {
        int nId = v.getId();
        if (nId == R.id.btn_back) {
            if (W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording()) {
                ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.device_busy));
                return;
            } else
                clickBack();
        } else if (nId == R.id.btn_set_resolution) {
            if (W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording()) {
                ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.device_busy));
                return;
            } else
                showSetResolutionDialog();
        } else if (nId == R.id.btn_settime) {
            if (W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording()) {
                ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.device_busy));
                return;
            } else {
                showSetParamsDialog();
            }
        } else if (nId == R.id.btn_set_videomode) {
            if (W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording()) {
                ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.device_busy));
                return;
            } else {
                showModeSetDialog(true);
            }
        } else if (nId == R.id.btn_set_capturemode) {
            if (W18DVToolApi.getDVCtrl().isCapturing() || W18DVToolApi.getDVCtrl().isRecording()) {
                ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.device_busy));
                return;
            } else {
                showModeSetDialog(false);
            }
        } else if (nId == R.id.btn_start) {
            GLog.d(TAG, "onclick start!");
            if (W18DVToolApi.getDVCtrl().isRecording() || W18DVToolApi.getDVCtrl().isCapturing()) {
                // Stopping an active recording or capture shows loading unless the device reports
                // busy. The refresh that follows the status change clears the dialog.
                int rtn = W18DVToolApi.getDVCtrl().abort();
                if (rtn == W18Global.W18_RTN_CODE_DEV_IS_BUSY)
                    ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.device_busy));
                else {
                    showLoadingDialog();
                }
            } else {
                // Launch results are mapped to messages. Success shows loading, while busy,
                // missing card and low storage each get a toast. Any other return code gives no
                // feedback.
                int rtn = W18DVToolApi.getDVCtrl().launch();
                if(rtn == W18Global.W18_RTN_CODE_SUCCESS)
                    showLoadingDialog();
                else if(rtn == W18Global.W18_RTN_CODE_DEV_IS_BUSY)
                    ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.device_busy));
                else if (rtn == W18Global.W18_RTN_CODE_NO_TFCARD)
                    ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.tfcard_notexist));
                else if (rtn == W18Global.W18_RTN_CODE_STORAGE_NOT_ENOUGTH)
                    ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.storage_not_enough));
            }
        } else if (nId == R.id.btn_goset) {
            if (W18DVToolApi.getDVCtrl().isRecording() || W18DVToolApi.getDVCtrl().isCapturing())
                ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.device_busy));
            else {
                // Finishing after starting the next screen triggers onStop, which stops the stream
                // and unregisters the receiver.
                Intent intent = new Intent(LYPreviewActivity.this, LYSettingActivity.class);
                startActivity(intent);
                finish();
            }
        } else if (nId == R.id.btn_gofile) {
            if (W18DVToolApi.getDVCtrl().isRecording() || W18DVToolApi.getDVCtrl().isCapturing())
                ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.device_busy));
            else {
                // The file browser opens only when the device reports an SD card; otherwise the
                // missing-card toast is shown.
                if (!W18DVToolApi.getDVCtrl().isSDCardExist()) {
                    ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.tfcard_notexist));
                } else {
                    Intent it = new Intent(LYPreviewActivity.this, FileDevActivity.class);
                    startActivity(it);
                    finish();
                }
            }
        } else if (nId == R.id.btn_change_cam) {
            if (W18DVToolApi.getDVCtrl().isRecording() || W18DVToolApi.getDVCtrl().isCapturing()) {
                ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.device_busy));
            } else {
                // Any result other than success from changeCam is reported with the camera-switch
                // error toast.
                int rtn = W18DVToolApi.getDVCtrl().changeCam();
                if (rtn != W18Global.W18_RTN_CODE_SUCCESS) {
                    ToastUtil.showToast(LYPreviewActivity.this, getResources().getString(R.string.change_cam_err));
                }
            }
        }
    }

    /**
     * The null check makes this callable more than once. Both onStop and the device-lost handler
     * call it, and the second call does nothing.
     */
    private void unregisterBroadcastReceiver() {
        if (gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    /**
     * The receiver object is created once and kept until unregistered, while a new filter for the
     * "W18RTNMSG" action is built on every call.
     */
    private void registerBroadcastReceiver() {
        if (gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast carries a JSON string under "rtnMsg" whose integer "type"
                    // picks the handler message. Malformed JSON is caught and logged, and the raw
                    // message is logged afterwards either way.
                    String strRtnMsg = intent.getStringExtra("rtnMsg");
                    try {
                        JSONObject obj = new JSONObject(strRtnMsg);
                        int nType = obj.getInt("type");
                        switch (nType) {
                            // The first frame sends two messages: one marks the stream as shown
                            // and dismisses loading, and the next redraws the controls.
                            case W18Global.W18_TYPE_VIDEOFRAME_SHOW://show stream
                                gHandler.sendEmptyMessage(MSG_VIDEO_STREAM_SHOW);
                                gHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
                                break;
                            case W18Global.W18_TYPE_UPDATE_DEVICE_STATUS://get cammode, refresh view
                                GLog.d(TAG, "now mode:" + W18DVToolApi.getDVCtrl().getCurMode());
                                gHandler.sendEmptyMessage(MSG_REFRESH_VIEW);
                                break;
                            case W18Global.W18_TYPE_VIDEOFRAME_ENABLE:
                                GLog.d(TAG, "W18_TYPE_VIDEOFRAME_ENABLE~~~~~");
                                // Starting the stream is deferred to gHandler, which shows loading
                                // and calls startVideoStream.
                                gHandler.sendEmptyMessage(MSG_START_VIDEO_STREAM);
                                break;
                            case W18Global.W18_TYPE_CONNECT_DEV_LOST://receive device lost broadcast
                                gHandler.sendEmptyMessage(MSG_DEV_LOST);
                                break;
                            case W18Global.W18_TYPE_SHOTCUT://get shot cut file path successfully
                                // The thumbnail path travels to gHandler in the message's obj
                                // field, since sendEmptyMessage carries no payload.
                                String strPath = obj.getString("shotcut_path");
                                Message msg = gHandler.obtainMessage();
                                msg.what = MSG_SHOTCUT_RTN;
                                msg.obj = strPath;
                                gHandler.sendMessage(msg);
                                break;
                            case W18Global.W18_TYPE_UPDATE_TFCARD_STATUS://get tfcard pull in/out message
                                gHandler.sendEmptyMessage(MSG_UPDATE_TFCARD_INFO);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GLog.d(TAG, strRtnMsg);
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("W18RTNMSG");
        // From Android O on, the overload taking a permission, a null scheduler and the
        // not-exported flag is used; earlier versions use the filter-only overload.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            registerReceiver(gBroadcastReceiver, filter, receiverPermission(), null, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(gBroadcastReceiver, filter);
    }
}
