package app.camera;

import java.util.Arrays;

/**
 * V3 device info, reply 0x3022. From offset:
 * uid char[32] | password char[32] | int32 type
 * (text NUL-padded UTF-8, numbers little-endian; 68 bytes).
 */
public class V3InfoParser {
    public byte[] uidBytes;
    public byte[] passwordBytes;
    public short typeCode;

    public V3InfoParser(byte[] payload, int offset) {
        uidBytes = Arrays.copyOfRange(payload, offset, offset + 32);
        passwordBytes = Arrays.copyOfRange(payload, offset + 32, offset + 64);
        typeCode = (short) ByteReader.readInt(payload, offset + 64);
    }
}
