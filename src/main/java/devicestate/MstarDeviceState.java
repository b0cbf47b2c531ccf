package devicestate;

import java.util.HashMap;
import java.util.Map;

/**
 * MSTAR01 camera (device.MstarController). settings holds the value index of each menu setting
 * by tag, as the camera last reported it; empty until then.
 */
public class MstarDeviceState extends DeviceState {
    public Map<String, Integer> settings = new HashMap<>();
    /** True while the camera streams nothing on its RTSP address. */
    public boolean rtspDisable;

    public MstarDeviceState() {
        // The photo mode button shows the plain photo mode until the camera reports another.
        curModeCapture = 5;
    }
}
