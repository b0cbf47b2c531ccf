/*
 * Shows the connected camera's settings as a list and turns taps into device commands. onCreate
 * builds the list once from W18DVToolApi data; when the data is grouped, it keeps only the current
 * mode's group and group 8, and it appends a wifi reset item for V3 devices. A tap is dispatched
 * by the item's tag to a one-shot action, a confirm dialog, the wifi form, or a value picker. The
 * picker's choice is sent to the device behind a non-cancelable loading dialog. A broadcast
 * receiver, registered in onStart and dropped in onStop, turns device messages into gHandler
 * messages, which refresh the list and close the loading dialog, or leave for the connect screen
 * when the device is lost or reset.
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
import android.widget.TextView;

import com.ixrerex.sportdv.R;
import com.ixrerex.sportdv.XFBaseActivity;
import com.ixrerex.sportdv.util.GLog;
import com.ixrerex.sportdv.util.ToastUtil;
import com.ixrerex.sportdv.view.connect.ConnectActivity;
import com.ixrerex.sportdv.view.preview.PreviewActivity;
import com.ixrerex.sportdv.widget.ConfirmDialog;
import com.ixrerex.sportdv.widget.LoadingDialog;
import com.ixrerex.sportdv.widget.SetMultiTxtDialog;
import com.ixrerex.sportdv.widget.SetPageParamSelectDialog;
import com.lanterel.api.W18DVToolApi;
import com.lanterel.api.W18Global;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends XFBaseActivity implements View.OnClickListener {
    private final String TAG = "SettingActivity";
    Button btn_back;
    ListView lst_setting;
    SettingListAdapter adapter;

    /**
     * The single loading dialog; showLoadingDialog replaces any earlier one, and
     * dismissLoadingDialog sets this back to null.
     */
    LoadingDialog dialog;
    /**
     * Null whenever no value picker is open; each picker opened replaces the previous one.
     */
    SetPageParamSelectDialog gSetParamDialog;

    ConfirmDialog gDialogConfirmReset;
    ConfirmDialog gDialogConfirmFormat;
    SetMultiTxtDialog gSetMultiTxtDialog;

    public static final String TAG_RESETWIFI = "reset wifi";
    private final String pwdCheck = "[A-Z,a-z,0-9,_,-]*";
    /**
     * What codes handled by gHandler; the receiver and the wifi form post these instead of
     * touching the UI themselves.
     */
    private final int MSG_UPDATE_LIST = 0xA001;
    private final int MSG_LOADING_SHOW = 0xA004;
    private final int MSG_LOADING_DISMISS = 0xA005;
    private final int MSG_DEVICE_LOST = 0xA006;
    private final int MSG_RESETWIFI_END = 0xA007;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        btn_back = findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);

        lst_setting = findViewById(R.id.lst_settings);

        JSONArray jsonArray = W18DVToolApi.getAllSetData();
        // when grouped per mode, keep only the current mode's params and group 8
        try {
            // A nested first element means the settings come grouped per mode. The list then keeps
            // the current mode's group plus group 8, e.g. 9 groups and curMode 2 give groups 2 and
            // 8. The groups follow the device modes, which lack app mode 4, so curMode 6 gives
            // groups 5 and 8. An empty array makes get(0) throw, so the list stays as returned.
            if (jsonArray.get(0) instanceof JSONArray) {
                JSONArray j_arr = new JSONArray();
                int arrCount = jsonArray.length();
                int curMode = W18DVToolApi.getDVCtrl().getCurMode();
                curMode = curMode >= 5 ? curMode - 1 : curMode;
                //add cur mode
                if (arrCount > curMode) {
                    JSONArray arr = (JSONArray) jsonArray.get(curMode);
                    for (int i = 0; i < arr.length(); i++) {
                        j_arr.put(arr.get(i));
                    }
                }

                //add group 8
                if (arrCount >= 9) {
                    JSONArray arr = (JSONArray) jsonArray.get(8);
                    for (int i = 0; i < arr.length(); i++) {
                        j_arr.put(arr.get(i));
                    }
                }
                jsonArray = j_arr;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String strDevType = "";
        // Any failure reading the type leaves the default, which never matches V3, so no wifi item
        // is added.
        try {
            strDevType = W18DVToolApi.getDevInfos().getString("devType");
        } catch (Exception e) {

        }
        if (strDevType.equals("V3")) {
            JSONObject jobj = new JSONObject();
            try {
                jobj.put("tag", TAG_RESETWIFI);
                jobj.put("name", getResources().getString(R.string.wifi_reset));
                jobj.put("type", W18Global.W18_TYPE_SET_ITEM);
                // Every item needs a values array, because onItemClickOption reads "values" before
                // it checks the tag; without it, getJSONArray would throw and the tap would be
                // dropped.
                JSONArray jRange = new JSONArray();
                jobj.put("values", jRange);
                jsonArray.put(jobj);
            } catch (JSONException e) {
                e.printStackTrace();
                GLog.d(TAG, "itemSetPushStreamInfo create error!!!");
            }
        }

        adapter = new SettingListAdapter(this, jsonArray);
        lst_setting.setAdapter(adapter);
        lst_setting.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GLog.d(TAG, "onItemClick position:" + position);
                onItemClickOption(position);
            }
        });

        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        tv_version.setText(getVersionName());
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the preview screen explicitly; super is not called, so the default back
        // handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            startActivity(new Intent(this, PreviewActivity.class));
            finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onItemClickOption(int position) {
        try {
            // The item's name, values and tag are read before any branch, so an item missing one
            // of them throws JSONException and the tap does nothing.
            JSONObject obj = (JSONObject) adapter.getItem(position);
            String name = obj.getString("name");
            JSONArray values = obj.getJSONArray("values");
            String itemTag = obj.getString("tag");
            // The order matters: special tags are matched first, and the "type" field is read only
            // for ordinary parameters. A TF card item is shown but ignores taps.
            if (itemTag.equals(W18Global.W18_SET_SPEC_TAG_TFCARD)) {
                return;
            } else if (itemTag.equals(W18Global.W18_SET_SPEC_TAG_SYNCTIME) || itemTag.equals(W18Global.W18_SET_SPEC_TAG_SYNCTIME2)) {
                W18DVToolApi.getDVCtrl().syncDeviceTime();
                ToastUtil.showToast(SettingActivity.this, getResources().getString(R.string.set_success));
            } else if (itemTag.equals(W18Global.W18_SET_SPEC_TAG_FORMAT) || itemTag.equals(W18Global.W18_SET_SPEC_TAG_FORMAT2)) {
                showConfirmFormatDialog();
            } else if (itemTag.equals(W18Global.W18_SET_SPEC_TAG_RESET) || itemTag.equals(W18Global.W18_SET_SPEC_TAG_RESET2)) {
                showConfirmResetDialog();
            } else if (itemTag.equals(TAG_RESETWIFI)) {
                showSetMultiTxtDialog();
            } else {
                // Types other than list and on/off fall through with no action.
                int paramType = obj.getInt("type");
                if (paramType == W18Global.W18_TYPE_SET_LIST) {
                    int selectIndex = W18DVToolApi.getDVCtrl().getSetValue(itemTag);
                    // A negative current value from the device means the parameter is unsupported,
                    // so a toast is shown instead of the picker.
                    if (selectIndex < 0) {
                        ToastUtil.showToast(SettingActivity.this, getResources().getString(R.string.device_not_support));
                    } else {
                        showSetParamDialog(name, itemTag, values, selectIndex);
                    }
                } else if (paramType == W18Global.W18_TYPE_SET_ONOFF) {
                    // on/off switch
                    JSONArray arrTmp = new JSONArray();
                    // The picker index doubles as the value sent, so "Off" at index 0 sends 0 and
                    // "On" at index 1 sends 1.
                    arrTmp.put("Off");
                    arrTmp.put("On");

                    int selectIndex = W18DVToolApi.getDVCtrl().getSetValue(itemTag);
                    if (selectIndex < 0) {
                        ToastUtil.showToast(SettingActivity.this, getResources().getString(R.string.device_not_support));
                    } else {
                        showSetParamDialog(name, itemTag, arrTmp, selectIndex);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showSetParamDialog(String title, String tag, JSONArray values, int selectIndex) {
        // Any open picker is closed before a new one is built, so at most one is on screen.
        if (gSetParamDialog != null) {
            if (gSetParamDialog.isShowing())
                gSetParamDialog.dismiss();
            gSetParamDialog = null;
        }

        gSetParamDialog = new SetPageParamSelectDialog(this, R.style.normal_dialog);
        gSetParamDialog.setTitleText(title);
        gSetParamDialog.setTag(tag);
        gSetParamDialog.setLstParams(values);
        gSetParamDialog.setIndexSelected(selectIndex);
        // Choosing an entry closes the picker first, then sends the chosen index through
        // reqParamSet.
        gSetParamDialog.setSetPageParamSelectCallback(new SetPageParamSelectDialog.SetPageParamSelectCallback() {
            @Override
            public void respSelectedIndex(String tag, int index) {
                // send request to dv
                dismissSetParamDialog();
                reqParamSet(tag, index);
            }
        });
        gSetParamDialog.show();
    }

    private void dismissSetParamDialog() {
        if (gSetParamDialog != null) {
            if (gSetParamDialog.isShowing())
                gSetParamDialog.dismiss();
            gSetParamDialog = null;
        }
    }

    private void reqParamSet(String tag, int value) {
        // For the wireless tags (V316, V3) only index 0 sends anything (wifi off). Any other
        // choice sends nothing and shows no loading dialog.
        if (tag.equals("ml_device_wireless") || tag.equals("wifionoff")) {
            if (value == 0) {
                showLoadingDialog();
                W18DVToolApi.getDVCtrl().setWifiOff();
            }
        } else {
            // The loading dialog stays up until a status broadcast triggers MSG_UPDATE_LIST, or
            // until its 10-second timeout fires.
            showLoadingDialog();
            // The picker index is sent as the value, e.g. picking the third entry sends 2.
            W18DVToolApi.getDVCtrl().setSetValue(tag, value);
        }
    }

    private void showLoadingDialog() {
        if (dialog != null) {
            if (dialog.isShowing() == true) {
                dialog.dismiss();
            }
            dialog = null;
        }
        dialog = new LoadingDialog(this, R.style.normal_dialog);
        // Non-cancelable, so it can't be dismissed by the user; only dismissLoadingDialog closes
        // it, whether called from the handler or from the timeout.
        dialog.setCancelable(false);
        if (dialog.isShowing() == false)
            dialog.show();
        // Each call queues its own 10000 ms timeout, so a device that never answers still gets the
        // screen back.
        gHandler.sendEmptyMessageDelayed(MSG_LOADING_DISMISS, 10000);
    }

    private void dismissLoadingDialog() {
        // Pending timeouts are removed, so a stale one can't fire later against a newer loading
        // dialog.
        if (gHandler.hasMessages(MSG_LOADING_DISMISS))
            gHandler.removeMessages(MSG_LOADING_DISMISS);
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Created with the activity on the UI thread, so every case below runs there and may touch
     * views and dialogs.
     */
    Handler gHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_LIST:
                    // A device or TF card status change is the sign that a pending setting took
                    // effect; the list redraws from the adapter's data and the loading dialog
                    // closes.
                    adapter.notifyDataSetChanged();
                    dismissLoadingDialog();
                    break;
                case MSG_LOADING_SHOW:
                    showLoadingDialog();
                    break;
                case MSG_LOADING_DISMISS:
                    dismissLoadingDialog();
                    break;
                case MSG_DEVICE_LOST:
                    // A reset sends 49163 and then loses the link (8196); both can be queued before
                    // the receiver goes, and only the first leaves for the connect screen.
                    if (isFinishing())
                        break;
                    // The receiver is dropped before leaving, so no further broadcasts arrive, and
                    // the later onStop finds it null and skips unregistering.
                    unregisterBroadcastReceiver();
                    dismissLoadingDialog();
                    ToastUtil.showToast(SettingActivity.this, getResources().getString(R.string.device_lost));
                    startActivity(new Intent(SettingActivity.this, ConnectActivity.class));
                    finish();
                    break;
                case MSG_RESETWIFI_END:
                    resetWifiEnd();
                    break;
                default:
                    break;
            }
        }
    };

    private String getVersionName() {
        String versionName = "";
        try {
            //getPackageName()是你当前类的包名，0代表是获取版本信息
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The prefix is always added, e.g. version name "1.2.0" gives "V1.2.0"; if the lookup
        // fails, only "V" is shown.
        return "V" + versionName;
    }

    @Override
    public void onClick(View v) {
        // Same exit as the back key: to the preview screen, finishing this one.
        if (v.getId() == R.id.btn_back) {
            startActivity(new Intent(this, PreviewActivity.class));
            finish();
        }
    }

    /**
     * Asks before resetting. On yes, the dialog closes, the loading dialog shows, and the reset is
     * sent. The device's reset-success broadcast is then handled like a lost device.
     */
    private void showConfirmResetDialog() {
        if (gDialogConfirmReset != null) {
            if (gDialogConfirmReset.isShowing()) {
                gDialogConfirmReset.dismiss();
            }
            gDialogConfirmReset = null;
        }

        gDialogConfirmReset = new ConfirmDialog(this, R.style.normal_dialog);
        gDialogConfirmReset.setTitleTxt(getResources().getString(R.string.tips));
        gDialogConfirmReset.setContentTxt(getResources().getString(R.string.makesure_reset));
        gDialogConfirmReset.setCancelText(getResources().getString(R.string.no));
        gDialogConfirmReset.setConfirmText(getResources().getString(R.string.yes));

        gDialogConfirmReset.cancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissConfirmResetDialog();
            }
        });

        gDialogConfirmReset.confirmOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissConfirmResetDialog();
                showLoadingDialog();
                W18DVToolApi.getDVCtrl().resetDevice();
            }
        });
        gDialogConfirmReset.show();
    }

    private void dismissConfirmResetDialog() {
        if (gDialogConfirmReset != null) {
            if (gDialogConfirmReset.isShowing()) {
                gDialogConfirmReset.dismiss();
            }
            gDialogConfirmReset = null;
        }
    }

    /**
     * Asks before formatting the card. On yes, the request is sent behind the loading dialog,
     * which ends on the next status broadcast or on its timeout.
     */
    private void showConfirmFormatDialog() {
        if (gDialogConfirmFormat != null) {
            if (gDialogConfirmFormat.isShowing()) {
                gDialogConfirmFormat.dismiss();
            }
            gDialogConfirmFormat = null;
        }

        gDialogConfirmFormat = new ConfirmDialog(this, R.style.normal_dialog);
        gDialogConfirmFormat.setTitleTxt(getResources().getString(R.string.tips));
        gDialogConfirmFormat.setContentTxt(getResources().getString(R.string.makesure_format));
        gDialogConfirmFormat.setCancelText(getResources().getString(R.string.no));
        gDialogConfirmFormat.setConfirmText(getResources().getString(R.string.yes));

        gDialogConfirmFormat.cancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissConfirmFormatDialog();
            }
        });

        gDialogConfirmFormat.confirmOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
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
     * Builds a fresh three-field form (SSID, new password, repeat) with empty fields and no
     * warnings, replacing any form already open.
     */
    private void showSetMultiTxtDialog() {
        if (gSetMultiTxtDialog != null) {
            if (gSetMultiTxtDialog.isShowing()) {
                gSetMultiTxtDialog.dismiss();
            }
            gSetMultiTxtDialog = null;
        }

        gSetMultiTxtDialog = new SetMultiTxtDialog(this, R.style.normal_dialog);
        gSetMultiTxtDialog.setTitleTxt(getResources().getString(R.string.wifi_reset));
        gSetMultiTxtDialog.setPrefixContent1(getResources().getString(R.string.wifi_ssid));
        gSetMultiTxtDialog.setHintTxt1(getResources().getString(R.string.wifi_regx));
        gSetMultiTxtDialog.setContentTxt1("");

        gSetMultiTxtDialog.setPrefixContent2(getResources().getString(R.string.wifi_newpwd));
        gSetMultiTxtDialog.setHintTxt2(getResources().getString(R.string.wifi_regx));
        gSetMultiTxtDialog.setContentTxt2("");

        gSetMultiTxtDialog.setPrefixContent3(getResources().getString(R.string.wifi_repeatnewpwd));
        gSetMultiTxtDialog.setHintTxt3(getResources().getString(R.string.wifi_regx));
        gSetMultiTxtDialog.setContentTxt3("");

        gSetMultiTxtDialog.clearTipsWarning();

        gSetMultiTxtDialog.cancelOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissSetMultiTxtDialog();
            }
        });

        gSetMultiTxtDialog.confirmOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String ssid = gSetMultiTxtDialog.getContentTxt1();
                String pwd = gSetMultiTxtDialog.getContentTxt2();
                String pwd2 = gSetMultiTxtDialog.getContentTxt3();
                GLog.d(TAG, "gSetMultiTxtDialog.confirmOnClickListener ssid:" + ssid);

                // Fields are checked in order, and the first failure marks that field (1 to 3) and
                // keeps the form open. checkInput has already toasted the reason.
                if (checkInput(ssid) == -1) {
                    gSetMultiTxtDialog.setTipsWarning(1);
                    return;
                }

                if (checkInput(pwd) == -1) {
                    gSetMultiTxtDialog.setTipsWarning(2);
                    return;
                }

                if (checkInput(pwd2) == -1) {
                    gSetMultiTxtDialog.setTipsWarning(3);
                    return;
                }

                // Both password fields can pass checkInput and still differ; field 3 is then
                // marked as the one to retype.
                if (!pwd.equals(pwd2)) {
                    ToastUtil.showToast(SettingActivity.this, getResources().getString(R.string.wifi_not_equal));
                    gSetMultiTxtDialog.setTipsWarning(3);
                    return;
                }

                gSetMultiTxtDialog.clearTipsWarning();
                GLog.d(TAG, "gSetMultiTxtDialog reqResetWifiInfo result:"
                        + W18DVToolApi.getDVCtrl().reqResetWifiInfo(ssid, "", pwd));
                dismissSetMultiTxtDialog();
                showLoadingDialog();
                ToastUtil.showToast(SettingActivity.this, getResources().getString(R.string.wifi_set_success_restart));
                // The process ends 3000 ms after the request, before the loading dialog's own
                // 10-second timeout, so the dialog is still up when resetWifiEnd runs.
                gHandler.sendEmptyMessageDelayed(MSG_RESETWIFI_END, 3000);
            }
        });

        gSetMultiTxtDialog.show();
    }

    private void dismissSetMultiTxtDialog() {
        if (gSetMultiTxtDialog != null) {
            if (gSetMultiTxtDialog.isShowing()) {
                gSetMultiTxtDialog.dismiss();
            }
            gSetMultiTxtDialog = null;
        }
    }

    /**
     * Returns 0 when valid, otherwise -1 after a toast with the reason. Valid means 8 to 16
     * characters, all from the class in pwdCheck, which also lists ','. E.g. "cam_1234" passes,
     * "cam1" fails on length and "cam 1234" fails on the space.
     */
    private int checkInput(String strTxt) {
        int rtn = 0;
        String tips = "";

        Pattern pattern;
        Matcher matcher;

        // Empty input is checked first, so it gets its own message rather than the length one.
        if ("".equals(strTxt)) {
            rtn = -1;
            tips = getResources().getString(R.string.wifi_is_null);
        } else if (8 > strTxt.length() || 16 < strTxt.length()) {
            rtn = -1;
            tips = getResources().getString(R.string.wifi_regx);
        } else {
            pattern = Pattern.compile(pwdCheck);
            matcher = pattern.matcher(strTxt);
            // matches() requires the whole string to fit the class. The class ends in "*", so it
            // checks only characters; length was already checked above.
            if (matcher.matches()) {
                rtn = 0;
            } else {
                rtn = -1;
                tips = getResources().getString(R.string.wifi_regx);
            }
        }

        if (rtn == -1) {
            ToastUtil.showToast(this, tips);
        }
        return rtn;
    }

    /**
     * Reached only through MSG_RESETWIFI_END, 3 seconds after the new wifi details were sent.
     */
    private void resetWifiEnd() {
        GLog.d(TAG, "resetWifiEnd()");
        dismissLoadingDialog();

        // restart the app so it reconnects with the new wifi settings
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Non-null exactly while registered, between onStart and onStop or until a lost device drops
     * it early.
     */
    private BroadcastReceiver gBroadcastReceiver;

    private void unregisterBroadcastReceiver() {
        if (gBroadcastReceiver != null) {
            unregisterReceiver(gBroadcastReceiver);
            gBroadcastReceiver = null;
        }
    }

    private void registerBroadcastReceiver() {
        // The receiver object is created only if none exists; onStop nulls it, so each onStart
        // builds and registers a new one.
        if (gBroadcastReceiver == null) {
            gBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast carries a JSON string whose "type" picks the action; unknown
                    // types and unparseable text are only logged.
                    String rtnMsg = intent.getStringExtra("rtnMsg");
                    try {
                        JSONObject obj = new JSONObject(rtnMsg);
                        int msgId = obj.getInt("type");
                        switch (msgId) {
                            case W18Global.W18_TYPE_CONNECT_DEV_LOST:
                            // A successful reset is handled like a lost link, because both end at
                            // the connect screen.
                            case W18Global.W18_TYPE_RESET_SUCCESS:
                                gHandler.sendEmptyMessage(MSG_DEVICE_LOST);
                                break;
                            case W18Global.W18_TYPE_UPDATE_TFCARD_STATUS:
                            case W18Global.W18_TYPE_UPDATE_DEVICE_STATUS:
                                GLog.d(TAG, "now mode:" + W18DVToolApi.getDVCtrl().getCurMode());
                                // Posting to gHandler keeps all list and dialog changes in
                                // handleMessage.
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
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver;
        // older systems use the plain registration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            this.registerReceiver(gBroadcastReceiver, filter, receiverPermission(), null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(gBroadcastReceiver, filter);
        }
    }
}
