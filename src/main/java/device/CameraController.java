/*
 * Adapts a generic camera-control interface to a camera reached through SDK clients. The inner
 * DeviceControlApi converts in both directions between list indexes and device values, using
 * settings JSON items that hold a "valuetag" array of device values and a parallel "values" array
 * of display strings. Mode switches, launches, aborts and status reloads run on new threads. Those
 * threads report back by posting codes to a Handler, which refreshes the cached CameraState and
 * broadcasts JSON status through the session. Most setters schedule updateDevParams 200 ms later
 * to re-read the device. start must be called first, since it reads parameters, infers the mode
 * and registers for device events.
 */
package device;

import android.os.Handler;
import android.os.Message;

import app.camera.AppConfig;
import app.camera.DeviceController;
import app.setting.SetTool;
import logging.Log2;
import ioctrl.CtrlResponse;
import devicestate.CameraState;

import com.icatchtek.control.customer.ICatchCameraListener;
import com.icatchtek.control.customer.ICatchCameraProperty;
import com.icatchtek.control.customer.exception.IchCameraModeException;
import com.icatchtek.control.customer.exception.IchDevicePropException;
import com.icatchtek.control.customer.exception.IchNoSDCardException;
import com.icatchtek.control.customer.exception.IchStorageFormatException;
import com.icatchtek.control.customer.type.ICatchCamEvent;
import com.icatchtek.reliant.customer.exception.IchDeviceException;
import com.icatchtek.reliant.customer.exception.IchInvalidSessionException;
import com.icatchtek.reliant.customer.exception.IchListenerExistsException;
import com.icatchtek.reliant.customer.exception.IchSocketException;
import com.icatchtek.reliant.customer.exception.IchTryAgainException;
import com.lanterel.api.DVCtrlApi;
import com.lanterel.api.W18Global;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps three busy flags of its own, separate from state.recording and state.capturing, which the
 * timers and the abort worker use. modeChanging covers a mode change or reload, lockAbort covers
 * an abort plus its cool-down, and recording covers a launch plus its cool-down. Worker threads,
 * the handler thread and the caller's thread all read and write these fields and the shared state
 * object.
 */
public class CameraController implements DeviceEventListener {

    /**
     * Tag for most log calls below; the constructor and start pass the same literal directly
     * instead.
     */
    private final String logTag = "XFCtrlDao_LY";

    /**
     * Created in the constructor. It is the one place where worker threads hand follow-up work
     * back, by posting the msg* codes handled in the switch below.
     */
    private Handler handler;
    /**
     * The single API instance; the constructor also hands it to the state object through
     * setCtrlApi.
     */
    private DeviceControlApi deviceApi;
    /**
     * The session's device object cast to CameraState. It holds the SDK clients used for every
     * device call (controlClient, propertyClient, stateClient) and the cached values that the
     * index and string getters read.
     */
    private CameraState state;
    private DeviceController session;
    /**
     * Looks up setting items by key. Every item used here must carry a "valuetag" array, and the
     * string getters also read a parallel "values" array at the same index.
     */
    private SetTool settings;
    /**
     * Raised by changeMode and reloadStatus before their worker starts. It is lowered by
     * onModeDone when msgModeDone arrives 1000 ms after the worker ends. While it is raised,
     * launch, changeMode and the value setters return -11.
     */
    private boolean modeChanging = false;
    /**
     * Milliseconds between the end of an abort worker and msgAbortDone, during which abort and
     * launch keep refusing.
     */
    private final int delayLong = 1500;
    /**
     * Milliseconds between the end of a launch worker and msgCaptureDone, which lowers the launch
     * flag.
     */
    private final int delayShort = 500;
    /**
     * Raised by abort before its worker starts and lowered only by resetLockAbort; launch also
     * returns -11 while it is up.
     */
    private boolean lockAbort = false;
    /**
     * Launch flag: set by launch before its worker starts and cleared by onCaptureDone. The record
     * and capture timers loop on state.recording and state.capturing instead, so clearing this
     * flag stops no timer.
     */
    private boolean recording = false;

    /**
     * Assigned by registerEventListeners; the same instance is registered for every event id.
     */
    private CameraEventListener eventListener = null;

    /**
     * Handler message codes. They are only posted and consumed inside this class, so what matters
     * is that each is distinct and matches one case in handleMessage.
     */
    private final int msgUpdateParams = 40961;
    private final int msgModeDone = 40962;
    private final int msgAbortDone = 40963;
    private final int msgCaptureDone = 40964;
    private final int msgStopRecord = 40966;
    private final int msgStopCapture = 40967;
    private final int msgRefreshTime = 40968;
    private final int msgAbort = 40969;
    private final int msgDisconnect = 40970;
    private final int msgBattery = 40971;
    private final int msgSetType = 40972;

    /**
     * The no-argument Handler constructor binds to the Looper of the calling thread, so this
     * constructor must run on a thread that has one. Every handleMessage branch then runs on that
     * thread, including the device reads in updateDevParams. The handler is created before state
     * and session are assigned; its branches read them only when a message arrives.
     */
    public CameraController(DeviceController sess) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    // No break here: after the cache is refreshed, control falls into the
                    // msgRefreshTime case, so every scheduled parameter update ends with a status
                    // broadcast.
                    case msgUpdateParams:
                        updateDevParams();

                    case msgRefreshTime:
                        // Also posted once per second by the record and capture timers and by
                        // launch, so status broadcasts are frequent while a timer runs.
                        sendRefreshType();
                        break;

                    case msgModeDone:
                        // Ends the modeChanging window opened by changeMode or reloadStatus.
                        onModeDone();
                        break;

                    case msgAbortDone:
                        // Ends the lockAbort window, then rereads parameters and broadcasts so
                        // listeners see the post-stop status.
                        resetLockAbort();
                        break;

                    case msgCaptureDone:
                        // Clears the launch flag 500 ms after the launch worker ends, then
                        // refreshes and broadcasts.
                        onCaptureDone();
                        break;

                    case msgStopRecord:
                        // Posted when an abort stops a recording and when the loop-recording
                        // counter passes the file length; what togglePreview does is up to the
                        // session.
                        session.togglePreview();
                        break;

                    case msgStopCapture:
                        // Posted for device event 35; finishCapture may lower the capture flag and
                        // then toggles preview.
                        finishCapture();
                        break;

                    case msgAbort:
                        // Device events 17, 34 and 81 end up here. Because this goes through the
                        // API's abort, its guards apply: nothing happens while an abort is already
                        // running (-11) or the device is idle (-12), and the return code is
                        // dropped.
                        deviceApi.abort();
                        break;

                    case msgDisconnect:
                        handleDisconnect();
                        break;

                    case msgBattery:
                        // getBatteryInfo already stores the level in state.batteryLevel and
                        // returns it, so this assignment writes the same value again; after a
                        // failed read the previous level stays.
                        state.batteryLevel = deviceApi.getBatteryInfo();
                        break;

                    case msgSetType:
                        // Debounced by postSetTypeMessage, so a burst of size or mode changes
                        // produces a single type broadcast 500 ms after the last one.
                        sendType(53504);
                        break;

