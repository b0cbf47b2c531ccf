package app.camera;

/**
 * V316 battery reply 1846: int32 level, little-endian (4 bytes; -1 charging, 0-100 percent).
 */
public class BatteryInfo {
    public int level;

    public BatteryInfo(byte[] payload) {
        level = ByteReader.readInt(payload, 0);
    }

    @Override
    public String toString() {
        return "level=" + level;
    }
}
