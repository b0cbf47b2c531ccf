package app.camera;

/**
 * V316 card reply 1608: int32 totalMb | int32 leftMb, little-endian (8 bytes, megabytes).
 */
public class CapacityInfo {
    public int totalMb;
    public int leftMb;

    public CapacityInfo(byte[] payload) {
        totalMb = ByteReader.readInt(payload, 0);
        leftMb = ByteReader.readInt(payload, 4);
    }

    @Override
    public String toString() {
        return "totalMb=" + totalMb + ", leftMb=" + leftMb;
    }
}
