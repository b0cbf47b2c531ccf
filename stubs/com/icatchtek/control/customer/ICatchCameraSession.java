/*
 * Stands in for the iCatch SDK class ICatchCameraSession (no registry serves the SDK). It prepares only while the
 * stand-in camera of standin.CameraStorage is in range (standin.family LY); when the camera leaves range the
 * session ends and sends event 74 (connection lost) to its control client's listeners.
 */
package com.icatchtek.control.customer;

import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchTransportException;
import com.icatchtek.reliant.customer.transport.ICatchITransport;

import standin.CameraStorage;

/**
 * Being prepared here is only a flag watched by a polling thread, so every client getter throws
 * IchInvalidSessionException until prepareSession succeeds. destroySession just clears the flag
 * and releases no transport.
 */
public class ICatchCameraSession {
    private volatile boolean prepared;
    private final ICatchCameraPlayback playback = new ICatchCameraPlayback();
    private final ICatchCameraProperty property = new ICatchCameraProperty();
    private final ICatchCameraState state = new ICatchCameraState();
    private final ICatchCameraControl control = new ICatchCameraControl();
    private final ICatchCameraInfo info = new ICatchCameraInfo();

    public static ICatchCameraSession createSession() {
        return new ICatchCameraSession();
    }

    public boolean prepareSession(ICatchITransport transport) throws IchTransportException {
        if (transport == null || !"LY".equals(CameraStorage.family())) {
            return false;
        }
        prepared = true;
        Thread link = new Thread(() -> {
            while (prepared && "LY".equals(CameraStorage.family())) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (prepared) {
                prepared = false;
                control.notifyEvent(74);
            }
        }, "ICatchCameraSession link");
        link.setDaemon(true);
        link.start();
        return true;
    }

    public ICatchCameraPlayback getPlaybackClient() throws IchInvalidSessionException {
        checkPrepared();
        return playback;
    }

    public ICatchCameraProperty getPropertyClient() throws IchInvalidSessionException {
        checkPrepared();
        return property;
    }

    public ICatchCameraState getStateClient() throws IchInvalidSessionException {
        checkPrepared();
        return state;
    }

    public ICatchCameraControl getControlClient() throws IchInvalidSessionException {
        checkPrepared();
        return control;
    }

    public ICatchCameraInfo getInfoClient() throws IchInvalidSessionException {
        checkPrepared();
        return info;
    }

    public boolean destroySession() {
        prepared = false;
        return true;
    }

    private void checkPrepared() throws IchInvalidSessionException {
        if (!prepared) {
            throw new IchInvalidSessionException("the session is not prepared");
        }
    }
}
