package app.camera;

import java.util.Arrays;

/**
 * V316 table reply (1618 a mode's table, 1620 the system table): int32 mode (group) | int32 count |
 * count entries of 8 bytes, int32 value | int32 slot; little-endian. data starts at entry 0, so
 * entry i's value is read at data[8i] and its slot (item index in the group) at data[8i+4].
 */
public class ModeResponse {
    public int mode;
    public int count;
    public byte[] data;

    public ModeResponse(byte[] payload) {
        mode = ByteReader.readInt(payload, 0);
        count = ByteReader.readInt(payload, 4);
        data = Arrays.copyOfRange(payload, 8, 8 + 8 * count);
    }
}
