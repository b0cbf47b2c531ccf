/*
 * Stand-in for com.lanterel.api.v, the camera vendor's JNI bridge (its native library is not to be had).
 * The camera it talks to is the one of standin.CameraStorage.family(), reached only on the transport that yt()
 * opened (0 V3, 1 V316, 2 MSTAR01, 3 LY): standin.V3Camera and V316Camera answer sed, cd and sac; every family
 * in range streams through ss/ssm (session 0 for MSTAR01 and LY). With no camera in range ("" or another
 * family) sed and cd get no answer and ss, ssm, sac and dd return -1. Callbacks and timed events come on one
 * background thread, as from the native library (standin.BridgeCamera). svi/svr stand for the renderer and
 * lyf for the LY frame decoder: they only return.
 */
package com.lanterel.api;

import standin.BridgeCamera;

public class v {
    public interface W18JniCallbackListener {
        void callbackMsgRtn(int sid, byte[] data, int cmd, byte[] aesKey, int result);
    }

    public static void setJniCallbackListener(W18JniCallbackListener listener) {
        BridgeCamera.listener = listener;
    }

    public static int yt(int transport) {
        return BridgeCamera.open(transport);
    }

    public static int dt() {
        return BridgeCamera.close();
    }

    public static int sed() {
        return BridgeCamera.search();
    }

    public static int cd(String uid, String password) {
        return BridgeCamera.connect(uid, password);
    }

    public static int dd(int sid) {
        return BridgeCamera.disconnect(sid);
    }

    public static int ss(int sid, String url) {
        return BridgeCamera.startStream(sid);
    }

    public static int ssm(int sid) {
        return BridgeCamera.stopStream(sid);
    }

    public static int sac(int sid, int cmd, byte[] param, int size) {
        return BridgeCamera.send(sid, cmd, param);
    }

    public static int lyf(byte[] frame, int size) {
        return 0;
    }

    public static int svi(int width, int height) {
        return 0;
    }

    public static int svr() {
        return 0;
    }
}
