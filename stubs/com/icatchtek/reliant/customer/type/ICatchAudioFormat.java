/* Stands in for the iCatch SDK class ICatchAudioFormat (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.type;

public class ICatchAudioFormat {
    private final int frequency;
    private final int channels;
    private final int sampleBits;

    public ICatchAudioFormat(int frequency, int channels, int sampleBits) {
        this.frequency = frequency;
        this.channels = channels;
        this.sampleBits = sampleBits;
    }

    public int getFrequency() {
        return frequency;
    }

    public int getNChannels() {
        return channels;
    }

    public int getSampleBits() {
        return sampleBits;
    }
}
