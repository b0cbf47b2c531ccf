package app.camera;

/**
 * V3 all-config reply 41013 of the dual-sensor model: the 16 int32 of ConfigV2Resp followed by
 * int32 sensorMode at offset 64 (68 bytes, little-endian).
 */
public class ConfigV3Resp extends ConfigV2Resp {
    public int sensorMode;

    public ConfigV3Resp(byte[] payload) {
        super(payload);
        sensorMode = ByteReader.readInt(payload, 64);
    }

    @Override
    public String toString() {
        return super.toString() + ", sensorMode=" + sensorMode;
    }
}
