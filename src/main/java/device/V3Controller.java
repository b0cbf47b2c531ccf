/*
 * Drives one camera over a DeviceController: it sends numbered I/O control commands, reacts to
 * numbered replies in onMessage, and mirrors the settings, card space and recording or capture
 * progress in a shared V3DeviceState. A Handler bound to the creating thread carries delayed
 * internal messages. These pace status polling, the per-second recording count, capture
 * countdowns, mode timeouts and deferred stops. Progress is announced by broadcasting a small JSON
 * object with a type field. start() opens an init phase that ends only after a start reply, a card
 * reply and a config reply have all arrived, in any order. The inner API object checks the
 * recording and capturing flags before it sends a command.
 */
package device;

import android.os.Handler;
import android.os.Message;

import app.camera.ConfigV2Resp;
import app.camera.ConfigV3Resp;
import app.camera.DeviceController;
import app.camera.CtrlRequestHeader;
import app.camera.TFCardResp;
import app.camera.WifiResetCodec;
import ioctrl.CtrlRequest;
import ioctrl.CtrlResponse;
import app.setting.SetTool;
import devicestate.V3DeviceState;
import logging.Log2;

import com.lanterel.api.DVCtrlApi;
import com.lanterel.api.W18Global;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns device replies into V3DeviceState updates and broadcasts, and exposes the DVCtrlApi calls
 * through ControlApiImpl. Most API calls only send a command, and the resulting state change
 * arrives later through onMessage.
 */
public class V3Controller implements DeviceEventListener {
    /**
     * Log tag passed to each Log2 call in this class.
     */
    private final String TAG = "XFCtrlDao_V3";
    /**
     * With videoFlag, selects how handleConfigResp derives state.curMode. Only changeMode sets these
     * two flags.
     */
    private boolean photoMode = false;
    private boolean videoFlag = false;
    /**
     * Set by abort in mode 6 after it sends 41016 0. Cleared by onModeTimeout in mode 6 and by
     * reply 41051. While set, abort returns -11 and scheduleCaptureTimer treats mode 6 like mode
     * 5.
     */
    private boolean stopPending = false;
    /**
     * True from the moment a stop command is sent until resetRecordingState or reply 41051 clears
     * it. It keeps stopRecording from sending a second stop, sends scheduleStatusPoll down its
     * stop path, and makes abort return -11.
     */
    private boolean stopping = false;
    /**
     * Set by start and cleared only by tryFinishInit. While set, the start, card and config
     * handlers record readiness instead of broadcasting a status update.
     */
    private boolean initPending = false;
    /**
     * Readiness flags of the init phase, each reset by start. tfCardReady comes from the card
     * reply, startReady from reply 40978 and configReady from the config reply.
     */
    private boolean tfCardReady = false;
    private boolean startReady = false;
    private boolean configReady = false;
    /**
     * Set by formatDeviceCard and by replies 40992, 41050 and 41051. The next card reply outside
     * init consumes it and broadcasts W18_TYPE_UPDATE_TFCARD_STATUS instead of a device status
     * update.
     */
    private boolean formatPending = false;

    /**
     * What codes for the Handler. The constructor's handleMessage routes each one to its method,
     * and hasMessages/removeMessages use the same codes to find or cancel pending ticks.
     */
    private final int msgModeCheck = 0x3001;
    private final int msgCaptureTick = 0x3002;
    private final int msgRecordTick = 0x3003;
    private final int msgAbort = 0x3004;
    private final int msgStatus = 0x3005;
    private final int msgLightSwitch = 0x3006;
    private final int msgStop = 0x3007;
    private final int msgReload = 0x3008;

    /**
     * Created in the constructor. Every delayed message queued on it runs on the thread that owns
     * its Looper, so the tick methods never run concurrently with each other.
     */
    private Handler handler;
    /**
     * Shared with ControlApiImpl and with whatever else holds link.device. The API getters read
     * straight from it.
     */
    private V3DeviceState state;
    private DeviceController link;
    /**
     * Maps a setting name and index to its label or item; the Str and Info getters use it.
     */
    private SetTool settings;
    private ControlApiImpl apiImpl;

    /**
     * Sends command 41012 with argument 0. onMessage calls it for many reply types, start calls it
     * once, and changeMode falls through to it.
     */
    private void sendAck() {
        Log2.log(TAG, "");
        link.sendIoCtrl(41012, 0);
    }

    /**
     * Sends command 41002. Each msgStatus message ends here, and start also calls it directly.
     */
    private void requestStatus() {
        Log2.log(TAG, "");
        link.sendIoCtrl(41002, 0);
    }

    /**
     * Runs when msgAbort fires, which abort queues when fewer than 2 seconds had been recorded.
     * Pending record ticks are removed first, so the counter stops even when a stop is already in
     * flight. Mode 1 stops with 41030 and every other mode with 41018, matching the commands
     * launch uses to start.
     */
    private void stopRecording() {
        Log2.log(TAG);
        if (handler.hasMessages(msgRecordTick)) {
            handler.removeMessages(msgRecordTick);
        }

        // A stop already sent keeps this from sending another, so a second queued msgAbort does
        // nothing further.
        if (stopping) {
            return;
        }

        stopping = true;

        if (state.curMode == 1) {
            link.sendIoCtrl(41030, 0);
        } else {
            link.sendIoCtrl(41018, 0);
        }
    }

    /**
     * Sends the local date and time, packed by CtrlRequestHeader.encodeTime, as command 40977 on
     * the state's session.
     */
    private void syncTime() {
        Log2.log(TAG);
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so the increment below turns March from 2 into 3 before it
        // is encoded.
        int month = calendar.get(Calendar.MONTH);
        month++;
        int day = calendar.get(Calendar.DATE);

        // Built only for the log line below; the device receives the encoded bytes, not this text.
        String msg = year + " ," + month + " ," + day + " ," + hour + " ," + minute + " ," + second;
        Log2.log(TAG, "reqTimetoDev() msg = " + msg);
        byte[] msgByte = CtrlRequestHeader.encodeTime(year, month, day, hour, minute, second);

        CtrlRequest req = new CtrlRequest(state.sessionId, 40977, msgByte, CtrlRequestHeader.size());
        link.sendIoCtrlMessage(req);
    }

    /**
     * Runs on replies 41019 and 41031, and always queues a status request 500 ms later. While
     * recording and not stopping, it queues the next record tick in 1 s. Once a stop has been
     * sent, it cancels the ticks, toggles the preview and queues msgStop for 2500 ms later, which
     * clears recording through resetRecordingState. When neither recording nor stopping, only the
     * status request is queued.
     */
    private void scheduleStatusPoll() {
        handler.sendEmptyMessageDelayed(msgStatus, 500);

        if (state.recording && !stopping) {
            handler.sendEmptyMessageDelayed(msgRecordTick, 1000);
            return;
        }

        if (!stopping) {
            return;
        }

        if (handler.hasMessages(msgRecordTick)) {
            handler.removeMessages(msgRecordTick);
        }

        link.togglePreview();
        handler.sendEmptyMessageDelayed(msgStop, 2500);
    }

