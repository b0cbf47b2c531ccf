/* Stands in for the iCatch SDK class IchBufferTooSmallException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchBufferTooSmallException extends Exception {
    public IchBufferTooSmallException(String message) {
        super(message);
    }
}
