package app.camera;

/**
 * V316 device info, reply 0x3022: the same layout as V3InfoParser,
 * uid char[32] | password char[32] | int32 type (68 bytes from offset).
 */
public class V316InfoParser extends V3InfoParser {
    public V316InfoParser(byte[] payload, int offset) {
        super(payload, offset);
    }
}
