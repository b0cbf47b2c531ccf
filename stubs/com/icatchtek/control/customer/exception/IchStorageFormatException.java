/* Stands in for the iCatch SDK class IchStorageFormatException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.control.customer.exception;

public class IchStorageFormatException extends Exception {
    public IchStorageFormatException(String message) {
        super(message);
    }
}
