package com.ixrerex.sportdv.widget;

import android.content.Context;

/**
 * The settings page's option picker: ParamSelectDialog that hands back the setting's tag (given
 * with setTag) with the chosen index; the caller dismisses the dialog.
 */
public class SetPageParamSelectDialog extends ParamSelectDialog {
    private String gTag = "";

    public SetPageParamSelectDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * The setting this dialog changes; handed back with the chosen index.
     */
    public void setTag(String tag) {
        gTag = tag;
    }

    public void setSetPageParamSelectCallback(final SetPageParamSelectCallback callback) {
        setParamSelectCallback(new ParamSelectCallback() {
            @Override
            public void respSelectedIndex(int index) {
                callback.respSelectedIndex(gTag, index);
            }
        });
    }

    public interface SetPageParamSelectCallback {
        void respSelectedIndex(String tag, int index);
    }
}
