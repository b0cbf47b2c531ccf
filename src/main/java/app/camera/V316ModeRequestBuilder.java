package app.camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * V316 one-value request (sendIoCtrl, and the mode change 1613): int32 value, little-endian.
 * size() is the payload length.
 */
public class V316ModeRequestBuilder {
    public static byte[] encode(int param) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(param).array();
    }

    public static int size() {
        return 4;
    }
}
