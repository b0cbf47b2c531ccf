package com.ixrerex.sportdv.util;

import android.util.Log;

/**
 * Debug log. d(msg) logs under the app's tag; d(tag, msg) under the caller's.
 */
public class GLog {
    private static final String TAG = "SportDV";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
