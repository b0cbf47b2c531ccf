/*
 * Holds the LY camera's iCatch SDK handles and its current settings, on top of the fields every
 * family shares in DeviceState. The SDK objects are public fields that other code assigns.
 * loadInfo then uses propertyClient to fill the two supported-size lists, so propertyClient has to
 * be set before it is called.
 */
package devicestate;

import com.icatchtek.control.customer.ICatchCameraControl;
import com.icatchtek.control.customer.ICatchCameraInfo;
import com.icatchtek.control.customer.ICatchCameraPlayback;
import com.icatchtek.control.customer.ICatchCameraProperty;
import com.icatchtek.control.customer.ICatchCameraSession;
import com.icatchtek.control.customer.ICatchCameraState;
import com.icatchtek.control.customer.exception.IchCameraModeException;
import com.icatchtek.control.customer.exception.IchDevicePropException;
import com.icatchtek.pancam.customer.ICatchIPancamPreview;
import com.icatchtek.pancam.customer.ICatchIPancamVideoPlayback;
import com.icatchtek.pancam.customer.ICatchPancamSession;
import com.icatchtek.pancam.customer.stream.ICatchIStreamProvider;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchSocketException;
import com.icatchtek.reliant.customer.transport.ICatchITransport;

import java.util.List;

/**
 * LY camera (iCatch SDK; device.CameraController), and the session holder of local playback. The
 * camera settings are the device's own values (valuetags), not list indexes.
 */
public class CameraState extends DeviceState {
    /**
     * Each handle stays null until it is assigned, and nothing in this class opens or closes them,
     * so whoever sets them handles their lifetime.
     */
    public ICatchITransport transport;
    public ICatchCameraSession cameraSession;
    public ICatchPancamSession pancamSession;
    public ICatchIPancamPreview preview;
    public ICatchIStreamProvider liveStream;
    public ICatchIStreamProvider playbackStream;
    public ICatchIPancamVideoPlayback videoPlayback;
    public ICatchCameraProperty propertyClient;
    public ICatchCameraState stateClient;
    public ICatchCameraControl controlClient;
    public ICatchCameraInfo infoClient;
    public ICatchCameraPlayback cameraPlayback;
    public List<String> supportedVideoSizes;
    public List<String> supportedImageSizes;

    public boolean movieRecording;
    public boolean timeLapseStillOn;
    public boolean timeLapseVideoOn;
    public int captureDelay;
    public int burstNumber;
    public int videoFileLength;
    public int loopFileLength;
    public int slowMotion;
    public int fastMotion;
    public int timeLapseDuration;
    public int timeLapseInterval;
    public String videoSize;
    public String imageSize;

    /**
     * Reads the sizes the camera supports from propertyClient. A failed read leaves the lists it did
     * not reach as they were (null at first).
     */
    public void loadInfo() {
        // A null propertyClient throws NullPointerException, which the catch below does not cover.
        try {
            // Video sizes are read first: if that read throws, the image read is skipped and
            // supportedImageSizes keeps its earlier value.
            supportedVideoSizes = propertyClient.getSupportedVideoSizes();
            supportedImageSizes = propertyClient.getSupportedImageSizes();
        } catch (IchSocketException | IchCameraModeException | IchInvalidSessionException
                | IchDevicePropException e) {
            // Failures are only printed, so a caller learns of one only by finding a list still
            // null or stale.
            e.printStackTrace();
        }
    }
}
