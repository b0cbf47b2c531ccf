/* Stands in for the iCatch SDK class IchTryAgainException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchTryAgainException extends Exception {
    public IchTryAgainException(String message) {
        super(message);
    }
}
