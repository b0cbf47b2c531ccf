/* Stands in for the iCatch SDK class IchDeprecatedException (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.exception;

public class IchDeprecatedException extends Exception {
}
