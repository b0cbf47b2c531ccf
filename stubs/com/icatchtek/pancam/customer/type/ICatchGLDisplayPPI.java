/* Stands in for the iCatch SDK class ICatchGLDisplayPPI (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.pancam.customer.type;

/** The screen density handed to the SDK's renderer. Frames are not rendered here. */
public class ICatchGLDisplayPPI {
    private final float xdpi;
    private final float ydpi;

    public ICatchGLDisplayPPI(float xdpi, float ydpi) {
        this.xdpi = xdpi;
        this.ydpi = ydpi;
    }
}
