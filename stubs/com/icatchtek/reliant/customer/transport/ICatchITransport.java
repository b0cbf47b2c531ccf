/* Stands in for the iCatch SDK interface ICatchITransport (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.transport;

import com.icatchtek.reliant.customer.exception.IchTransportException;

public interface ICatchITransport {
    void prepareTransport() throws IchTransportException;
}
