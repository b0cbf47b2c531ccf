/*
 * Plays one recorded video from the connected device through W18DVToolApi, which draws into a
 * container view sized here, and shows the playback state in a top bar and a control bar. Playback
 * starts after a delay, either on create or when the play button is pressed. Once it has started,
 * a background thread polls the playback status every second and posts it to gHandler, which
 * updates the time labels, the seek bar and the play/pause button on the UI thread. The shared
 * flag gTagUpdateStatus keeps that thread looping. A broadcast receiver, registered only while the
 * screen is visible, closes the screen with a result code when the device connection is lost.
 */
package com.ixrerex.sportdv.view.file;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import com.ixrerex.sportdv.util.GLog;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.widget.LoadingDialog;
import com.lanterel.api.W18DVToolApi;
import com.lanterel.api.W18Global;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LYPlayVideoActivity extends XFBaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Intent extra keys read in initData: the path passed to playbackVideoStart, the name shown in
     * the top bar, whether the select area is shown, and its initial selected state.
     */
    public static final String TAG_VIDEO_URL = "video_path";
    public static final String TAG_VIDEO_NAME = "video_name";
    public static final String TAG_VIDEO_SHOWSELECT = "video_showselect";
    public static final String TAG_VIDEO_ISSELECT = "video_isselect";

    /**
     * Codes for callers that start this screen for a result. RESULT_CODE_PLAY_VIDEO_LOST_CNT is
     * passed to setResult just before finishing when the connection to the device is lost.
     */
    public static final int REQUEST_CODE_PLAY_VIDEO = 0xb001;
    public static final int RESULT_CODE_PLAY_VIDEO_LOST_CNT = 0xb002;
    public static final int RESULT_CODE_PLAY_VIDEO_CARD_REMOVE = 0xB003;

    private final String TAG = "LYPlayVideoActivity";

    private RelativeLayout parentView;
    private RelativeLayout.LayoutParams portraitParams;//竖屏显示界面参数

    private RelativeLayout rl_top;
    private Button btn_back;
    private TextView tv_videoname;
    private LinearLayout ll_select;
    private ImageView iv_select_img;
    private RelativeLayout rl_controller;
    private TextView tv_time_current;
    private SeekBar seekBar;
    private TextView tv_time_total;
    private Button btn_playback;
    private BroadcastReceiver gBroadcastReceiver;
    /**
     * Set in onStop and cleared in onResume, so it marks that the screen has been in the
     * background.
     */
    private boolean gIsEnterBg = false;
    /** True when onStop paused a playing video, so that onResume resumes only that one. */
    private boolean gIsPausedInBg = false;

    private String gVideoPath = "";
    private String gVideoName = "";
    private boolean gIsShowSelected = false;
    private boolean gIsSelected = false;
    /**
     * Loop condition of the status polling thread. It becomes true only after playbackVideoStart
     * succeeds, and is cleared by an error or idle status or by onDestroy. It is written on the UI
     * thread and read on the polling thread.
     */
    private boolean gTagUpdateStatus = false;

    /**
     * Current loading dialog, or null. showLoadingDialog replaces it and dismissLoadingDialog
     * closes and clears it.
     */
    LoadingDialog dialog;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display on while this window is visible, so the screen does not sleep during
        // playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_playvideo_ly);
        initView();
        initData();
        // The dialog stays up until the first playing, error or idle status, a failed start, or
        // its 60-second timeout. Playback itself starts 5 seconds later through the handler rather
        // than directly here.
        showLoadingDialog();
        gHandler.sendEmptyMessageDelayed(MSG_DELAY_PLAYBACK_START,5000);
    }

    @Override
    protected void onResume() {
        GLog.d(TAG);
        super.onResume();
        // State 3 is resumed when the screen returns to the foreground, if onStop paused it; a
        // video the user paused stays paused.
        if(gIsPausedInBg && W18DVToolApi.getPlaybackVideoState() == W18Global.W18_PLAYBACK_STATE_PAUSE)
            W18DVToolApi.playbackVideoResume();
        gIsPausedInBg = false;
        // Paired with unregisterBroadcastReceiver in onStop, so device messages are only handled
        // while the screen is visible.
        registerBroadcastReceiver();
        if (gIsEnterBg) {
            gIsEnterBg = false;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GLog.d(TAG);
    }

    @Override
    protected void onStop() {
        GLog.d(TAG);
        super.onStop();
        unregisterBroadcastReceiver();
        gIsEnterBg = true;
        // A playing video (state 2) is paused while the screen is hidden.
        if(W18DVToolApi.getPlaybackVideoState() == W18Global.W18_PLAYBACK_STATE_PLAYING)
            gIsPausedInBg = W18DVToolApi.playbackVideoPause() == W18Global.W18_RTN_CODE_SUCCESS;
    }

    @Override
    protected void onDestroy() {
        GLog.d(TAG);
        super.onDestroy();
        // Ends the polling thread and drops a pending start, status or dialog message.
        gTagUpdateStatus = false;
        dismissLoadingDialog();
        gHandler.removeCallbacksAndMessages(null);
    }

    private void initView(){
        rl_top = (RelativeLayout) findViewById(R.id.top);
        btn_back = (Button) findViewById(R.id.back);
        btn_back.setOnClickListener(this);
        tv_videoname = (TextView) findViewById(R.id.videoname);
        ll_select = (LinearLayout) findViewById(R.id.cancel);
        ll_select.setOnClickListener(this);
        iv_select_img = (ImageView) findViewById(R.id.select_img);
        rl_controller = (RelativeLayout) findViewById(R.id.controller);
        tv_time_current = (TextView) findViewById(R.id.time_current);
        tv_time_total = (TextView) findViewById(R.id.time_total);
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        // The seek bar only displays progress. While it is disabled, user drags do not reach the
        // tracking callbacks below.
        seekBar.setEnabled(false);
        btn_playback = (Button) findViewById(R.id.playback);
        btn_playback.setOnClickListener(this);

        // The playback area takes the full screen width and a 4:3 height, so a 1080-pixel-wide
        // screen gives 1080 x 810. The same size is handed to initVideoPlaybackView along with the
        // container view.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int mWidth = dm.widthPixels;
        int mHeight = dm.heightPixels;

        parentView= (RelativeLayout) findViewById(R.id.previewbg);
        int playWidth = mWidth;
        int playHeight =mWidth*3/4;
        portraitParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
        portraitParams.width = playWidth;
        portraitParams.height = playHeight;
        parentView.setLayoutParams(portraitParams);
        W18DVToolApi.initVideoPlaybackView(this,parentView,playWidth,playHeight);
    }

    private void initData(){
        Intent intent = getIntent();
        gVideoPath = intent.getStringExtra(TAG_VIDEO_URL);
        gVideoName = intent.getStringExtra(TAG_VIDEO_NAME);
        gIsShowSelected = intent.getBooleanExtra(TAG_VIDEO_SHOWSELECT, false);
        gIsSelected = intent.getBooleanExtra(TAG_VIDEO_ISSELECT, false);


        updateTopBar();

    }

    private void updateTopBar(){
        tv_videoname.setText(gVideoName);
        updateSelectView();
    }

    private void updateSelectView() {
        if (gIsShowSelected) {
            ll_select.setVisibility(View.VISIBLE);
        } else {
            ll_select.setVisibility(View.GONE);
        }
    }

    /**
     * Formats seconds as mm:ss below one hour and as hh:mm:ss below one day. Beyond a day it shows
     * days, hours and minutes with Chinese unit suffixes and drops the seconds. For example, 75
     * gives 01:15; 3725 gives 62 minutes, so hour 1, minute 2, second 5, shown as 01:02:05; and
     * 90000 gives 01天01小时00分钟. Zero or negative input gives 00:00.
     */
    private String secToTime(int time) {
        String timeStr = null;
        int hour = 0;
        int minute = 0;
        int second = 0;
        if (time <= 0)
            return "00:00";
        else {
            minute = time / 60;
            if (minute < 60) {
                second = time % 60;
                timeStr = unitFormat(minute) + ":" + unitFormat(second);
            } else {
                hour = minute / 60;
                if (hour < 24) {
                    minute = minute % 60;
                    second = time - hour * 3600 - minute * 60;
                    timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":"
                            + unitFormat(second);
                } else {
                    int day = hour / 24;
                    hour = hour % 24;
                    minute = minute - day * 24 * 60 - hour * 60;
                    timeStr = unitFormat(day) + "天" + unitFormat(hour) + "小时"
                            + unitFormat(minute) + "分钟";
                }
            }
        }
        return timeStr;
    }

    /**
     * Pads 0 to 9 with a leading zero, so 7 becomes 07. Negatives and values of 10 or more are
     * printed unchanged.
     */
    private String unitFormat(int i) {
        String retStr = null;
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }

    private void playbackStart(){
        // A non-zero return is treated as failure. In that case no polling thread is started, the
        // loading dialog is closed and the error toast is shown.
        if(W18DVToolApi.playbackVideoStart(gVideoPath) == W18Global.W18_RTN_CODE_SUCCESS){
            // The flag is set before the thread starts because the loop checks it on entry; if it
            // were still false, the thread would end at once.
            gTagUpdateStatus = true;
            newthread_counttime();
        }
        else {
            dismissLoadingDialog();
            ToastUtil.showToast(LYPlayVideoActivity.this,getResources().getString(R.string.play_err));
        }
    }

    /**
     * Starts a new polling thread for each successful playback start. Each pass asks for the
     * status, forwards a non-null result to gHandler as MSG_UPDATE_STATUS, then sleeps one second.
     * The flag is checked again before every pass.
     */
    private void newthread_counttime(){
        new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "newthread_counttime() run~~~~");
                // 定时获取当前的播放时间
                while (gTagUpdateStatus) {
                    JSONObject status = W18DVToolApi.getPlaybackStatus();
                    if (status != null){
                        Log.d(TAG, "newthread_counttime() run status:"+ status);
                        // Views may only be touched on the UI thread, so the status goes through
                        // the handler to updateUIStatus.
                        Message msg = gHandler.obtainMessage();
                        msg.what = MSG_UPDATE_STATUS;
                        msg.obj = status;
                        gHandler.sendMessage(msg);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.d(TAG, "newthread_counttime() run end 88 ~~~");
            }
        }).start();
    }

    /**
     * Applies one polled status. Duration is read in milliseconds and the current position in
     * seconds. A duration of 125000 shows 02:05 and sets the seek bar max to 125000. A current
     * value of 12.6 shows 00:12 and sets progress to 12600.
     */
    private void updateUIStatus(JSONObject obj){
        Log.d(TAG, "updateUIStatus() obj:"+obj );
        try {
            // The returned value is not used, but a missing name key throws here, and the catch
            // below then skips the whole update.
            obj.getString("name");
            int status = obj.getInt("state");
            int dur =  obj.getInt("duration");
            Double current = obj.getDouble("current");
            // Error or idle means playback has ended, so polling stops, the seek bar and clock
            // reset, and the button shows start again. Only the error state also shows a toast.
            if(status == W18Global.W18_PLAYBACK_STATE_ERROR || status == W18Global.W18_PLAYBACK_STATE_IDLE){
                dismissLoadingDialog();
                gTagUpdateStatus =false;
                seekBar.setProgress(0);
                tv_time_current.setText(secToTime(0));
                btn_playback.setBackground(getResources().getDrawable(R.drawable.playvideo_btn_start_selector));
                if(status == W18Global.W18_PLAYBACK_STATE_ERROR)
                    ToastUtil.showToast(LYPlayVideoActivity.this,getResources().getString(R.string.play_err));
            }

            // While preparing, the total length and the seek bar range are set from the duration
            // before any position arrives.
            if(status == W18Global.W18_PLAYBACK_STATE_PREPARING){
                tv_time_total.setText(secToTime(dur/1000));
                seekBar.setMax(dur);
                seekBar.setProgress(0);
                btn_playback.setBackground(getResources().getDrawable(R.drawable.playvideo_btn_pause_selector));
            }

            if(status == W18Global.W18_PLAYBACK_STATE_PLAYING){
                // The first playing status closes the loading dialog shown at start.
                dismissLoadingDialog();
                tv_time_current.setText(secToTime(current.intValue()));
                seekBar.setProgress((int)(current*1000));
                btn_playback.setBackground(getResources().getDrawable(R.drawable.playvideo_btn_pause_selector));
            }

            if(status == W18Global.W18_PLAYBACK_STATE_PAUSE){
                btn_playback.setBackground(getResources().getDrawable(R.drawable.playvideo_btn_start_selector));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    private final int MSG_DEVICE_LOST_CNT = 0xa002;
    private final int MSG_UPDATE_STATUS = 0xa004;
    private final int MSG_DELAY_PLAYBACK_START	 = 0xa005;

    private final int MSG_LOADING_SHOW = 0xa006;
    private final int MSG_LOADING_DISMISS = 0xa007;

    /**
     * Created on the UI thread along with the activity, so every message is handled there,
     * including those sent from the polling thread and the broadcast receiver.
     */
    private Handler gHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_DEVICE_LOST_CNT: {
                    ToastUtil.showToast(LYPlayVideoActivity.this,getResources().getString(R.string.device_lost));
                    // The result code is set before finish so the caller can tell a lost
                    // connection from a normal return.
                    setResult(RESULT_CODE_PLAY_VIDEO_LOST_CNT);
                    finish();
                }
                break;
                case MSG_LOADING_SHOW:{
                    showLoadingDialog();
                }
                break;
                case MSG_LOADING_DISMISS:{
                    dismissLoadingDialog();
                }
                break;
                case MSG_UPDATE_STATUS:{
                    JSONObject status = (JSONObject)msg.obj;
                    updateUIStatus(status);
                }
                break;
                case MSG_DELAY_PLAYBACK_START:{
                    playbackStart();
                }
                break;
                default:
                    break;
            }
        }
    };

    private boolean gIsSBTracking = false;
    private boolean gIsSBTracked = false;

    /**
     * Replaces any existing dialog with a new one that cannot be cancelled, and schedules
     * MSG_LOADING_DISMISS after 60 seconds so the dialog closes by itself if no status ever
     * arrives.
     */
    private void showLoadingDialog(){
        if (dialog != null  ) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        dialog = new LoadingDialog(LYPlayVideoActivity.this, R.style.normal_dialog);
        dialog.setCancelable(false);
        if (!dialog.isShowing()) {
            dialog.show();
        }
        gHandler.sendEmptyMessageDelayed(MSG_LOADING_DISMISS,60000);
    }

    private void dismissLoadingDialog(){
        // Removing the pending timeout stops a stale MSG_LOADING_DISMISS from closing a dialog
        // that is shown later.
        if(gHandler.hasMessages(MSG_LOADING_DISMISS)){
            gHandler.removeMessages(MSG_LOADING_DISMISS);
        }
        if(dialog != null){
            GLog.d("dismissLoadingDialog()111");
            dialog.dismiss();
            dialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // The back button in the top bar stops a playing or paused video before closing. In any
        // other state finish is called without stopping.
        if (viewId == R.id.back) {
            int playStatus = W18DVToolApi.getPlaybackVideoState();
            if(playStatus == W18Global.W18_PLAYBACK_STATE_PLAYING || playStatus == W18Global.W18_PLAYBACK_STATE_PAUSE)
                W18DVToolApi.playbackVideoStop();
            finish();
        } else if (viewId == R.id.cancel) {
            // Only flips the flag. The select area's visibility depends on gIsShowSelected, not on
            // this value.
            gIsSelected = !gIsSelected;
            updateSelectView();
        } else if (viewId == R.id.playback) {
            // The action depends on the current state. Idle or error shows the loading dialog and
            // restarts playback 3 seconds later through the handler; playing pauses; paused
            // resumes; any other state, such as preparing, is ignored. The button image changes
            // only when the next polled status arrives.
            int playStatus = W18DVToolApi.getPlaybackVideoState();
            if(playStatus == W18Global.W18_PLAYBACK_STATE_IDLE  || playStatus == W18Global.W18_PLAYBACK_STATE_ERROR ){
                gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
                gHandler.sendEmptyMessageDelayed(MSG_DELAY_PLAYBACK_START,3000);
            }
            else if(playStatus == W18Global.W18_PLAYBACK_STATE_PLAYING){
                W18DVToolApi.playbackVideoPause();
            }
            else if(playStatus == W18Global.W18_PLAYBACK_STATE_PAUSE){
                W18DVToolApi.playbackVideoResume();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false without calling super skips the base class handling of the back key on
        // this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;// 在此直接进行返回
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        GLog.d(TAG);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        GLog.d(TAG);
    }

    private boolean isPortrait = true;
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GLog.d(TAG, "orientation:" + newConfig.orientation);
        // Landscape hides the top bar and the control bar with slide-out animations, and portrait
        // shows them again with slide-in ones. isPortrait records the last orientation seen.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            isPortrait = false;
            changeLandscapeView();
            barsHidden();
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ){
            isPortrait = true;
            changePortraitView();
            barsShow();
        }
    }

    private void changeLandscapeView(){
    }

    private void changePortraitView(){
    }

    private void barsShow(){
        rl_top.setVisibility(View.VISIBLE);
        rl_top.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
        rl_controller.setVisibility(View.VISIBLE);
        rl_controller.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
    }

    private void barsHidden(){
        rl_top.setVisibility(View.GONE);
        rl_top.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_out));
        rl_controller.setVisibility(View.GONE);
        rl_controller.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
    }

    /**
     * Clearing the field lets registerBroadcastReceiver build a fresh receiver, and makes a second
     * call here do nothing.
     */
    private void unregisterBroadcastReceiver() {
        if (gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    private void registerBroadcastReceiver() {
        // Builds the receiver only when none exists, then registers it for the W18RTNMSG action.
        // Each broadcast carries a JSON string in rtnMsg whose type field picks the action.
        // Malformed JSON is logged and ignored.
        if (gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 获取intent携带的附加信息，是一个json
                    String rtnMsg = intent.getStringExtra("rtnMsg");
                    try {
                        JSONObject jsonObj = new JSONObject(rtnMsg);
                        switch (jsonObj.getInt("type")) {
                            case W18Global.W18_TYPE_CONNECT_DEV_LOST: {
                                GLog.d(TAG, "W18_TYPE_CONNECT_DEV_LOST");
                                // Handling is passed to gHandler, which shows the toast, sets the
                                // lost-connection result and finishes the screen.
                                gHandler.sendEmptyMessage(MSG_DEVICE_LOST_CNT);
                            }
                            break;
                            // Card status updates are only logged on this screen.
                            case W18Global.W18_TYPE_UPDATE_TFCARD_STATUS: {
                                GLog.d(TAG, "W18_TYPE_UPDATE_TFCARD_STATUS");
                            }
                            break;
                            default:
                                break;
                        }
                        GLog.d(TAG, rtnMsg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("W18RTNMSG");
        // From API level 26 the receiver is registered as not exported, with the permission string
        // returned by receiverPermission(). Older levels use the plain two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.registerReceiver(gBroadcastReceiver,filter,receiverPermission(),null,Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(gBroadcastReceiver,filter);
        }
    }

}
