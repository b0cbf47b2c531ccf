/* Stands in for the iCatch SDK class IchSocketException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchSocketException extends Exception {
}
