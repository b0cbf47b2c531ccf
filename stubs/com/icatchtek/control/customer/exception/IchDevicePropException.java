/* Stands in for the iCatch SDK class IchDevicePropException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.control.customer.exception;

public class IchDevicePropException extends Exception {
    public IchDevicePropException(String message) {
        super(message);
    }
}
