/* Stands in for the iCatch SDK class ICatchFrameBuffer (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.type;

/** One frame: the bytes, how many of them hold the frame, and its presentation time in seconds. */
public class ICatchFrameBuffer {
    private byte[] buffer;
    private int frameSize;
    private double presentationTime;

    public ICatchFrameBuffer(int size) {
        buffer = new byte[size];
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setPresentationTime(double presentationTime) {
        this.presentationTime = presentationTime;
    }

    public double getPresentationTime() {
        return presentationTime;
    }
}
