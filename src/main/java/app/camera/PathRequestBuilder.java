package app.camera;

import java.util.Arrays;

/**
 * Delete request (V3 0xA02C, V316 0x724): path char[256], the device path of the file
 * (NUL-padded UTF-8; an empty path gives 256 NULs). size() is the payload length.
 */
public class PathRequestBuilder {
    public static byte[] encode(byte[] utf8Path) {
        return Arrays.copyOf(utf8Path, 256);
    }

    public static int size() {
        return 256;
    }
}
