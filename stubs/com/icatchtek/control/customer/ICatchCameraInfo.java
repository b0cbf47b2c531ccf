/* Stands in for the iCatch SDK class ICatchCameraInfo (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.control.customer;

import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;

/** What the stand-in camera says it is. */
public class ICatchCameraInfo {
    public String getCameraProductName() throws IchInvalidSessionException {
        return "LY stand-in camera";
    }

    public String getCameraFWVersion() throws IchInvalidSessionException {
        return "1.0.0";
    }
}
