/* Stands in for the iCatch SDK class IchCameraModeException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.control.customer.exception;

public class IchCameraModeException extends Exception {
}
