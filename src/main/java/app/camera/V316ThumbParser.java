package app.camera;

import java.util.Arrays;

/**
 * V316 thumbnail reply 0x732: thumb path char[256] | file name char[64]
 * (NUL-padded UTF-8; 320 bytes).
 */
public class V316ThumbParser {
    public byte[] thumbBytes;
    public byte[] nameBytes;

    public V316ThumbParser(byte[] payload) {
        thumbBytes = Arrays.copyOfRange(payload, 0, 256);
        nameBytes = Arrays.copyOfRange(payload, 256, 320);
    }
}
