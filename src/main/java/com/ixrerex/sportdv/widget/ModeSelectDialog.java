/*
 * Shows a full-width, centered dialog with four record-mode rows and four capture-mode rows, and
 * reports the mode a tapped button stands for to a registered listener. The constructor inflates
 * the layout, caches the views and sets itself as click listener on all eight buttons. setMode
 * shows one group of rows and restyles every button so that only the one matching currMode looks
 * selected. onClick turns a button id into a W18Global mode constant and passes it through
 * respCallback to the ModeSelectCallback, if one is set.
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
 * Acts as the click listener for its own buttons, so every tap lands in onClick.
 */
public class ModeSelectDialog extends Dialog implements View.OnClickListener {
    /**
     * Context from the constructor; setMode loads colors and drawables through its resources.
     */
    private Context gContext;

    /**
     * Record rows; setMode gives each of them the opposite visibility of the ll_c rows.
     */
    private LinearLayout ll_r_normal, ll_r_slow, ll_r_loop, ll_r_fast;
    private Button btn_r_normal, btn_r_slow, btn_r_loop, btn_r_fast;
    private TextView tv_r_normal, tv_r_slow, tv_r_loop, tv_r_fast;

    private LinearLayout ll_c_normal, ll_c_auto, ll_c_triple, ll_c_timer;
    private Button btn_c_normal, btn_c_auto, btn_c_triple, btn_c_timer;
    private TextView tv_c_normal, tv_c_auto, tv_c_triple, tv_c_timer;

    /**
     * Mode listener. It is null until setModeSelectCallback is called, and respCallback then
     * ignores taps.
     */
    private ModeSelectCallback callback;

    /**
     * The view setup runs in the constructor, so setMode can be called as soon as the dialog
     * exists.
     */
    public ModeSelectDialog(Context context, int theme) {
        super(context,theme);
        gContext = context;
        initView();
    }
    private void initView() {
        // The content view must be set first, because the findViewById calls below search it.
        setContentView(R.layout.layout_modeselectdialog);
        ll_r_normal = findViewById(R.id.ll_r_normal);
        ll_r_slow = findViewById(R.id.ll_r_slow);
        ll_r_loop = findViewById(R.id.ll_r_loop);
        ll_r_fast = findViewById(R.id.ll_r_fast);
        btn_r_normal = findViewById(R.id.btn_r_normal); btn_r_normal.setOnClickListener(this);
        btn_r_slow = findViewById(R.id.btn_r_slow); btn_r_slow.setOnClickListener(this);
        btn_r_loop = findViewById(R.id.btn_r_loop); btn_r_loop.setOnClickListener(this);
        btn_r_fast = findViewById(R.id.btn_r_fast); btn_r_fast.setOnClickListener(this);
        tv_r_normal = findViewById(R.id.tv_r_normal);
        tv_r_slow = findViewById(R.id.tv_r_slow);
        tv_r_loop = findViewById(R.id.tv_r_loop);
        tv_r_fast = findViewById(R.id.tv_r_fast);

        // Capture rows start hidden, while the ll_r rows keep whatever visibility the layout gives
        // them, until setMode is called.
        ll_c_normal = findViewById(R.id.ll_c_normal); ll_c_normal.setVisibility(View.GONE);
        ll_c_auto = findViewById(R.id.ll_c_auto); ll_c_auto.setVisibility(View.GONE);
        ll_c_triple = findViewById(R.id.ll_c_triple); ll_c_triple.setVisibility(View.GONE);
        ll_c_timer = findViewById(R.id.ll_c_timer); ll_c_timer.setVisibility(View.GONE);
        btn_c_normal = findViewById(R.id.btn_c_normal); btn_c_normal.setOnClickListener(this);
        btn_c_auto = findViewById(R.id.btn_c_auto); btn_c_auto.setOnClickListener(this);
        btn_c_triple = findViewById(R.id.btn_c_triple); btn_c_triple.setOnClickListener(this);
        btn_c_timer = findViewById(R.id.btn_c_timer); btn_c_timer.setOnClickListener(this);
        tv_c_normal = findViewById(R.id.tv_c_normal);
        tv_c_auto = findViewById(R.id.tv_c_auto);
        tv_c_triple = findViewById(R.id.tv_c_triple);
        tv_c_timer = findViewById(R.id.tv_c_timer);

        // Width is edited on the window's attribute object and passed to onWindowAttributesChanged
        // so the window is drawn full width and centered.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.CENTER);

        onWindowAttributesChanged(lp);
    }

