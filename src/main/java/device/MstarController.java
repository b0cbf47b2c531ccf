package device;

import android.os.Handler;
import android.os.Message;

import app.camera.AppConfig;
import app.camera.DeviceController;
import app.setting.SetTool;
import devicestate.MstarDeviceState;
import ioctrl.CtrlResponse;
import logging.Log2;

import com.lanterel.api.DVCtrlApi;
import com.lanterel.api.W18Global;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives an MSTAR01 camera. It has no native control channel (sendIoCtrl builds no MSTAR01
 * payload): every command is an HTTP request to the camera, made on a thread of its own, and the
 * answer comes back to the handler, on the looper this object was created on. A change is
 * followed by a status request, and every status answer ends in a broadcast (53000, or 49162
 * after a format). The keep-alive asks for the status every 3 s; the first request left
 * unanswered releases the link.
 *
 * The camera's commands: GET http://192.168.1.1/cgi-bin/cmd?op=OP[&tag=TAG][&value=VALUE]. The
 * answer is plain text (UTF-8), one key=value a line, the first result=N: 0 done, -7 bad argument,
 * -11 busy, -12 idle, -1 failed.
 * <pre>
 * status                 mode=0-7         the device mode, the order of the user_menus_mode_*
 *                                         files (app modes 0-3 and 5-8)
 *                        recording=0|1, capturing=0|1
 *                        time=S           seconds recorded, or the self-timer's seconds left
 *                        battery=0-100 (-1 charging), total=BYTES, free=BYTES
 *                        rtsp=0|1         0 while the camera streams nothing
 *                        op_SETTING=INDEX one line per menu setting: its value index
 * mode value=0-7         switch to that device mode
 * set tag=TAG value=I    change a setting
 * record value=1|0       start / stop recording (stopping writes the file)
 * capture value=1|0      take a photo in the photo mode (burst: its count, self-timer: after its
 *                        delay, auto: one at once and one every interval until value=0)
 * time value=yyyyMMddHHmmss   set the clock
 * format                 erase the card
 * reset                  factory settings; the camera restarts, so the link ends
 * delete value=PATH      delete the card's file at that path
 * </pre>
 */
public class MstarController implements DeviceEventListener {
    private final String TAG = "XFCtrlDao_MSTAR01";
    private static final String CMD_URL = "http://192.168.1.1/cgi-bin/cmd";
    private static final int KEEP_ALIVE_FREQ = 3000;

    private static final int MSG_STATUS = 0x3001;
    private static final int MSG_CHANGED = 0x3002;
    private static final int MSG_FORMATTED = 0x3003;
    private static final int MSG_RESET = 0x3004;
    private static final int MSG_BATTERY = 0x3005;
    private static final int MSG_STATUS_POLL = 0x3006;
    private static final int MSG_LINK_LOST = 0x3007;

    private MstarApiImpl api;
    private MstarDeviceState state;
    private DeviceController transport;
    private SetTool paramTable;
    private Thread keepAlive;
    /**
     * Makes the next status answer broadcast 49162 instead of 53000.
     */
    private boolean formatPending = false;

