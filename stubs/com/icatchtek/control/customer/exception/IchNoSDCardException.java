/* Stands in for the iCatch SDK class IchNoSDCardException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.control.customer.exception;

public class IchNoSDCardException extends Exception {
    public IchNoSDCardException(String message) {
        super(message);
    }
}
