/* Stands in for the iCatch SDK class IchStreamNotRunningException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchStreamNotRunningException extends Exception {
    public IchStreamNotRunningException(String message) {
        super(message);
    }
}