    /**
     * Sends a command on a thread of its own; its answer comes to the handler as message what.
     * A command the camera does not answer gets no message: the keep-alive finds the lost link.
     */
    private void send(final String query, final int what) {
        Log2.log(TAG, query);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> answer = request(query);
                if (answer != null) {
                    handler.obtainMessage(what, answer).sendToTarget();
                }
            }
        }).start();
    }

    /**
     * One request, on the calling thread; null when the camera does not answer.
     */
    private Map<String, String> request(String query) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.camera(CMD_URL) + "?" + query).openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(5000);
            Map<String, String> answer = new HashMap<>();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
                String line;
                while ((line = in.readLine()) != null) {
                    int eq = line.indexOf('=');
                    if (eq > 0) {
                        answer.put(line.substring(0, eq), line.substring(eq + 1));
                    }
                }
            } finally {
                conn.disconnect();
            }
            return answer;
        } catch (IOException e) {
            Log2.log(TAG, query + " failed: " + e);
            return null;
        }
    }

    private static int number(Map<String, String> answer, String key) {
        String value = answer.get(key);
        return value == null ? -1 : Integer.parseInt(value);
    }

    private void requestStatus() {
        send("op=status", MSG_STATUS);
    }

    /**
     * The device mode counts the eight modes without app mode 4: app modes 5-8 are 4-7.
     */
    private void readStatus(Map<String, String> answer) {
        int mode = number(answer, "mode");
        state.curMode = mode >= 4 ? mode + 1 : mode;
        if (state.curMode >= 5) {
            state.curModeCapture = state.curMode;
        } else {
            state.curModeRecord = state.curMode;
        }
        state.recording = number(answer, "recording") == 1;
        state.capturing = number(answer, "capturing") == 1;
        if (state.recording) {
            state.recordingTime = number(answer, "time");
        } else if (state.capturing) {
            state.captureTime = number(answer, "time");
        }
        state.batteryLevel = number(answer, "battery");
        state.tfTotal = Long.parseLong(answer.get("total"));
        state.tfLeft = Long.parseLong(answer.get("free"));
        state.rtspDisable = number(answer, "rtsp") == 0;
        for (Map.Entry<String, String> entry : answer.entrySet()) {
            if (entry.getKey().startsWith("op_")) {
                state.settings.put(entry.getKey(), Integer.valueOf(entry.getValue()));
            }
        }
        // While something runs, the status is read every second, for the time shown.
        handler.removeMessages(MSG_STATUS_POLL);
        if (state.recording || state.capturing) {
            handler.sendEmptyMessageDelayed(MSG_STATUS_POLL, 1000);
        }
        if (formatPending) {
            formatPending = false;
            sendType(W18Global.W18_TYPE_UPDATE_TFCARD_STATUS);
        } else {
            sendType(W18Global.W18_TYPE_UPDATE_DEVICE_STATUS);
        }
    }

    private void sendType(int type) {
        Log2.log(TAG, "type:" + type);
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        transport.broadcastJsonStr(obj.toString());
    }

    @Override
    public void onMessage(CtrlResponse msg) {
        // The camera sends nothing through the native layer.
        Log2.log(TAG, "msg:" + msg);
    }

    private Handler handler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_STATUS:
                    readStatus((Map<String, String>) msg.obj);
                    break;
                case MSG_CHANGED:
                case MSG_STATUS_POLL:
                    requestStatus();
                    break;
                case MSG_FORMATTED:
                    formatPending = true;
                    requestStatus();
                    break;
                case MSG_RESET:
                    // The broadcast goes out before release(), as the other families do.
                    sendType(W18Global.W18_TYPE_RESET_SUCCESS);
                    transport.release();
                    break;
                case MSG_BATTERY:
                    state.batteryLevel = number((Map<String, String>) msg.obj, "battery");
                    sendType(W18Global.W18_TYPE_GET_BATTERY);
                    break;
                case MSG_LINK_LOST:
                    // For MSTAR01, release() broadcasts the lost link (0x2004, 8196) itself.
                    transport.release();
                    break;
            }
        }
    };

    /**
     * Opens the keep-alive and reads the camera's state; the answer ends in the 53000 broadcast.
     */
    @Override
    public void start() {
        Log2.log(TAG);
        api.setKeepAliveThreadOpen(true);
        requestStatus();
    }

    private class MstarApiImpl implements DVCtrlApi {
        private boolean isBusy() {
            return isRecording() || isCapturing();
        }

        private String resolutionTag(int mode) {
            switch (mode) {
                case 1:
                    return "op_slow_resolution";
                case 0:
                case 2:
                case 3:
                    return "op_video_resolution";
                case 5:
                case 6:
                case 7:
                case 8:
                    return "op_photo_resolution";
                default:
                    return null;
            }
        }

        private String valueStr(String tag) {
            return paramTable.getSetValue(tag, getSetValue(tag));
        }

        private int set(String tag, int value) {
            if (isBusy()) {
                return -11;
            }
            try {
                send("op=set&tag=" + URLEncoder.encode(tag, "UTF-8") + "&value=" + value, MSG_CHANGED);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return 0;
        }

        @Override
        public int launch() {
            if (isBusy()) {
                return -11;
            }
            if (state.tfTotal <= 0) {
                return -13;
            }
            // At least 101 MB free, as the other families ask.
            if (state.tfLeft / 1024 / 1024 <= 100) {
                return -14;
            }
            send((state.curMode < 5 ? "op=record" : "op=capture") + "&value=1", MSG_CHANGED);
            return 0;
        }

        @Override
        public int reloadStatus() {
            return -15;
        }

        @Override
        public int setKeepAliveThreadOpen(boolean isOpen) {
            if (isOpen && keepAlive == null) {
                keepAlive = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A request the camera leaves unanswered means the link is lost.
                        while (true) {
                            try {
                                Thread.sleep(KEEP_ALIVE_FREQ);
                            } catch (InterruptedException e) {
                                return;
                            }
                            if (request("op=status") == null) {
                                if (!Thread.currentThread().isInterrupted()) {
                                    handler.sendEmptyMessage(MSG_LINK_LOST);
                                }
                                return;
                            }
                        }
                    }
                });
                keepAlive.start();
            } else if (!isOpen && keepAlive != null) {
                keepAlive.interrupt();
                keepAlive = null;
            }
            return 0;
        }

        @Override
        public boolean isRtspDisable() {
            return state.rtspDisable;
        }

        /**
         * Modes 5, 7 and 8 end on their own; only recording and auto capture can be stopped.
         */
        @Override
        public int abort() {
            if (!isBusy()) {
                return -12;
            }
            if (isCapturing() && state.curMode != 6) {
                return -11;
            }
            send((isRecording() ? "op=record" : "op=capture") + "&value=0", MSG_CHANGED);
            return 0;
        }

        @Override
        public int getBatteryInfo() {
            return state.batteryLevel;
        }

        /**
         * The level comes with the status; 49164 follows.
         */
        @Override
        public int reqBatteryInfo() {
            send("op=status", MSG_BATTERY);
            return 0;
        }

        @Override
        public int formatDeviceCard() {
            if (isBusy()) {
                return -11;
            }
            send("op=format", MSG_FORMATTED);
            return 0;
        }

        @Override
        public int syncDeviceTime() {
            if (isBusy()) {
                return -11;
            }
            send("op=time&value=" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()), MSG_CHANGED);
            return 0;
        }

        @Override
        public JSONObject getCaptureTimerTimeInfo() {
            return paramTable.getSetItem("op_timer_delay");
        }

        @Override
        public int getCaptureTimerTimeValue() {
            return getSetValue("op_timer_delay");
        }

        @Override
        public String getCaptureTimerTimeStr() {
            return valueStr("op_timer_delay");
        }

        @Override
        public int setCaptureTimerTimeValue(int value) {
            return set("op_timer_delay", value);
        }

        @Override
        public JSONObject getCaptureAutoTimeInfo() {
            return paramTable.getSetItem("op_auto_interval");
        }

        @Override
        public int getCaptureAutoTimeValue() {
            return getSetValue("op_auto_interval");
        }

        @Override
        public String getCaptureAutoTimeStr() {
            return valueStr("op_auto_interval");
        }

        @Override
        public int setCaptureAutoTimeValue(int value) {
            return set("op_auto_interval", value);
        }

        @Override
        public JSONObject getCaptureMotionTimeInfo() {
            return paramTable.getSetItem("op_burst_count");
        }

        @Override
        public int getCaptureMotionTimeValue() {
            return getSetValue("op_burst_count");
        }

        @Override
        public String getCaptureMotionTimeStr() {
            return valueStr("op_burst_count");
        }

        @Override
        public int setCaptureMotionTimeValue(int value) {
            return set("op_burst_count", value);
        }

        @Override
        public JSONObject getRecordFastTimeInfo() {
            return null;
        }

        @Override
        public int getRecordFastTimeValue() {
            return -15;
        }

        @Override
        public String getRecordFastTimeStr() {
            return null;
        }

        @Override
        public int setRecordFastTimeValue(int value) {
            return -15;
        }

        @Override
        public JSONObject getRecordLapseTimeInfo() {
            return paramTable.getSetItem("op_lapse_interval");
        }

        @Override
        public int getRecordLapseTimeValue() {
            return getSetValue("op_lapse_interval");
        }

        @Override
        public String getRecordLapseTimeStr() {
            return valueStr("op_lapse_interval");
        }

        @Override
        public int setRecordLapseTimeValue(int value) {
            return set("op_lapse_interval", value);
        }

        @Override
        public JSONObject getRecordLoopTimeInfo() {
            return paramTable.getSetItem("op_loop_length");
        }

        @Override
        public int getRecordLoopTimeValue() {
            return getSetValue("op_loop_length");
        }

        @Override
        public String getRecordLoopTimeStr() {
            return valueStr("op_loop_length");
        }

        @Override
        public int setRecordLoopTimeValue(int value) {
            return set("op_loop_length", value);
        }

        @Override
        public JSONObject getModeResolutionInfo(int mode) {
            return paramTable.getSetItem(resolutionTag(mode));
        }

        @Override
        public int getModeResolutionValue(int mode) {
            return getSetValue(resolutionTag(mode));
        }

        @Override
        public String getModeResolutionStr(int mode) {
            return valueStr(resolutionTag(mode));
        }

        @Override
        public int setModeResolutionValue(int mode, int value) {
            return set(resolutionTag(mode), value);
        }

        @Override
        public int getExposureValue() {
            return -15;
        }

        @Override
        public int setExposureValue(int value) {
            return -15;
        }

        @Override
        public int getWhiteBalanceValue() {
            return getSetValue("op_white_balance");
        }

        @Override
        public int setWhiteBalanceValue(int value) {
            return set("op_white_balance", value);
        }

        @Override
        public int getLightFreqValue() {
            return -15;
        }

        @Override
        public int setLightFreqValue(int value) {
            return -15;
        }

        @Override
        public int getScreenSaverValue() {
            return -15;
        }

        @Override
        public int setScreenSaverValue(int value) {
            return -15;
        }

        @Override
        public int changeCam() {
            return -15;
        }

        @Override
        public int getWifiOnOff() {
            return -15;
        }

        @Override
        public int setWifiOff() {
            return -15;
        }

        @Override
        public int getCurModeRecord() {
            return state.curModeRecord;
        }

        @Override
        public int getCurModeCapture() {
            return state.curModeCapture;
        }

        @Override
        public int getCurMode() {
            return state.curMode;
        }

        @Override
        public int changeMode(int mode) {
            if (isBusy()) {
                return -11;
            } else if (mode == state.curMode) {
                sendType(W18Global.W18_TYPE_UPDATE_DEVICE_STATUS);
            } else {
                send("op=mode&value=" + (mode >= 5 ? mode - 1 : mode), MSG_CHANGED);
            }
            return 0;
        }

        @Override
        public boolean isRecording() {
            return state.recording;
        }

        @Override
        public boolean isCapturing() {
            return state.capturing;
        }

        @Override
        public boolean isSDCardExist() {
            return state.tfTotal > 0;
        }

        @Override
        public long getTFCardSizeLeft() {
            return state.tfLeft;
        }

        @Override
        public long getTFCardSizeTotal() {
            return state.tfTotal;
        }

        @Override
        public int setSensorMode(int value) {
            return -15;
        }

        @Override
        public int getSensorMode() {
            return -15;
        }

        /**
         * The value index of a setting the camera reported, -7 for any other tag.
         */
        @Override
        public int getSetValue(String tag) {
            Integer value = state.settings.get(tag);
            return value == null ? -7 : value;
        }

        /**
         * The setting menu's actions are done by value 1: op_time syncs the clock, op_format
         * formats, op_system_reset resets. Any other value of theirs is set like a setting.
         */
        @Override
        public int setSetValue(String tag, int value) {
            if (tag == null || "".equals(tag) || value < 0) {
                return -7;
            }
            if (value == 1 && tag.equals(W18Global.W18_SET_SPEC_TAG_MSTAR01_SYNCTIME)) {
                return syncDeviceTime();
            } else if (value == 1 && tag.equals(W18Global.W18_SET_SPEC_TAG_MSTAR01_FORMAT)) {
                return formatDeviceCard();
            } else if (value == 1 && tag.equals(W18Global.W18_SET_SPEC_TAG_MSTAR01_RESET)) {
                return resetDevice();
            }
            return set(tag, value);
        }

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
        public int getIndicatedLightOnOff() {
            return -15;
        }

        @Override
        public int setIndicatedLightOnOff(int value) {
            return -15;
        }

        @Override
        public int getRecordSoundOnOff() {
            return getSetValue("op_record_sound");
        }

        @Override
        public int setRecordSoundOnOff(int value) {
            return set("op_record_sound", value);
        }

        /**
         * Waits for the camera's answer, so a file list read next no longer holds the file. The
         * request runs on a thread of its own, not on the caller's.
         */
        @Override
        public int deleteDevFile(String fileUrl) {
            try {
                final String query = "op=delete&value=" + URLEncoder.encode(new URL(fileUrl).getPath(), "UTF-8");
                FutureTask<Map<String, String>> task = new FutureTask<>(new Callable<Map<String, String>>() {
                    @Override
                    public Map<String, String> call() {
                        return request(query);
                    }
                });
                new Thread(task).start();
                Map<String, String> answer = task.get();
                return answer == null ? -1 : number(answer, "result");
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
        }

        @Override
        public int getRemainImageNum() {
            return -15;
        }

        @Override
        public int getRemainRecordingTime() {
            return -15;
        }

        @Override
        public int getRecordingTime() {
            return state.recordingTime;
        }

        @Override
        public float getCaptureTime() {
            return state.captureTime;
        }

        /**
         * 49163 follows the camera's answer, and the link is released.
         */
        @Override
        public int resetDevice() {
            if (isBusy()) {
                return -11;
            }
            send("op=reset", MSG_RESET);
            return 0;
        }

        @Override
        public int reqResetWifiInfo(String newSSID, String newPwd, String pwdKey) {
            return -15;
        }
    }

    public MstarController(DeviceController transport) {
        Log2.log(TAG);
        // The transport's device must be an MstarDeviceState.
        this.state = (MstarDeviceState) transport.device;
        this.transport = transport;
        this.paramTable = transport.paramHelper;
        this.api = new MstarApiImpl();
        this.state.setCtrlApi(api);
    }
}
