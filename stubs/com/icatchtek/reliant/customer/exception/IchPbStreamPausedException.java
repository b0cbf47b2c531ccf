/* Stands in for the iCatch SDK class IchPbStreamPausedException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchPbStreamPausedException extends Exception {
}
