/*
 * Lets the user either search for a camera or open the local file list. A tap on connect shows a
 * non-cancelable loading dialog, starts a device search and arms a 15-second timeout message on
 * gHandler. A broadcast receiver, registered from onStart to onStop, turns "W18RTNMSG" results
 * into success or timeout messages on the same handler. Success cancels the pending timeout, hides
 * the dialog and opens a preview screen chosen by the device type. A timeout or connect failure
 * hides the dialog and allows a new search. isConnecting is shared by the click path and the
 * handler, so only one search runs at a time.
 */
package com.ixrerex.sportdv.view.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import com.ixrerex.sportdv.util.GLog;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.file.FileLocalActivity;
import com.ixrerex.sportdv.view.preview.LYPreviewActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.ixrerex.sportdv.widget.LoadingDialog;
import com.lanterel.api.W18DVToolApi;
import com.lanterel.api.W18Global;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectActivity extends XFBaseActivity implements View.OnClickListener {

    /*********************
     * Activity State Interface
     * start
     *********************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        btn_file = (Button) findViewById(R.id.btn_file);
        btn_file.setOnClickListener(this);
        btn_connect = (Button) findViewById(R.id.btn_connect);
        btn_connect.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver lives from onStart to onStop, so results sent while this screen is stopped
        // are not received, and the still-pending 15 s timeout ends the attempt instead.
        registerBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    /*********************
     * Activity State Interface
     * end
     *********************/

    /**
     * function:点击进入连接页面事件
     */
    private void onClickConnect() {
        GLog.d(TAG);
        // A second tap while a search is pending is ignored; only the handler clears this flag, on
        // success or on timeout.
        if(isConnecting) {
            return;
        }
        isConnecting = true;
        showLoadingDialog();
        W18DVToolApi.searchDevice();
        // After 15000 ms this message ends the attempt, unless a success message has removed it
        // first.
        gHandler.sendEmptyMessageDelayed(MSG_CNT_OVERTIME, 15000);
    }

    private boolean isConnecting = false;
    LoadingDialog dialog;
    private void showLoadingDialog(){
        // One dialog is reused while it exists; dismissLoadingDialog drops the reference, so the
        // next search builds a new dialog.
        if(dialog == null) {
            dialog = new LoadingDialog(this, R.style.normal_dialog);
            dialog.setCancelable(false);
        }
        dialog.show();
    }
    private void dismissLoadingDialog(){
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 进入预览界面
     */
    private void goPreviewActivity(){
        //清除缓存
        ImageLoader.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearDiskCache();
        W18DVToolApi.cleanCache();

        Intent intent = null;
        JSONObject jObj = W18DVToolApi.getDevInfos();
        String devType = "";
        try {
            // If the device info lacks "devType", the exception is only logged and devType stays
            // "", which selects PreviewActivity.
            devType = jObj.getString("devType");
        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Only the exact string "LY" picks LYPreviewActivity; any other value, including "", opens
        // PreviewActivity.
        if(devType.equals("LY")){
            intent = new Intent(this, LYPreviewActivity.class);
        }else{
            intent = new Intent(this, PreviewActivity.class);
        }


        startActivity(intent);
        // Finishing here also makes isFinishing() true, so a later MSG_CNT_SUCC stops at its first
        // check.
        finish();
    }

    /**
     * function:点击进入文件下载页面事件
     */
    private void onClickFile() {
        GLog.d(TAG);
        Intent intent = new Intent(this, FileLocalActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_connect) {
            onClickConnect();
        } else if (id == R.id.btn_file) {
            onClickFile();
        }
    }

    private void unregisterBroadcastReceiver() {
        if (gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    private void registerBroadcastReceiver() {
        // unregisterBroadcastReceiver clears the field, so each onStart after an onStop builds a
        // new receiver.
        if (gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String rtnMsg = intent.getStringExtra("rtnMsg");
                    try {
                        // Each broadcast carries a JSON string in the "rtnMsg" extra whose integer
                        // "type" picks the action; malformed JSON or a missing type is only
                        // logged.
                        JSONObject rtnMsgObj = new JSONObject(rtnMsg);
                        int type = rtnMsgObj.getInt("type");
                        switch (type){
                            // A device-side connect failure and a search timeout take the same
                            // path as the local 15 s timeout.
                            case W18Global.W18_TYPE_CONNECT_DEV_FAIL:
                            case W18Global.W18_TYPE_SEARCH_OVERTIME:
                                gHandler.sendEmptyMessage(MSG_CNT_OVERTIME);
                                break;
                            case W18Global.W18_TYPE_UPDATE_DEVICE_STATUS://连接成功
                                gHandler.sendEmptyMessage(MSG_CNT_SUCC);
                            default:
                                break;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, rtnMsg);
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("W18RTNMSG");
        // From Android O on, the receiver is registered as not exported, with the base class's
        // receiverPermission() as the required sender permission; older versions use the plain
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            registerReceiver(gBroadcastReceiver, intentFilter, receiverPermission(), null,
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(gBroadcastReceiver, intentFilter);
        }
    }

    private Button btn_connect, btn_file;
    private BroadcastReceiver gBroadcastReceiver;
    private final String TAG = "ConnectActivity";
    private final int MSG_CNT_SUCC = 0xA001;
    private final int MSG_CNT_OVERTIME = 0xA002;
    /**
     * Both the click path and the receiver post here. Each case dismisses the dialog and clears
     * isConnecting, so a new search can start afterwards.
     */
    Handler gHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case MSG_CNT_SUCC:
                    // A camera's start-up can send 53000 twice before this screen stops; only the
                    // first opens the preview.
                    if(isFinishing())
                        break;
                    // Removing the pending timeout keeps it from firing after the preview opens
                    // and showing a timeout toast on top of the success toast.
                    if(gHandler.hasMessages(MSG_CNT_OVERTIME)){
                        gHandler.removeMessages(MSG_CNT_OVERTIME);
                    }
                    ToastUtil.showToast(ConnectActivity.this, getResources().getString(R.string.connect_success));
                    dismissLoadingDialog();
                    isConnecting = false;
                    goPreviewActivity();
                    break;
                case MSG_CNT_OVERTIME:
                    // When a failure arrives from the device early, the still-pending 15 s timeout
                    // is removed so it does not show a second timeout toast later.
                    if(gHandler.hasMessages(MSG_CNT_OVERTIME)){
                        gHandler.removeMessages(MSG_CNT_OVERTIME);
                    }
                    ToastUtil.showToast(ConnectActivity.this, getResources().getString(R.string.connect_overtime));
                    dismissLoadingDialog();
                    isConnecting = false;
                    break;
            }
        }
    };
}
