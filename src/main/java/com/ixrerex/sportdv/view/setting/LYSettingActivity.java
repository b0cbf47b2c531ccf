/*
 * Lists the current mode's settings, lets the user change one or format the card, and keeps the
 * list in step with the camera. A tap on a row opens a picker or a confirm dialog, and the choice
 * goes to the camera through getDVCtrl while a loading dialog covers the wait. The camera's
 * replies arrive as W18RTNMSG broadcasts, which the receiver turns into gHandler messages. On a
 * status update the handler refreshes the list and closes the loading dialog; on a lost link it
 * returns to ConnectActivity. The receiver is registered only between onStart and onStop.
 */
package com.ixrerex.sportdv.view.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import com.ixrerex.sportdv.util.GLog;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.preview.LYPreviewActivity;
import com.ixrerex.sportdv.widget.ConfirmDialog;
import com.ixrerex.sportdv.widget.LoadingDialog;
import com.ixrerex.sportdv.widget.SetPageParamSelectDialog;
import com.lanterel.api.W18DVToolApi;
import com.lanterel.api.W18Global;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen for an LY camera. getAllSetData returns one page per mode, in mode order, and
 * each page already holds the shared settings, so only the current mode's page is listed.
 */
public class LYSettingActivity extends XFBaseActivity implements View.OnClickListener {
    private final String TAG = "LYSettingActivity";
    Button btn_back;
    ListView lst_setting;
    SettingListAdapter adapter;

    /**
     * Each dialog field holds at most one instance, because each show method first dismisses and
     * drops the one before.
     */
    LoadingDialog dialog;
    SetPageParamSelectDialog gSetParamDialog;
    ConfirmDialog gDialogConfirmFormat;

