package app.camera;

/**
 * Little-endian number reads from a reply payload: the byte at off is the lowest.
 */
public class ByteReader {
    /** 16-bit signed value at off..off+1. */
    public static int readShort(byte[] buf, int off) {
        return (short) ((buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8);
    }

    /** 32-bit signed value at off..off+3. */
    public static int readInt(byte[] buf, int off) {
        return (buf[off] & 0xFF) | (buf[off + 1] & 0xFF) << 8 | (buf[off + 2] & 0xFF) << 16 | (buf[off + 3] & 0xFF) << 24;
    }
}
