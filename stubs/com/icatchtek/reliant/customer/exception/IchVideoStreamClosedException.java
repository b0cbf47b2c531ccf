/* Stands in for the iCatch SDK class IchVideoStreamClosedException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchVideoStreamClosedException extends Exception {
    public IchVideoStreamClosedException(String message) {
        super(message);
    }
}
