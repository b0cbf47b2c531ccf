/* Stands in for the iCatch SDK class IchListenerExistsException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchListenerExistsException extends Exception {
    public IchListenerExistsException(String message) {
        super(message);
    }
}
