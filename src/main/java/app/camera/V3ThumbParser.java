package app.camera;

import java.util.Arrays;

/**
 * V3 thumbnail reply 0xA049: path char[256], the device path of the .bmp thumbnail
 * (NUL-padded UTF-8).
 */
public class V3ThumbParser {
    public byte[] pathBytes;

    public V3ThumbParser(byte[] payload) {
        pathBytes = Arrays.copyOfRange(payload, 0, 256);
    }
}