    /**
     * Last step of a stop, reached 2500 ms after scheduleStatusPoll saw the stop. It clears both
     * flags before broadcasting, so listeners read an idle state.
     */
    private void resetRecordingState() {
        state.recording = false;
        stopping = false;
        sendQuery();
    }

    /**
     * Runs 2 s after reply 41045 through msgLightSwitch. It broadcasts W18_TYPE_RESET_SUCCESS and
     * then calls link.release(); resetDevice is the method that sends 41044.
     */
    private void notifyCardStatus() {
        sendTypeOnly(W18Global.W18_TYPE_RESET_SUCCESS);
        link.release();
    }

    /**
     * Runs on reply 41017 and queues a status request in 500 ms. Mode 5, or mode 6 once abort set
     * stopPending, gets a mode check in 2 s, and that check clears capturing. Modes 6 without
     * stopPending and 8 get no mode check here, because their capture is ended by tickCaptureTimer
     * or abort.
     */
    private void scheduleCaptureTimer() {
        Log2.log(TAG);
        handler.sendEmptyMessageDelayed(msgStatus, 500);

        int mode = state.curMode;
        if (mode == 5 || (mode == 6 && stopPending)) {
            handler.sendEmptyMessageDelayed(msgModeCheck, 2000);
            return;
        }
        if (mode == 7) {
            // The mode 7 wait follows captureMotionTime: 1 waits 6000 ms, 2 waits 9000 ms, and any
            // other value, including 0 or 3, waits 20000 ms.
            int interval = state.captureMotionTime;
            long delay = 0;
            if (interval == 1) {
                delay = 6000;
            } else if (interval == 2) {
                delay = 9000;
            } else {
                delay = 20000;
            }
            handler.sendEmptyMessageDelayed(msgModeCheck, delay);
        }
    }

    /**
     * Ends a capture after the delay chosen by scheduleCaptureTimer or tickCaptureTimer.
     * stopPending is cleared only in mode 6, since abort sets it only there.
     */
    private void onModeTimeout() {
        if (state.capturing) {
            state.capturing = false;
        }

        if (state.curMode == 6) {
            stopPending = false;
        }

        sendQuery();
    }

    /**
     * Handles reply 40978. During init it counts as the start step; after init it only triggers a
     * status broadcast.
     */
    private void onInitState() {
        Log2.log(TAG);
        if (initPending) {
            startReady = true;
            tryFinishInit();
            return;
        }
        sendQuery();
    }

