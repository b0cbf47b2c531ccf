/*
 * Plays one local video file through W18DVToolApi in a 16:9 view sized to the screen width, with a
 * top bar, a seek bar and a play/pause button. onCreate shows a loading dialog and posts a delayed
 * start; a successful start launches a background thread that polls the playback status JSON about
 * once a second and posts each report to the main-thread handler. updateUIStatus turns each report
 * into labels, seek bar position and button images, ends polling on a stopped or error report, and
 * ends a seek on the first report that is not state 1. While the screen is visible a broadcast
 * receiver listens for a lost device and then finishes with a result code; onStop pauses playback
 * and onResume resumes it.
 */
package com.ixrerex.sportdv.view.file;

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

/**
 * 播放本地视频
 */
public class LYPlayLocalVideoActivity extends XFBaseActivity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {
	private final String TAG = "LYPlayVideoActivity";

	// =====================================Video Start =====================================================
	private Button btn_back, btn_playback;
	/**
	 * The top bar and the controller are the two bars hidden in landscape and shown again in
	 * portrait.
	 */
	private RelativeLayout parentView, rl_top, rl_controller;
	private ImageView select_img;
	private TextView videoname, time_current, time_total;
	private SeekBar seekBar;
	private LinearLayout select;

	private String name;
	private RelativeLayout.LayoutParams portraitParams;
	/**
	 * Last reported duration in milliseconds; it is also the seek bar's max, so bar progress is in
	 * milliseconds.
	 */
	private int timeDur;
	/**
	 * Last reported position in seconds, possibly fractional; it is multiplied by 1000 before it
	 * becomes bar progress.
	 */
	private double timeCur;
	private int state;

	/**
	 * Tag_UpdateStatus keeps the polling loop running; isSeeking covers a sent seek until it is
	 * confirmed; isTouchingSeekbar keeps status reports from moving the bar under the user's
	 * finger.
	 */
	private boolean Tag_UpdateStatus = false, isSeeking = false, isTouchingSeekbar = false;
	
	/**
	 * Exists only between onResume and onStop and is rebuilt on each register.
	 */
	private BroadcastReceiver gBroadcastReceiver;
	private boolean gIsEnterBg = false;
	/** True when onStop paused a playing video, so that onResume resumes only that one. */
	private boolean gIsPausedInBg = false;
	/**
	 * Path handed to playbackLocalVideoStart; it stays null if the launching intent has no
	 * TAG_VIDEO_URL extra.
	 */
	private String gVideoPath = "";
	private String gVideoName = "";
	/**
	 * Both flags default to false when the intent lacks the extra; only gIsShowSelected decides
	 * whether the select area is visible.
	 */
	private boolean gIsShowSelected = false;
	private boolean gIsSelected = false;
	// =====================================Video End =====================================================

	private final int MSG_DEVICE_LOST_CNT = 0xa002;
	/**
	 * Each of these message codes is handled on the handler's thread by the switch in gHandler.
	 */
	private final int MSG_UPDATE_STATUS = 0xa004;
	private final int MSG_DELAY_PLAYBACK_START=  0xa005;
	private final int MSG_LOADING_SHOW = 0xa006;
	private final int MSG_LOADING_DISMISS = 0xa007;
	
	/**
	 * Created in a field initializer, so it is bound to the main thread's looper; the polling
	 * thread and the receiver reach the UI only through it.
	 */
	private Handler gHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Shows the toast, reports RESULT_CODE_PLAY_VIDEO_LOST_CNT to the calling activity and
			// closes the player.
			case MSG_DEVICE_LOST_CNT: {
				ToastUtil.showToast(LYPlayLocalVideoActivity.this, getResources().getString(R.string.device_lost));
				setResult(RESULT_CODE_PLAY_VIDEO_LOST_CNT);
				finish();
			}
			break;
			case MSG_UPDATE_STATUS:
				updateUIStatus((JSONObject) msg.obj);
				break;
			case MSG_DELAY_PLAYBACK_START:
				playbackStart();
				break;
			case MSG_LOADING_SHOW:
				showLoadingDialog();
				break;
			case MSG_LOADING_DISMISS:
				dismissLoadingDialog();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Public codes and extra keys callers use to launch this screen and read its result; initData
	 * reads the four extras.
	 */
	public static final int REQUEST_CODE_PLAY_VIDEO = 0xB001;
	public static final int RESULT_CODE_PLAY_VIDEO_LOST_CNT = 0xB002;
	public static final int RESULT_CODE_PLAY_VIDEO_CARD_REMOVE = 0xB003;
	public static final String TAG_VIDEO_URL = "video_path";
	public static final String TAG_VIDEO_NAME = "video_name";
	public static final String TAG_VIDEO_SHOWSELECT = "video_showselect"; 
	public static final String TAG_VIDEO_ISSELECT = "video_isselect";
	
