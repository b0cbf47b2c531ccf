/* Stands in for the iCatch SDK class IchNoSuchPathException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.control.customer.exception;

public class IchNoSuchPathException extends Exception {
    public IchNoSuchPathException(String message) {
        super(message);
    }
}
