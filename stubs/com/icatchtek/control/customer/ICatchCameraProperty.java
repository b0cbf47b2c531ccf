/*
 * Stands in for the iCatch SDK class ICatchCameraProperty (no registry serves the SDK; see standin.CameraStorage).
 * The stand-in camera's settings: one value per property id (capture delay 20498 = 0x5012 in ms, exposure 55075,
 * screen saver 55072, stabilisation 55076, loop file length 55077 in s, fast motion 55078, wind noise 55079; 55293 is
 * the running recording's length in s) and per named property. The settings belong to the camera, so every
 * session sees the same ones; sizes outside the supported lists are refused.
 */
package com.icatchtek.control.customer;

import com.icatchtek.control.customer.exception.IchCameraModeException;
import com.icatchtek.control.customer.exception.IchDevicePropException;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchSocketException;
import com.icatchtek.reliant.customer.exception.IchTryAgainException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every setting in static fields that all instances share, so nothing is read from or sent
 * to a camera, unlike the SDK class, which works through the connected camera. Of the declared
 * exceptions, only IchDevicePropException is ever thrown, for an id that was never set.
 */
public class ICatchCameraProperty {
    static final List<String> VIDEO_SIZES = Arrays.asList("3840x2160 60", "3840x2160 30", "2704x1520 60",
            "2704x1520 30", "1920x1080 120", "1920x1080 60", "1920x1080 30", "1280x720 240", "1280x720 120",
            "1280x720 60");
    static final List<String> IMAGE_SIZES = Arrays.asList("4640x3480", "4320x3240", "3648x2736", "3264x2448",
            "2592x1944", "1600x1200");
    static final int CAPTURE_DELAY = 20498;

    private static final Map<Integer, Integer> values = new HashMap<>();
    private static final Map<Integer, String> strings = new HashMap<>();
    static volatile String videoSize = "1920x1080 60";
    static volatile String imageSize = "4640x3480";
    private static volatile int whiteBalance = 1;
    private static volatile int lightFrequency = 0;
    private static volatile int dateStamp = 1;
    private static volatile int burstNumber = 1;
    static volatile int timeLapseInterval = 5;
    private static volatile int timeLapseDuration = 65535;
    private static volatile int slowMotion = 0;

    static {
        for (int id : new int[] {CAPTURE_DELAY, 55072, 55075, 55076, 55077, 55078, 55079}) {
            values.put(id, 0);
        }
    }

    public List<String> getSupportedVideoSizes()
            throws IchSocketException, IchCameraModeException, IchInvalidSessionException, IchDevicePropException {
        return new ArrayList<>(VIDEO_SIZES);
    }

    public List<String> getSupportedImageSizes()
            throws IchSocketException, IchCameraModeException, IchInvalidSessionException, IchDevicePropException {
        return new ArrayList<>(IMAGE_SIZES);
    }

    public int getCurrentPropertyValue(int id) throws IchInvalidSessionException, IchSocketException,
            IchCameraModeException, IchDevicePropException, IchTryAgainException {
        if (id == 55293) {
            return ICatchCameraControl.recordingSeconds();
        }
        synchronized (values) {
            Integer value = values.get(id);
            if (value == null) {
                throw new IchDevicePropException("no property " + id);
            }
            return value;
        }
    }

    /**
     * Takes any id and any value and always returns true. Nothing checks the id or value against
     * what a camera supports.
     */
    public boolean setPropertyValue(int id, int value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        synchronized (values) {
            values.put(id, value);
        }
        return true;
    }

    public boolean setStringPropertyValue(int id, String value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        synchronized (strings) {
            strings.put(id, value);
        }
        return true;
    }

    public boolean setCaptureDelay(int value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        return setPropertyValue(CAPTURE_DELAY, value);
    }

    static int captureDelay() {
        synchronized (values) {
            return values.get(CAPTURE_DELAY);
        }
    }

    public String getCurrentVideoSize()
            throws IchInvalidSessionException, IchSocketException, IchCameraModeException, IchDevicePropException {
        return videoSize;
    }

    public boolean setVideoSize(String value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        if (!VIDEO_SIZES.contains(value)) {
            return false;
        }
        videoSize = value;
        return true;
    }

    public String getCurrentImageSize()
            throws IchInvalidSessionException, IchSocketException, IchCameraModeException, IchDevicePropException {
        return imageSize;
    }

    public boolean setImageSize(String value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        if (!IMAGE_SIZES.contains(value)) {
            return false;
        }
        imageSize = value;
        return true;
    }

    public int getCurrentWhiteBalance()
            throws IchInvalidSessionException, IchSocketException, IchCameraModeException, IchDevicePropException {
        return whiteBalance;
    }

    /**
     * Stores any value and returns true, as the other int setters here do. Only setVideoSize and
     * setImageSize refuse input, returning false for a size outside their list.
     */
    public boolean setWhiteBalance(int value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        whiteBalance = value;
        return true;
    }

    public int getCurrentLightFrequency()
            throws IchInvalidSessionException, IchSocketException, IchCameraModeException, IchDevicePropException {
        return lightFrequency;
    }

    public boolean setLightFrequency(int value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        lightFrequency = value;
        return true;
    }

    public int getCurrentDateStamp()
            throws IchInvalidSessionException, IchSocketException, IchCameraModeException, IchDevicePropException {
        return dateStamp;
    }

    public boolean setDateStamp(int value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        dateStamp = value;
        return true;
    }

    public int getCurrentBurstNumber()
            throws IchInvalidSessionException, IchSocketException, IchCameraModeException, IchDevicePropException {
        return burstNumber;
    }

    public boolean setBurstNumber(int value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        burstNumber = value;
        return true;
    }

    public int getCurrentTimeLapseInterval()
            throws IchInvalidSessionException, IchSocketException, IchCameraModeException, IchDevicePropException {
        return timeLapseInterval;
    }

    public boolean setTimeLapseInterval(int value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        timeLapseInterval = value;
        return true;
    }

    public int getCurrentTimeLapseDuration()
            throws IchInvalidSessionException, IchSocketException, IchCameraModeException, IchDevicePropException {
        return timeLapseDuration;
    }

    public boolean setTimeLapseDuration(int value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        timeLapseDuration = value;
        return true;
    }

    public int getCurrentSlowMotion()
            throws IchInvalidSessionException, IchSocketException, IchCameraModeException, IchDevicePropException {
        return slowMotion;
    }

    public boolean setSlowMotion(int value)
            throws IchCameraModeException, IchSocketException, IchInvalidSessionException, IchDevicePropException {
        slowMotion = value;
        return true;
    }
}