                    default:
                        break;
                }
            }
        };

        Log2.log("XFCtrlDao_LY");

        // Throws ClassCastException if the session's device is not a CameraState. state must be
        // set before the API object is created and registered below.
        state = (CameraState) sess.device;
        session = sess;
        settings = sess.paramHelper;
        deviceApi = new DeviceControlApi();
        // Makes this controller's API reachable from whoever holds the state object.
        state.setCtrlApi(deviceApi);
    }

    @Override
    public void start() {
        // Runs on the caller's thread: the clock sync, parameter reads and mode setup inside
        // initState are all blocking device calls.
        Log2.log("XFCtrlDao_LY");
        // All start-up work happens in initState.
        initState();
    }

    @Override
    public void onMessage(CtrlResponse msg) {
        // Responses are only logged; no state changes here.
        Log2.log("XFCtrlDao_LY", "msg:" + msg);
    }

    // Return codes: 0 success, -7 illegal parameter, -11 device busy, -12 device idle,
    // -13 no SD card, -14 SD card full, -15 not supported.
    private class DeviceControlApi implements DVCtrlApi {

        /**
         * Returns the display string for a mode's current resolution. Modes below 5, negatives
         * included, use "video_size" (mode 1 uses "video_size_slow"); the others use "image_size".
         * The cached size is found in "valuetag", and the string at the same index in "values" is
         * returned. Example: valuetag ["s1","s2"], values ["one","two"] and cached "s2" give index
         * 1 and "two". A missing match or an index past "values" falls back to index 0. A JSON
         * failure returns an empty string.
         */
        @Override
        public String getModeResolutionStr(int mode) {
            String strSize = "";
            JSONObject obj;
            if (mode < 5) {
                obj = settings.getSetItem("video_size");
                strSize = state.videoSize;

                if (mode == 1) {
                    obj = settings.getSetItem("video_size_slow");
                    // Mode 1 switches the item but still compares state.videoSize, since
                    // updateDevParams caches only one video size.
                    strSize = state.videoSize;
                }

            } else {
                obj = settings.getSetItem("image_size");
                strSize = state.imageSize;
            }

            String retStr = "";
            try {
                JSONArray aryValue = obj.getJSONArray("values");
                JSONArray aryValueTag = obj.getJSONArray("valuetag");

                // A length mismatch is only logged; the bounds check further down keeps the final
                // read inside "values".
                if (aryValue.length() != aryValueTag.length()) {
                    AppConfig.log(logTag, "getModeResolutionStr() mode:" + mode + " valuelen != valuetaglen error!!! " + obj);
                }

                int nTag = -1;
                for (int i = 0; i < aryValueTag.length(); i++) {
                    String str = aryValueTag.getString(i);
                    if (strSize.equals(str)) {
                        nTag = i;
                        break;
                    }
                }

                if (nTag == -1) {
                    AppConfig.log(logTag, "getModeResolutionStr() mode:" + mode + " can not find !!! strSize[" + strSize + "] valuetag:" + obj);
                    // Index 0 lets the caller still get a string, but the result cannot be told
                    // apart from a real match on the first entry.
                    nTag = 0;
                }

                if (nTag >= aryValue.length()) {
                    AppConfig.log(logTag, "getModeResolutionStr() mode:" + mode + " tIndex >= aryValue.length() error!!! " + aryValue + "," + aryValueTag);
                    nTag = 0;
                }

                retStr = aryValue.getString(nTag);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return retStr;
        }

        /**
         * Returns the same item that getModeResolutionStr and getModeResolutionValue consult for
         * that mode, so a caller can list its choices.
         */
        @Override
        public JSONObject getModeResolutionInfo(int mode) {

            JSONObject obj;
            if (mode < 5) {
                obj = settings.getSetItem("video_size");
                if (mode == 1) {
                    obj = settings.getSetItem("video_size_slow");
                }

            } else {
                obj = settings.getSetItem("image_size");
            }
            return obj;
        }

        /**
         * Index of the cached size in the mode's "valuetag", with the item chosen as in
         * getModeResolutionStr. No match gives 0. -1 is returned only when reading the JSON fails,
         * for example when "valuetag" is missing.
         */
        @Override
        public int getModeResolutionValue(int mode) {
            JSONObject obj;
            String strSize;

            if (mode < 5) {
                obj = settings.getSetItem("video_size");
                strSize = state.videoSize;

                if (mode == 1) {
                    obj = settings.getSetItem("video_size_slow");
                    strSize = state.videoSize;
                }
            } else {
                obj = settings.getSetItem("image_size");
                strSize = state.imageSize;
            }

            int result = -1;
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                for (int i = 0; i < aryValueTag.length(); i++) {
                    String hr = aryValueTag.getString(i);
                    if (strSize.equals(hr)) {
                        result = i;
                        break;
                    }
                }

                if (result == -1) {
                    result = 0;
                    AppConfig.log(logTag, "getModeResolutionValue() mode:" + mode + " can not find !!! strSize[" + strSize + "] obj:" + obj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Writes a resolution by list index. A mode above 8 or a negative index gives -7, and a
         * busy camera or pending mode change gives -11. Negative modes are not rejected and take
         * the video path. Once past the guards the result is 0 even if the device call threw or
         * returned false; only the log shows that.
         */
        @Override
        public int setModeResolutionValue(int mode, int value) {
            if (mode > 8 || value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }

            // Preview is stopped only after both guards have passed and before the size is
            // written.
            session.stopPreviewStream();

            JSONObject obj;
            if (mode < 5) {
                obj = settings.getSetItem("video_size");
                if (mode == 1) {
                    obj = settings.getSetItem("video_size_slow");
                }
            } else {
                obj = settings.getSetItem("image_size");
            }

            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                if (value >= aryValueTag.length()) {
                    AppConfig.log(logTag, "setModeResolutionValue() mode:" + mode + " value:" + value + " value >= aryValueTag.length() error!!! " + obj + ":" + obj);
                    // Clamps to the last entry: index 7 against three tags writes the tag at index
                    // 2.
                    value = aryValueTag.length() - 1;
                }

                String valueTag = aryValueTag.getString(value);
                // Modes below 5 write the video size, including mode 1 with a tag from the
                // slow-motion item; the rest write the image size.
                boolean bRet = mode < 5 ? state.propertyClient.setVideoSize(valueTag) : state.propertyClient.setImageSize(valueTag);
                AppConfig.log(logTag, "setModeResolutionValue() mode:" + mode + " value:" + value + " valueTag:" + valueTag + " ret: " + bRet);

                // The debounced type broadcast is posted only if no JSON or SDK exception was
                // thrown before this point.
                postSetTypeMessage();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            // Re-reads the device 200 ms from now so the cached size reflects what it accepted.
            scheduleParamUpdate();
            return 0;
        }

        @Override
        public int getCurMode() {
            // The cached mode, set by applyMode or initMode.
            return state.curMode;
        }

        @Override
        public int getCurModeCapture() {
            return state.curModeCapture;
        }

        @Override
        public int getCurModeRecord() {
            return state.curModeRecord;
        }

        /**
         * Starts recording or capture for the current mode. Checks run in order: no SD card (-13),
         * no free space (-14), busy (-11). Both the remaining image count and the remaining
         * recording time must be positive, whatever the mode. The first two checks are blocking
         * device queries on the caller's thread. Failed queries read as no card or no space, so a
         * communication error shows up as -13 or -14.
         */
        @Override
        public int launch() {
            if (!isSDCardExist()) {
                return -13;
            }

            if (getRemainImageNum() <= 0 || getRemainRecordingTime() <= 0) {
                return -14;
            }

            // lockAbort and the launch flag are included, so launch is refused during an abort's
            // 1500 ms cool-down and for 500 ms after the previous launch worker ends.
            if (isRecording() || isCapturing() || modeChanging || lockAbort || recording) {
                return -11;
            }

            // Raised before the worker starts, so a second launch meanwhile is refused.
            recording = true;
            // Returns 0 before the device has started anything; whether the start worked is only
            // logged by the worker.
            launchInBackground();
            return 0;
        }

        /**
         * Resends the cached settings of the current mode to the camera. Unlike changeMode it
         * checks neither recording, nor capturing, nor a pending mode change; it raises
         * modeChanging itself and returns 0 at once. The values sent are those cached by the last
         * updateDevParams, whereas applyMode sends each item's first entry.
         */
        @Override
        public int reloadStatus() {
            Log2.log(logTag, "reloadStatus() ~~~");

            session.stopPreviewStream();
            modeChanging = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log2.log(logTag, "reloadStatus() run ~~~");

                    // The mode is read once, on the worker thread. A change to state.curMode after
                    // this point does not affect which settings are resent.
                    int mode = state.curMode;
                    try {
                        boolean bRet;
                        switch (mode) {
                            case 0:
                                // Mode 0 only sets the preview mode; file length, slow and fast
                                // motion are not rewritten.
                                bRet = state.controlClient.changePreviewMode(2);
                                Log2.log(logTag, "changeModeRecordNormal set changePreviewMode LY_ICH_CAM_VIDEO_PREVIEW_MODE ret:" + bRet);
                                break;

                            case 1:
                                bRet = state.controlClient.changePreviewMode(2);
                                Log2.log(logTag, "changeModeRecordSlow set changePreviewMode LY_ICH_CAM_VIDEO_PREVIEW_MODE ret:" + bRet);

                                // Mode 1 resends the cached video size; slow motion itself is not
                                // set again.
                                bRet = state.propertyClient.setVideoSize(state.videoSize);
                                Log2.log(logTag, "changeModeRecordSlow setVideoSize valuetagstr:" + state.videoSize + " ret:" + bRet);
                                break;

                            case 2:
                                bRet = state.controlClient.changePreviewMode(2);
                                Log2.log(logTag, "changeModeRecordLoop set changePreviewMode LY_ICH_CAM_VIDEO_PREVIEW_MODE ret:" + bRet);

                                // Property 55077 is the same id that getSetValue and setSetValue
                                // use for "video_file_length".
                                bRet = state.propertyClient.setPropertyValue(55077, state.videoFileLength);
                                Log2.log(logTag, "changeModeRecordLoop set LY_VIDEO_FILE_LENGTH value:" + state.videoFileLength + " ret:" + bRet);
                                break;

                            case 3:
                                bRet = state.controlClient.changePreviewMode(4);
                                Log2.log(logTag, "changeModeRecordLapse set changePreviewMode LY_ICH_CAM_TIMELAPSE_VIDEO_PREVIEW_MODE ret:" + bRet);

                                // Interval is sent before duration, the same order
                                // applyRecordLapseMode uses.
                                bRet = state.propertyClient.setTimeLapseInterval(state.timeLapseInterval);
                                Log2.log(logTag, "changeModeRecordLapse set setTimeLapseInterval value:" + state.timeLapseInterval + " ret:" + bRet);

                                bRet = state.propertyClient.setTimeLapseDuration(state.timeLapseDuration);
                                Log2.log(logTag, "changeModeRecordLapse set setTimeLapseDuration value:" + state.timeLapseDuration + " ret:" + bRet);
                                break;

                            case 4:
                                bRet = state.controlClient.changePreviewMode(2);
                                Log2.log(logTag, "changeModeRecordFast set changePreviewMode LY_ICH_CAM_VIDEO_PREVIEW_MODE ret:" + bRet);

                                // Property 55078 is the id used for "fast_motion" elsewhere in
                                // this class.
                                bRet = state.propertyClient.setPropertyValue(55078, state.fastMotion);
                                Log2.log(logTag, "changeModeRecordFast set LY_FAST_MOTION_MOVIE value:" + state.fastMotion + " ret:" + bRet);
                                break;

                            case 5:
                                bRet = state.controlClient.changePreviewMode(1);
                                Log2.log(logTag, "changeModeCaptureNormal set changePreviewMode LY_ICH_CAM_VIDEO_PREVIEW_MODE ret:" + bRet);
                                break;

                            case 6:
                                bRet = state.controlClient.changePreviewMode(3);
                                Log2.log(logTag, "changeModeCaptureAuto set changePreviewMode LY_ICH_CAM_TIMELAPSE_STILL_PREVIEW_MODE ret:" + bRet);

                                bRet = state.propertyClient.setTimeLapseInterval(state.timeLapseInterval);
                                Log2.log(logTag, "changeModeCaptureAuto setTimeLapseInterval value:" + state.timeLapseInterval + " ret:" + bRet);

                                bRet = state.propertyClient.setTimeLapseDuration(state.timeLapseDuration);
                                Log2.log(logTag, "changeModeCaptureAuto setTimeLapseDuration value:" + state.timeLapseDuration + " ret:" + bRet);
                                break;

                            case 7:
                                bRet = state.controlClient.changePreviewMode(1);
                                Log2.log(logTag, "changeModeCaptureMotion set changePreviewMode LY_ICH_CAM_STILL_PREVIEW_MODE ret:" + bRet);

                                // Mode 7 resends the cached burst count after switching to preview
                                // mode 1.
                                bRet = state.propertyClient.setBurstNumber(state.burstNumber);
                                Log2.log(logTag, "changeModeCaptureMotion setBurstNumber value:" + state.burstNumber + " ret:" + bRet);
                                break;

                            case 8:
                                bRet = state.controlClient.changePreviewMode(1);
                                Log2.log(logTag, "changeModeCaptureTimer set changePreviewMode LY_ICH_CAM_STILL_PREVIEW_MODE ret:" + bRet);

                                // Property 20498 is the id used for "capture_delay" in getSetValue
                                // and setSetValue.
                                bRet = state.propertyClient.setPropertyValue(20498, state.captureDelay);
                                Log2.log(logTag, "changeModeCaptureTimer set LY_CAPTURE_DELAY value:" + state.captureDelay + " ret:" + bRet);
                                break;

                            // Any other mode value sends nothing, but the completion messages
                            // below still go out.
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        // A failure skips only the rest of that case; the messages below are still
                        // posted, so modeChanging is lowered even after an error.
                        Log2.log(logTag, "reloadStatus mode:" + mode + " error!!!");
                        e.printStackTrace();
                    }

                    postSetTypeMessage();
                    scheduleParamUpdate();
                    // modeChanging stays up for 1000 ms after the writes finish, keeping setters
                    // and launch refused for that time.
                    handler.sendEmptyMessageDelayed(msgModeDone, 1000);
                }
            }).start();

            return 0;
        }

        /**
         * Not supported: -15, like the other methods here that return that code without touching
         * the device.
         */
        @Override
        public int resetDevice() {
            return -15;
        }

        /**
         * Checks run in this order: busy (-11); same as the current mode (broadcast a refresh and
         * return 0 without touching the device); above 8 (-1, not -7). A negative mode passes
         * every check. applyMode then matches no case and curMode stays unchanged, yet preview is
         * stopped and modeChanging is raised for the usual 1000 ms.
         */
        @Override
        public int changeMode(int mode) {

            Log2.log(logTag, "mode:" + mode);

            if (isRecording() || isCapturing() || modeChanging) {
                return -11;
            }

            if (mode == state.curMode) {
                sendRefreshType();
                return 0;
            }

            if (mode > 8) {
                return -1;
            }

            // Preview is stopped on the caller's thread before the worker starts.
            session.stopPreviewStream();
            modeChanging = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // applyMode updates state.curMode and posts the completion messages; the
                    // caller has already received 0 by then.
                    applyMode(mode);
                }
            }).start();

            return 0;
        }

        /**
         * All the get*TimeValue methods return the index of the cached state value in the item's
         * valuetag list. They return 0 both for a real match on the first entry and for no match
         * or a JSON error. The cached value changes only when updateDevParams runs.
         */
        @Override
        public int getCaptureTimerTimeValue() {
            int result = 0;
            JSONObject obj = settings.getSetItem("capture_delay");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                for (int i = 0; i < aryValueTag.length(); i++) {
                    // Entries are read as ints; a non-numeric entry throws and the result stays 0.
                    int hr = aryValueTag.getInt(i);
                    if (state.captureDelay == hr) {
                        result = i;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public int getCaptureAutoTimeValue() {
            int result = 0;
            // The photo interval item is compared against the single time-lapse interval that
            // updateDevParams caches, the same value getRecordLapseTimeValue uses.
            JSONObject obj = settings.getSetItem("photo_timelapse_interval");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int hr = aryValueTag.getInt(i);
                    if (state.timeLapseInterval == hr) {
                        result = i;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public int getCaptureMotionTimeValue() {
            int result = 0;
            int tagValue = state.burstNumber;
            JSONObject obj = settings.getSetItem("burst_number");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int hr = aryValueTag.getInt(i);
                    if (tagValue == hr) {
                        result = i;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public int getRecordLapseTimeValue() {
            int result = 0;
            // Same cached interval as getCaptureAutoTimeValue but matched against the video item's
            // tags, so the two getters can return different indexes for one interval.
            JSONObject obj = settings.getSetItem("video_timelapse_interval");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int hr = aryValueTag.getInt(i);
                    if (state.timeLapseInterval == hr) {
                        result = i;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public int getRecordLoopTimeValue() {
            int result = 0;
            // Compared against videoFileLength, which the loop-record timer also uses as its wrap
            // limit.
            int tagValue = state.videoFileLength;
            JSONObject obj = settings.getSetItem("video_file_length");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int hr = aryValueTag.getInt(i);
                    if (tagValue == hr) {
                        result = i;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public int getRecordFastTimeValue() {
            int result = 0;
            JSONObject obj = settings.getSetItem("fast_motion");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int hr = aryValueTag.getInt(i);
                    if (state.fastMotion == hr) {
                        result = i;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Returns the raw settings item so a caller can show its "values" list next to the index
         * from getCaptureTimerTimeValue.
         */
        @Override
        public JSONObject getCaptureTimerTimeInfo() {
            return settings.getSetItem("capture_delay");
        }

        @Override
        public JSONObject getCaptureAutoTimeInfo() {
            return settings.getSetItem("photo_timelapse_interval");
        }

        @Override
        public JSONObject getCaptureMotionTimeInfo() {
            return settings.getSetItem("burst_number");
        }

        @Override
        public JSONObject getRecordLapseTimeInfo() {
            return settings.getSetItem("video_timelapse_interval");
        }

        @Override
        public JSONObject getRecordLoopTimeInfo() {
            return settings.getSetItem("video_file_length");
        }

        @Override
        public JSONObject getRecordFastTimeInfo() {
            return settings.getSetItem("fast_motion");
        }

        /**
         * Same lookup as getCaptureTimerTimeValue, then returns the display string at that index
         * in "values". No match shows the first string. If "values" is shorter than the index,
         * getString throws and the result is an empty string.
         */
        @Override
        public String getCaptureTimerTimeStr() {
            String result = "";
            JSONObject obj = settings.getSetItem("capture_delay");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                JSONArray aryValue = obj.getJSONArray("values");
                int index = 0;
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int hr = aryValueTag.getInt(i);
                    if (state.captureDelay == hr) {
                        index = i;
                        break;
                    }
                }
                result = aryValue.getString(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String getCaptureAutoTimeStr() {
            // Photo interval strings come from the shared cached interval, as in
            // getCaptureAutoTimeValue.
            String result = "";
            JSONObject obj = settings.getSetItem("photo_timelapse_interval");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                JSONArray aryValue = obj.getJSONArray("values");
                int index = 0;
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int hr = aryValueTag.getInt(i);
                    if (state.timeLapseInterval == hr) {
                        index = i;
                        break;
                    }
                }
                result = aryValue.getString(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String getCaptureMotionTimeStr() {
            String result = "";
            JSONObject obj = settings.getSetItem("burst_number");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                JSONArray aryValue = obj.getJSONArray("values");
                int index = 0;
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int hr = aryValueTag.getInt(i);
                    if (state.burstNumber == hr) {
                        index = i;
                        break;
                    }
                }
                result = aryValue.getString(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String getRecordLapseTimeStr() {
            String result = "";
            JSONObject obj = settings.getSetItem("video_timelapse_interval");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                JSONArray aryValue = obj.getJSONArray("values");
                int index = 0;
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int hr = aryValueTag.getInt(i);
                    if (state.timeLapseInterval == hr) {
                        index = i;
                        break;
                    }
                }
                result = aryValue.getString(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String getRecordLoopTimeStr() {
            String result = "";
            int nTagValue = state.videoFileLength;
            JSONObject obj = settings.getSetItem("video_file_length");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                JSONArray aryValue = obj.getJSONArray("values");
                int index = 0;
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int hr = aryValueTag.getInt(i);
                    if (nTagValue == hr) {
                        index = i;
                        break;
                    }
                }
                result = aryValue.getString(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public String getRecordFastTimeStr() {
            String result = "";
            JSONObject obj = settings.getSetItem("fast_motion");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                JSONArray aryValue = obj.getJSONArray("values");
                int index = 0;
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int hr = aryValueTag.getInt(i);
                    if (state.fastMotion == hr) {
                        index = i;
                        break;
                    }
                }
                result = aryValue.getString(index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public int setWifiOff() {
            return -15;
        }

        /**
         * Writes the capture delay by list index through setCaptureDelay;
         * setSetValue("capture_delay") and the timer mode write property 20498 instead. A negative
         * index gives -7 and a busy camera gives -11. An index past the list is clamped to the
         * last entry. Once past the guards the result is 0 whether or not the device accepted the
         * value.
         */
        @Override
        public int setCaptureTimerTimeValue(int value) {
            if (value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }

            JSONObject obj = settings.getSetItem("capture_delay");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                if (value >= aryValueTag.length()) {
                    AppConfig.log(logTag, "setCaptureTimerTimeValue()  value:" + value + " value >= aryValueTag.length() error!!! obj:" + obj);
                    value = aryValueTag.length() - 1;
                }

                int valueTag = aryValueTag.getInt(value);
                boolean bRet = state.propertyClient.setCaptureDelay(valueTag);
                AppConfig.log(logTag, "setCaptureTimerTimeValue() value:" + value + " valueTag:" + valueTag + " ret: " + bRet);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            scheduleParamUpdate();
            return 0;
        }

        /**
         * Burst count by list index, clamped like the other setters: index 5 against four tags
         * writes the tag at index 3. Returns 0 once past the guards.
         */
        @Override
        public int setCaptureMotionTimeValue(int value) {
            if (value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }

            JSONObject obj = settings.getSetItem("burst_number");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                if (value >= aryValueTag.length()) {
                    AppConfig.log(logTag, "setCaptureMotionTimeValue()  value:" + value + " value >= aryValueTag.length() error!!! obj:" + obj);
                    value = aryValueTag.length() - 1;
                }

                int valueTag = aryValueTag.getInt(value);
                boolean bRet = state.propertyClient.setBurstNumber(valueTag);
                AppConfig.log(logTag, "setCaptureMotionTimeValue() value:" + value + " valueTag:" + valueTag + " ret: " + bRet);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            scheduleParamUpdate();
            return 0;
        }

        /**
         * Writes a tag from the photo interval list through the same setTimeLapseInterval call
         * that setRecordLapseTimeValue uses.
         */
        @Override
        public int setCaptureAutoTimeValue(int value) {
            if (value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }

            JSONObject obj = settings.getSetItem("photo_timelapse_interval");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                if (value >= aryValueTag.length()) {
                    AppConfig.log(logTag, "setCaptureAutoTimeValue()  value:" + value + " value >= aryValueTag.length() error!!! obj:" + obj);
                    value = aryValueTag.length() - 1;
                }

                int valueTag = aryValueTag.getInt(value);
                boolean bRet = state.propertyClient.setTimeLapseInterval(valueTag);
                AppConfig.log(logTag, "setCaptureAutoTimeValue() TimeLapseInterval value:" + value + " valueTag:" + valueTag + " ret: " + bRet);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            scheduleParamUpdate();
            return 0;
        }

        /**
         * Video interval by list index; the device call is identical to setCaptureAutoTimeValue,
         * and only the list differs.
         */
        @Override
        public int setRecordLapseTimeValue(int value) {
            if (value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }
            JSONObject obj = settings.getSetItem("video_timelapse_interval");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                if (value >= aryValueTag.length()) {
                    AppConfig.log(logTag, "setRecordLapseTimeValue()  value:" + value + " value >= aryValueTag.length() error!!! obj:" + obj);
                    value = aryValueTag.length() - 1;
                }

                int valueTag = aryValueTag.getInt(value);
                boolean bRet = state.propertyClient.setTimeLapseInterval(valueTag);
                AppConfig.log(logTag, "setRecordLapseTimeValue() TimeLapseInterval value:" + value + " valueTag:" + valueTag + " ret: " + bRet);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            scheduleParamUpdate();
            return 0;
        }

        /**
         * Loop file length by list index, written as property 55077.
         */
        @Override
        public int setRecordLoopTimeValue(int value) {
            if (value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }
            JSONObject obj = settings.getSetItem("video_file_length");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                if (value >= aryValueTag.length()) {
                    AppConfig.log(logTag, "setRecordLoopTimeValue()  value:" + value + " value >= aryValueTag.length() error!!! obj:" + obj);
                    value = aryValueTag.length() - 1;
                }

                int valueTag = aryValueTag.getInt(value);
                boolean bRet = state.propertyClient.setPropertyValue(55077, valueTag);
                AppConfig.log(logTag, "setRecordLoopTimeValue() value:" + value + " valueTag:" + valueTag + " ret: " + bRet);

                // Scheduled inside the try, so when a JSON or SDK exception is thrown the cache is
                // not refreshed. The sibling setters schedule after the try instead.
                scheduleParamUpdate();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            return 0;
        }

        /**
         * Fast motion by list index, written as property 55078.
         */
        @Override
        public int setRecordFastTimeValue(int value) {
            if (value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }
            JSONObject obj = settings.getSetItem("fast_motion");
            try {
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                if (value >= aryValueTag.length()) {
                    AppConfig.log(logTag, "setRecordFastTimeValue()  value:" + value + " value >= aryValueTag.length() error!!! obj:" + obj);
                    value = aryValueTag.length() - 1;
                }

                int valueTag = aryValueTag.getInt(value);
                boolean bRet = state.propertyClient.setPropertyValue(55078, valueTag);
                AppConfig.log(logTag, "setRecordFastTimeValue() value:" + value + " valueTag:" + valueTag + " ret: " + bRet);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            scheduleParamUpdate();
            return 0;
        }

        /**
         * Reads the device live rather than the cache and returns the index of the current value
         * in the tag's "valuetag". An empty or null tag, or no property client, gives -7. An
         * unknown tag, an unmatched value, or an exception before a match leaves -15. Paired tags
         * read one device value: both video size tags use the current video size, both interval
         * tags the one interval, and both duration tags the one duration.
         */
        @Override
        public int getSetValue(String tag) {
            AppConfig.log(logTag, "getSetValue() tag:" + tag);

            if ((tag == null) || "".equals(tag)) {
                return -7;
            }

            if (state == null || state.propertyClient == null) {
                return -7;
            }

            // Index of the current device value in the item's valuetag list, -15 when not found
            int nRet = -15;
            JSONArray aryValueTag;
            String strValue;
            int nTagValue;
            try {
                if (tag.equals("video_size") || tag.equals("video_size_slow")) {
                    strValue = state.propertyClient.getCurrentVideoSize();
                    // For "video_size_slow" the current video size is looked up in the slow item's
                    // tags.
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        String str = aryValueTag.getString(i);
                        if (strValue.equals(str)) {
                            nRet = i;
                            break;
                        }
                    }

                } else if (tag.equals("video_file_length")) {
                    // Tags without a dedicated SDK getter are read by numeric property id; each id
                    // here is the same one setSetValue writes for that tag.
                    nTagValue = state.propertyClient.getCurrentPropertyValue(55077);
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("image_stabilization")) {
                    nTagValue = state.propertyClient.getCurrentPropertyValue(55076);
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("wind_noise_reduction")) {
                    nTagValue = state.propertyClient.getCurrentPropertyValue(55079);
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("fast_motion")) {
                    nTagValue = state.propertyClient.getCurrentPropertyValue(55078);
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("video_timelapse_interval") || tag.equals("photo_timelapse_interval")) {
                    // Video and photo interval tags both read the one current time-lapse interval.
                    nTagValue = state.propertyClient.getCurrentTimeLapseInterval();
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("video_timelapse_duration") || tag.equals("photo_timelapse_duration")) {
                    nTagValue = state.propertyClient.getCurrentTimeLapseDuration();
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("image_size")) {
                    strValue = state.propertyClient.getCurrentImageSize();
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        String str = aryValueTag.getString(i);
                        if (strValue.equals(str)) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("capture_delay")) {
                    nTagValue = state.propertyClient.getCurrentPropertyValue(20498);
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("burst_number")) {
                    nTagValue = state.propertyClient.getCurrentBurstNumber();
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("exposure_compensation")) {
                    nTagValue = state.propertyClient.getCurrentPropertyValue(55075);
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("white_balance")) {
                    nTagValue = state.propertyClient.getCurrentWhiteBalance();
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("date_stamp")) {
                    nTagValue = state.propertyClient.getCurrentDateStamp();
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("light_frequency")) {
                    nTagValue = state.propertyClient.getCurrentLightFrequency();
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                } else if (tag.equals("screen_saver")) {
                    nTagValue = state.propertyClient.getCurrentPropertyValue(55072);
                    aryValueTag = settings.getSetItem(tag).getJSONArray("valuetag");
                    for (int i = 0; i < aryValueTag.length(); i++) {
                        int hr = aryValueTag.getInt(i);
                        if (nTagValue == hr) {
                            nRet = i;
                            break;
                        }
                    }
                }

            } catch (IchInvalidSessionException e1) {
                e1.printStackTrace();
            } catch (IchSocketException e1) {
                e1.printStackTrace();
            } catch (IchCameraModeException e1) {
                e1.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchTryAgainException e) {
                e.printStackTrace();
            }

            return nRet;
        }

        /**
         * Writes a setting by tag and list index, the counterpart of getSetValue. Guards give -7
         * for an empty tag or negative index and -11 when busy. An unknown tag gives -15;
         * otherwise the result is 0 whether or not the write succeeded. Each branch clamps the
         * index to the last tag, so index 9 against five tags writes index 4. Once past the guards
         * the cache refresh is scheduled in every case, including unknown tags.
         */
        @Override
        public int setSetValue(String tag, int value) {
            AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value);

            if ((tag == null) || "".equals(tag) || value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }

            // Only one of these is filled, depending on whether the tag's values are strings or
            // ints; the other keeps its initial value for the log line.
            int nValueTag = -1;
            String strValueTag = "";

            boolean bRet = false;
            int result = 0;
            try {
                if (tag.equals("video_size") || tag.equals("video_size_slow")) {
                    // Only the two size branches stop preview first and post the debounced type
                    // broadcast.
                    session.stopPreviewStream();
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }

                    strValueTag = aryValueTag.getString(value);
                    bRet = state.propertyClient.setVideoSize(strValueTag);
                    postSetTypeMessage();

                } else if (tag.equals("video_file_length")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setPropertyValue(55077, nValueTag);
                } else if (tag.equals("image_stabilization")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setPropertyValue(55076, nValueTag);
                } else if (tag.equals("wind_noise_reduction")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setPropertyValue(55079, nValueTag);
                } else if (tag.equals("fast_motion")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setPropertyValue(55078, nValueTag);
                    Log2.log(logTag, "setSetValue - setPropertyValue LY_FAST_MOTION_MOVIE valueTag:" + nValueTag + " result:" + bRet);
                } else if (tag.equals("video_timelapse_interval") || tag.equals("photo_timelapse_interval")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setTimeLapseInterval(nValueTag);
                } else if (tag.equals("video_timelapse_duration") || tag.equals("photo_timelapse_duration")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setTimeLapseDuration(nValueTag);
                } else if (tag.equals("image_size")) {
                    session.stopPreviewStream();
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    strValueTag = aryValueTag.getString(value);
                    bRet = state.propertyClient.setImageSize(strValueTag);
                    postSetTypeMessage();
                } else if (tag.equals("capture_delay")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setPropertyValue(20498, nValueTag);
                } else if (tag.equals("burst_number")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setBurstNumber(nValueTag);
                } else if (tag.equals("exposure_compensation")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setPropertyValue(55075, nValueTag);
                } else if (tag.equals("white_balance")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setWhiteBalance(nValueTag);
                } else if (tag.equals("date_stamp")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setDateStamp(nValueTag);
                } else if (tag.equals("light_frequency")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setLightFrequency(nValueTag);
                } else if (tag.equals("screen_saver")) {
                    JSONObject obj = settings.getSetItem(tag);
                    JSONArray aryValueTag = obj.getJSONArray("valuetag");
                    if (value >= aryValueTag.length()) {
                        AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " value >= aryValue.length() error!!!" + obj);
                        value = aryValueTag.length() - 1;
                    }
                    nValueTag = aryValueTag.getInt(value);
                    bRet = state.propertyClient.setPropertyValue(55072, nValueTag);
                } else {
                    // Unknown tag: nothing is written, but the log and cache refresh below still
                    // run.
                    result = -15;
                }

            } catch (IchInvalidSessionException e1) {
                e1.printStackTrace();
            } catch (IchSocketException e1) {
                e1.printStackTrace();
            } catch (IchCameraModeException e1) {
                e1.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            // The logged value is the index after clamping.
            AppConfig.log(logTag, "setSetValue() tag:" + tag + " value:" + value + " valueTag:" + nValueTag + " valueTagStr:" + strValueTag + " result:" + bRet);

            scheduleParamUpdate();
            return result;
        }

        /**
         * lockAbort is checked first, then idleness. The result is -11 while the previous abort
         * runs and for 1500 ms after it, and -12 when neither recording nor capturing. The actual stop happens on
         * a worker thread after this returns 0.
         */
        @Override
        public int abort() {
            if (lockAbort) {
                Log2.log(logTag, "abort() --- gIsLockAbort true~~~");
                return -11;
            }

            if (!state.recording && !state.capturing) {
                Log2.log(logTag, "abort() --- W18_RTN_CODE_DEV_IS_IDLE~~~");
                return -12;
            }

            lockAbort = true;
            abortInBackground();
            return 0;
        }

        /**
         * Exposure index read live from property 55075, unlike the cached time getters. No match
         * or a caught exception gives 0, the same as a real first-entry match.
         */
        @Override
        public int getExposureValue() {
            int result = 0;
            try {
                int nTagValue = state.propertyClient.getCurrentPropertyValue(55075);
                JSONObject obj = settings.getSetItem("exposure_compensation");
                JSONArray tag = obj.getJSONArray("valuetag");
                for (int i = 0; i < tag.length(); i++) {
                    int tagValue = tag.getInt(i);
                    if (nTagValue == tagValue) {
                        result = i;
                        break;
                    }
                }
            } catch (IchInvalidSessionException e1) {
                e1.printStackTrace();
            } catch (IchSocketException e1) {
                e1.printStackTrace();
            } catch (IchCameraModeException e1) {
                e1.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchTryAgainException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Exposure by list index, written as property 55075, with the usual -7/-11 guards, clamp
         * and 0 result.
         */
        @Override
        public int setExposureValue(int value) {

            if (value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }

            try {
                JSONObject obj = settings.getSetItem("exposure_compensation");
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                if (value >= aryValueTag.length()) {
                    Log2.log(logTag, "setExposureValue value:" + value + " value >= aryValueTag.length() error!!! " + obj);
                    value = aryValueTag.length() - 1;
                }

                int valueTag = aryValueTag.getInt(value);
                boolean bRet = state.propertyClient.setPropertyValue(55075, valueTag);
                Log2.log(logTag, "setExposureValue value:" + value + " ret:" + bRet);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            scheduleParamUpdate();
            return 0;
        }

        /**
         * Screen saver index read live from property 55072; 0 on no match or failure.
         */
        @Override
        public int getScreenSaverValue() {
            int result = 0;
            try {
                int nTagValue = state.propertyClient.getCurrentPropertyValue(55072);
                JSONObject obj = settings.getSetItem("screen_saver");
                JSONArray tag = obj.getJSONArray("valuetag");
                for (int i = 0; i < tag.length(); i++) {
                    int tagValue = tag.getInt(i);
                    if (nTagValue == tagValue) {
                        result = i;
                        break;
                    }
                }
            } catch (IchInvalidSessionException e1) {
                e1.printStackTrace();
            } catch (IchSocketException e1) {
                e1.printStackTrace();
            } catch (IchCameraModeException e1) {
                e1.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchTryAgainException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Screen saver by list index, written as property 55072.
         */
        @Override
        public int setScreenSaverValue(int value) {

            if (value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }

            try {
                JSONObject obj = settings.getSetItem("screen_saver");
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                if (value >= aryValueTag.length()) {
                    Log2.log(logTag, "setScreenSaverValue value:" + value + " value >= aryValueTag.length() error!!! " + obj);
                    value = aryValueTag.length() - 1;
                }

                int valueTag = aryValueTag.getInt(value);
                boolean bRet = state.propertyClient.setPropertyValue(55072, valueTag);
                Log2.log(logTag, "setScreenSaverValue value:" + value + " ret:" + bRet);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            scheduleParamUpdate();
            return 0;
        }

        /**
         * White balance index read live through its dedicated getter; 0 on no match or a caught
         * failure.
         */
        @Override
        public int getWhiteBalanceValue() {
            int result = 0;
            try {
                int tagValue = state.propertyClient.getCurrentWhiteBalance();
                JSONObject obj = settings.getSetItem("white_balance");
                JSONArray tag = obj.getJSONArray("valuetag");
                for (int i = 0; i < tag.length(); i++) {
                    int hr = tag.getInt(i);
                    if (tagValue == hr) {
                        result = i;
                        break;
                    }
                }
            } catch (IchInvalidSessionException e1) {
                e1.printStackTrace();
            } catch (IchSocketException e1) {
                e1.printStackTrace();
            } catch (IchCameraModeException e1) {
                e1.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * White balance by list index through setWhiteBalance; setSetValue("white_balance") makes
         * the same call.
         */
        @Override
        public int setWhiteBalanceValue(int value) {

            if (value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }

            try {
                JSONObject obj = settings.getSetItem("white_balance");
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                if (value >= aryValueTag.length()) {
                    Log2.log(logTag, "setWhiteBalanceValue value:" + value + " value >= aryValueTag.length() error!!! " + obj);
                    value = aryValueTag.length() - 1;
                }

                int valueTag = aryValueTag.getInt(value);
                boolean bRet = state.propertyClient.setWhiteBalance(valueTag);
                Log2.log(logTag, "setWhiteBalanceValue value:" + value + " ret:" + bRet);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            scheduleParamUpdate();
            return 0;
        }


        /**
         * This accessor and the five after it return -15 without touching the device.
         */
        @Override
        public int getImageRotationOnOff() {
            return -15;

        }

        @Override
        public int setImageRotationOnOff(int value) {
            return -15;
        }

        @Override
        public int getTimeWaterMarkOnOff() {
            return -15;
        }

        @Override
        public int setTimeWaterMarkOnOff(int value) {
            return -15;
        }

        @Override
        public int getRecordSoundOnOff() {
            return -15;
        }

        @Override
        public int setRecordSoundOnOff(int value) {
            return -15;
        }

        /**
         * Light frequency index read live; 0 on no match or failure.
         */
        @Override
        public int getLightFreqValue() {
            int result = 0;
            try {
                int lightFreq = state.propertyClient.getCurrentLightFrequency();
                JSONObject obj = settings.getSetItem("light_frequency");
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                for (int i = 0; i < aryValueTag.length(); i++) {
                    int valueTag = aryValueTag.getInt(i);
                    if (lightFreq == valueTag) {
                        result = i;
                        break;
                    }
                }
            } catch (IchInvalidSessionException e1) {
                e1.printStackTrace();
            } catch (IchSocketException e1) {
                e1.printStackTrace();
            } catch (IchCameraModeException e1) {
                e1.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Light frequency by list index, through the same device call as
         * setSetValue("light_frequency").
         */
        @Override
        public int setLightFreqValue(int value) {
            if (value < 0) {
                return -7;
            }

            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }

            try {
                JSONObject obj = settings.getSetItem("light_frequency");
                JSONArray aryValueTag = obj.getJSONArray("valuetag");
                if (value >= aryValueTag.length()) {
                    Log2.log(logTag, "setLightFreqValue value:" + value + " value >= aryValueTag.length() error!!! " + obj);
                    value = aryValueTag.length() - 1;
                }

                int valueTag = aryValueTag.getInt(value);
                boolean bRet = state.propertyClient.setLightFrequency(valueTag);
                Log2.log(logTag, "setLightFreqValue value:" + value + " ret:" + bRet);

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }

            scheduleParamUpdate();
            return 0;
        }

        /**
         * Card sizes are not reported; -15 is returned as a long.
         */
        @Override
        public long getTFCardSizeLeft() {
            return -15L;
        }

        @Override
        public long getTFCardSizeTotal() {
            return -15L;
        }

        @Override
        public int getSensorMode() {
            return -15;
        }

        @Override
        public int setSensorMode(int value) {
            return -15;
        }

        @Override
        public int getWifiOnOff() {
            return -15;
        }

        /**
         * Free space counted in images. Any caught failure, including no SD card, returns 0, which
         * launch's space check treats as a full card.
         */
        @Override
        public int getRemainImageNum() {
            int result = 0;
            try {
                result = state.controlClient.getFreeSpaceInImages();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchNoSDCardException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Remaining recording time from the device; like the image count it is 0 after any caught
         * failure.
         */
        @Override
        public int getRemainRecordingTime() {
            int result = 0;
            try {
                result = state.controlClient.getRemainRecordingTime();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchNoSDCardException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Counter kept by startRecordTimer, one step per pass of about a second. It is reset to 0
         * when a recording launches and seeded from the device by initMode.
         */
        @Override
        public int getRecordingTime() {
            return state.recordingTime;
        }

        /**
         * Counter kept by startCaptureTimer in modes 6 and 8, adding 1.0 per pass; reset to 0 when
         * those modes launch.
         */
        @Override
        public float getCaptureTime() {
            return state.captureTime;
        }

        @Override
        public int getIndicatedLightOnOff() {
            return -15;
        }

        @Override
        public int setIndicatedLightOnOff(int value) {
            return -15;
        }

        /**
         * False both when the card is absent and when the query fails.
         */
        @Override
        public boolean isSDCardExist() {
            boolean result = false;
            try {
                result = state.controlClient.isSDCardExist();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            } catch (IchDeviceException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Returns the device's format result as it is, or -1 after a caught exception.
         * getInfoClient's return value is discarded. The cache refresh is scheduled only when
         * formatting returns normally.
         */
        @Override
        public int formatDeviceCard() {
            int result;
            try {
                result = state.controlClient.formatStorage();
                state.cameraSession.getInfoClient();
                scheduleParamUpdate();
            } catch (IchSocketException e) {
                e.printStackTrace();
                result = -1;
            } catch (IchCameraModeException e) {
                e.printStackTrace();
                result = -1;
            } catch (IchStorageFormatException e) {
                e.printStackTrace();
                result = -1;
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
                result = -1;
            }
            return result;
        }

        @Override
        public int setKeepAliveThreadOpen(boolean isOpen) {
            return -15;
        }

        /**
         * Flag set by launch workers and initMode and cleared by the abort worker and
         * finishCapture; it is not a live device query.
         */
        @Override
        public boolean isCapturing() {
            return state.capturing;
        }

        /**
         * Set by launch workers and initMode and cleared by the abort worker; the record timer
         * loops on it.
         */
        @Override
        public boolean isRecording() {
            return state.recording;
        }

        /**
         * After a caught failure the last cached level is returned.
         */
        @Override
        public int getBatteryInfo() {

            try {
                state.batteryLevel = state.controlClient.getCurrentBatteryLevel();
            } catch (IchSocketException e) {
                e.printStackTrace();
            } catch (IchCameraModeException e) {
                e.printStackTrace();
            } catch (IchDevicePropException e) {
                e.printStackTrace();
            } catch (IchInvalidSessionException e) {
                e.printStackTrace();
            }

            return state.batteryLevel;
        }

        @Override
        public int reqBatteryInfo() {
            return -15;
        }

        @Override
        public int reqResetWifiInfo(String strSSID, String strKey, String strPort) {
            return -15;
        }

        @Override
        public int changeCam() {
            return -15;
        }

        @Override
        public boolean isRtspDisable() {
            return false;
        }

        @Override
        public int deleteDevFile(String tag) {
            return -15;
        }

        /**
         * Sets the camera clock from the phone's current local time. The pattern "yyyyMMdd HHmmss"
         * has its space replaced by "T" and ".0" appended, giving eight date digits, T, six time
         * digits, then ".0". The result is written as string property 20497. Returns 0 when the
         * device reports success and -1 when it reports failure or throws. Only a call that
         * returns normally schedules the cache refresh.
         */
        @Override
        public int syncDeviceTime() {
            long current = System.currentTimeMillis();
            Date date = new Date(current);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HHmmss");
            String nowDate = formatter.format(date);

            nowDate = nowDate.replaceAll(" ", "T");
            nowDate += ".0";
            Log2.log(logTag, "start setCameraDate date = " + nowDate);
            try {
                boolean bRet = state.propertyClient.setStringPropertyValue(20497, nowDate);
                scheduleParamUpdate();
                return bRet ? 0 : -1;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * Order matters. The clock is set first. Parameters are read next so initMode has status to
     * work from. Listeners are added only once the mode is known, and the refresh broadcast goes
     * out last.
     */
    private void initState() {
        Log2.log(logTag);

        deviceApi.syncDeviceTime();
        // Reads status before initMode uses it.
        updateDevParams();

        // Sets state.curMode before listeners arrive.
        initMode();
        registerEventListeners();

        // Sent directly through the session on the caller's thread, not via the handler.
        sendRefreshType();

        Log2.log(logTag, "initState() end~~~");
    }

    /**
     * Refreshes the cache in a fixed order: three status flags, then nine settings. The first
     * exception ends the sequence, so later fields keep their previous values and the summary log
     * is skipped. It runs on whichever thread calls it: the caller of start during initState,
     * otherwise the handler thread for msgUpdateParams, msgAbortDone and msgCaptureDone.
     */
    private void updateDevParams() {
        try {
            state.movieRecording = state.stateClient.isMovieRecording();
            state.timeLapseStillOn = state.stateClient.isTimeLapseStillOn();
            state.timeLapseVideoOn = state.stateClient.isTimeLapseVideoOn();

            ICatchCameraProperty prop = state.propertyClient;

            // The numeric property ids here are the same ones the getters and setters use for the
            // matching setting tags.
            state.captureDelay = prop.getCurrentPropertyValue(20498);

            state.burstNumber = prop.getCurrentBurstNumber();

            state.videoFileLength = prop.getCurrentPropertyValue(55077);

            state.slowMotion = prop.getCurrentSlowMotion();

            state.fastMotion = prop.getCurrentPropertyValue(55078);

            state.timeLapseDuration = prop.getCurrentTimeLapseDuration();

            state.timeLapseInterval = prop.getCurrentTimeLapseInterval();

            // videoSize and imageSize are the strings the resolution getters look up in
            // "valuetag".
            state.videoSize = prop.getCurrentVideoSize();

            state.imageSize = prop.getCurrentImageSize();

            String parans = "[capture_delay:" + state.captureDelay + "]";
            parans += "[burst_number:" + state.burstNumber + "]";
            parans += "[video_file_length:" + state.videoFileLength + "]";
            parans += "[slowmotion:" + state.slowMotion + "]";
            parans += "[fastmoive:" + state.fastMotion + "]";
            parans += "[timelapseDur:" + state.timeLapseDuration + "]";
            parans += "[timelapseInter:" + state.timeLapseInterval + "]";
            parans += "[video_size:" + state.videoSize + "]";
            parans += "[image_size:" + state.imageSize + "]";
            parans += "[isMovieRecording:" + state.movieRecording + "]";
            parans += "[isTimeLapseStillOn:" + state.timeLapseStillOn + "]";
            parans += "[isTimeLapseVideoOn:" + state.timeLapseVideoOn + "]";

            Log2.log(logTag, "updateDevParams() parans:" + parans);

        } catch (IchSocketException e) {
            e.printStackTrace();
        } catch (IchCameraModeException e) {
            e.printStackTrace();
        } catch (IchDevicePropException e) {
            e.printStackTrace();
        } catch (IchInvalidSessionException e) {
            e.printStackTrace();
        } catch (IchTryAgainException e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives state.curMode from the status flags read by updateDevParams, so that method must run
     * first. Priority is movie recording, then time-lapse still, then time-lapse video. Only when
     * none of them is active are record-normal settings pushed to the device.
     */
    private void initMode() {
        try {
            ICatchCameraProperty prop = state.propertyClient;

            if (state.movieRecording) {
                // Seeded from the device (property 55293) so startRecordTimer counts on from the
                // camera's value instead of 0.
                state.recordingTime = prop.getCurrentPropertyValue(55293);

                // loopFileLength is copied from the cached file length only here.
                state.loopFileLength = state.videoFileLength;
                state.recording = true;

                startRecordTimer();

                Log2.log(logTag, "initMode() recording - recordingTime:" + state.recordingTime);

                // Slow motion is checked before fast motion. If slowMotion is non-zero but not
                // positive, and fastMotion is not positive, the method returns without setting
                // state.curMode.
                if (state.slowMotion != 0 || state.fastMotion != 0) {

                    if (state.slowMotion > 0) {
                        Log2.log(logTag, "initMode() recording - record slow~~~");
                        state.curMode = 1;
                        // curModeRecord follows state.curMode for every record mode found at start-up.
                        state.curModeRecord = state.curMode;
                        return;
                    }

                    if (state.fastMotion > 0) {
                        Log2.log(logTag, "initMode() recording - record fast~~~");
                        state.curMode = 4;
                        state.curModeRecord = state.curMode;
                        return;
                    }

                    return;
                }

                if (state.videoFileLength > 0) {
                    Log2.log(logTag, "initMode() recording - record loop~~~");
                    state.curMode = 2;
                    state.curModeRecord = state.curMode;
                    return;
                }

                Log2.log(logTag, "initMode() recording - record normal~~~");
                state.curMode = 0;
                state.curModeRecord = state.curMode;
                return;

            } else if (state.timeLapseStillOn) {

                Log2.log(logTag, "initMode() capturing - capture auto~~~");

                // A time-lapse still run found at start-up starts the capture timer; captureTime
                // is not reset, so counting continues from its current value.
                state.capturing = true;
                startCaptureTimer();

                state.curMode = 6;
                state.curModeCapture = state.curMode;
                return;

            } else if (state.timeLapseVideoOn) {

                Log2.log(logTag, "initMode() recording - record lapse~~~");

                // Unlike the movie-recording branch, no record timer is started and recordingTime
                // is not seeded.
                state.recording = true;
                state.curMode = 3;
                // Mode 3 is also recorded in curModeRecord.
                state.curModeRecord = state.curMode;
                return;
            }

            Log2.log(logTag, "initMode() not recording or capturing ~~~");

            // Start-up writes settings to the camera only when it is idle: preview mode 2 is
            // selected and file length, slow motion and fast motion are all set to 0.
            applyRecordNormalMode();

            state.curMode = 0;
            state.curModeRecord = state.curMode;

        } catch (IchInvalidSessionException e) {
            e.printStackTrace();
        } catch (IchSocketException e) {
            e.printStackTrace();
        } catch (IchCameraModeException e) {
            e.printStackTrace();
        } catch (IchDevicePropException e) {
            e.printStackTrace();
        } catch (IchTryAgainException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the one listener for eight event ids. If an add throws, the ids after it in this
     * list stay unregistered. eventNotify routes only six of the eight to handler messages.
     */
    private void registerEventListeners() {
        eventListener = new CameraEventListener();
        try {
            state.controlClient.addEventListener(35, eventListener);
            state.controlClient.addEventListener(17, eventListener);
            state.controlClient.addEventListener(19, eventListener);
            state.controlClient.addEventListener(20, eventListener);
            state.controlClient.addEventListener(36, eventListener);
            state.controlClient.addEventListener(74, eventListener);
            state.controlClient.addEventListener(34, eventListener);
            state.controlClient.addEventListener(81, eventListener);
        } catch (IchListenerExistsException e) {
            e.printStackTrace();
        } catch (IchInvalidSessionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does no work itself: each handled id becomes a handler message so the follow-up runs on the
     * handler's thread. Other ids, 19 and 20 among them, are only logged.
     */
    public class CameraEventListener implements ICatchCameraListener {
        @Override
        public void eventNotify(ICatchCamEvent e) {
            Log2.log(logTag, "LY eventNotify() --- event:" + e);

            int eventID = e.getEventID();

            switch (eventID) {
                case 17:
                    // Ids 17, 34 and 81 share the abort path, which the API's abort guards may
                    // turn into a no-op.
                    handler.sendEmptyMessage(msgAbort);
                    break;

                case 34:
                    Log2.log(logTag, "LY eventNotify() --- ICH_CAM_EVENT_VIDEO_OFF end~~~");
                    handler.sendEmptyMessage(msgAbort);
                    break;

                case 35:
                    // Id 35 ends a capture through finishCapture.
                    handler.sendEmptyMessage(msgStopCapture);
                    break;

                case 36:
                    // Id 36 triggers a fresh battery read.
                    handler.sendEmptyMessage(msgBattery);
                    break;

                // Id 74 releases the whole session through handleDisconnect.
                case 74:
                    handler.sendEmptyMessage(msgDisconnect);
                    break;

                case 81:
                    Log2.log(logTag, "LY eventNotify() --- ICH_CAM_EVENT_TIMELAPSE_STOP end~~~");
                    handler.sendEmptyMessage(msgAbort);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Runs on the handler thread; it releases the session and does not touch this controller's
     * flags or timers.
     */
    private void handleDisconnect() {

        Log2.log(logTag, "handleDisconnect()");

        session.release();
    }

    /**
     * Does not coalesce: each call queues another msgUpdateParams 200 ms out, so three setter
     * calls in a row give three device reads and three status broadcasts. postSetTypeMessage, by
     * contrast, debounces.
     */
    private void scheduleParamUpdate() {
        handler.sendEmptyMessageDelayed(msgUpdateParams, 200);
    }

    /**
     * Called from msgAbortDone. The refresh after lowering the flag reads the camera's post-stop
     * status and broadcasts it.
     */
    private void resetLockAbort() {
        if (lockAbort) {
            lockAbort = false;
        }

        updateDevParams();
        sendRefreshType();
    }

    /**
     * Only lowers the flag; the settings refresh was queued separately by the mode worker.
     */
    private void onModeDone() {
        if (modeChanging) {
            modeChanging = false;
        }
    }

    /**
     * Lowers only the launch flag. state.recording and state.capturing stay as the launch worker
     * set them, so the timers keep running.
     */
    private void onCaptureDone() {
        if (recording) {
            recording = false;
        }

        updateDevParams();
        sendRefreshType();
    }

    /**
     * Stops whatever is running on a new thread, choosing the stop call from state.curMode.
     * Time-lapse still (mode 6, capturing) or time-lapse video (mode 3, recording) calls
     * stopTimeLapse. Any record mode 0-4 still recording then calls stopMovieRecord. Example: mode
     * 3 while recording calls stopTimeLapse, clears state.recording and posts msgStopRecord; the
     * movie branch is then skipped because recording is already false. Flags are lowered even when
     * a stop call throws.
     */
    private void abortInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                if (state.capturing && state.curMode == 6 ||
                        state.recording && state.curMode == 3) {

                    Log2.log(logTag, "newthread_abort() --- stopTimeLapse~~~");

                    try {
                        state.controlClient.stopTimeLapse();
                    } catch (Exception e) {
                        Log2.log(logTag, "newthread_abort() --- stopTimeLapse error~~~");
                        e.printStackTrace();
                    }

                    if (state.capturing) {
                        state.capturing = false;
                    }
                    // Lowering state.recording also ends the startRecordTimer loop within about a
                    // second.
                    if (state.recording) {
                        state.recording = false;

                        handler.sendEmptyMessage(msgStopRecord);
                    }
                }

                if (state.curMode < 5) {

                    if (state.recording) {
                        Log2.log(logTag, "newthread_abort() --- stopMovieRecord~~~");

                        try {
                            state.controlClient.stopMovieRecord();
                        } catch (Exception e) {
                            Log2.log(logTag, "newthread_abort() --- stopMovieRecord error~~~");
                            e.printStackTrace();
                        }

                        if (state.recording) {
                            state.recording = false;

                            handler.sendEmptyMessage(msgStopRecord);
                        }
                    }
                }

                // Capture is cleared in every mode, which ends startCaptureTimer, for example
                // during a mode 8 capture.
                if (state.capturing) {
                    state.capturing = false;
                }

                // abort() raised lockAbort before this thread started. msgAbortDone lowers it
                // delayLong (1500 ms) after the stop calls return, so abort() returns -11 until
                // then, including for aborts triggered by device events.
                lockAbort = true;

                handler.sendEmptyMessageDelayed(msgAbortDone, delayLong);
            }
        }).start();
    }

    /**
     * Starts the current mode's action on a new thread, reading state.curMode when it runs. Mode 3
     * starts a time-lapse video with the record timer, and mode 6 a time-lapse still with the
     * capture timer. Other modes below 5 start a movie recording, and modes 5, 7 and 8 take a
     * single capturePhoto. Flags and timers are started even if the SDK call throws. The launch
     * flag stays up until msgCaptureDone, 500 ms after this worker ends.
     */
    private void launchInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Already set by launch before this thread started.
                recording = true;

                if (state.curMode == 3) {
                    AppConfig.log(logTag, "launch() startTimeLapse() 000 mode:" + state.curMode + " start~~~");

                    // The counter starts at 0 for a new time-lapse video, and the record timer
                    // then advances it.
                    state.recordingTime = 0;

                    state.recording = true;

                    boolean bRet = false;
                    try {
                        bRet = state.controlClient.startTimeLapse();
                    } catch (Exception e) {
                        AppConfig.log(logTag, "launch() startTimeLapse() 000error!!!");
                        e.printStackTrace();
                    }

                    startRecordTimer();
                    AppConfig.log(logTag, "launch() startTimeLapse() 000 ret:" + bRet);

                } else if (state.curMode == 6) {
                    AppConfig.log(logTag, "launch() startTimeLapse() 111 mode:" + state.curMode + " start~~~");

                    state.captureTime = 0;
                    state.capturing = true;

                    // The reset counter is broadcast before the SDK call, so listeners see 0 at
                    // once.
                    handler.sendEmptyMessage(msgRefreshTime);

                    boolean bRet = false;
                    try {
                        bRet = state.controlClient.startTimeLapse();
                    } catch (Exception e) {
                        AppConfig.log(logTag, "launch() startTimeLapse() 111 error!!!");
                        e.printStackTrace();
                    }

                    startCaptureTimer();
                    AppConfig.log(logTag, "launch() startTimeLapse() 111 ret:" + bRet);

                } else {
                    if (state.curMode < 5) {

                        AppConfig.log(logTag, "launch() startMovieRecord() mode:" + state.curMode + " start~~~");

                        state.recordingTime = 0;
                        state.recording = true;

                        int retInt = 0;
                        try {
                            retInt = state.controlClient.startMovieRecord();
                        } catch (Exception e) {
                            AppConfig.log(logTag, "launch() startMovieRecord() error!!!");
                            e.printStackTrace();
                        }

                        startRecordTimer();

                        AppConfig.log(logTag, "launch() startMovieRecord() retInt:" + retInt);

                    } else {
                        if (state.curMode == 8) {
                            // Only mode 8 counts capture time; modes 5 and 7 go straight to
                            // capturePhoto without touching the capture flag.
                            state.captureTime = 0;
                            state.capturing = true;

                            handler.sendEmptyMessage(msgRefreshTime);
                            startCaptureTimer();
                        }

                        AppConfig.log(logTag, "launch() capturePhoto() mode:" + state.curMode + " start~~~");

                        boolean bRet = false;
                        try {
                            bRet = state.controlClient.capturePhoto();
                        } catch (Exception e) {
                            AppConfig.log(logTag, "launch() capturePhoto() error!!!");
                            e.printStackTrace();
                        }

                        AppConfig.log(logTag, "launch() capturePhoto() mode:" + state.curMode + " end ret:" + bRet + "~~~");
                    }
                }

                // Posted after the SDK call returns, so the launch flag stays up for the call's
                // duration plus 500 ms.
                handler.sendEmptyMessageDelayed(msgCaptureDone, delayShort);
            }
        }).start();
    }

    /**
     * In mode 6 the capturing flag and its timer stay up after a photo. In other modes the flag
     * drops, which ends startCaptureTimer's loop. Preview is toggled and a refresh is broadcast in
     * every case.
     */
    private void finishCapture() {
        if (state.capturing) {
            if (state.curMode != 6) {
                state.capturing = false;
            }
        }
        session.togglePreview();

        sendRefreshType();
    }

    /**
     * Each pass adds 1 to recordingTime, broadcasts it, then sleeps 1000 ms. The loop tests
     * state.recording only at the top, so the thread can run up to a second after the flag drops.
     * An interrupt only cuts short that pass's sleep.
     */
    private void startRecordTimer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (state.recording) {
                    state.recordingTime++;

                    // Loop recording: restart the counter once a file length is reached
                    if (state.curMode == 2) {
                        if (state.videoFileLength > 0) {
                            // Wraps at the file length. With videoFileLength 60 the counter
                            // reaches 61 on the next pass, is reset to 0, and msgStopRecord is
                            // posted; the refresh below then broadcasts 0.
                            if (state.recordingTime > state.videoFileLength) {
                                state.recordingTime = 0;

                                handler.sendEmptyMessage(msgStopRecord);
                            }
                        }
                    }

                    handler.sendEmptyMessage(msgRefreshTime);

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log2.log(logTag, "startRecordCountTime() thread end~~~");
            }
        }).start();
    }

    /**
     * Counts only in modes 8 and 6, adding 1.0 and broadcasting each second; in other modes the
     * loop just sleeps until state.capturing drops. curMode is read on every pass, so a mode
     * change while capturing starts or stops the counting.
     */
    private void startCaptureTimer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (state.capturing) {
                    if (state.curMode == 8 ||
                            state.curMode == 6) {

                        state.captureTime += 1.0f;

                        handler.sendEmptyMessage(msgRefreshTime);
                    }

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log2.log(logTag, "startCountTime() thread end~~~");
            }
        }).start();
    }

    // Modes 0-4 are record modes, 5-8 capture modes
    private void applyMode(int mode) {
        // changeMode has already raised modeChanging before this worker thread started.
        // msgModeDone clears it 1000 ms after the apply step finishes.
        modeChanging = true;

        try {
            // Cases 0-4 write curModeRecord, cases 5-8 write curModeCapture.
            switch (mode) {
                case 0:
                    applyRecordNormalMode();
                    // The apply helpers catch their own exceptions, so state.curMode is updated even
                    // when the device rejected the change. curModeRecord and curModeCapture keep the
                    // last mode chosen in each family.
                    state.curMode = mode;
                    state.curModeRecord = mode;
                    break;

                case 1:
                    applyRecordSlowMode();
                    state.curMode = mode;
                    state.curModeRecord = mode;
                    break;

                case 2:
                    applyRecordLoopMode();
                    state.curMode = mode;
                    state.curModeRecord = mode;
                    break;

                case 3:
                    applyRecordLapseMode();
                    state.curMode = mode;
                    state.curModeRecord = mode;
                    break;

                case 4:
                    applyRecordFastMode();
                    state.curMode = mode;
                    state.curModeRecord = mode;
                    break;

                case 5:
                    applyCaptureNormalMode();
                    state.curMode = mode;
                    state.curModeCapture = mode;
                    break;

                case 6:
                    applyCaptureAutoMode();
                    state.curMode = mode;
                    state.curModeCapture = mode;
                    break;

                case 7:
                    applyCaptureMotionMode();
                    state.curMode = mode;
                    state.curModeCapture = mode;
                    break;

                case 8:
                    applyCaptureTimerMode();
                    state.curMode = mode;
                    state.curModeCapture = mode;
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Log2.log(logTag, "changeMode mode:" + mode + " error!!!");
            e.printStackTrace();
        }

        // Posted for every mode, including one that matched no case.
        postSetTypeMessage();
        // The cache refresh 200 ms out picks up the values the apply step wrote.
        scheduleParamUpdate();
        handler.sendEmptyMessageDelayed(msgModeDone, 1000);
    }

    /**
     * Selects preview mode 2 and sets the file length property, slow motion and fast motion to 0.
     * A failure skips the writes after it; the exception is logged and not passed on.
     */
    private void applyRecordNormalMode() {
        try {
            boolean bRet = state.controlClient.changePreviewMode(2);
            Log2.log(logTag, "changeModeRecordNormal set changePreviewMode LY_ICH_CAM_VIDEO_PREVIEW_MODE ret:" + bRet);

            bRet = state.propertyClient.setPropertyValue(55077, 0);
            Log2.log(logTag, "changeModeRecordNormal set LY_VIDEO_FILE_LENGTH_VALUE_OFF ret:" + bRet);

            bRet = state.propertyClient.setSlowMotion(0);
            Log2.log(logTag, "changeModeRecordNormal set LY_SLOW_MOTION_VALUE_OFF ret:" + bRet);

            bRet = state.propertyClient.setPropertyValue(55078, 0);
            Log2.log(logTag, "changeModeRecordNormal set LY_FAST_MOTION_MOVIE_VALUE_OFF ret:" + bRet);

        } catch (Exception e) {
            Log2.log(logTag, "changeModeRecordNormal() Exception error!!!");
            e.printStackTrace();
        }
    }

    /**
     * Sets preview mode 4, then writes the first interval tag and the first duration tag from the
     * video time-lapse items. A missing item throws after the preview mode has already changed.
     */
    private void applyRecordLapseMode() {
        try {
            boolean bRet = state.controlClient.changePreviewMode(4);
            Log2.log(logTag, "changeModeRecordLapse set changePreviewMode LY_ICH_CAM_TIMELAPSE_VIDEO_PREVIEW_MODE ret:" + bRet);

            JSONObject obj = settings.getSetItem("video_timelapse_interval");
            JSONArray aryValueTag = obj.getJSONArray("valuetag");
            int valuetag = aryValueTag.getInt(0);

            bRet = state.propertyClient.setTimeLapseInterval(valuetag);
            Log2.log(logTag, "changeModeRecordLapse set setTimeLapseInterval value:" + valuetag + " ret:" + bRet);

            obj = settings.getSetItem("video_timelapse_duration");
            aryValueTag = obj.getJSONArray("valuetag");
            valuetag = aryValueTag.getInt(0);

            bRet = state.propertyClient.setTimeLapseDuration(valuetag);
            Log2.log(logTag, "changeModeRecordLapse set setTimeLapseDuration value:" + valuetag + " ret:" + bRet);
        } catch (Exception e) {
            Log2.log(logTag, "changeModeRecordLapse() Exception error!!!");
            e.printStackTrace();
        }
    }

    /**
     * Sets preview mode 2 and turns fast and slow motion off, then sets the file length to the
     * first "video_file_length" tag. The two off writes come before the file length.
     */
    private void applyRecordLoopMode() {
        try {

            boolean bRet = state.controlClient.changePreviewMode(2);
            Log2.log(logTag, "changeModeRecordLoop set changePreviewMode LY_ICH_CAM_VIDEO_PREVIEW_MODE ret:" + bRet);

            bRet = state.propertyClient.setPropertyValue(55078, 0);
            Log2.log(logTag, "changeModeRecordLoop set LY_FAST_MOTION_MOVIE_VALUE_OFF ret:" + bRet);

            bRet = state.propertyClient.setSlowMotion(0);
            Log2.log(logTag, "changeModeRecordLoop set LY_SLOW_MOTION_VALUE_OFF ret:" + bRet);

            JSONObject obj = settings.getSetItem("video_file_length");
            JSONArray aryValueTag = obj.getJSONArray("valuetag");
            int valuetag = aryValueTag.getInt(0);

            bRet = state.propertyClient.setPropertyValue(55077, valuetag);
            Log2.log(logTag, "changeModeRecordLoop set LY_VIDEO_FILE_LENGTH value:" + valuetag + " ret:" + bRet);
        } catch (Exception e) {
            Log2.log(logTag, "changeModeRecordLoop() Exception error!!!");
            e.printStackTrace();
        }
    }

    /**
     * Sets preview mode 2 and the first slow-motion video size, then sets file length and fast
     * motion to 0. Slow motion is turned on as the last write.
     */
    private void applyRecordSlowMode() {
        try {
            boolean bRet = state.controlClient.changePreviewMode(2);
            Log2.log(logTag, "changeModeRecordSlow set changePreviewMode LY_ICH_CAM_VIDEO_PREVIEW_MODE ret:" + bRet);

            JSONObject obj = settings.getSetItem("video_size_slow");
            JSONArray aryValueTag = obj.getJSONArray("valuetag");
            String valuetagstr = aryValueTag.getString(0);

            bRet = state.propertyClient.setVideoSize(valuetagstr);
            Log2.log(logTag, "changeModeRecordSlow setVideoSize valuetagstr:" + valuetagstr + " ret:" + bRet);

            bRet = state.propertyClient.setPropertyValue(55077, 0);
            Log2.log(logTag, "changeModeRecordSlow set LY_VIDEO_FILE_LENGTH_VALUE_OFF ret:" + bRet);

            bRet = state.propertyClient.setPropertyValue(55078, 0);
            Log2.log(logTag, "changeModeRecordSlow set LY_FAST_MOTION_MOVIE_VALUE_OFF ret:" + bRet);

            bRet = state.propertyClient.setSlowMotion(1);
            Log2.log(logTag, "changeModeRecordSlow set LY_SLOW_MOTION_VALUE_ON ret:" + bRet);

        } catch (Exception e) {
            Log2.log(logTag, "changeModeRecordSlow() Exception error!!!");
            e.printStackTrace();
        }
    }

    /**
     * Sets preview mode 2 and turns file length and slow motion off, then sets fast motion to the
     * first "fast_motion" tag.
     */
    private void applyRecordFastMode() {
        try {
            boolean bRet = state.controlClient.changePreviewMode(2);
            Log2.log(logTag, "changeModeRecordFast set changePreviewMode LY_ICH_CAM_VIDEO_PREVIEW_MODE ret:" + bRet);

            bRet = state.propertyClient.setPropertyValue(55077, 0);
            Log2.log(logTag, "changeModeRecordFast set LY_VIDEO_FILE_LENGTH ret:" + bRet);

            bRet = state.propertyClient.setSlowMotion(0);
            Log2.log(logTag, "changeModeRecordFast set LY_SLOW_MOTION_VALUE_OFF ret:" + bRet);

            JSONObject obj = settings.getSetItem("fast_motion");
            JSONArray aryValueTag = obj.getJSONArray("valuetag");
            int valuetag = aryValueTag.getInt(0);

            bRet = state.propertyClient.setPropertyValue(55078, valuetag);
            Log2.log(logTag, "changeModeRecordFast set LY_FAST_MOTION_MOVIE value:" + valuetag + " ret:" + bRet);

        } catch (Exception e) {
            Log2.log(logTag, "changeModeRecordFast() Exception error!!!");
            e.printStackTrace();
        }
    }

    /**
     * Sets preview mode 1, capture delay 0 and burst count 1.
     */
    private void applyCaptureNormalMode() {
        try {
            boolean bRet = state.controlClient.changePreviewMode(1);
            Log2.log(logTag, "changeModeCaptureNormal set changePreviewMode LY_ICH_CAM_VIDEO_PREVIEW_MODE ret:" + bRet);

            bRet = state.propertyClient.setPropertyValue(20498, 0);
            Log2.log(logTag, "changeModeCaptureNormal set LY_CAPTURE_DELAY_VALUE_OFF ret:" + bRet);

            bRet = state.propertyClient.setBurstNumber(1);
            Log2.log(logTag, "changeModeCaptureNormal set LY_BURST_NUMBER_VALUE_OFF ret:" + bRet);
        } catch (Exception e) {
            Log2.log(logTag, "changeModeCaptureNormal() Exception error!!!");
            e.printStackTrace();
        }
    }

    /**
     * Sets preview mode 3, then writes the first tags of the photo time-lapse interval and
     * duration items.
     */
    private void applyCaptureAutoMode() {
        try {
            boolean bRet = state.controlClient.changePreviewMode(3);
            Log2.log(logTag, "changeModeCaptureAuto set changePreviewMode LY_ICH_CAM_TIMELAPSE_STILL_PREVIEW_MODE ret:" + bRet);

            JSONObject obj = settings.getSetItem("photo_timelapse_interval");
            JSONArray aryValueTag = obj.getJSONArray("valuetag");
            int valuetag = aryValueTag.getInt(0);

            bRet = state.propertyClient.setTimeLapseInterval(valuetag);
            Log2.log(logTag, "changeModeCaptureAuto setTimeLapseInterval value:" + valuetag + " ret:" + bRet);

            obj = settings.getSetItem("photo_timelapse_duration");
            aryValueTag = obj.getJSONArray("valuetag");
            valuetag = aryValueTag.getInt(0);

            bRet = state.propertyClient.setTimeLapseDuration(valuetag);
            Log2.log(logTag, "changeModeCaptureAuto setTimeLapseDuration value:" + valuetag + " ret:" + bRet);
        } catch (Exception e) {
            Log2.log(logTag, "changeModeCaptureAuto() Exception error!!!");
            e.printStackTrace();
        }
    }

    /**
     * Sets preview mode 1 and capture delay 0, then writes the first "burst_number" tag.
     */
    private void applyCaptureMotionMode() {
        try {
            boolean bRet = state.controlClient.changePreviewMode(1);
            Log2.log(logTag, "changeModeCaptureMotion set changePreviewMode LY_ICH_CAM_STILL_PREVIEW_MODE ret:" + bRet);

            bRet = state.propertyClient.setPropertyValue(20498, 0);
            Log2.log(logTag, "changeModeCaptureMotion set LY_CAPTURE_DELAY_VALUE_OFF ret:" + bRet);

            JSONObject obj = settings.getSetItem("burst_number");
            JSONArray aryValueTag = obj.getJSONArray("valuetag");
            int valuetag = aryValueTag.getInt(0);

            bRet = state.propertyClient.setBurstNumber(valuetag);
            Log2.log(logTag, "changeModeCaptureMotion setBurstNumber value:" + valuetag + " ret:" + bRet);
        } catch (Exception e) {
            Log2.log(logTag, "changeModeCaptureMotion() Exception error!!!");
            e.printStackTrace();
        }
    }

    /**
     * Sets preview mode 1 and burst count 1, then writes the first "capture_delay" tag as property
     * 20498.
     */
    private void applyCaptureTimerMode() {
        try {
            boolean bRet = state.controlClient.changePreviewMode(1);
            Log2.log(logTag, "changeModeCaptureTimer set changePreviewMode LY_ICH_CAM_STILL_PREVIEW_MODE ret:" + bRet);

            bRet = state.propertyClient.setBurstNumber(1);
            Log2.log(logTag, "changeModeCaptureTimer set LY_BURST_NUMBER_VALUE_OFF ret:" + bRet);

            JSONObject obj = settings.getSetItem("capture_delay");
            JSONArray aryValueTag = obj.getJSONArray("valuetag");
            int valuetag = aryValueTag.getInt(0);

            bRet = state.propertyClient.setPropertyValue(20498, valuetag);
            Log2.log(logTag, "changeModeCaptureTimer set LY_CAPTURE_DELAY value:" + valuetag + " ret:" + bRet);
        } catch (Exception e) {
            Log2.log(logTag, "changeModeCaptureTimer() Exception error!!!");
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts {"type": W18_TYPE_UPDATE_DEVICE_STATUS} through the session on the calling
     * thread: the handler thread for messages, the caller's thread for start and changeMode. If
     * put threw, an empty object would still be broadcast.
     */
    private void sendRefreshType() {
        Log2.log(logTag);

        JSONObject msg = new JSONObject();
        try {
            msg.put("type", W18Global.W18_TYPE_UPDATE_DEVICE_STATUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        session.broadcastJsonStr(msg.toString());
    }

    /**
     * Same as sendRefreshType but with a type supplied by the caller; used only by msgSetType.
     */
    private void sendType(int type) {
        Log2.log(logTag);

        JSONObject msg = new JSONObject();
        try {
            msg.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        session.broadcastJsonStr(msg.toString());
    }

    /**
     * Debounces the type broadcast: any pending msgSetType is dropped and a new one is posted 500
     * ms out. Example: a size change at 0 ms and a mode change at 300 ms give a single broadcast
     * at 800 ms.
     */
    private void postSetTypeMessage() {
        if (handler.hasMessages(msgSetType)) {
            handler.removeMessages(msgSetType);
        }

        handler.sendEmptyMessageDelayed(msgSetType, 500);
    }
}
