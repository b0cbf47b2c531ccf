package com.ixrerex.sportdv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lanterel.api.W18DVToolApi;

/**
 * Base of every screen. The first screen created initialises the SDK (which also sets up the
 * image loader), so it is ready before any screen calls W18DVToolApi.
 */
public class XFBaseActivity extends Activity {
    /**
     * The application the SDK was initialised with; the SDK is initialised once per application.
     */
    private static Application gInitApp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (gInitApp != getApplication()) {
            gInitApp = getApplication();
            W18DVToolApi.initTool(gInitApp);
        }
    }

    /**
     * The permission a screen registers its device-message receiver with. Only this app holds it
     * (signature level, in the manifest), so no other app's broadcast reaches the receiver, also
     * before Android 13, where RECEIVER_NOT_EXPORTED is not known.
     */
    protected String receiverPermission() {
        return getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }
}