    /**
     * Broadcasts {"type": W18_TYPE_UPDATE_DEVICE_STATUS} so listeners re-read the state through
     * the API. A JSONException is only printed, and the broadcast still goes out.
     */
    private void sendQuery() {
        Log2.log(TAG);
        JSONObject json = new JSONObject();
        try {
            json.put("type", W18Global.W18_TYPE_UPDATE_DEVICE_STATUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        link.broadcastJsonStr(json.toString());
    }

    /**
     * Gate for the end of init: it passes only on the call where the last of the three readiness
     * flags has been set. For example, with the order card, config, start, only the third call
     * clears initPending and broadcasts once.
     */
    private void tryFinishInit() {
        if (!initPending || !tfCardReady || !startReady || !configReady) {
            return;
        }
        initPending = false;
        sendQuery();
    }

    /**
     * Countdown tick, first queued by launch after 1 s and then every 1100 ms while capturing. The
     * next tick is queued before the decrement, so the chain continues unless the value reaches
     * -1. Each pass ends in a broadcast, so a countdown from 3 shows 2, 1 and 0 before -1 ends it.
     */
    private void tickCaptureTimer() {
        if (!state.capturing) {
            return;
        }

        handler.sendEmptyMessageDelayed(msgCaptureTick, 1100);
        state.captureTime -= 1;

        if (state.captureTime == -1) {
            // Cancels the tick queued just above, so the countdown stops here unless mode 6
            // restarts it.
            handler.removeMessages(msgCaptureTick);
            link.togglePreview();

            int mode = state.curMode;
            // Mode 8 finishes through a mode check 1500 ms later. Mode 6 reloads its countdown
            // from the auto-time label and restarts the ticks, so auto capture repeats until
            // abort. Other modes queue nothing more here.
            if (mode == 8) {
                handler.sendEmptyMessageDelayed(msgModeCheck, 1500);
                return;
            }
            if (mode == 6) {
                String value = apiImpl.getCaptureAutoTimeStr();
                // The label must contain at least one digit, or Integer.parseInt throws
                // NumberFormatException on the null or empty result.
                value = extractDigits(value);
                state.captureTime = Integer.parseInt(value);
                handler.sendEmptyMessageDelayed(msgCaptureTick, 950);
            }
        }

        sendQuery();
    }

    /**
     * Runs each second while recording. Modes 0, 1 and 3 count up without a limit. Mode 2 wraps to
     * 0 when it reaches recordMaxTime: with recordMaxTime 180, the count goes 179 and then 0. Any
     * other mode ends the tick chain without broadcasting.
     */
    private void tickRecordTimer() {
        int mode = state.curMode;
        if (mode != 0
                && mode != 1
                && mode != 3) {
            if (mode == 2) {
                handler.sendEmptyMessageDelayed(msgRecordTick, 1000);
                state.recordingTime += 1;

                if (state.recordingTime == state.recordMaxTime) {
                    state.recordingTime = 0;
                }

                sendQuery();
            }
            return;
        }

        handler.sendEmptyMessageDelayed(msgRecordTick, 1000);
        state.recordingTime += 1;
        sendQuery();
    }

    /**
     * Same broadcast as sendQuery, but with a caller-chosen type.
     */
    private void sendTypeOnly(int type) {
        Log2.log(TAG);
        JSONObject json = new JSONObject();
        try {
            json.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        link.broadcastJsonStr(json.toString());
    }

    /**
     * Handles config reply 41013. The payload is parsed with the V3 layout when productType equals
     * the fixed string, and with the V2 layout otherwise. The V2 branch leaves sensorMode
     * unchanged. timeWaterMark is clamped so that 2 becomes 1, while 0 and negatives stay as they
     * are. Then curMode, curModeRecord and curModeCapture are recomputed from the new values.
     */
    private void handleConfigResp(CtrlResponse resp) {
        Log2.log(TAG, "");
        if (link.deviceInfo.productType.equals("T24007.V1.0")) {
            ConfigV3Resp v3Resp = new ConfigV3Resp(resp.getPayload());
            Log2.log(TAG, "respGetAllConfig: \n[" + v3Resp.toString() + "]");
            state.videoResolution = v3Resp.videoResolution;
            state.recordSound = v3Resp.recordSound;
            state.recordLapseTime = v3Resp.recordLapseTime;
            state.recordLoopTime = v3Resp.recordLoopTime;
            state.slowpResolution = v3Resp.slowpResolution;
            state.photoResolution = v3Resp.photoResolution;
            state.captureTimerTime = v3Resp.captureTimerTime;
            state.captureAutoTime = v3Resp.captureAutoTime;
            state.captureMotionTime = v3Resp.captureMotionTime;
            state.exposure = v3Resp.exposure;
            state.whiteBalance = v3Resp.whiteBalance;
            state.imageRotation = v3Resp.imageRotation;
            state.lightFreq = v3Resp.lightFreq;
            state.ledLights = v3Resp.ledLights;
            state.screenSaver = v3Resp.screenSaver;
            state.timeWaterMark = v3Resp.timeWaterMark;
            if (state.timeWaterMark > 1) {
                state.timeWaterMark = 1;
            }

            // Only the V3 layout carries sensorMode, which changeCam, getSensorMode and
            // setSensorMode test.
            state.sensorMode = v3Resp.sensorMode;
        } else {

            ConfigV2Resp v2Resp = new ConfigV2Resp(resp.getPayload());
            Log2.log(TAG, "respGetAllConfig: \n[" + v2Resp.toString() + "]");
            state.videoResolution = v2Resp.videoResolution;
            state.recordSound = v2Resp.recordSound;
            state.recordLapseTime = v2Resp.recordLapseTime;
            state.recordLoopTime = v2Resp.recordLoopTime;
            state.slowpResolution = v2Resp.slowpResolution;
            state.photoResolution = v2Resp.photoResolution;
            state.captureTimerTime = v2Resp.captureTimerTime;
            state.captureAutoTime = v2Resp.captureAutoTime;
            state.captureMotionTime = v2Resp.captureMotionTime;
            state.exposure = v2Resp.exposure;
            state.whiteBalance = v2Resp.whiteBalance;
            state.imageRotation = v2Resp.imageRotation;
            state.lightFreq = v2Resp.lightFreq;
            state.ledLights = v2Resp.ledLights;
            state.screenSaver = v2Resp.screenSaver;
            state.timeWaterMark = v2Resp.timeWaterMark;
            if (state.timeWaterMark > 1) {
                state.timeWaterMark = 1;
            }
        }

        // Later checks overwrite earlier ones, so the timer setting outranks motion, motion
        // outranks auto, and the plain mode 5 applies only when all three are zero. For example,
        // captureAutoTime 2 and captureTimerTime 1 give curModeCapture 8. The videoFlag/photoMode
        // pair set by changeMode picks which of the four branches decides state.curMode.
        if (videoFlag && !photoMode) {
            // videoFlag without photoMode pins the record sub-mode to 1 and curMode to 1, whatever
            // the loop and lapse settings say.
            state.curModeRecord = 1;
            state.curModeCapture = 5;

            if (state.captureAutoTime > 0) {
                state.curModeCapture = 6;
            }

            if (state.captureMotionTime > 0) {
                state.curModeCapture = 7;
            }

            if (state.captureTimerTime > 0) {
                state.curModeCapture = 8;
            }

            state.curMode = 1;
        } else if (videoFlag && photoMode) {
            // Both flags set: the record sub-mode is still pinned to 1, but curMode follows the
            // capture sub-mode.
            state.curModeRecord = 1;
            state.curModeCapture = 5;
            if (state.captureAutoTime > 0) {
                state.curModeCapture = 6;
            }

            if (state.captureMotionTime > 0) {
                state.curModeCapture = 7;
            }

            if (state.captureTimerTime > 0) {
                state.curModeCapture = 8;
            }

            state.curMode = state.curModeCapture;
        } else if (videoFlag || !photoMode) {
            // Reached only when videoFlag is false, because both videoFlag cases were taken above.
            // So this branch means both flags are false, and the record sub-mode decides curMode.
            state.curModeRecord = 0;
            // Loop outranks lapse because it is checked last: recordLapseTime 1 and recordLoopTime
            // 3 give curModeRecord 2, not 3.
            if (state.recordLapseTime > 0) {
                state.curModeRecord = 3;
            }

            if (state.recordLoopTime > 0) {
                state.curModeRecord = 2;
            }

            state.curModeCapture = 5;
            if (state.captureAutoTime > 0) {
                state.curModeCapture = 6;
            }

            if (state.captureMotionTime > 0) {
                state.curModeCapture = 7;
            }

            if (state.captureTimerTime > 0) {
                state.curModeCapture = 8;
            }

            state.curMode = state.curModeRecord;
        } else {
            // Here videoFlag is false and photoMode is true. Both sub-modes are recomputed as in
            // the branch above, but curMode follows the capture sub-mode.
            state.curModeRecord = 0;
            if (state.recordLapseTime > 0) {
                state.curModeRecord = 3;
            }

            if (state.recordLoopTime > 0) {
                state.curModeRecord = 2;
            }

            state.curModeCapture = 5;
            if (state.captureAutoTime > 0) {
                state.curModeCapture = 6;
            }

            if (state.captureMotionTime > 0) {
                state.curModeCapture = 7;
            }

            if (state.captureTimerTime > 0) {
                state.curModeCapture = 8;
            }

            state.curMode = state.curModeCapture;
        }

        // During init the config reply only marks its step; the single broadcast comes from
        // tryFinishInit.
        if (initPending) {
            configReady = true;
            tryFinishInit();
            return;
        }

        sendQuery();
    }

    /**
     * Handles card reply 41003. It converts megabytes to bytes by multiplying with a long literal,
     * so 4096 MB gives 4294967296 without int overflow.
     */
    private void handleTFCardResp(CtrlResponse resp) {
        Log2.log(TAG);
        TFCardResp cardResp = new TFCardResp(resp.getPayload());
        state.tfTotal = cardResp.totalMb * 1048576L;
        state.tfLeft = cardResp.leftMb * 1048576L;
        Log2.log(TAG, "total:" + state.tfTotal + " left:" + state.tfLeft);

        // Init takes priority. A formatPending flag set meanwhile stays set for the next card
        // reply.
        if (initPending) {
            tfCardReady = true;
            tryFinishInit();
            return;
        }

        // First card reply after a format request: the flag is consumed and a card status
        // broadcast replaces the device status one.
        if (formatPending) {
            formatPending = false;
            sendTypeOnly(W18Global.W18_TYPE_UPDATE_TFCARD_STATUS);
            return;
        }

        sendQuery();
    }

    /**
     * Keeps only the ASCII digits of the trimmed string, in order: "5 min" gives "5" and "1h30"
     * gives "130". Null or empty input returns null, and input without digits returns "". Callers
     * pass the result to Integer.parseInt.
     */
    private String extractDigits(String value) {
        if (value == null || value.length() <= 0) {
            return null;
        }
        String target = "";
        value = value.trim();

        int counter = 0;
        while (true) {
            if (counter >= value.length()) {
                break;
            }

            if (value.charAt(counter) >= '0' && value.charAt(counter) <= '9') {
                target += value.charAt(counter);
            }

            counter++;
        }

        return target;
    }

    /**
     * Dispatches device replies by message type. Types not listed are ignored.
     */
    @Override
    public void onMessage(CtrlResponse msg) {
        Log2.log(TAG, "msg:" + msg);
        switch (msg.getMsgType()) {
            // The payloads of these replies are not read; each one only triggers sendAck.
            case 40962:
            case 40964:
            case 40966:
            case 40968:
            case 40970:
            case 40974:
            case 40990:
            case 40994:
            case 41029:
            case 41035:
            case 41037:
            case 41039:
            case 41041:
            case 41043:
            case 41047:
            case 41049:
            case 41061:
                sendAck();
                break;
            case 40978:
                onInitState();
                break;
            // Replies after a format: formatPending is marked and a status poll is queued in 2 s,
            // so the resulting card reply broadcasts card status.
            case 40992:
            case 41050:
                formatPending = true;
                handler.sendEmptyMessageDelayed(msgStatus, 2000);
                break;
            case 41003:
                handleTFCardResp(msg);
                break;
            case 41013:
                handleConfigResp(msg);
                break;
            // Capture replies go to scheduleCaptureTimer, and 41019/41031 go to
            // scheduleStatusPoll.
            case 41017:
                scheduleCaptureTimer();
                break;
            case 41019:
            case 41031:
                scheduleStatusPoll();
                break;
            // resetDevice sends 41044; this reply schedules notifyCardStatus 2 s later.
            case 41045:
                handler.sendEmptyMessageDelayed(msgLightSwitch, 2000);
                break;
            // Zeroed sizes make isSDCardExist false and launch return -13 until the next card
            // reply. Any recording or capture is ended locally: ticks are cancelled, every stop
            // flag is cleared, and a broadcast follows after 500 ms through msgReload. The format
            // path then applies.
            case 41051: {
                state.tfLeft = 0;
                state.tfTotal = 0;
                if (state.recording || state.capturing) {
                    if (handler.hasMessages(msgCaptureTick)) {
                        handler.removeMessages(msgCaptureTick);
                    }

                    if (handler.hasMessages(msgRecordTick)) {
                        handler.removeMessages(msgRecordTick);
                    }

                    stopping = false;
                    stopPending = false;
                    state.recording = false;
                    state.capturing = false;
                    handler.sendEmptyMessageDelayed(msgReload, 500);
                }
                formatPending = true;
                handler.sendEmptyMessageDelayed(msgStatus, 2000);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Begins the init phase. The readiness flags are reset before the requests go out, so the
     * replies that follow count toward init; tryFinishInit ends it once all three have arrived.
     */
    @Override
    public void start() {
        Log2.log(TAG);
        link.sendIoCtrl(41022, 1);
        initPending = true;
        tfCardReady = false;
        startReady = false;
        configReady = false;
        sendAck();
        requestStatus();
        syncTime();
    }

    /**
     * Handler() with no Looper binds to the constructing thread's Looper, so this must run on a
     * thread that has one, or the constructor throws.
     */
    public V3Controller(DeviceController link) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                // Each internal message runs exactly one step; unknown codes are ignored.
                switch (message.what) {
                    case msgModeCheck:
                        onModeTimeout();
                        break;
                    case msgCaptureTick:
                        tickCaptureTimer();
                        break;
                    case msgRecordTick:
                        tickRecordTimer();
                        break;
                    case msgAbort:
                        stopRecording();
                        break;
                    case msgStatus:
                        requestStatus();
                        break;
                    case msgLightSwitch:
                        notifyCardStatus();
                        break;
                    case msgStop:
                        resetRecordingState();
                        break;
                    case msgReload:
                        sendQuery();
                        break;
                    default:
                        break;
                }
            }
        };
        Log2.log(TAG);
        // state must be a V3DeviceState. The cast fails on any other type. apiImpl is registered so
        // that state exposes this controller's API.
        state = (V3DeviceState) link.device;
        this.link = link;
        // Settings lookup used by the label and item getters of ControlApiImpl.
        settings = link.paramHelper;
        apiImpl = new ControlApiImpl();
        state.setCtrlApi(apiImpl);
    }

    /**
     * DVCtrlApi backed by the controller's state and link. 0 means the request was accepted or
     * sent, -11 means a recording or capture is in progress or a stop is pending, -15 marks calls
     * not supported here, and -7 means an unknown name or bad input. Setters only send a command
     * and change no local state themselves.
     */
    private class ControlApiImpl implements DVCtrlApi {
        /**
         * 中止当前正在进行的操作（录像或者拍照）
         *
         * @return 0 success
         */
        @Override
        public int abort() {
            // -12 when nothing is running, and -11 while a stop is already in flight.
            if (!isRecording() && !isCapturing()) {
                return -12;
            }

            if (stopping || stopPending) {
                return -11;
            }

            int mode = state.curMode;
            // Modes 5, 7 and 8 cannot be aborted here; those captures end through the mode checks.
            if (mode == 5 || mode == 7 || mode == 8) {
                return -11;
            }

            // Mode 6: the repeating countdown is cancelled, stopPending is set and the capture is
            // stopped with 41016 0. scheduleCaptureTimer then gives it a 2 s mode check.
            if (mode == 6) {
                if (handler.hasMessages(msgCaptureTick)) {
                    handler.removeMessages(msgCaptureTick);
                }
                stopPending = true;
                link.sendIoCtrl(41016, 0);
                return 0;
            }

            // Covers modes other than 0, 2 and 3. Only mode 1 sends anything; any other mode
            // returns 0 with nothing sent.
            if (mode != 0 &&
                    mode != 3 &&
                    mode != 2) {
                if (mode == 1) {
                    if (handler.hasMessages(msgRecordTick)) {
                        handler.removeMessages(msgRecordTick);
                    }
                    // With under 2 seconds recorded, the stop is put off by 2 s through msgAbort,
                    // and stopping stays false meanwhile. For example, with recordingTime 1 the
                    // stop goes out 2000 ms later. Repeated calls can queue more msgAbort
                    // messages, but stopRecording's guard sends only one stop.
                    if (state.recordingTime < 2) {
                        handler.sendEmptyMessageDelayed(msgAbort, 2000);
                        return 0;
                    }

                    stopping = true;
                    link.sendIoCtrl(41030, 0);
                }
                return 0;
            }

            // Modes 0, 2 and 3 stop with 41018, the same command launch used to start them, and
            // follow the same under-2-seconds rule.
            if (handler.hasMessages(msgRecordTick)) {
                handler.removeMessages(msgRecordTick);
            }

            if (state.recordingTime < 2) {
                handler.sendEmptyMessageDelayed(msgAbort, 2000);
                return 0;
            }

            stopping = true;
            link.sendIoCtrl(41018, 0);
            return 0;
        }

        @Override
        public int changeCam() {
            // sensorMode below 0 is -15, 0 sends 41014 1, and any positive value gives -1.
            if (state.sensorMode < 0) {
                return -15;
            }

            if (state.sensorMode == 0) {
                link.sendIoCtrl(41014, 1);
                return 0;
            }

            return -1;
        }

        /**
         * 切换模式
         *
         * @param mode 要切换的模式
         * @return 0成功
         */
        @Override
        public int changeMode(int mode) {
            if (isRecording() || isCapturing()) {
                return -11;
            }

            // state.curMode is never assigned here. This method only sets photoMode/videoFlag and
            // changes device settings, and the mode is recomputed in handleConfigResp from the
            // next config response. Leaving a sub-mode sends 0 for each active setting, and
            // entering one sends 1 when its setting is still 0. When nothing needs sending, or the
            // mode is already current, control reaches sendAck.
            if (mode != state.curMode) {
                switch (mode) {
                    case 0:
                        if (photoMode) {
                            photoMode = false;
                        }
                        if (videoFlag) {
                            videoFlag = false;
                        }
                        if (state.recordLoopTime <= 0 && state.recordLapseTime <= 0) {
                            break;
                        }
                        if (state.recordLoopTime > 0) {
                            link.sendIoCtrl(40963, 0);
                        }

                        if (state.recordLapseTime > 0) {
                            link.sendIoCtrl(41028, 0);
                        }
                        return 0;
                    case 1:
                        if (photoMode) {
                            photoMode = false;
                        }
                        videoFlag = true;
                        if (state.recordLoopTime <= 0 && state.recordLapseTime <= 0) {
                            break;
                        }
                        if (state.recordLoopTime > 0) {
                            link.sendIoCtrl(40963, 0);
                        }

                        if (state.recordLapseTime > 0) {
                            link.sendIoCtrl(41028, 0);
                        }
                        return 0;
                    case 2:
                        if (photoMode) {
                            photoMode = false;
                        }
                        if (videoFlag) {
                            videoFlag = false;
                        }
                        if (state.recordLoopTime <= 0) {
                            link.sendIoCtrl(40963, 1);
                            return 0;
                        }
                        break;
                    case 3:
                        if (photoMode) {
                            photoMode = false;
                        }
                        if (videoFlag) {
                            videoFlag = false;
                        }
                        if (state.recordLapseTime <= 0) {
                            link.sendIoCtrl(41028, 1);
                            return 0;
                        }
                        break;
                    case 5:
                        photoMode = true;
                        if (videoFlag) {
                            videoFlag = false;
                        }
                        if (state.captureAutoTime <= 0
                                && state.captureMotionTime <= 0
                                && state.captureTimerTime <= 0) {
                            break;
                        }
                        if (state.captureAutoTime > 0) {
                            link.sendIoCtrl(41038, 0);
                        }

                        if (state.captureMotionTime > 0) {
                            link.sendIoCtrl(41048, 0);
                        }

                        if (state.captureTimerTime > 0) {
                            link.sendIoCtrl(41036, 0);
                        }
                        return 0;
                    case 6:
                        photoMode = true;
                        if (videoFlag) {
                            videoFlag = false;
                        }

                        if (state.captureAutoTime <= 0) {
                            link.sendIoCtrl(41038, 1);
                            return 0;
                        }
                        break;
                    case 7:
                        photoMode = true;
                        if (videoFlag) {
                            videoFlag = false;
                        }

                        if (state.captureMotionTime <= 0) {
                            link.sendIoCtrl(41048, 1);
                            return 0;
                        }
                        break;
                    case 8:
                        photoMode = true;
                        if (videoFlag) {
                            videoFlag = false;
                        }
                        if (state.captureTimerTime <= 0) {
                            link.sendIoCtrl(41036, 1);
                            return 0;
                        }
                        break;
                    // Modes outside the switch, such as 4, return 0 and leave the flags and device
                    // unchanged.
                    default:
                        return 0;
                }
            }

            // 重新获取全部设置，以刷新当前模式
            sendAck();
            return 0;
        }

        /**
         * 删除设备上的指定文件
         *
         * @param path 文件路径
         * @return -15
         */
        @Override
        public int deleteDevFile(String path) {
            return -15;
        }

        /**
         * 对无线摄像头SD卡格式化
         *
         * @return 0 success
         */
        @Override
        public int formatDeviceCard() {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            // Marked before sending, so the reply path recognises the card reply that follows as
            // post-format.
            formatPending = true;
            link.sendIoCtrl(40991, 1);
            return 0;
        }

        /**
         * 获取电池信息
         *
         * @return 电池信息
         */
        @Override
        public int getBatteryInfo() {
            // Read from state; this class never assigns it.
            return state.batteryLevel;
        }

        /**
         * 获取当前自动拍照时间设置信息
         *
         * @return json对象
         */
        @Override
        public JSONObject getCaptureAutoTimeInfo() {
            return settings.getSetItem("Automatically_take_pictures");
        }

        /**
         * 获取当前自动拍照时间设置信息
         *
         * @return 当前自动拍照时间
         */
        @Override
        public String getCaptureAutoTimeStr() {
            // The label at index captureAutoTime; launch and tickCaptureTimer parse its digits as
            // the countdown length.
            return settings.getSetValue("Automatically_take_pictures", state.captureAutoTime);
        }

        /**
         * 获取当前自动拍照时间设置信息
         *
         * @return 当前自动拍照时间
         */
        @Override
        public int getCaptureAutoTimeValue() {
            return state.captureAutoTime;
        }

        /**
         * 获取当前运动拍照时间设置信息
         *
         * @return json对象
         */
        @Override
        public JSONObject getCaptureMotionTimeInfo() {
            return settings.getSetItem("Motion_pictures");
        }

        /**
         * 获取当前运动拍照时间设置信息
         *
         * @return 当前运动拍照时间
         */
        @Override
        public String getCaptureMotionTimeStr() {
            return settings.getSetValue("Motion_pictures", state.captureMotionTime);
        }

        /**
         * 获取当前运动拍照时间设置信息
         *
         * @return 当前运动拍照时间
         */
        @Override
        public int getCaptureMotionTimeValue() {
            return state.captureMotionTime;
        }

        /**
         * 获取拍照倒计时时间
         *
         * @return 剩余时间
         */
        @Override
        public float getCaptureTime() {
            return state.captureTime;
        }

        /**
         * 获取当前定时拍照时间设置信息
         *
         * @return json对象
         */
        @Override
        public JSONObject getCaptureTimerTimeInfo() {
            return settings.getSetItem("Time_take_photos");
        }

        /**
         * 获取当前定时拍照时间设置信息
         *
         * @return 当前定时拍照时间
         */
        @Override
        public String getCaptureTimerTimeStr() {
            return settings.getSetValue("Time_take_photos", state.captureTimerTime);
        }

        /**
         * 获取当前定时拍照时间设置信息
         *
         * @return 当前定时拍照时间
         */
        @Override
        public int getCaptureTimerTimeValue() {
            return state.captureTimerTime;
        }

        /**
         * 返回普通模式下当前的工作模式
         *
         * @return 当前模式
         */
        @Override
        public int getCurMode() {
            return state.curMode;
        }

        /**
         * 返回拍照模式下当前的工作模式
         *
         * @return 当前模式
         */
        @Override
        public int getCurModeCapture() {
            return state.curModeCapture;
        }

        /**
         * 返回拍摄模式下当前的工作模式
         *
         * @return 当前模式
         */
        @Override
        public int getCurModeRecord() {
            return state.curModeRecord;
        }

        /**
         * 获取当前曝光值的设置
         *
         * @return 当前曝光值的设置
         */
        @Override
        public int getExposureValue() {
            return state.exposure;
        }

        /**
         * 获取当前画面方向（镜像翻转）开关的状态
         *
         * @return 当前画面方向（镜像翻转）开关的状态
         */
        @Override
        public int getImageRotationOnOff() {
            return state.imageRotation;
        }

        /**
         * 获取当前指示灯开关的状态
         *
         * @return 当前指示灯开关的状态
         */
        @Override
        public int getIndicatedLightOnOff() {
            return state.ledLights;
        }

        /**
         * 获取当前光源频率设置的状态
         *
         * @return 当前光源频率设置的状态
         */
        @Override
        public int getLightFreqValue() {
            return state.lightFreq;
        }

        /**
         * 获取录像和拍照时的分辨率设置信息
         *
         * @param mode 模式
         * @return json信息
         */
        @Override
        public JSONObject getModeResolutionInfo(int mode) {
            String target;
            // Modes below 5 pick a video key, with 1 taking the slow-motion one; 5 and above,
            // including values over 8, pick the photo key. getModeResolutionStr instead returns
            // null for modes outside 0–3 and 5–8.
            if (mode < 5) {
                if (mode == 1) {
                    target = "video_slowp";
                } else {
                    target = "video_resolution";
                }
            } else {
                target = "photo_resolution";
            }
            return settings.getSetItem(target);
        }

        /**
         * 获取录像和拍照时的分辨率设置信息
         *
         * @param mode 模式
         * @return 分辨率字符串
         */
        @Override
        public String getModeResolutionStr(int mode) {
            String target = null;
            String value = null;
            int index = -15;
            switch (mode) {
                case 0:
                case 2:
                case 3:
                    target = "video_resolution";
                    index = state.videoResolution;
                    break;
                case 1:
                    target = "video_slowp";
                    index = state.slowpResolution;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    target = "photo_resolution";
                    index = state.photoResolution;
                    break;

                default:
                    return null;
            }

            // Label for the stored index of the chosen resolution setting.
            value = settings.getSetValue(target, index);

            return value;
        }

        /**
         * 获取录像和拍照时的分辨率设置信息
         *
         * @param mode 当前的模式
         * @return 相应模式下的分辨率信息
         */
        @Override
        public int getModeResolutionValue(int mode) {
            // Modes outside 0–3 and 5–8 return 0, not an error code.
            int index = 0;
            switch (mode) {
                case 0:
                case 2:
                case 3:
                    index = state.videoResolution;
                    break;
                case 1:
                    index = state.slowpResolution;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    index = state.photoResolution;
                    break;
            }
            return index;
        }

        @Override
        public JSONObject getRecordFastTimeInfo() {
            return null;
        }

        @Override
        public String getRecordFastTimeStr() {
            return null;
        }

        @Override
        public int getRecordFastTimeValue() {
            return -15;
        }

        /**
         * 获取延时录像时间设置信息
         *
         * @return json对象
         */
        @Override
        public JSONObject getRecordLapseTimeInfo() {
            return settings.getSetItem("video_delayp");
        }

        /**
         * 获取延时录像时间设置信息
         *
         * @return 当前延时录像时间
         */
        @Override
        public String getRecordLapseTimeStr() {
            return settings.getSetValue("video_delayp", state.recordLapseTime);
        }

        /**
         * 获取延时录像时间设置信息
         *
         * @return 当前延时录像时间
         */
        @Override
        public int getRecordLapseTimeValue() {
            return state.recordLapseTime;
        }

        /**
         * 获取循环录像时间设置信息
         *
         * @return json对象
         */
        @Override
        public JSONObject getRecordLoopTimeInfo() {
            return settings.getSetItem("video_time_length");
        }

        /**
         * 获取循环录像时间设置信息
         *
         * @return 当前循环录像时间
         */
        @Override
        public String getRecordLoopTimeStr() {
            return settings.getSetValue("video_time_length", state.recordLoopTime);
        }

        /**
         * 获取当循环录像时间设置信息
         *
         * @return 当前循环录像时间
         */
        @Override
        public int getRecordLoopTimeValue() {
            return state.recordLoopTime;
        }

        /**
         * 是否开启录音
         *
         * @return 是否开启录音
         */
        @Override
        public int getRecordSoundOnOff() {
            return state.recordSound;
        }

        /**
         * 录像已经进行的时间
         *
         * @return 录像时间
         */
        @Override
        public int getRecordingTime() {
            return state.recordingTime;
        }

        @Override
        public int getRemainImageNum() {
            return -15;
        }

        @Override
        public int getRemainRecordingTime() {
            return -15;
        }

        /**
         * 获取屏幕开关设置
         *
         * @return 屏幕开关设置
         */
        @Override
        public int getScreenSaverValue() {
            return state.screenSaver;
        }

        /**
         * 获得双摄开关
         *
         * @return 双摄开关，不可用时返回 -15
         */
        @Override
        public int getSensorMode() {
            if (state.sensorMode == -1) {
                return -15;
            }

            return state.sensorMode;
        }

        /**
         * 获取设置{@code name} 当前的值
         *
         * @param name 要设置的对象
         * @return 如果获取成功，返回当前设置的值
         * 如果没有找到该对象或输入错误，返回 -7
         */
        @Override
        public int getSetValue(String name) {
            // Names match the keys used by the settings lookup, so getSetValue and setSetValue
            // address the same items. Null, empty or unknown names give -7.
            if (name != null && !"".equals(name)) {
                if ("video_resolution".equals(name)) {
                    return getModeResolutionValue(0);
                }

                if ("record_sound".equals(name)) {
                    return getRecordSoundOnOff();
                } else if ("video_delayp".equals(name)) {
                    return getRecordLapseTimeValue();
                } else if ("video_time_length".equals(name)) {
                    return getRecordLoopTimeValue();
                } else if ("video_slowp".equals(name)) {
                    return getModeResolutionValue(1);
                } else if ("photo_resolution".equals(name)) {
                    return getModeResolutionValue(5);
                } else if ("Time_take_photos".equals(name)) {
                    return getCaptureTimerTimeValue();
                } else if ("Automatically_take_pictures".equals(name)) {
                    return getCaptureAutoTimeValue();
                } else if ("Motion_pictures".equals(name)) {
                    return getCaptureMotionTimeValue();
                } else if ("exposure".equals(name)) {
                    return getExposureValue();
                } else if ("white_balance".equals(name)) {
                    return getWhiteBalanceValue();
                } else if ("wifionoff".equals(name)) {
                    // Reports link readiness rather than a stored device setting.
                    return getWifiOnOff();
                } else if ("Image_rotation".equals(name)) {
                    return getImageRotationOnOff();
                } else if ("light_freq".equals(name)) {
                    return getLightFreqValue();
                } else if ("LED_lights".equals(name)) {
                    return getIndicatedLightOnOff();
                } else if ("screen_switch".equals(name)) {
                    return getScreenSaverValue();
                } else if ("time_water_mark".equals(name)) {
                    return getTimeWaterMarkOnOff();
                } else if ("video_open_ctl".equals(name)) {
                    return getSensorMode();
                }

                return -7;
            }

            return -7;
        }

        /**
         * 获取当前T卡中空闲空间
         *
         * @return 空闲空间
         */
        @Override
        public long getTFCardSizeLeft() {
            return state.tfLeft;
        }

        /**
         * 获取当前T卡中总空间
         *
         * @return 总空间
         */
        @Override
        public long getTFCardSizeTotal() {
            return state.tfTotal;
        }

        /**
         * 当前时间水印开关的状态
         *
         * @return 当前时间水印开关
         */
        @Override
        public int getTimeWaterMarkOnOff() {
            return state.timeWaterMark;
        }

        /**
         * 获取当前白平衡值的设置
         *
         * @return 当前WhiteBalanceValue
         */
        @Override
        public int getWhiteBalanceValue() {
            return state.whiteBalance;
        }

        /**
         * 获取WIFI模块开关状态
         *
         * @return 0 off, 1 on
         */
        @Override
        public int getWifiOnOff() {
            // 1 while link.isDeviceReady() is true, otherwise 0.
            return link.isDeviceReady() ? 1 : 0;
        }

        /**
         * @return 是否正在拍照
         */
        @Override
        public boolean isCapturing() {
            return state.capturing;
        }

        /**
         * @return 是否正在录像
         */
        @Override
        public boolean isRecording() {
            return state.recording;
        }

        /**
         * 是否禁用RTSP视频流
         *
         * @return false 不禁用
         */
        @Override
        public boolean isRtspDisable() {
            return false;
        }

        /**
         * 检测设备是否含有SD卡
         *
         * @return true 有
         * false 没有
         */
        @Override
        public boolean isSDCardExist() {
            // False until the first card reply and again after reply 41051 zeroes the sizes.
            return state.tfTotal > 0;
        }

        /**
         * 启动当前模式下的录像或拍照
         *
         * @return 0 成功
         */
        @Override
        public int launch() {
            if (isRecording() || isCapturing()) {
                return -11;
            }

            long total = getTFCardSizeTotal();
            long left = getTFCardSizeLeft();

            // No card size known gives -13.
            if (total <= 0) {
                return -13;
            }

            // Free space is compared in whole megabytes by integer division. 104857600 bytes is
            // 100 MB and returns -14; 101 MB or more proceeds.
            if (left / 1024 / 1024 <= 100) {
                return -14;
            }

            int mode = state.curMode;
            // Modes 5 and 7 start a capture and toggle the preview. Their captureTime is not set
            // here, so the countdown ticks act on its previous value.
            if (mode == 5 || mode == 7) {
                state.capturing = true;
                link.sendIoCtrl(41016, 1);
                link.togglePreview();
            } else {
                // Modes 6 and 8 take their countdown length from the digits of the auto-time or
                // timer label; the label must contain a digit, or Integer.parseInt throws.
                if (mode == 6) {
                    state.capturing = true;
                    link.sendIoCtrl(41016, 1);

                    String value = getCaptureAutoTimeStr();

                    value = extractDigits(value);

                    state.captureTime = Integer.parseInt(value);

                    Log2.log(TAG, "launch -- capture auto - time:" + state.captureTime);
                } else if (mode == 8) {
                    state.capturing = true;
                    link.sendIoCtrl(41016, 1);

                    String value = getCaptureTimerTimeStr();
                    value = extractDigits(value);
                    state.captureTime = Integer.parseInt(value);

                    Log2.log(TAG, "launch -- capture timer - time:" + state.captureTime);
                } else {
                    if (mode != 0 && mode != 3) {
                        if (mode == 1) {
                            state.recording = true;
                            state.recordingTime = 0;

                            link.sendIoCtrl(41030, 1);

                            Log2.log(TAG, "launch -- record SLOW - start");
                        } else if (mode == 2) {
                            state.recording = true;
                            state.recordingTime = 0;

                            String value = getRecordLoopTimeStr();

                            value = extractDigits(value);

                            // The loop label's digits are multiplied by 60: digits 3 give
                            // recordMaxTime 180, against which tickRecordTimer's per-second count
                            // wraps.
                            state.recordMaxTime = Integer.parseInt(value) * 60;
                            link.sendIoCtrl(41018, 1);

                            Log2.log(TAG, "launch -- record loop - start maxtime:" + state.recordMaxTime);
                        } else {

                            // Mode 4 and any mode outside 0–3 and 5–8 return 0 with nothing
                            // started and no broadcast.
                            return 0;
                        }
                    } else {
                        // Modes 0 and 3 both start with 41018 1.
                        state.recording = true;
                        state.recordingTime = 0;
                        link.sendIoCtrl(41018, 1);

                        Log2.log(TAG, "launch -- record normal/lapse - start");
                    }

                    // Recording paths return here without queuing a record tick. The first tick
                    // comes from scheduleStatusPoll when a 41019 or 41031 reply arrives while
                    // recording is set.
                    sendQuery();
                    return 0;
                }

                sendQuery();

                // Capture paths for modes 5–8 start the countdown tick chain after 1 s.
                handler.sendEmptyMessageDelayed(msgCaptureTick, 1000);
            }
            return 0;
        }

        @Override
        public int reloadStatus() {
            return -15;
        }

        @Override
        public int reqBatteryInfo() {
            return -2;
        }

        /**
         * 请求重置WIFI信息
         *
         * @param ssid   wifi名
         * @param oldPwd wifi旧密码
         * @param newPwd wifi新密码
         * @return 0成功
         */
        @Override
        public int reqResetWifiInfo(String ssid, String oldPwd, String newPwd) {
            // No argument may be null, ssid and newPwd must be non-empty, and newPwd must be at
            // least 8 chars by String.length, counted in UTF-16 units rather than bytes. oldPwd
            // may be empty.
            if (ssid == null || oldPwd == null || newPwd == null ||
                    "".equals(ssid) || "".equals(newPwd) || newPwd.length() < 8) {
                return -1;
            }

            byte[] ssidB;
            byte[] oldPwdB;
            byte[] newPwdB;
            try {
                // Java guarantees UTF-8 support, so the catch below is not reached in practice.
                ssidB = ssid.getBytes("UTF-8");
                oldPwdB = oldPwd.getBytes("UTF-8");
                newPwdB = newPwd.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log2.log(TAG, "reqResetWifiInfo() error!!! ssid:" + ssid);
                e.printStackTrace();
                return -1;
            }
            // WifiResetCodec packs the three byte arrays, and the request goes out as command
            // 41009 on the state's session.
            CtrlRequest req = new CtrlRequest(state.sessionId, 41009,
                    WifiResetCodec.encode(ssidB, oldPwdB, newPwdB), WifiResetCodec.size());
            link.sendIoCtrlMessage(req);

            return 0;
        }

        /**
         * 设备重启
         *
         * @return 0相应成功，其他失败
         */
        @Override
        public int resetDevice() {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            // The matching 41045 reply leads to notifyCardStatus 2 s later through onMessage.
            link.sendIoCtrl(41044, 1);
            return 0;
        }

        /**
         * 设置自动拍照时间
         */
        @Override
        public int setCaptureAutoTimeValue(int time) {
            if (isRecording() || isCapturing()) {
                return -11;
            }

            // The value is passed on unchecked. setSetValue rejects negatives before reaching this
            // method, but direct callers are not checked.
            link.sendIoCtrl(41038, time);
            return 0;
        }

        @Override
        public int setCaptureMotionTimeValue(int time) {
            if (isRecording() || isCapturing()) {
                return -11;
            }

            link.sendIoCtrl(41048, time);
            return 0;
        }

        @Override
        public int setCaptureTimerTimeValue(int time) {
            if (isRecording() || isCapturing()) {
                return -11;
            }

            link.sendIoCtrl(41036, time);
            return 0;
        }

        @Override
        public int setExposureValue(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            link.sendIoCtrl(40969, value);
            return 0;
        }

        @Override
        public int setImageRotationOnOff(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            link.sendIoCtrl(41046, value);
            return 0;
        }

        @Override
        public int setIndicatedLightOnOff(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            link.sendIoCtrl(41042, value);
            return 0;
        }

        @Override
        public int setKeepAliveThreadOpen(boolean flag) {
            return -15;
        }

        /**
         * 设置光源频率
         *
         * @param value 要设置的值
         * @return 0 成功
         */
        @Override
        public int setLightFreqValue(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            link.sendIoCtrl(41040, value);
            return 0;
        }

        /**
         * 设置录像和拍照的分辨率
         *
         * @param mode  模式
         * @param value 要设置的值
         * @return 0 成功
         */
        @Override
        public int setModeResolutionValue(int mode, int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            // Mode picks the command: 0, 2 and 3 use 40961, 1 uses 41034, and 5–8 use 40965. Other
            // modes send nothing yet still return 0.
            switch (mode) {
                case 0:
                case 2:
                case 3:
                    link.sendIoCtrl(40961, value);
                    break;
                case 1:
                    link.sendIoCtrl(41034, value);
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    link.sendIoCtrl(40965, value);
                    break;

            }

            return 0;
        }

        @Override
        public int setRecordFastTimeValue(int time) {
            return -15;
        }

        /**
         * 延时录像时间
         *
         * @param time 要设置的值
         * @return -11 当前处在禁止操作状态，比如录制、摄像等
         * @return 0 操作已完成
         */
        @Override
        public int setRecordLapseTimeValue(int time) {
            if (isRecording() || isCapturing()) {
                return -11;
            }

            link.sendIoCtrl(41028, time);
            return 0;
        }

        /**
         * 循环录像时间
         *
         * @param time 要设置的值
         * @return -11 当前处在禁止操作状态，比如录制、摄像等
         * @return 0 操作已完成
         */
        @Override
        public int setRecordLoopTimeValue(int time) {
            if (isRecording() || isCapturing()) {
                return -11;
            }

            link.sendIoCtrl(40963, time);
            return 0;
        }

        @Override
        public int setRecordSoundOnOff(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            link.sendIoCtrl(40973, value);
            return 0;
        }

        /**
         * 设置屏幕开关
         */
        @Override
        public int setScreenSaverValue(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            link.sendIoCtrl(40993, value);
            return 0;
        }

        /**
         * 设置双摄开关
         *
         * @param value 状态
         * @return 0表示成功
         */
        @Override
        public int setSensorMode(int value) {
            // Only exactly -1 counts as unsupported here, and it is checked before the busy test,
            // so it wins over -11.
            if (state.sensorMode == -1) {
                return -15;
            }

            if (isRecording() || isCapturing()) {
                return -11;
            }

            link.sendIoCtrl(41060, value);
            return 0;
        }

        /**
         * 设置{@code name} 的值为 {@code value}
         *
         * @param name  要设置的对象
         * @param value 要设置为的值
         * @return 未找到该对象或输入错误时返回 -7
         */
        @Override
        public int setSetValue(String name, int value) {
            // Negative values are rejected with -7 alongside null or empty names, so every setter
            // below receives only values of 0 or more.
            if (name == null || "".equals(name) || value < 0) {
                return -7;
            }
            if ("video_resolution".equals(name)) {
                return setModeResolutionValue(0, value);
            }

            if ("record_sound".equals(name)) {
                return setRecordSoundOnOff(value);
            } else if ("video_delayp".equals(name)) {
                return setRecordLapseTimeValue(value);
            } else if ("video_time_length".equals(name)) {
                return setRecordLoopTimeValue(value);
            } else if ("video_slowp".equals(name)) {
                return setModeResolutionValue(1, value);
            } else if ("photo_resolution".equals(name)) {
                return setModeResolutionValue(5, value);
            } else if ("Time_take_photos".equals(name)) {
                return setCaptureTimerTimeValue(value);
            } else if ("Automatically_take_pictures".equals(name)) {
                return setCaptureAutoTimeValue(value);
            } else if ("Motion_pictures".equals(name)) {
                return setCaptureMotionTimeValue(value);
            } else if ("exposure".equals(name)) {
                return setExposureValue(value);
            } else if ("white_balance".equals(name)) {
                return setWhiteBalanceValue(value);
            } else if ("wifionoff".equals(name)) {
                // The value is ignored: any accepted value for wifionoff calls setWifiOff.
                return setWifiOff();
            } else if ("Image_rotation".equals(name)) {
                return setImageRotationOnOff(value);
            } else if ("light_freq".equals(name)) {
                return setLightFreqValue(value);
            } else if ("LED_lights".equals(name)) {
                return setIndicatedLightOnOff(value);
            } else if ("screen_switch".equals(name)) {
                return setScreenSaverValue(value);
            } else if ("time_water_mark".equals(name)) {
                return setTimeWaterMarkOnOff(value);
            } else if ("video_open_ctl".equals(name)) {
                return setSensorMode(value);
            }

            return -7;
        }

        /**
         * 时间水印
         *
         * @param value 时间水印开关
         * @return 0 成功
         */
        @Override
        public int setTimeWaterMarkOnOff(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            link.sendIoCtrl(40989, value);
            return 0;
        }

        @Override
        public int setWhiteBalanceValue(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            link.sendIoCtrl(40967, value);
            return 0;
        }

        @Override
        public int setWifiOff() {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            // Sends 41008 1 regardless of input, after the busy check.
            link.sendIoCtrl(41008, 1);
            return 0;
        }

        /**
         * 同步摄像头时间
         *
         * @return 0 成功
         */
        @Override
        public int syncDeviceTime() {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            // Same command as the internal sync, but refused with -11 while busy.
            syncTime();
            return 0;
        }
    }
}
