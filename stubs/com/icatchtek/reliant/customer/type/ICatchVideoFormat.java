/* Stands in for the iCatch SDK class ICatchVideoFormat (no registry serves the SDK; see standin.CameraStorage). */
package com.icatchtek.reliant.customer.type;

public class ICatchVideoFormat {
    private final int codec;
    private final String mimeType;
    private final int width;
    private final int height;
    private final byte[] csd0;
    private final byte[] csd1;
    private final int durationUs;
    private final int maxInputSize;

    public ICatchVideoFormat(int codec, String mimeType, int width, int height, byte[] csd0, byte[] csd1,
            int durationUs, int maxInputSize) {
        this.codec = codec;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.csd0 = csd0;
        this.csd1 = csd1;
        this.durationUs = durationUs;
        this.maxInputSize = maxInputSize;
    }

    public int getCodec() {
        return codec;
    }

    public String getMineType() {
        return mimeType;
    }

    public int getVideoW() {
        return width;
    }

    public int getVideoH() {
        return height;
    }

    public byte[] getCsd_0() {
        return csd0;
    }

    public int getCsd_0_size() {
        return csd0.length;
    }

    public byte[] getCsd_1() {
        return csd1;
    }

    public int getCsd_1_size() {
        return csd1.length;
    }

    public int getDurationUs() {
        return durationUs;
    }

    public int getMaxInputSize() {
        return maxInputSize;
    }
}
