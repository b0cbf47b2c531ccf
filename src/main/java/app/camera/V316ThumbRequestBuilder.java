package app.camera;

import java.util.Arrays;

/**
 * V316 thumbnail request 0x731: path char[256], the device path of the media file
 * (NUL-padded UTF-8). size() is the payload length.
 */
public class V316ThumbRequestBuilder {
    public static byte[] encode(byte[] utf8Path) {
        return Arrays.copyOf(utf8Path, 256);
    }

    public static int size() {
        return 256;
    }
}
