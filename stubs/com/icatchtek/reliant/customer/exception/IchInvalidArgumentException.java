/* Stands in for the iCatch SDK class IchInvalidArgumentException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchInvalidArgumentException extends Exception {
    public IchInvalidArgumentException(String message) {
        super(message);
    }
}
