package app.camera;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * V3 Wi-Fi name and password request 41009: ssid char[32] | old password char[64] |
 * new password char[64] (NUL-padded UTF-8; 160 bytes). size() is the length.
 */
public class WifiResetCodec {
    public static byte[] encode(byte[] ssid, byte[] oldPwd, byte[] newPwd) {
        return ByteBuffer.allocate(160)
                .put(Arrays.copyOf(ssid, 32)).put(Arrays.copyOf(oldPwd, 64)).put(Arrays.copyOf(newPwd, 64)).array();
    }

    public static int size() {
        return 160;
    }
}
