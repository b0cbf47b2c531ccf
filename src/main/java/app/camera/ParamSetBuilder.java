package app.camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * V316 set-parameter request 1615: int32 group (0-7 device mode, 8 system) | int32 value (item
 * index) | tag char[64] (NUL-padded UTF-8); little-endian, 72 bytes. size() is the length.
 */
public class ParamSetBuilder {
    public static byte[] build(int group, int value, byte[] tagUtf8) {
        return ByteBuffer.allocate(72).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(group).putInt(value).put(Arrays.copyOf(tagUtf8, 64)).array();
    }

    public static int size() {
        return 72;
    }
}
