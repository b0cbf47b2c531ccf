package com.ixrerex.sportdv.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * Values and helpers shared by the screens.
 */
public class GlobalParams {
    private static final String TAG = "GlobalParams";

    /**
     * The one folder the app downloads camera files into, "album" inside the app's external
     * files folder. Created if missing.
     */
    public static String getAlbumPath(Context ctx) {
        File dir = new File(ctx.getExternalFilesDir(null), "album");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Copies srcPath to dstPath; with deleteSrc the source is removed after a good copy.
     * Returns false when the copy fails.
     */
    public static boolean copyFile(String srcPath, String dstPath, boolean deleteSrc) {
        File src = new File(srcPath);
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dstPath)) {
            byte[] buf = new byte[64 * 1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            GLog.d(TAG, "copyFile " + srcPath + " -> " + dstPath + " failed: " + e);
            return false;
        }
        if (deleteSrc) {
            src.delete();
        }
        return true;
    }

    /**
     * A byte count for display, e.g. 512 gives "512 B" and 1572864 gives "1.50 MB".
     */
    public static String fileSizeLongToString(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + " KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + " MB";
        }
        return df.format(size / (1024.0 * 1024 * 1024)) + " GB";
    }

    /**
     * Seconds as mm:ss below an hour and hh:mm:ss below a day, as the players show them; a day or
     * more as days, hours and minutes. Zero or less gives "00:00".
     */
    public static String secToTime(long time) {
        if (time <= 0)
            return "00:00";
        long minute = time / 60;
        if (minute < 60) {
            return unitFormat(minute) + ":" + unitFormat(time % 60);
        }
        long hour = minute / 60;
        if (hour < 24) {
            minute = minute % 60;
            return unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(time % 60);
        }
        return unitFormat(hour / 24) + "d " + unitFormat(hour % 24) + "h " + unitFormat(minute % 60) + "m";
    }

    private static String unitFormat(long i) {
        if (i >= 0 && i < 10)
            return "0" + i;
        return "" + i;
    }
}
