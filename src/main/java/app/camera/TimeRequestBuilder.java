package app.camera;

/**
 * V316 time request 1599: the CtrlRequestHeader body,
 * int32 year | month 1-12 | day | hour 0-23 | minute | second, little-endian (24 bytes).
 */
public class TimeRequestBuilder {
    public static byte[] build(int year, int month, int day, int hour, int minute, int second) {
        return CtrlRequestHeader.encodeTime(year, month, day, hour, minute, second);
    }
}
