package app.camera;

/**
 * V316 state event 1638: int32 state | int32 value, little-endian (8 bytes).
 */
public class StateResponse {
    public int state;
    public int value;

    public StateResponse(byte[] payload) {
        state = ByteReader.readInt(payload, 0);
        value = ByteReader.readInt(payload, 4);
    }
}
