/* Stands in for the iCatch SDK class ICatchCameraState (no registry serves the SDK; see ICatchCameraControl). */
package com.icatchtek.control.customer;

import com.icatchtek.control.customer.exception.IchCameraModeException;
import com.icatchtek.control.customer.exception.IchDevicePropException;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchSocketException;

/**
 * Reads recording and time-lapse state from static flags in ICatchCameraControl, not from a
 * device.
 */
public class ICatchCameraState {
    public boolean isMovieRecording()
            throws IchSocketException, IchCameraModeException, IchDevicePropException, IchInvalidSessionException {
        return ICatchCameraControl.isMovieRecording();
    }

    public boolean isTimeLapseStillOn()
            throws IchSocketException, IchCameraModeException, IchDevicePropException, IchInvalidSessionException {
        return ICatchCameraControl.isTimeLapseOn(true);
    }

    public boolean isTimeLapseVideoOn()
            throws IchSocketException, IchCameraModeException, IchDevicePropException, IchInvalidSessionException {
        return ICatchCameraControl.isTimeLapseOn(false);
    }
}
