/* Stands in for the iCatch SDK class IchTransportException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchTransportException extends Exception {
    public IchTransportException(String message) {
        super(message);
    }
}
