package app.camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * V316 one-value request (sendIoCtrl, and the mode change 1613): int32 value, little-endian.
 * tail() is the payload length. build(int) and build() are the same two under the names
 * V316Controller uses.
 */
public class ModeRequestBuilder {
    public static byte[] encode(int param) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(param).array();
    }

    public static int tail() {
        return 4;
    }

    public static byte[] build(int param) {
        return encode(param);
    }

    public static int build() {
        return tail();
    }
}
