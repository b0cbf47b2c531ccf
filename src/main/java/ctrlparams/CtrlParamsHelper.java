package ctrlparams;

import android.os.Handler;

import app.camera.DeviceController;
import device.CameraController;
import device.V316Controller;
import device.V3Controller;
import device.DeviceEventListener;
import device.MstarController;
import ioctrl.CtrlResponse;

/**
 * Drives the connected family's controller from device/. DeviceController makes one per
 * connection. The controller is created by the first refresh(), on the looper thread that call runs
 * on, and every reply handed to handleResponse runs on that same looper.
 */
public class CtrlParamsHelper {
    private final DeviceController core;
    private DeviceEventListener controller;
    private Handler handler;

    public CtrlParamsHelper(DeviceController core) {
        this.core = core;
    }

    /**
     * Starts the controller; the first call creates it by devType.
     */
    public void refresh() {
        if (controller == null) {
            handler = new Handler();
            String devType = core.deviceInfo.devType;
            if ("V3".equals(devType)) {
                controller = new V3Controller(core);
            } else if ("V316".equals(devType)) {
                controller = new V316Controller(core);
            } else if ("LY".equals(devType)) {
                controller = new CameraController(core);
            } else if ("MSTAR01".equals(devType)) {
                controller = new MstarController(core);
            }
        }
        if (controller != null) {
            controller.start();
        }
    }

    /**
     * Called on the native callback thread; the controller gets the reply on its looper.
     */
    public void handleResponse(final CtrlResponse msg) {
        if (controller == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                controller.onMessage(msg);
            }
        });
    }
}
