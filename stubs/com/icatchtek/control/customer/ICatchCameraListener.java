/* Stands in for the iCatch SDK interface ICatchCameraListener (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.control.customer;

import com.icatchtek.control.customer.type.ICatchCamEvent;

public interface ICatchCameraListener {
    void eventNotify(ICatchCamEvent event);
}
