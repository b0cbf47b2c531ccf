/* Stands in for the iCatch SDK class ICatchH264StreamParam (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.type;

/** The live stream asked for: size, frames per second and bit rate. */
public class ICatchH264StreamParam {
    public final int width;
    public final int height;
    public final int frameRate;
    public final int bitRate;

    public ICatchH264StreamParam(int width, int height, int frameRate, int bitRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
    }
}