    /**
     * isRecord alone decides which row group shows. For example, setMode(false,
     * W18_MODE_CAPTURE_TIMER) hides the four ll_r rows, shows the four ll_c rows and highlights
     * only the timer button.
     */
    public void setMode(boolean isRecord, int currMode) {
        ll_r_normal.setVisibility(isRecord?View.VISIBLE:View.GONE);
        ll_r_slow.setVisibility(isRecord?View.VISIBLE:View.GONE);
        ll_r_loop.setVisibility(isRecord?View.VISIBLE:View.GONE);
        ll_r_fast.setVisibility(isRecord?View.VISIBLE:View.GONE);

        ll_c_normal.setVisibility(isRecord?View.GONE:View.VISIBLE);
        ll_c_auto.setVisibility(isRecord?View.GONE:View.VISIBLE);
        ll_c_triple.setVisibility(isRecord?View.GONE:View.VISIBLE);
        ll_c_timer.setVisibility(isRecord?View.GONE:View.VISIBLE);

        // Each button is reset to white text and its plain drawable before the match test, so a
        // highlight from an earlier call is cleared. Buttons in the hidden group are restyled too.
        tv_r_normal.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_r_normal.setBackground(gContext.getResources().getDrawable(R.drawable.video_recordnormal_normal));
        if (W18Global.W18_MODE_RECORD_NORMAL == currMode) {
            tv_r_normal.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_r_normal.setBackground(gContext.getResources().getDrawable(R.drawable.video_recordnormal_selected));
        }
        tv_r_slow.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_r_slow.setBackground(gContext.getResources().getDrawable(R.drawable.video_recordslow_normal));
        if (W18Global.W18_MODE_RECORD_SLOW == currMode) {
            tv_r_slow.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_r_slow.setBackground(gContext.getResources().getDrawable(R.drawable.video_recordslow_selected));
        }
        tv_r_loop.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_r_loop.setBackground(gContext.getResources().getDrawable(R.drawable.video_recordloop_normal));
        if (W18Global.W18_MODE_RECORD_LOOP == currMode) {
            tv_r_loop.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_r_loop.setBackground(gContext.getResources().getDrawable(R.drawable.video_recordloop_selected));
        }
        // btn_r_fast is tied to W18_MODE_RECORD_LAPSE here and in onClick, so its highlight and
        // the mode it reports agree.
        tv_r_fast.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_r_fast.setBackground(gContext.getResources().getDrawable(R.drawable.video_recordfast_normal));
        if (W18Global.W18_MODE_RECORD_LAPSE == currMode) {
            tv_r_fast.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_r_fast.setBackground(gContext.getResources().getDrawable(R.drawable.video_recordfast_selected));
        }

        tv_c_normal.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_c_normal.setBackground(gContext.getResources().getDrawable(R.drawable.video_capturenormal_normal));
        if (W18Global.W18_MODE_CAPTURE_NORMAL == currMode) {
            tv_c_normal.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_c_normal.setBackground(gContext.getResources().getDrawable(R.drawable.video_capturenormal_selected));
        }
        tv_c_auto.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_c_auto.setBackground(gContext.getResources().getDrawable(R.drawable.video_captureauto_normal));
        if (W18Global.W18_MODE_CAPTURE_AUTO == currMode) {
            tv_c_auto.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_c_auto.setBackground(gContext.getResources().getDrawable(R.drawable.video_captureauto_selected));
        }
        // btn_c_triple goes with W18_MODE_CAPTURE_MOTION, the same constant onClick reports for
        // it.
        tv_c_triple.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_c_triple.setBackground(gContext.getResources().getDrawable(R.drawable.video_capturetriple_normal));
        if (W18Global.W18_MODE_CAPTURE_MOTION == currMode) {
            tv_c_triple.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_c_triple.setBackground(gContext.getResources().getDrawable(R.drawable.video_capturetriple_selected));
        }
        tv_c_timer.setTextColor(gContext.getResources().getColor(R.color.white));
        btn_c_timer.setBackground(gContext.getResources().getDrawable(R.drawable.video_capturetimer_normal));
        if (W18Global.W18_MODE_CAPTURE_TIMER == currMode) {
            tv_c_timer.setTextColor(gContext.getResources().getColor(R.color.dialog_txt_highlighted));
            btn_c_timer.setBackground(gContext.getResources().getDrawable(R.drawable.video_capturetimer_selected));
        }
    }

    /**
     * Passes the mode to the listener when one is set. The dialog stays open and its highlight is
     * not updated here.
     */
    private void respCallback(int mode) {
        if (callback!=null) {
            callback.respSelectMode(mode);
        }
    }

    @Override
    public void onClick(View v) {
        // Matches the clicked view's id against the eight buttons in order. Unknown ids are
        // ignored.
        int id = v.getId();
        if (id == R.id.btn_r_normal) {
            respCallback(W18Global.W18_MODE_RECORD_NORMAL);
        } else if (id == R.id.btn_r_slow) {
            respCallback(W18Global.W18_MODE_RECORD_SLOW);
        } else if (id == R.id.btn_r_loop) {
            respCallback(W18Global.W18_MODE_RECORD_LOOP);
        } else if (id == R.id.btn_r_fast) {
            respCallback(W18Global.W18_MODE_RECORD_LAPSE);
        } else if (id == R.id.btn_c_normal) {
            respCallback(W18Global.W18_MODE_CAPTURE_NORMAL);
        } else if (id == R.id.btn_c_auto) {
            respCallback(W18Global.W18_MODE_CAPTURE_AUTO);
        } else if (id == R.id.btn_c_triple) {
            respCallback(W18Global.W18_MODE_CAPTURE_MOTION);
        } else if (id == R.id.btn_c_timer) {
            respCallback(W18Global.W18_MODE_CAPTURE_TIMER);
        }
    }

    /**
     * Replaces any earlier listener; null turns reporting off.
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
