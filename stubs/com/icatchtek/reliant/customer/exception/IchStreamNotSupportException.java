/* Stands in for the iCatch SDK class IchStreamNotSupportException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchStreamNotSupportException extends Exception {
    public IchStreamNotSupportException(String message) {
        super(message);
    }
}