    /**
     * Message codes for gHandler; handleMessage tells the cases apart by these values alone.
     */
    private final int MSG_UPDATE_LIST = 0xA001;
    private final int MSG_LOADING_DISMISS = 0xA005;
    private final int MSG_DEVICE_LOST = 0xA006;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_ly);
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        lst_setting = findViewById(R.id.lst_settings);

        // Starts empty so the adapter still gets a list if the lookup fails: getJSONArray throws
        // JSONException when no page exists at that index, and the screen then shows zero rows.
        JSONArray jsonArray = new JSONArray();
        try {
            // The current mode is used directly as the page index, so mode 2 reads the third page.
            jsonArray = W18DVToolApi.getAllSetData().getJSONArray(W18DVToolApi.getDVCtrl().getCurMode());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter = new SettingListAdapter(this, jsonArray);
        lst_setting.setAdapter(adapter);
        // The position is passed on as the adapter index; onItemClickOption reads the row's
        // JSONObject from it.
        lst_setting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GLog.d(TAG, "onItemClick position:" + position);
                onItemClickOption(position);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerBroadcastReceiver();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterBroadcastReceiver();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the preview screen and closes this one; the event is not passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, LYPreviewActivity.class));
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // Same route as the back key, so both leave through the preview screen.
        if (v.getId() == R.id.btn_back) {
            startActivity(new Intent(this, LYPreviewActivity.class));
            finish();
        }
    }

    /**
     * "format" asks first. Type 0 offers the row's "values", type 1 Off/On; type 2 rows (names and
     * versions) do nothing on a tap.
     */
    private void onItemClickOption(int position) {
        try {
            JSONObject obj = (JSONObject) adapter.getItem(position);
            String itemTag = obj.getString("tag");
            // Format is tested before the type, so the format row always goes to the confirm
            // dialog, whatever its type.
            if (itemTag.equals(W18Global.W18_SET_SPEC_TAG_FORMAT)) {
                showConfirmFormatDialog();
                return;
            }
            int paramType = obj.getInt("type");
            JSONArray values;
            if (paramType == W18Global.W18_TYPE_SET_LIST) {
                values = obj.getJSONArray("values");
            } else if (paramType == W18Global.W18_TYPE_SET_ONOFF) {
                // Index 0 is Off and 1 is On, the same order the adapter uses when it shows an
                // on/off value.
                values = new JSONArray();
                values.put("Off");
                values.put("On");
            } else {
                return;
            }
            // The camera's current index both preselects the picker and decides support: any
            // negative value shows a toast instead.
            int selectIndex = W18DVToolApi.getDVCtrl().getSetValue(itemTag);
            if (selectIndex < 0) {
                ToastUtil.showToast(this, getResources().getString(R.string.device_not_support));
            } else {
                // The row's name becomes the picker title, and its tag travels with the dialog so
                // the callback knows which setting to change.
                showSetParamDialog(obj.getString("name"), itemTag, values, selectIndex);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showSetParamDialog(String title, String tag, JSONArray values, int selectIndex) {
        // Replaces any picker still open, so a second tap never stacks two dialogs.
        dismissSetParamDialog();
        gSetParamDialog = new SetPageParamSelectDialog(this, R.style.normal_dialog);
        gSetParamDialog.setTitleText(title);
        gSetParamDialog.setTag(tag);
        gSetParamDialog.setLstParams(values);
        gSetParamDialog.setIndexSelected(selectIndex);
        gSetParamDialog.setSetPageParamSelectCallback(new SetPageParamSelectDialog.SetPageParamSelectCallback() {
            @Override
            public void respSelectedIndex(String tag, int index) {
                // The picker closes before the loading dialog opens; the camera's answer then
                // arrives as a broadcast and not as a return value used here.
                dismissSetParamDialog();
                showLoadingDialog();
                W18DVToolApi.getDVCtrl().setSetValue(tag, index);
            }
        });
        gSetParamDialog.show();
    }

    private void dismissSetParamDialog() {
        if (gSetParamDialog != null) {
            if (gSetParamDialog.isShowing())
                gSetParamDialog.dismiss();
            // Drops the reference so the next show builds a fresh dialog.
            gSetParamDialog = null;
        }
    }

    private void showConfirmFormatDialog() {
        dismissConfirmFormatDialog();
        gDialogConfirmFormat = new ConfirmDialog(this, R.style.normal_dialog);
        gDialogConfirmFormat.setTitleTxt(getResources().getString(R.string.tips));
        gDialogConfirmFormat.setContentTxt(getResources().getString(R.string.makesure_format));
        gDialogConfirmFormat.setCancelText(getResources().getString(R.string.no));
        gDialogConfirmFormat.setConfirmText(getResources().getString(R.string.yes));
        // Cancel only closes the dialog; nothing is sent to the camera.
        gDialogConfirmFormat.cancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissConfirmFormatDialog();
            }
        });
        gDialogConfirmFormat.confirmOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The card is erased only after this confirm; the loading dialog covers the wait
                // for the camera's card-status broadcast.
                dismissConfirmFormatDialog();
                showLoadingDialog();
                W18DVToolApi.getDVCtrl().formatDeviceCard();
            }
        });
        gDialogConfirmFormat.show();
    }

    private void dismissConfirmFormatDialog() {
        if (gDialogConfirmFormat != null) {
            if (gDialogConfirmFormat.isShowing()) {
                gDialogConfirmFormat.dismiss();
            }
            gDialogConfirmFormat = null;
        }
    }

    /**
     * Stays until a 53000 (or 49162) refresh, a device-lost message or the 10 s timeout.
     */
    private void showLoadingDialog() {
        // Replaces a loading dialog that is still open instead of stacking a second one.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
        dialog = new LoadingDialog(this, R.style.normal_dialog);
        // Not cancelable, so the back key cannot close it while the camera works; only
        // dismissLoadingDialog can.
        dialog.setCancelable(false);
        dialog.show();
        // A second show before any dismiss leaves the first timeout queued, so the dialog then
        // closes 10 s after the first show.
        gHandler.sendEmptyMessageDelayed(MSG_LOADING_DISMISS, 10000);
    }

    private void dismissLoadingDialog() {
        // Removes the pending timeout so it cannot later close a loading dialog opened afterwards.
        if (gHandler.hasMessages(MSG_LOADING_DISMISS))
            gHandler.removeMessages(MSG_LOADING_DISMISS);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Created during construction on the main thread, so every message, including those sent from
     * the receiver, is handled on the UI thread.
     */
    Handler gHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_LIST:
                    // The adapter reads each value from the camera while it draws, so a redraw is
                    // enough to show the new values.
                    adapter.notifyDataSetChanged();
                    dismissLoadingDialog();
                    break;
                case MSG_LOADING_DISMISS:
                    dismissLoadingDialog();
                    break;
                case MSG_DEVICE_LOST:
                    // Unregisters before leaving so no further broadcasts reach a finishing
                    // screen; onStop then finds the field null and skips.
                    unregisterBroadcastReceiver();
                    dismissLoadingDialog();
                    ToastUtil.showToast(LYSettingActivity.this, getResources().getString(R.string.device_lost));
                    startActivity(new Intent(LYSettingActivity.this, ConnectActivity.class));
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    private BroadcastReceiver gBroadcastReceiver;

    /**
     * The null check makes a second call harmless, as when a device-lost message has already
     * unregistered the receiver before onStop.
     */
    private void unregisterBroadcastReceiver() {
        if (gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    private void registerBroadcastReceiver() {
        // Builds the receiver only once; each onStart registers it again after onStop has cleared
        // it.
        if (gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The reply is a JSON string in the rtnMsg extra, and its type field picks the
                    // handler message; other types are only logged.
                    String rtnMsg = intent.getStringExtra("rtnMsg");
                    try {
                        JSONObject obj = new JSONObject(rtnMsg);
                        switch (obj.getInt("type")) {
                            case W18Global.W18_TYPE_CONNECT_DEV_LOST:
                                gHandler.sendEmptyMessage(MSG_DEVICE_LOST);
                                break;
                            // Card and device status updates both refresh the list, and either one
                            // ends the loading dialog.
                            case W18Global.W18_TYPE_UPDATE_TFCARD_STATUS:
                            case W18Global.W18_TYPE_UPDATE_DEVICE_STATUS:
                                gHandler.sendEmptyMessage(MSG_UPDATE_LIST);
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    GLog.d(TAG, rtnMsg);
                }
            };
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("W18RTNMSG");
        // From API 26 the overload with flags is used, registering the receiver as not exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.registerReceiver(gBroadcastReceiver, filter, receiverPermission(), null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(gBroadcastReceiver, filter);
        }
    }
}
