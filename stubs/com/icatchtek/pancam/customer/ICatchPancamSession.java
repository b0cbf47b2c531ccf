/*
 * Stands in for the iCatch SDK class ICatchPancamSession (no registry serves the SDK). It prepares only while the
 * stand-in camera of standin.CameraStorage is in range (standin.family LY). Its video playback also plays local
 * files, prepared or not.
 */
package com.icatchtek.pancam.customer;

import com.icatchtek.pancam.customer.type.ICatchGLColor;
import com.icatchtek.pancam.customer.type.ICatchGLDisplayPPI;
import com.icatchtek.reliant.customer.exception.IchTransportException;
import com.icatchtek.reliant.customer.transport.ICatchITransport;

import standin.CameraStorage;

public class ICatchPancamSession {
    volatile boolean prepared;
    private final ICatchIPancamPreview preview = new ICatchIPancamPreview(this);
    private final ICatchIPancamVideoPlayback videoPlayback = new ICatchIPancamVideoPlayback(this);

    public static ICatchPancamSession createSession() {
        return new ICatchPancamSession();
    }

    public boolean prepareSession(ICatchITransport transport, ICatchGLColor color, ICatchGLDisplayPPI ppi)
            throws IchTransportException {
        prepared = transport != null && "LY".equals(CameraStorage.family());
        return prepared;
    }

    public ICatchIPancamPreview getPreview() {
        return preview;
    }

    public ICatchIPancamVideoPlayback getVideoPlayback() {
        return videoPlayback;
    }

    public boolean destroySession() {
        prepared = false;
        try {
            preview.stop();
        } catch (Exception e) {
            // the preview was not running
        }
        videoPlayback.stop();
        return true;
    }
}
