package device;

import ioctrl.CtrlResponse;

/**
 * A family's controller as ctrlparams.CtrlParamsHelper drives it, on one looper thread.
 */
public interface DeviceEventListener {
    /** Reads the camera's state after a connect; runs again on every later refresh. */
    void start();

    /** A reply or event from the camera that app.camera.DeviceController does not handle itself. */
    void onMessage(CtrlResponse msg);
}
