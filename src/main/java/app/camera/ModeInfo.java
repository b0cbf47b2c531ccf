package app.camera;

/**
 * V316 mode reply 1637: int32 mode, little-endian (4 bytes; device numbering 0-7).
 */
public class ModeInfo {
    public int mode;

    public ModeInfo(byte[] payload) {
        mode = ByteReader.readInt(payload, 0);
    }

    @Override
    public String toString() {
        return "mode=" + mode;
    }
}
