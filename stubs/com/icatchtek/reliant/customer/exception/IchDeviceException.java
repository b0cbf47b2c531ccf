/* Stands in for the iCatch SDK class IchDeviceException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchDeviceException extends Exception {
}