	 /**
	  * At most one dialog is kept; showLoadingDialog replaces it and dismissLoadingDialog clears
	  * it to null.
	  */
	 LoadingDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 保持常亮
		setContentView(R.layout.activity_playlocalvideo_ly);
		// Views are bound before initData runs, because updateTopBar writes into them.
		initView();
		initData();
		showLoadingDialog();
		// Playback starts 1 s after the loading dialog is shown; the dialog stays up until the
		// start fails or the first playing, stopped or error report.
		gHandler.sendEmptyMessageDelayed(MSG_DELAY_PLAYBACK_START, 1000);
	}
	
	@Override
	protected void onResume() {
		GLog.d(TAG);
		super.onResume();
		// 3: paused; a video the user paused stays paused
		if (gIsPausedInBg && W18DVToolApi.getPlaybackLocalVideoState() == W18Global.W18_PLAYBACK_STATE_PAUSE) {
			// The flag is cleared right after, so a later resume never resumes a video the user
			// paused.
			W18DVToolApi.playbackLocalVideoResume();
		}
		gIsPausedInBg = false;

		// Paired with the unregister in onStop, so device-lost broadcasts are acted on only while
		// the screen is visible.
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
		// 2: playing; it is paused while the screen is hidden
		if (W18DVToolApi.getPlaybackLocalVideoState() == W18Global.W18_PLAYBACK_STATE_PLAYING) {
			// The flag is set only when the pause call reports success; a failed pause leaves
			// nothing for onResume to resume.
			gIsPausedInBg = W18DVToolApi.playbackLocalVideoPause() == W18Global.W18_RTN_CODE_SUCCESS;
		}
	}
	
	@Override
	protected void onDestroy() {
		GLog.d(TAG);
		super.onDestroy();
		// Ends the polling thread and drops a pending start, status or dialog message.
		Tag_UpdateStatus = false;
		dismissLoadingDialog();
		gHandler.removeCallbacksAndMessages(null);
	}

	private boolean isPortrait = true;
	
	private void initView() {
		// ============================ Video Start ======================================
		rl_top = (RelativeLayout) findViewById(R.id.top);
		btn_back = (Button) findViewById(R.id.back);
		btn_back.setOnClickListener(this);
		videoname = (TextView) findViewById(R.id.videoname);
		select = (LinearLayout) findViewById(R.id.cancel);
		select.setOnClickListener(this);
		select_img = (ImageView) findViewById(R.id.select_img);
		rl_controller = (RelativeLayout) findViewById(R.id.controller);
		time_current = (TextView) findViewById(R.id.time_current);
		time_total = (TextView) findViewById(R.id.time_total);
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		seekBar.setOnSeekBarChangeListener(this);
		btn_playback = (Button) findViewById(R.id.playback);
		btn_playback.setOnClickListener(this);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screenWidth = dm.widthPixels; //获取屏幕宽度
		int screenHeight = dm.heightPixels; // 获取屏幕高度

		parentView = (RelativeLayout) findViewById(R.id.previewbg);
		// Integer 16:9 height from the width; for example a width of 1080 gives 1080 * 9 / 16 =
		// 607.
		int surfaceHeight = screenWidth * 9 / 16;
		portraitParams = (RelativeLayout.LayoutParams) parentView.getLayoutParams();
		portraitParams.width = screenWidth;
		portraitParams.height = surfaceHeight;

		parentView.setLayoutParams(portraitParams);
		// The playback view is attached inside previewbg with the same size given to its layout
		// params.
		W18DVToolApi.initVideoViewPlaybackLocal(this, parentView, screenWidth, surfaceHeight);
	}

	private void initData() {
		Intent intent = getIntent();
		// Missing string extras come back as null.
		gVideoPath = intent.getStringExtra(TAG_VIDEO_URL);
		gVideoName = intent.getStringExtra(TAG_VIDEO_NAME);
		gIsShowSelected = intent.getBooleanExtra(TAG_VIDEO_SHOWSELECT, false);
		gIsSelected = intent.getBooleanExtra(TAG_VIDEO_ISSELECT, false);
		
		// Only the name label and the visibility of the select area depend on the extras.
		updateTopBar();
	}

	private void updateTopBar() {
		videoname.setText(gVideoName);
		updateSelectView();
	}

	private void updateSelectView() {
		if (gIsShowSelected) {
			select.setVisibility(View.VISIBLE);
		} else {
			select.setVisibility(View.GONE);
		}
	}

	/**
	 * Non-positive times give "00:00"; under an hour gives mm:ss, under a day hh:mm:ss, otherwise
	 * days, hours and minutes with Chinese unit labels and no seconds.
	 */
	private String secToTime(int time) {
		String timeStr = null;
		int hour = 0;
		int minute = 0;
		int second = 0;
		if (time <= 0)
			return "00:00";
		else {
			// Example: 75 gives minute 1, second 15, "01:15"; 3725 gives minute 62, so hour 1,
			// minute 2, second 5, "01:02:05".
			minute = time / 60;
			if (minute < 60) {
				second = time % 60;
				timeStr = unitFormat(minute) + ":" + unitFormat(second);
			} else {
				hour = minute / 60;
				if (hour >= 24) {
					int day = hour / 24;
					hour = hour % 24;
					// Example: 90000 gives minute 1500, hour 25, day 1, hour 1, then minute 1500 -
					// 1440 - 60 = 0.
					minute = minute - (day * 1440) - (hour * 60);
					timeStr = unitFormat(day) + "天" + unitFormat(hour) + "小时"
							+ unitFormat(minute) + "分钟";
				} else {
					minute = minute - hour * 60;
					second = time - hour * 3600 - minute * 60;
					timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
				}
			}
		}
		return timeStr;
	}

	/**
	 * Pads 0 to 9 with a leading zero; negatives and values of 10 or more are printed as they are.
	 */
	private String unitFormat(int i) {
		String retStr = null;
		if (i >= 0 && i < 10)
			retStr = "0" + Integer.toString(i);
		else
			retStr = "" + i;
		return retStr;
	}

	private void playbackStart() {
		// Reached from the delayed start message, both at creation and after the play button is
		// pressed in a stopped or error state.
		int ret = W18DVToolApi.playbackLocalVideoStart(gVideoPath);
		if (ret == W18Global.W18_RTN_CODE_SUCCESS) {
			// The flag must be set before the thread starts, or its loop would end at once.
			Tag_UpdateStatus = true;
			newthread_counttime();
		} else {
			// On a failed start nothing polls, so the dialog is closed here and the button stays
			// as it was.
			dismissLoadingDialog();
			ToastUtil.showToast(this, getResources().getString(R.string.play_err));
		}
	}
	
	private void newthread_counttime() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "newthread_counttime() run~~~~");
				// The flag is checked once per pass, so after it is cleared the thread may still
				// sleep up to a second and post one more report.
				while (Tag_UpdateStatus) {
					JSONObject status = W18DVToolApi.getPlaybackLocalStatus();
					// A null status is skipped but the loop keeps polling.
					if (status != null) {
						Log.d(TAG, "newthread_counttime() run status:" + status);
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
	
	private void updateUIStatus(JSONObject obj) {
		Log.d(TAG, "updateUIStatus() obj:" + obj);
		try {
			// Fields are assigned one by one, so a report missing a later key still updates the
			// earlier fields before the exception is caught.
			name = obj.getString("name");
			state = obj.getInt("state");
			timeDur = obj.getInt("duration");
			timeCur = obj.getDouble("current");

			// -1: error, 0: stopped
			if (state == W18Global.W18_PLAYBACK_STATE_ERROR || state == W18Global.W18_PLAYBACK_STATE_IDLE) {
				// Polling stops here, and a later press on the play button starts a fresh polling
				// thread through playbackStart.
				dismissLoadingDialog();
				Tag_UpdateStatus = false;
				seekBar.setProgress(0);
				time_current.setText(secToTime(0));
				btn_playback.setBackground(getResources().getDrawable(
						R.drawable.playvideo_btn_start_selector));
				if (state == W18Global.W18_PLAYBACK_STATE_ERROR) {
					ToastUtil.showToast(this, getResources().getString(R.string.play_err));
				}
			}

			// 1: opened
			if (state == W18Global.W18_PLAYBACK_STATE_PREPARING && !isSeeking) {
				// Skipped while seeking, so the state 1 report that a seek may produce does not
				// reset the bar to 0.
				time_total.setText(secToTime(timeDur / 1000));
				seekBar.setMax(timeDur);
				seekBar.setProgress(0);
				btn_playback.setBackground(getResources().getDrawable(
						R.drawable.playvideo_btn_pause_selector));
			}

			// 2: playing
			if (state == W18Global.W18_PLAYBACK_STATE_PLAYING && !isTouchingSeekbar) {
				// Example: current 12.5 gives label "00:12" and progress 12500.
				dismissLoadingDialog();
				time_current.setText(secToTime((int)timeCur));
				seekBar.setProgress((int) (timeCur * 1000));
				btn_playback.setBackground(getResources().getDrawable(
						R.drawable.playvideo_btn_pause_selector));
			} 
			
			// 3: paused
			if (state == W18Global.W18_PLAYBACK_STATE_PAUSE) {
				btn_playback.setBackground(getResources().getDrawable(
						R.drawable.playvideo_btn_start_selector));
			}

			// The first playing, paused, stopped or error report after a seek ends the seek and
			// re-enables the controls.
			if (isSeeking && state != W18Global.W18_PLAYBACK_STATE_PREPARING) {
				// This is the only place that re-enables the bar and the play button after
				// onStopTrackingTouch disabled them.
				seekBar.setEnabled(true);
				btn_playback.setEnabled(true);
				isSeeking = false;
			}
			
		} catch (Exception e) {
			// Any JSON or UI error drops the rest of this report only; the next poll tries again.
			e.printStackTrace();
		}
	}
	
	private void showLoadingDialog() {
		 // An earlier dialog is closed and discarded so two dialogs are never shown at once.
		 if(dialog != null){
	    	  if(dialog.isShowing()){
	    		  dialog.dismiss();
	    	  }
	    	  dialog = null;
	      }
	      dialog = new LoadingDialog(this, R.style.normal_dialog);
	      dialog.setCancelable(false);
	      if (!dialog.isShowing()) {
	    	  dialog.show();
	      }
	      // A timeout dismiss is queued so the dialog closes after 60 s even if no report ever
	      // ends the loading.
	      gHandler.sendEmptyMessageDelayed(MSG_LOADING_DISMISS, 60000);
	}
	
	private void dismissLoadingDialog() {
		// All pending timeout dismisses are dropped so none can close a dialog shown later.
		if (gHandler.hasMessages(MSG_LOADING_DISMISS)) {
			gHandler.removeMessages(MSG_LOADING_DISMISS);
		}
		if(dialog == null)
			return;
		GLog.d("dismissLoadingDialog()111");  
          dialog.dismiss();
          dialog = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Stops only a playing or paused video before leaving; other states just finish.
			int state = W18DVToolApi.getPlaybackLocalVideoState();
			if (state == W18Global.W18_PLAYBACK_STATE_PLAYING || state == W18Global.W18_PLAYBACK_STATE_PAUSE) {
				W18DVToolApi.playbackLocalVideoStop();
			}
			finish();
			break;

		case R.id.cancel: {
			// The selection is flipped but updateSelectView reads only gIsShowSelected.
			gIsSelected = !gIsSelected;
			updateSelectView();
		}
		break;

		case R.id.playback:
			int playState = W18DVToolApi.getPlaybackLocalVideoState();

			// From stopped or error the dialog is shown through the handler and playback restarts
			// 3 s later through the same start path as onCreate.
			if (playState == W18Global.W18_PLAYBACK_STATE_IDLE || playState == W18Global.W18_PLAYBACK_STATE_ERROR) {
				gHandler.sendEmptyMessage(MSG_LOADING_SHOW);
				gHandler.sendEmptyMessageDelayed(MSG_DELAY_PLAYBACK_START, 3000);
			} else if (playState == W18Global.W18_PLAYBACK_STATE_PLAYING) {
				// Pause and resume results are not checked; the button image changes only when a
				// later status report arrives.
				W18DVToolApi.playbackLocalVideoPause();
			} else if (playState == W18Global.W18_PLAYBACK_STATE_PAUSE) {
				W18DVToolApi.playbackLocalVideoResume();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns false without calling super for the back key, so Activity's own back handling is
		// not started from this method; the top-bar back button is the way out that stops
		// playback.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only user drags change the label, shown in whole seconds; progress set by status reports
		// leaves it alone.
		if (fromUser && !isSeeking) {
			time_current.setText(secToTime(seekBar.getProgress() / 1000));
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		GLog.d(TAG); 
		// A new drag is ignored until the previous seek is confirmed by a report other than
		// state 1.
		if (isSeeking) {
			return;
		}
		// Set so that the playing branch of updateUIStatus stops moving the bar during the drag.
		isTouchingSeekbar = true;
		time_current.setText(secToTime(seekBar.getProgress() / 1000));
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (isSeeking) {
			return;
		}
		// The bar and play button stay disabled, and isSeeking stays set, until a report other
		// than state 1 arrives and updateUIStatus turns them back on.
		seekBar.setEnabled(false);
		// The play button is disabled too, so no pause, resume or restart can be issued before the
		// seek is confirmed.
		btn_playback.setEnabled(false);
		isTouchingSeekbar = false;
		isSeeking = true;
		// Read as a long, so the clamp below compares without int overflow.
		long progress = seekBar.getProgress();
		Log.d(TAG, "onStopTrackingTouch()  progress:" + progress);
		// Seek target is in milliseconds because the bar's max is the duration in ms. The
		// target is pulled back to at least 2 s before the end, or to 0 for clips of 2 s
		// or less. Example: duration 60000, drop at 59500 gives 58000, so the seek goes to
		// 58.0 s.
		// progress is a long, so the difference cannot overflow for any int duration.
		if (timeDur - progress <= 2000) {
			if (timeDur <= 2000) {
				progress = 0;
			} else {
				progress = timeDur - 2000;
			}
		}
		// The cast binds to progress before the integer division, so 58500 shows "00:58" while the
		// seek itself is sent as 58.5 s.
		time_current.setText(secToTime((int) progress / 1000));
		W18DVToolApi.playbackLocalVideoSeek(progress / 1000f);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		GLog.d(TAG, "orientation:" + newConfig.orientation);
		
		// Landscape hides both bars with slide-out animations and portrait brings them back; other
		// orientation values change nothing.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
			isPortrait = false;
			changeLandscapeView();
			barsHidden();
		
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
			isPortrait = true;
			changePortraitView();
			barsShow();
		}
	}
	
	private void changePortraitView() {
	}
	
	private void changeLandscapeView() {
	}
	
	private void barsShow() {
		// The view is made visible before its animation starts so the slide-in is seen.
		rl_top.setVisibility(View.VISIBLE);
		rl_top.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_in));
		rl_controller.setVisibility(View.VISIBLE);
		rl_controller.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_in));
	}

	private void barsHidden() {
		// Visibility is set to GONE first; the slide-out animation still runs on the view.
		rl_top.setVisibility(View.GONE);
		rl_top.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_top_out));
		rl_controller.setVisibility(View.GONE);
		rl_controller.startAnimation(AnimationUtils.loadAnimation(this, R.anim.push_bottom_out));
	}
	
	 // 注销广播接收者
    private void unregisterBroadcastReceiver() {
        // Nulling the field lets registerBroadcastReceiver build a new receiver on the next
        // resume.
        if (gBroadcastReceiver != null) {
        	unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    // 动态注册广播接收者
    private void registerBroadcastReceiver() {
        // A receiver is created only if none exists, so repeated calls reuse the same object.
        if (gBroadcastReceiver == null) {
        	gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast carries a JSON string under rtnMsg whose type field selects
                    // the action; text that is not JSON is logged and dropped.
                    String msg = intent.getStringExtra("rtnMsg");
                    try {
                        JSONObject obj = new JSONObject(msg);
                        int type = obj.getInt("type");
                        switch (type) {
                            case W18Global.W18_TYPE_CONNECT_DEV_LOST: {
                                GLog.d(TAG, "W18_TYPE_CONNECT_DEV_LOST");
                                // Posted to the handler so the toast, result and finish run on the
                                // main thread.
                                gHandler.sendEmptyMessage(MSG_DEVICE_LOST_CNT);
                            }
                            break;
                            // A card status change is only logged here and does not change
                            // playback.
                            case W18Global.W18_TYPE_UPDATE_TFCARD_STATUS: {
                            	GLog.d(TAG, "W18_TYPE_UPDATE_TFCARD_STATUS");
                            }
                            break;
                            default:
                                break;
                        }
                        GLog.d(TAG, msg);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        // Only broadcasts with the W18RTNMSG action reach the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("W18RTNMSG");
        // From API 26 the receiver is registered not exported and with the app's own permission,
        // so broadcasts sent by other apps cannot reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(gBroadcastReceiver, intentFilter, receiverPermission(), null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gBroadcastReceiver, intentFilter);
        }
    }
}
