package app.camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * V3 one-value request (every V3 command that takes a single int): int32 value, little-endian.
 * size() is the payload length.
 */
public class V3ModeRequestBuilder {
    public static byte[] encode(int param) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(param).array();
    }

    public static int size() {
        return 4;
    }
}
