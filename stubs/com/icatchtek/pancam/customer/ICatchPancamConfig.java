/* Stands in for the iCatch SDK class ICatchPancamConfig (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.pancam.customer;

/** SDK-wide settings. The preview cache is kept but has no effect: the stand-in's preview is not buffered. */
public class ICatchPancamConfig {
    private static final ICatchPancamConfig instance = new ICatchPancamConfig();

    private int previewCacheTime;
    private int previewCacheSize;

    public static ICatchPancamConfig getInstance() {
        return instance;
    }

    public void setPreviewCacheParam(int cacheTime, int cacheSize) {
        previewCacheTime = cacheTime;
        previewCacheSize = cacheSize;
    }
}
