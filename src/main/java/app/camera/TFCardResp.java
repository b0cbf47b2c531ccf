package app.camera;

/**
 * V3 card reply 41003: int32 totalMb | int32 leftMb, little-endian (8 bytes, megabytes).
 */
public class TFCardResp {
    public int totalMb;
    public int leftMb;

    public TFCardResp(byte[] payload) {
        totalMb = ByteReader.readInt(payload, 0);
        leftMb = ByteReader.readInt(payload, 4);
    }
}
