package devicestate;

import com.lanterel.api.DVCtrlApi;

/**
 * The connected camera as DeviceController (app.camera) holds it in its field device; one subclass
 * per family. The fields below are the ones every family's controller shares. Modes are app modes
 * 0-8; batteryLevel is -2 hidden, -1 charging, else 0-100; the card sizes are in bytes.
 */
public class DeviceState {
    /** Below 0 until the camera is connected. */
    public int sessionId = -1;
    public String uid;
    /** The password that goes with uid when connecting. */
    public String password;
    public short kind;

    public int curMode;
    public int curModeCapture;
    public int curModeRecord;
    public int batteryLevel;
    public boolean recording;
    public boolean capturing;
    public float captureTime;
    public int recordingTime;
    public long tfLeft;
    public long tfTotal;

    private DVCtrlApi ctrlApi;

    /**
     * Set by the family's controller when it is created (ctrlparams.CtrlParamsHelper); null before.
     */
    public void setCtrlApi(DVCtrlApi ctrlApi) {
        this.ctrlApi = ctrlApi;
    }

    public DVCtrlApi getCtrlApi() {
        return ctrlApi;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{sessionId=" + sessionId + ", uid=" + uid + ", kind=" + kind
                + ", curMode=" + curMode + "}";
    }
}
