/*
 * Shows a full-width, centered dialog of mode buttons and reports the mode a tapped button stands
 * for to a registered listener. The constructor inflates the layout, caches every row, button and
 * label, and sets itself as click listener on the buttons. setMode shows either the record panels
 * (ll_r_up, ll_r_btm) or the capture panels (ll_c_up, ll_c_btm) and restyles each button so that
 * only the one matching currMode looks selected. onClick turns a button id into a W18Global mode
 * constant and hands it to the ModeSelectCallback through respCallback, if one is set.
 */
package com.ixrerex.sportdv.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrerex.sportdv.R;
import com.lanterel.api.W18Global;

/**
 * Serves as the click listener for its own buttons, so every tap arrives in onClick.
 */
public class LYModeSelectDialog extends Dialog implements View.OnClickListener {
    /**
     * Context given to the constructor; setMode uses it to load the plain and highlighted colors
     * and drawables.
     */
    private Context gContext;

    /**
     * The two ll_r panels and the two ll_c panels are always given opposite visibility, so only
     * one group is on screen at a time.
     */
    private LinearLayout ll_c_btm, ll_c_up, ll_r_up, ll_r_btm;

    private LinearLayout ll_r_normal, ll_r_looprecord, ll_r_vtimelapse, ll_r_slowmotion, ll_r_fastmotion;
    private Button btn_r_normal, btn_r_looprecord, btn_r_vtimelapse, btn_r_slowmotion, btn_r_fastmotion;
    private TextView tv_r_normal, tv_r_looprecord, tv_r_vtimelapse, tv_r_slowmotion, tv_r_fastmotion;

    private LinearLayout ll_c_single, ll_c_burst, ll_c_ptimelapse, ll_c_selftime, ll_c_longexp;
    private Button btn_c_single, btn_c_burst, btn_c_ptimelapse, btn_c_selftime, btn_c_longexp;
    private TextView tv_c_single, tv_c_burst, tv_c_ptimelapse, tv_c_selftime, tv_c_longexp;

    /**
     * Listener for mode picks; it stays null until setModeSelectCallback is called, and
     * respCallback then drops taps.
     */
    private ModeSelectCallback callback;

