package app.camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The fixed request body of six int32 slots, little-endian (24 bytes), used by the time requests
 * (V3 40977, V316 1599) and the table requests (V316 1617, 1619). The time fills the slots with
 * year | month 1-12 | day | hour 0-23 | minute | second. size() is the body length.
 */
public class CtrlRequestHeader {
    public static byte[] encodeTime(int year, int month, int day, int hour, int minute, int second) {
        return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(year).putInt(month).putInt(day).putInt(hour).putInt(minute).putInt(second).array();
    }

    public static int size() {
        return 24;
    }
}
