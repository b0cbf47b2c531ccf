package app.camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * V316 table request (1617 a mode's table, 1619 the system table): the CtrlRequestHeader body,
 * int32 group (0-7 device mode, 8 system) followed by five zero int32, little-endian (24 bytes).
 */
public class ParamRequestBuilder {
    public static byte[] build(int group) {
        return ByteBuffer.allocate(CtrlRequestHeader.size()).order(ByteOrder.LITTLE_ENDIAN).putInt(group).array();
    }
}