    /**
     * initView runs inside the constructor, so all view fields are filled before a caller can
     * reach setMode.
     */
    public LYModeSelectDialog(Context context, int theme) {
        super(context,theme);
        gContext = context;
        initView();
    }
    private void initView() {
        // The layout must be set before any findViewById call, because those lookups search this
        // content view.
        setContentView(R.layout.layout_modeselectdialog_ly);

        // Until setMode is called the dialog shows the ll_r panels and hides the ll_c panels.
        ll_c_btm = findViewById(R.id.ll_c_btm); ll_c_btm.setVisibility(View.GONE);
        ll_c_up = findViewById(R.id.ll_c_up); ll_c_up.setVisibility(View.GONE);
        ll_r_up = findViewById(R.id.ll_r_up); ll_r_up.setVisibility(View.VISIBLE);
        ll_r_btm = findViewById(R.id.ll_r_btm); ll_r_btm.setVisibility(View.VISIBLE);

        // Each row caches its container, its button and its label; the button gets this dialog as
        // listener and the label is recolored in setMode.
        ll_r_normal = findViewById(R.id.ll_r_normal);  btn_r_normal = findViewById(R.id.btn_r_normal); btn_r_normal.setOnClickListener(this);tv_r_normal = findViewById(R.id.tv_r_normal);
        ll_r_looprecord = findViewById(R.id.ll_r_looprecord);  btn_r_looprecord = findViewById(R.id.btn_r_looprecord); btn_r_looprecord.setOnClickListener(this);tv_r_looprecord = findViewById(R.id.tv_r_looprecord);
        ll_r_vtimelapse = findViewById(R.id.ll_r_vtimelapse);  btn_r_vtimelapse = findViewById(R.id.btn_r_vtimelapse); btn_r_vtimelapse.setOnClickListener(this);tv_r_vtimelapse = findViewById(R.id.tv_r_vtimelapse);
        ll_r_slowmotion = findViewById(R.id.ll_r_slowmotion);  btn_r_slowmotion = findViewById(R.id.btn_r_slowmotion); btn_r_slowmotion.setOnClickListener(this);tv_r_slowmotion = findViewById(R.id.tv_r_slowmotion);
        ll_r_fastmotion = findViewById(R.id.ll_r_fastmotion);  btn_r_fastmotion = findViewById(R.id.btn_r_fastmotion); btn_r_fastmotion.setOnClickListener(this);tv_r_fastmotion = findViewById(R.id.tv_r_fastmotion);

        ll_c_single = findViewById(R.id.ll_c_single);  btn_c_single = findViewById(R.id.btn_c_single); btn_c_single.setOnClickListener(this);tv_c_single = findViewById(R.id.tv_c_single);
        ll_c_burst = findViewById(R.id.ll_c_burst);  btn_c_burst = findViewById(R.id.btn_c_burst); btn_c_burst.setOnClickListener(this);tv_c_burst = findViewById(R.id.tv_c_burst);
        ll_c_ptimelapse = findViewById(R.id.ll_c_ptimelapse);  btn_c_ptimelapse = findViewById(R.id.btn_c_ptimelapse); btn_c_ptimelapse.setOnClickListener(this);tv_c_ptimelapse = findViewById(R.id.tv_c_ptimelapse);
        ll_c_selftime = findViewById(R.id.ll_c_selftime);  btn_c_selftime = findViewById(R.id.btn_c_selftime); btn_c_selftime.setOnClickListener(this);tv_c_selftime = findViewById(R.id.tv_c_selftime);
        ll_c_longexp = findViewById(R.id.ll_c_longexp);  btn_c_longexp = findViewById(R.id.btn_c_longexp); btn_c_longexp.setOnClickListener(this);tv_c_longexp = findViewById(R.id.tv_c_longexp);

        // Width is changed on the window's own attribute object and then passed to
        // onWindowAttributesChanged so the full-width setting is applied to the window.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.CENTER);

        onWindowAttributesChanged(lp);
    }

