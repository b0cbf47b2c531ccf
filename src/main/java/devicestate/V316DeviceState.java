package devicestate;

/**
 * V316 camera (device.V316Controller). modeParams is the current device mode's parameter table,
 * sysConfig the system table; both null until the camera has sent them.
 */
public class V316DeviceState extends DeviceState {
    public int recordMaxTime;
    public int[] modeParams;
    public int[] sysConfig;
}
