package com.ixrerex.sportdv.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;

import com.ixrerex.sportdv.R;

/**
 * A spinner with "Please wait" shown while the screen waits for the camera. Callers make it
 * non-cancelable and dismiss it themselves.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        setContentView(R.layout.layout_loadingdialog);
        getWindow().setGravity(Gravity.CENTER);
    }
}
