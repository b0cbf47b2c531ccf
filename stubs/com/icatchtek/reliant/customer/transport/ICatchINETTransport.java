/*
 * Stands in for the iCatch SDK class ICatchINETTransport (no registry serves the SDK). The camera is the
 * stand-in of standin.CameraStorage: it is in range only while standin.family is LY. Nothing goes on the network.
 */
package com.icatchtek.reliant.customer.transport;

import com.icatchtek.reliant.customer.exception.IchTransportException;

import standin.CameraStorage;

public class ICatchINETTransport implements ICatchITransport {
    private final String cameraIp;
    private final String localIp;

    public ICatchINETTransport(String cameraIp, String localIp) {
        this.cameraIp = cameraIp;
        this.localIp = localIp;
    }

    @Override
    public void prepareTransport() throws IchTransportException {
        if (!"LY".equals(CameraStorage.family())) {
            throw new IchTransportException("no camera answers at " + cameraIp + " from " + localIp);
        }
    }
}