    /**
     * Picks the panel group with isRecord and restyles the buttons of both groups with currMode,
     * even the hidden ones. A currMode that matches no button leaves every button in its plain
     * look.
     */
    public void setMode(boolean isRecord, int currMode) {
        if (isRecord) {
            // Views are looked up again and the panel fields reassigned, with the same
            // GONE/VISIBLE split that initView uses for the record case.
            ll_c_btm = findViewById(R.id.ll_c_btm); ll_c_btm.setVisibility(View.GONE);
            ll_c_up = findViewById(R.id.ll_c_up); ll_c_up.setVisibility(View.GONE);
            ll_r_up = findViewById(R.id.ll_r_up); ll_r_up.setVisibility(View.VISIBLE);
            ll_r_btm = findViewById(R.id.ll_r_btm); ll_r_btm.setVisibility(View.VISIBLE);
        } else {
            ll_c_btm = findViewById(R.id.ll_c_btm); ll_c_btm.setVisibility(View.VISIBLE);
            ll_c_up = findViewById(R.id.ll_c_up); ll_c_up.setVisibility(View.VISIBLE);
            ll_r_up = findViewById(R.id.ll_r_up); ll_r_up.setVisibility(View.GONE);
            ll_r_btm = findViewById(R.id.ll_r_btm); ll_r_btm.setVisibility(View.GONE);
        }
        // Each button is first set to white text and its plain drawable, then switched to the
        // highlighted color and selected drawable if currMode matches its constant. For example,
        // setMode(true, W18_MODE_RECORD_LOOP) leaves the normal button plain and highlights only
        // the loop button. The reset is what clears the highlight left by an earlier call.
        tv_r_normal.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_r_normal.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_recordnormal_normal));
        if (W18Global.W18_MODE_RECORD_NORMAL == currMode) {
            tv_r_normal.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_r_normal.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_recordnormal_selected));
        }
        tv_r_looprecord.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_r_looprecord.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_recordlooprecord_normal));
        if (W18Global.W18_MODE_RECORD_LOOP == currMode) {
            tv_r_looprecord.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_r_looprecord.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_recordlooprecord_selected));
        }
        tv_r_vtimelapse.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_r_vtimelapse.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_recordvtimelapse_normal));
        if (W18Global.W18_MODE_RECORD_LAPSE == currMode) {
            tv_r_vtimelapse.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_r_vtimelapse.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_recordvtimelapse_selected));
        }
        tv_r_slowmotion.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_r_slowmotion.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_recordslowmotion_normal));
        if (W18Global.W18_MODE_RECORD_SLOW == currMode) {
            tv_r_slowmotion.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_r_slowmotion.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_recordslowmotion_selected));
        }
        tv_r_fastmotion.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_r_fastmotion.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_recordfastmotion_normal));
        if (W18Global.W18_MODE_RECORD_FAST == currMode) {
            tv_r_fastmotion.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_r_fastmotion.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_recordfastmotion_selected));
        }
        // Capture buttons use the same reset-then-highlight steps. btn_c_burst is tied to
        // W18_MODE_CAPTURE_MOTION and btn_c_ptimelapse to W18_MODE_CAPTURE_AUTO, matching onClick.
        tv_c_single.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_c_single.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_capturesingle_normal));
        if (W18Global.W18_MODE_CAPTURE_NORMAL == currMode) {
            tv_c_single.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_c_single.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_capturesingle_selected));
        }
        tv_c_burst.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_c_burst.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_captureburst_normal));
        if (W18Global.W18_MODE_CAPTURE_MOTION == currMode) {
            tv_c_burst.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_c_burst.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_captureburst_selected));
        }
        tv_c_ptimelapse.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_c_ptimelapse.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_captureptimelapse_normal));
        if (W18Global.W18_MODE_CAPTURE_AUTO == currMode) {
            tv_c_ptimelapse.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_c_ptimelapse.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_captureptimelapse_selected));
        }
        tv_c_selftime.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_c_selftime.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_captureselftime_normal));
        if (W18Global.W18_MODE_CAPTURE_TIMER == currMode) {
            tv_c_selftime.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_c_selftime.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_captureselftime_selected));
        }
        tv_c_longexp.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_c_longexp.setBackground(gContext.getResources().getDrawable(R.drawable.video_ly_capturelongexp_normal));
    }

    /**
     * Sends the chosen mode to the listener if one is set. The dialog is not dismissed here, and
     * setMode is not called again to move the highlight.
     */
    private void respCallback(int mode) {
        if (callback!=null) {
            callback.respSelectMode(mode);
        }
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view's id against the buttons in order. An id that is not in the
        // chain does nothing.
        int id = v.getId();
        if (id == R.id.btn_r_normal) {
            respCallback(W18Global.W18_MODE_RECORD_NORMAL);
        } else if (id == R.id.btn_r_looprecord) {
            respCallback(W18Global.W18_MODE_RECORD_LOOP);
        } else if (id == R.id.btn_r_vtimelapse) {
            respCallback(W18Global.W18_MODE_RECORD_LAPSE);
        } else if (id == R.id.btn_r_slowmotion) {
            respCallback(W18Global.W18_MODE_RECORD_SLOW);
        } else if (id == R.id.btn_r_fastmotion) {
            respCallback(W18Global.W18_MODE_RECORD_FAST);
        } else if (id == R.id.btn_c_single) {
            respCallback(W18Global.W18_MODE_CAPTURE_NORMAL);
        } else if (id == R.id.btn_c_burst) {
            respCallback(W18Global.W18_MODE_CAPTURE_MOTION);
        } else if (id == R.id.btn_c_ptimelapse) {
            respCallback(W18Global.W18_MODE_CAPTURE_AUTO);
        } else if (id == R.id.btn_c_selftime) {
            respCallback(W18Global.W18_MODE_CAPTURE_TIMER);
        }
    }

    /**
     * Replaces any earlier listener; passing null stops mode reports.
     */
    public void setModeSelectCallback(ModeSelectCallback callback) {
        this.callback = callback;
    }

    /**
     * Receives the W18Global mode constant of the tapped button.
     */
    public interface ModeSelectCallback {
        void respSelectMode(int mode);
    }
}
