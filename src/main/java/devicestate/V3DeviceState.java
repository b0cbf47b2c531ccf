package devicestate;

/**
 * V3 camera (device.V3Controller). The settings are list indexes as the camera reports them
 * (0 = off for the record and capture sub-modes).
 */
public class V3DeviceState extends DeviceState {
    public int recordMaxTime;
    public int videoResolution;
    public int recordSound;
    public int recordLapseTime;
    public int recordLoopTime;
    public int slowpResolution;
    public int photoResolution;
    public int captureTimerTime;
    public int captureAutoTime;
    public int captureMotionTime;
    public int exposure;
    public int whiteBalance;
    public int imageRotation;
    public int lightFreq;
    public int ledLights;
    public int screenSaver;
    public int timeWaterMark;
    /** -1 until a camera with two sensors reports it. */
    public int sensorMode = -1;

    public V3DeviceState() {
        // V3 never reports its battery: -2 keeps the icon hidden.
        batteryLevel = -2;
    }
}
