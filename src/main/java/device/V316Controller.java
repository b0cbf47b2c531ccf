/*
 * Connects a DVCtrlApi caller to one camera. API calls become numbered control requests sent
 * through the DeviceController. Device replies arrive in onMessage, are parsed into the shared
 * V316DeviceState, and changes are announced as broadcast JSON type codes. The inner DeviceApiImpl
 * reads that same state and refuses most commands with -11 while a recording, capture or mode
 * switch is under way. Delayed follow-ups (status polls, end-of-action cleanup, capacity re-reads,
 * transport release) run through one Handler keyed by the MSG_ constants. App mode numbers of 5
 * and above are one lower in device numbering and are converted where they cross to or from the
 * device.
 */
package device;

import android.os.Handler;
import android.os.Message;

import app.camera.BatteryInfo;
import app.camera.ByteReader;
import app.camera.CapacityInfo;
import app.camera.CtrlRequestHeader;
import app.camera.DeviceController;
import app.camera.ModeInfo;
import app.camera.V316ModeRequestBuilder;
import app.camera.ModeResponse;
import app.camera.ParamRequestBuilder;
import app.camera.ParamSetBuilder;
import app.camera.StateResponse;
import app.camera.TimeRequestBuilder;
import ioctrl.CtrlRequest;
import ioctrl.CtrlResponse;
import app.setting.SetTool;
import devicestate.DeviceState;
import devicestate.V316DeviceState;
import logging.Log2;

import com.lanterel.api.DVCtrlApi;
import com.lanterel.api.W18Global;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one camera over the transport. It turns DVCtrlApi calls into control requests, folds
 * replies from onMessage into the shared state, and announces changes by broadcasting JSON
 * type codes (53000 for a status refresh). Start-up collects five replies before the first
 * refresh.
 */
public class V316Controller implements DeviceEventListener {
    private final String TAG = "XFCtrlDao_V316";
    /**
     * The single DeviceApiImpl, built in the constructor and registered on the state object so
     * callers reach the controller through it.
     */
    private DeviceApiImpl api;
    /**
     * True from the moment abort sends the stop for mode 6 until clearCaptureFlags runs in mode 6
     * or a card/state reset clears it; while true, a second abort returns -11 instead of sending
     * another stop.
     */
    private boolean captureStopping = false;
    /**
     * Set when abort sends the stop for modes 0-3; cleared by resetRecordState or by the reset
     * paths in handleStateChanged and the 41051 case.
     */
    private boolean recordStopping = false;
    /**
     * Guards against overlapping mode switches: changeMode, launch and the mode-bound setters
     * return -11 while it is true.
     */
    private boolean modeChanging = false;

    //-------------------------------------------------------------------------
    private void changeModeTo(int mode) {
        Log2.log(TAG);
        // Only MSG_RESOLUTION_CLEAR resets this, and that message is posted only by
        // handleResolutionResp outside start-up, so the flag stays up until a resolution reply
        // arrives.
        modeChanging = true;
        // Converts app numbering to device numbering: app 6 is sent as 5, app 8 as 7, while app
        // 0-3 go through unchanged.
        int correctMode = mode;
        if (correctMode >= 5) {
            correctMode = correctMode - 1;
        }
        CtrlRequest request = new CtrlRequest(state.sessionId, 1613,
                V316ModeRequestBuilder.encode(correctMode),
                V316ModeRequestBuilder.size());
        transport.sendIoCtrlMessage(request);
    }

    /**
     * Shared with DeviceApiImpl: reply handlers write it and the API getters and guards read it,
     * so field changes here are visible to callers immediately.
     */
    private V316DeviceState state;
    private DeviceController transport;
    /**
     * Supplies the per-mode JSON setting tables; findSysConfigIndex indexes it by device mode and
     * treats entry 8 as the system table.
     */
    private SetTool paramTable;
    /**
     * Set by setSetValue for a system-table write; the next 1616 reply then re-reads the system
     * config instead of the mode parameters, and clears the flag.
     */
    private boolean sysConfigPending = false;

    //-----------------------------------
    private void requestStopDevice() {
        // Broadcasts the reset type before releasing, so listeners are told while the transport is
        // still up; this runs 2 s after a 1809 reply via MSG_STATE_SYNC.
        sendTypeCommand(W18Global.W18_TYPE_RESET_SUCCESS);
        transport.release();
    }

    private void clearCaptureFlags() {
        // Runs after an action ends: drops the capturing flag, releases the mode-6 stop latch only
        // when still in mode 6, and broadcasts a status refresh.
        if (state.capturing) {
            state.capturing = false;
        }
        if (state.curMode == 6) {
            captureStopping = false;
        }
        sendStatusRequest();
    }

    private void requestBatteryInfo() {
        Log2.log(TAG, "");
        // Bare request with no payload; getBatteryInfo returns the last level stored by
        // handleBatteryResp, not the result of this call.
        CtrlRequest req = new CtrlRequest(state.sessionId, 1845, null, 0);
        transport.sendIoCtrlMessage(req);
    }

    /**
     * When set, the next capacity reply outside start-up broadcasts a TF-card status update
     * instead of a general status refresh, and clears the flag.
     */
    private boolean statusReplyPending = false;

    //-----------------------------------
    private void handleResolutionResp(CtrlResponse msg) {
        Log2.log(TAG);
        // Each entry in the payload is 8 bytes: a short value at offset 8*i and its slot index at
        // 8*i+4, so entry 2 reads bytes 16 and 20.
        ModeResponse res = new ModeResponse(msg.getPayload());
        // The table is replaced, not merged, and sized by the reply's count, so a slot index must
        // be below count to be stored.
        state.modeParams = new int[res.count];
        for (int i = 0; i < res.count; ++i) {
            int value = ByteReader.readShort(res.data, 8 * i);
            int index = ByteReader.readShort(res.data, 8 * i + 4);
            // Out-of-range indices are skipped rather than growing the array; such slots keep
            // their default of 0.
            if (index >= 0 && index < state.modeParams.length) {
                state.modeParams[index] = value;
            }
            Log2.log(TAG, "mode = " + res.mode + " i = " + i + " value = " + value + " index = " + index);
        }
        // During start-up this reply only marks one of the five readiness flags; afterwards it
        // ends a mode switch 200 ms later and refreshes listeners at once.
        if (started) {
            resolutionReady = true;
            checkAllReady();
        } else {
            handler.sendEmptyMessageDelayed(MSG_RESOLUTION_CLEAR, 200);
            sendStatusRequest();
        }
    }

    private void requestCapacity() {
        Log2.log(TAG, "");
        // Bare request; a capacity result comes back through handleCapacityResp, which converts
        // megabytes to bytes.
        CtrlRequest req = new CtrlRequest(state.sessionId, 1636, null, 0);
        transport.sendIoCtrlMessage(req);
    }

    private void requestSysConfig() {
        Log2.log(TAG);
        // Parameter group 8 is the same index findSysConfigIndex uses for the system table.
        CtrlRequest req = new CtrlRequest(
                state.sessionId, 1619,
                ParamRequestBuilder.build(8),
                CtrlRequestHeader.size());
        transport.sendIoCtrlMessage(req);
    }

    private void checkRecordingState() {
        if (state.recording) {

        }
    }

    //-----------------------------------
    private void requestSwitchStatus() {
        Log2.log(TAG, "");
        // Shared by the poll, action-done and record-check handler messages.
        transport.sendIoCtrl(1607, 0);
    }

    private void resetRecordState() {
        // Clears both the recording flag and its stop latch together so a later launch or abort
        // sees an idle device.
        state.recording = false;
        recordStopping = false;
        sendStatusRequest();
    }

    private void scheduleStatusPoll() {
        Log2.log(TAG);
        // Always schedules a switch-status poll; only in mode 6 with a stop in flight does it also
        // schedule the capture cleanup a second later.
        handler.sendEmptyMessageDelayed(MSG_STATE_POLL, 500);
        if (state.curMode == 6 && captureStopping) {
            handler.sendEmptyMessageDelayed(MSG_ACTION_DONE, 1000);
        }
    }

    private void handleSysConfigResp(CtrlResponse msg) {
        Log2.log(TAG);
        ModeResponse res = new ModeResponse(msg.getPayload());
        // Parsed with the same 8-byte entry layout as handleResolutionResp, replacing the whole
        // system table.
        state.sysConfig = new int[res.count];
        Log2.log(TAG, "respSysConfig mode: " + res.mode + "dataResp.count:" + res.count);
        for (int i = 0; i < res.count; ++i) {
            int value = ByteReader.readShort(res.data, 8 * i);
            int index = ByteReader.readShort(res.data, 8 * i + 4);
            if (index >= 0 && index < state.sysConfig.length) {
                state.sysConfig[index] = value;
            }
            Log2.log(TAG, "i = " + i + " value = " + value + " index = " + index);
        }
        // Example: with the wireless tag found at position 3 of the system table the search
        // returns 103, which the next step reduces to slot 3.
        int indexInTable = findSysConfigIndex("ml_device_wireless");
        Log2.log(TAG, "indexWifi = " + indexInTable);

        // indices above 100 point into the system table
        if (indexInTable > 100) {
            indexInTable = indexInTable - 100;
        }

        // Slot 0 is never forced, and a -1 (not found) or a slot past the table leaves the table
        // as received; otherwise the slot is set to 1.
        if (indexInTable > 0 && state.sysConfig.length > indexInTable) {
            state.sysConfig[indexInTable] = 1;
        }

        if (started) {
            sysConfigReady = true;
            checkAllReady();
        } else {
            sendStatusRequest();
        }
    }

    private void handleCapacityResp(CtrlResponse msg) {
        Log2.log(TAG);
        CapacityInfo cap = new CapacityInfo(msg.getPayload());
        Log2.log(TAG, "capacity:" + cap.toString());
        // Sizes arrive in megabytes and are stored in bytes as longs; 30000 MB becomes
        // 31457280000, beyond int range.
        long total = cap.totalMb;
        long left = cap.leftMb;
        state.tfTotal = total * 1048576L;
        state.tfLeft = left * 1048576L;
        Log2.log(TAG, "total:" + state.tfTotal + " left:" + state.tfLeft);
        if (started) {
            capacityReady = true;
            checkAllReady();
        } else {
            // Outside start-up, a pending card event turns this reply into a TF-card notice;
            // otherwise listeners get a general refresh.
            if (statusReplyPending) {
                statusReplyPending = false;
                sendTypeCommand(W18Global.W18_TYPE_UPDATE_TFCARD_STATUS);
            } else {
                sendStatusRequest();
            }
        }
    }

    private boolean started = false;
    private boolean capacityReady = false;
    private boolean modeReady = false;
    private boolean modeInfoReady = false;
    private boolean sysConfigReady = false;
    private boolean resolutionReady = false;
    private static final int MSG_ACTION_DONE = 0x3001;
    private static final int MSG_STATE_POLL = 0x3005;
    private static final int MSG_STATE_SYNC = 0x3006;
    private static final int MSG_STATE_CHECK = 0x3007;
    private static final int MSG_STATE_RESET = 0x3008;
    private static final int MSG_CAPACITY_REQ = 0x3009;
    private static final int MSG_RESOLUTION_CLEAR = 0x300A;

    /**
     * A failed put is only logged; the broadcast is still sent with whatever the object holds.
     */
    private void sendTypeCommand(int type) {
        Log2.log(TAG);
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        transport.broadcastJsonStr(obj.toString());
    }

    //-----------------------------------
    private void onModeReady() {
        Log2.log(TAG);
        // Counts as the mode-info readiness step during start-up; otherwise a plain refresh.
        if (started) {
            modeInfoReady = true;
            checkAllReady();
        } else {
            sendStatusRequest();
        }
    }

    private void checkAllReady() {
        // Called only by the capacity, system-config, resolution and mode-info handlers; a mode
        // reply alone sets its flag but waits for one of those to trigger the check.
        if (started) {
            if (capacityReady && modeInfoReady && modeReady && sysConfigReady && resolutionReady) {
                // Clearing started ends the start-up phase, so every later reply takes its
                // non-start-up branch and this refresh is sent once.
                started = false;
                sendStatusRequest();
            }
        }
    }

    //-----------------------------------
    private void sendStatusRequest() {
        Log2.log(TAG);
        // Builds the same message as sendTypeCommand with the fixed device-status type.
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", W18Global.W18_TYPE_UPDATE_DEVICE_STATUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        transport.broadcastJsonStr(obj.toString());
    }

    private void handleModeResp(CtrlResponse msg) {
        Log2.log(TAG, "");
        ModeInfo modRes = new ModeInfo(msg.getPayload());
        Log2.log(TAG, "respGetMode: \n[" + modRes.toString() + "]");
        int resMode = modRes.mode;
        // The reply is in device numbering, so 4 and above are shifted up by one to app numbering
        // (device 4 becomes app 5). Smaller values are the same in both.
        state.curMode = resMode >= 4 ? resMode + 1 : resMode;
        // App modes 5 and above are remembered as the last capture mode, lower ones as the last
        // record mode.
        if (state.curMode >= 5) {
            state.curModeCapture = state.curMode;
        } else {
            state.curModeRecord = state.curMode;
        }

        // Unlike the other readiness handlers, this does not call checkAllReady.
        if (started) {
            modeReady = true;
        }

        // Passes the device-numbered mode straight through, since requestMode expects device
        // numbering.
        requestMode(resMode);
    }

    private void requestMode(int mode) {
        Log2.log(TAG);
        // Sends the device-numbered mode; callers holding an app mode must subtract one for 5 and
        // above first.
        CtrlRequest request = new CtrlRequest(state.sessionId, 1617,
                ParamRequestBuilder.build(mode), CtrlRequestHeader.size());
        transport.sendIoCtrlMessage(request);
    }

    //-------------------------------------------------------------------------
    private int findSysConfigIndex(String tag) {
        // Returns the tag's position in the current mode's table (0 and up), 100 plus its position
        // in the system table, or -1 when absent or the tables are missing.
        int indexInTable = -1;
        JSONArray docArr = paramTable.getSetList();
        // Converts the app mode to the table index: app mode 6 reads table 5.
        int realModeIdx = state.curMode >= 5 ? state.curMode - 1 : state.curMode;
        if (state != null && docArr != null && docArr.length() > realModeIdx) {
            try {
                JSONArray itemArr = (JSONArray) docArr.get(realModeIdx);
                int itemCount = itemArr.length();
                for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                    JSONObject obj = (JSONObject) itemArr.get(itemIndex);
                    // The first matching entry wins; an entry without a tag makes getString throw,
                    // which ends the search in the catch below.
                    if (obj.getString("tag").equals(tag)) {
                        indexInTable = itemIndex;
                        break;
                    }
                }

                // not found in the mode table: look in the system table, offset by 100
                if (indexInTable < 0) {
                    // The system table is only searched when the list has at least nine entries.
                    if (docArr.length() > 8) {
                        itemArr = (JSONArray) docArr.get(8);
                        itemCount = itemArr.length();
                        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                            JSONObject obj = (JSONObject) itemArr.get(itemIndex);
                            if (obj.getString("tag").equals(tag)) {
                                indexInTable = 100 + itemIndex;
                                break;
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                // A JSON failure is logged and the position found so far, or -1, is returned.
                e.printStackTrace();
            }
        }
        return indexInTable;
    }

    private void handleBatteryResp(CtrlResponse msg) {
        Log2.log(TAG);
        // Stores the level and then tells listeners through a battery broadcast.
        BatteryInfo infoBatt = new BatteryInfo(msg.getPayload());
        Log2.log(TAG, "battery info:" + infoBatt.toString());
        state.batteryLevel = infoBatt.level;
        Log2.log(TAG, "battery:" + state.batteryLevel);
        sendTypeCommand(W18Global.W18_TYPE_GET_BATTERY);
    }

    //-----------------------------------
    private String extractNumber(String str) {
        // Keeps only ASCII digits (48-57) and dots after trimming: "0.5 s" gives "0.5", "10 sec"
        // gives "10"; returns an empty string when there are no digits and null for null or empty
        // input.
        if (str != null && str.length() > 0) {
            str = str.trim();
            String tmp = "";
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) >= 48 && str.charAt(i) <= 57 || str.charAt(i) == '.') {
                    tmp += str.charAt(i);
                }
            }
            return tmp;
        }
        return null;
    }

    private void handleStateChanged(CtrlResponse msg) {
        Log2.log(TAG);
        StateResponse res = new StateResponse(msg.getPayload());
        Log2.log(TAG, "state = " + res.state + "value = " + res.value);
        int resState = res.state;
        // State 1 with value 0 zeroes the card sizes, ends any local recording or capture, and
        // polls the switch status after 3 s with the card notice pending.
        if (resState == 1 && res.value == 0) {
            state.tfLeft = 0;
            state.tfTotal = 0;
            if (state.recording || state.capturing) {
                recordStopping = false;
                captureStopping = false;
                state.recording = false;
                state.capturing = false;
                handler.sendEmptyMessageDelayed(MSG_STATE_RESET, 100);
            }
            statusReplyPending = true;
            // The 100 ms refresh above is only scheduled when an action was interrupted; this poll
            // is always scheduled on this path.
            handler.sendEmptyMessageDelayed(MSG_STATE_POLL, 3000);
            return;
        }
        // State 0 with value 0 only arms the card notice and polls after 2 s, without touching the
        // sizes.
        if (resState == 0 && res.value == 0) {
            statusReplyPending = true;
            handler.sendEmptyMessageDelayed(MSG_STATE_POLL, 2000);
            return;
        }
        // state per current mode
        int curMode = state.curMode;
        // In modes 5 and 7 only state 4 matters; it schedules the action-done cleanup 200 ms
        // later.
        if (curMode == 5) {
            if (resState == 4) {
                handler.sendEmptyMessageDelayed(MSG_ACTION_DONE, 200);
            }
            return;
        } else if (curMode == 6) {
            // In mode 6, state 8 carries the remaining interval: it is stored, preview toggles
            // when it reaches 1 or less, and listeners refresh.
            if (resState == 8) {
                state.captureTime = res.value;
                if (state.captureTime <= 1) {
                    transport.togglePreview();
                }
                sendStatusRequest();
            }
            // State 4 with the interval at 1 or less toggles preview and falls through to the
            // final refresh; any other combination stops here.
            if (res.state != 4 || !(state.captureTime <= 1)) {
                return;
            }
            transport.togglePreview();
        } else if (curMode == 7) {
            if (resState == 4) {
                handler.sendEmptyMessageDelayed(MSG_ACTION_DONE, 200);
                return;
            }
            return;
        } else if (curMode == 8) {
            // In mode 8, state 4 ends the countdown with a preview toggle and cleanup; state 8
            // stores the remaining count and reaches the final refresh.
            if (resState == 4) {
                transport.togglePreview();
                handler.sendEmptyMessageDelayed(MSG_ACTION_DONE, 200);
                return;
            }
            if (resState != 8) {
                return;
            }
            state.captureTime = res.value;
        } else if (curMode == 0 || curMode == 1 || curMode == 2 || curMode == 3) {
            if (resState == 6) {
                // For loop recording with recordMaxTime 180 (a 3-minute label), preview toggles
                // when the reported time reaches 179.
                state.recordingTime = res.value;
                // loop recording reached its last second
                if (curMode == 2 && state.recordingTime == state.recordMaxTime - 1) {
                    transport.togglePreview();
                }
                sendStatusRequest();
            }
            // State 5 ends a recording: preview toggles and 200 ms later the switch status is
            // polled and record flags reset.
            if (res.state == 5) {
                transport.togglePreview();
                handler.sendEmptyMessageDelayed(MSG_STATE_CHECK, 200);
            }
            return;
        } else {
            // Mode 4 and any unlisted mode ignore state reports.
            return;
        }
        // Reached only from modes 6 and 8 after the checks above.
        sendStatusRequest();
    }

    private void handleAck(CtrlResponse msg) {
        Log2.log(TAG);
        // Schedules a capacity re-read 100 ms later instead of reading anything from this reply.
        handler.sendEmptyMessageDelayed(MSG_CAPACITY_REQ, 100);
    }

    @Override
    public void onMessage(CtrlResponse msg) {
        Log2.log(TAG, "msg:" + msg);
        // Unlisted message types are ignored; each case either parses its payload or schedules
        // delayed work.
        switch (msg.getMsgType()) {
            case 1600:
                onModeReady();
                break;
            case 1606:
                // Arms the card notice so the capacity reply that follows the poll broadcasts
                // TF-card status.
                statusReplyPending = true;
                handler.sendEmptyMessageDelayed(MSG_STATE_POLL, 2000);
                break;
            case 1608:
                handleCapacityResp(msg);
                break;
            case 1614:
                handleAck(msg);
                break;
            case 1616: {
                // A pending system-config write redirects this reply to a system-table read;
                // otherwise the current mode's parameters are re-read in device numbering.
                if (sysConfigPending) {
                    requestSysConfig();
                    sysConfigPending = false;
                    break;
                }
                int curMode = this.state.curMode;
                requestMode(curMode >= 5 ? curMode - 1 : curMode);
                break;
            }
            case 1618:
                handleResolutionResp(msg);
                break;
            case 1620:
                handleSysConfigResp(msg);
                break;
            case 1633:
                scheduleStatusPoll();
                break;
            case 1635:
            // Both types reach the same handler.
            case 41031:
                checkRecordingState();
                break;
            case 1637:
                handleModeResp(msg);
                break;
            case 1638:
                handleStateChanged(msg);
                break;
            case 1809:
                // Schedules the broadcast-and-release of requestStopDevice 2 s later.
                handler.sendEmptyMessageDelayed(MSG_STATE_SYNC, 2000);
                break;
            case 1846:
                handleBatteryResp(msg);
                break;
            case 41051: {
                // reset state
                DeviceState state = this.state;
                state.tfLeft = 0L;
                state.tfTotal = 0L;
                if (state.recording || state.capturing) {
                    recordStopping = false;
                    captureStopping = false;
                    state.recording = false;
                    state.capturing = false;
                    handler.sendEmptyMessageDelayed(MSG_STATE_RESET, 100);
                }
                statusReplyPending = true;
                handler.sendEmptyMessageDelayed(MSG_STATE_POLL, 2000);
                break;
            }
        }
    }

    /**
     * The no-argument Handler runs messages on the looper of the thread that builds this
     * controller, so all delayed work is serialised on it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Ends a capture: polls switch status, then clears the capture flags and
                // refreshes.
                case MSG_ACTION_DONE:
                    requestSwitchStatus();
                    clearCaptureFlags();
                    break;
                case MSG_STATE_POLL:
                    requestSwitchStatus();
                    break;
                case MSG_STATE_SYNC:
                    requestStopDevice();
                    break;
                case MSG_STATE_CHECK:
                    requestSwitchStatus();
                    resetRecordState();
                    break;
                case MSG_STATE_RESET:
                    sendStatusRequest();
                    break;
                case MSG_CAPACITY_REQ:
                    requestCapacity();
                    break;
                case MSG_RESOLUTION_CLEAR:
                    modeChanging = false;
                    break;
            }

        }
    };

    //-------------------------------------------------------------------------

    @Override
    public void start() {
        Log2.log(TAG);
        // started and the five cleared flags must be set before the requests go out, so that the
        // replies take their start-up branches.
        started = true;
        capacityReady = false;
        modeReady = false;
        modeInfoReady = false;
        sysConfigReady = false;
        resolutionReady = false;
        // Four requests start the cycle; the readiness flags fill from the replies and
        // checkAllReady sends the first refresh once all five are set.
        requestCapacity();
        requestSwitchStatus();
        sendTimeSync();
        requestSysConfig();
    }


    /**
     * Implements the caller-facing API over the shared state; commands generally return 0 once
     * sent, not once the device confirms.
     */
    private class DeviceApiImpl implements DVCtrlApi {
        @Override
        public int abort() {
            // Returns -12 when nothing is running, -11 when a stop is already in flight or the
            // mode is 5, 7 or 8, and 0 after sending a stop.
            if (isRecording() || isCapturing()) {
                if (!recordStopping && !captureStopping) {
                    switch (state.curMode) {
                        case 6:
                            captureStopping = true;
                            transport.sendIoCtrl(1632, 0);
                            return 0;
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                            recordStopping = true;
                            transport.sendIoCtrl(1634, 0);
                            return 0;
                        case 5:
                        case 7:
                        case 8:
                            // These capture modes are ended by device state reports, not by an
                            // abort request.
                            return -11;
                        default:
                            return 0;
                    }
                }
                return -11;
            }
            return -12;
        }

        @Override
        public int changeCam() {
            // Camera switching is refused with a fixed -1.
            return -1;
        }

        @Override
        public int changeMode(int mode) {
            Log2.log(TAG, "mode:" + mode);
            // Asking for the current mode does not resend it; it only refreshes listeners.
            if (isRecording() || isCapturing() || modeChanging) {
                return -11;
            } else if (mode == state.curMode) {// 相同模式,重新读取设备状态
                sendStatusRequest();
            } else {
                changeModeTo(mode);
            }
            return 0;
        }

        @Override
        public int deleteDevFile(String fileName) {
            return 0;
        }

        @Override
        public int formatDeviceCard() {
            // Arms the card notice so the status reply after formatting broadcasts TF-card status.
            if (isCapturing() || isRecording()) {
                return -11;
            }
            statusReplyPending = true;
            transport.sendIoCtrl(1605, 1);
            return 0;
        }

        @Override
        public int getBatteryInfo() {
            // Cached value; call reqBatteryInfo first to refresh it.
            return state.batteryLevel;
        }

        @Override
        public JSONObject getCaptureAutoTimeInfo() {
            // The Info getters return the setting's JSON entry from the table, and the Str getters
            // look up the label at the current index.
            return paramTable.getSetItem("ml_photo_interval");
        }

        @Override
        public String getCaptureAutoTimeStr() {
            int index = getCaptureAutoTimeValue();
            return paramTable.getSetValue("ml_photo_interval", index);
        }

        @Override
        public int getCaptureAutoTimeValue() {
            // modeParams holds the current mode's table, so slot 1 means whichever setting that
            // mode keeps there. 0 is returned before the table arrives or when it has no slot 1.
            if (state.modeParams != null && state.modeParams.length > 1) {
                return state.modeParams[1];
            }
            return 0;
        }

        @Override
        public JSONObject getCaptureMotionTimeInfo() {
            return paramTable.getSetItem("ml_photo_freq");
        }

        @Override
        public String getCaptureMotionTimeStr() {
            int index = getCaptureMotionTimeValue();
            return paramTable.getSetValue("ml_photo_freq", index);
        }

        @Override
        public int getCaptureMotionTimeValue() {
            // Same slot as the auto-interval and timer getters; which setting it holds depends on
            // the mode whose table was last loaded.
            if (state.modeParams != null && state.modeParams.length > 1) {
                return state.modeParams[1];
            }
            return 0;
        }

        @Override
        public float getCaptureTime() {
            // Set by launch from the label and then by state-8 reports in modes 6 and 8.
            return state.captureTime;
        }

        @Override
        public JSONObject getCaptureTimerTimeInfo() {
            return paramTable.getSetItem("ml_photo_countdown");
        }

        @Override
        public String getCaptureTimerTimeStr() {
            int index = getCaptureTimerTimeValue();
            return paramTable.getSetValue("ml_photo_countdown", index);
        }

        @Override
        public int getCaptureTimerTimeValue() {
            if (state.modeParams != null && state.modeParams.length > 1) {
                return state.modeParams[1];
            }
            return 0;
        }

        @Override
        public int getCurMode() {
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

        @Override
        public int getExposureValue() {
            // These getters answer a fixed 0 without asking the device.
            return 0;
        }

        @Override
        public int getImageRotationOnOff() {
            return 0;
        }

        @Override
        public int getIndicatedLightOnOff() {
            return 0;
        }

        @Override
        public int getLightFreqValue() {
            return 0;
        }

        @Override
        public JSONObject getModeResolutionInfo(int mode) {
            String resolutionStr;
            switch (mode) {
                // Modes 0 and 2 share the record resolution entry and all capture modes share the
                // photo entry; mode 4 and unknown modes give null.
                case 0:
                case 2:
                    resolutionStr = "ml_record_resolution";
                    break;
                case 1:
                    resolutionStr = "ml_record_slowmotion";
                    break;
                case 3:
                    resolutionStr = "ml_timelapse_resolution";
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    resolutionStr = "ml_photo_resolution";
                    break;
                default:
                    return null;
            }

            return paramTable.getSetItem(resolutionStr);
        }

        @Override
        public String getModeResolutionStr(int mode) {
            // The index comes from slot 0 of whichever mode table is loaded, regardless of the
            // mode argument.
            int index = getModeResolutionValue(mode);
            String resolutionStr;
            switch (mode) {
                case 0:
                case 2:
                    resolutionStr = "ml_record_resolution";
                    break;
                case 1:
                    resolutionStr = "ml_record_slowmotion";
                    break;
                case 3:
                    resolutionStr = "ml_timelapse_resolution";
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    resolutionStr = "ml_photo_resolution";
                    break;
                default:
                    return null;
            }

            return paramTable.getSetValue(resolutionStr, index);
        }

        @Override
        public int getModeResolutionValue(int mode) {
            if (state.modeParams != null && state.modeParams.length > 0) {
                return state.modeParams[0];
            }
            return 0;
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
            // Fixed -15 with no device traffic, like the other -15 answers here.
            return -15;
        }

        @Override
        public JSONObject getRecordLapseTimeInfo() {
            return paramTable.getSetItem("ml_record_interval");
        }

        @Override
        public String getRecordLapseTimeStr() {
            int index = getRecordLapseTimeValue();
            return paramTable.getSetValue("ml_record_interval", index);
        }

        @Override
        public int getRecordLapseTimeValue() {
            if (state.modeParams != null && state.modeParams.length > 1) {
                return state.modeParams[1];
            }
            return 0;
        }

        @Override
        public JSONObject getRecordLoopTimeInfo() {
            return paramTable.getSetItem("ml_record_length");
        }

        @Override
        public String getRecordLoopTimeStr() {
            int index = getRecordLoopTimeValue();
            return paramTable.getSetValue("ml_record_length", index);
        }

        @Override
        public int getRecordLoopTimeValue() {
            if (state.modeParams != null && state.modeParams.length > 1) {
                return state.modeParams[1];
            }
            return 0;
        }

        @Override
        public int getRecordSoundOnOff() {
            return 0;
        }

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

        @Override
        public int getScreenSaverValue() {
            return 0;
        }

        @Override
        public int getSensorMode() {
            return -15;
        }

        @Override
        public int getSetValue(String tag) {
            // Both tables must be loaded even for a system tag; otherwise -7.
            if (tag != null && !"".equals(tag) && state != null && state.modeParams != null
                    && state.sysConfig != null) {
                int index = findSysConfigIndex(tag);
                Log2.log(TAG, "getSetValue-[tag:" + tag + "]index:" + index);
                // Example: index 103 reads sysConfig[3]; 2 reads modeParams[2]; -1 or a slot past
                // the table falls through to -7.
                if (index >= 100) {
                    index = index - 100;
                    if (state.sysConfig.length > index) {
                        Log2.log(TAG, "getSetValue-[tag:" + tag + "]" + state.sysConfig[index]);
                        return state.sysConfig[index];
                    }
                } else if (index >= 0 && state.modeParams.length > index) {
                    Log2.log(TAG, "getSetValue-[tag:" + tag + "]" + state.modeParams[index]);
                    return state.modeParams[index];
                }
            }
            return -7;
        }

        @Override
        public long getTFCardSizeLeft() {
            // Bytes, as converted by handleCapacityResp; 0 after a card reset.
            return state.tfLeft;
        }

        @Override
        public long getTFCardSizeTotal() {
            return state.tfTotal;
        }

        @Override
        public int getTimeWaterMarkOnOff() {
            return 0;
        }

        @Override
        public int getWhiteBalanceValue() {
            return 0;
        }

        @Override
        public int getWifiOnOff() {
            // Reports transport readiness, not a stored setting.
            return transport.isDeviceReady() ? 1 : 0;
        }

        @Override
        public boolean isCapturing() {
            return state.capturing;
        }

        @Override
        public boolean isRecording() {
            return state.recording;
        }

        @Override
        public boolean isRtspDisable() {
            return false;
        }

        @Override
        public boolean isSDCardExist() {
            // A zero total, as left by the card reset paths, reads as no card.
            return state.tfTotal > 0;
        }

        @Override
        public int launch() {
            // Busy first, then card checks: -13 when no size is known, -14 when free space is 100
            // MB or less.
            if (isRecording() || isCapturing() || modeChanging) {
                return -11;
            }
            long total = getTFCardSizeTotal();
            long left = getTFCardSizeLeft();
            if (total <= 0) {
                return -13;
            }
            // Integer division: 104857600 bytes gives 100 and is refused, 105906176 gives 101 and
            // proceeds.
            if (left / 1024 / 1024 <= 100) {
                return -14;
            }
            switch (state.curMode) {
                case 5:
                case 7:
                    // Modes 5 and 7 return here, so they toggle preview but send no refresh.
                    state.capturing = true;
                    transport.sendIoCtrl(1632, 1);
                    transport.togglePreview();
                    return 0;
                case 6:
                    state.capturing = true;
                    transport.sendIoCtrl(1632, 1);
                    String autoTime;
                    autoTime = extractNumber(getCaptureAutoTimeStr());
                    // A label containing "0." is parsed as a fraction, so "0.5" stores 0.5; other
                    // labels are parsed as whole numbers.
                    if (getCaptureAutoTimeStr().contains("0.")) {
                        state.captureTime = Float.parseFloat(autoTime);
                    } else {
                        state.captureTime = Integer.parseInt(autoTime);
                    }
                    Log2.log(TAG, "launch -- capture auto - time:" + state.captureTime);
                    break;
                case 8:
                    state.capturing = true;
                    transport.sendIoCtrl(1632, 1);
                    String timerTime;
                    timerTime = extractNumber(getCaptureTimerTimeStr());
                    state.captureTime = Integer.parseInt(timerTime);
                    Log2.log(TAG, "launch -- capture timer - time:" + state.captureTime);
                    break;
                case 0:
                case 3:
                    state.recording = true;
                    // Recording time restarts from zero; handleStateChanged updates it from
                    // state-6 reports.
                    state.recordingTime = 0;
                    transport.sendIoCtrl(1634, 1);
                    Log2.log(TAG, "launch -- record normal/lapse - start");
                    break;
                case 2:
                    state.recording = true;
                    state.recordingTime = 0;
                    String loopTime;
                    loopTime = extractNumber(getRecordLoopTimeStr());
                    // The loop label's number is read as minutes: a "3 min" label stores 180
                    // seconds.
                    state.recordMaxTime = Integer.parseInt(loopTime) * 60;
                    transport.sendIoCtrl(1634, 1);
                    Log2.log(TAG, "launch -- record loop - start maxtime:" + state.recordMaxTime);
                    break;
                case 1:
                    state.recording = true;
                    state.recordingTime = 0;
                    transport.sendIoCtrl(1634, 1);
                    Log2.log(TAG, "launch -- record SLOW - start");
                    break;
                default:
                    // Mode 4 and unknown modes are accepted with 0 but start nothing.
                    return 0;
            }
            // Reached by modes 6, 8 and 0-3; listeners see the new recording or capturing flag.
            sendStatusRequest();
            return 0;
        }

        @Override
        public int reloadStatus() {
            return -15;
        }

        @Override
        public int reqBatteryInfo() {
            requestBatteryInfo();
            return 0;
        }

        @Override
        public int reqResetWifiInfo(String ssid, String pwd, String encryType) {
            return -15;
        }

        @Override
        public int resetDevice() {
            // Sends the reset request only; the later 1809 reply leads to the delayed
            // broadcast-and-release.
            if (isCapturing() || isRecording()) {
                return -11;
            }
            transport.sendIoCtrl(1808, 1);
            return 0;
        }

        @Override
        public int setCaptureAutoTimeValue(int value) {
            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }
            // If encoding fails the tag bytes stay null and the request is still sent.
            byte[] dataName = null;
            try {
                dataName = "ml_photo_interval".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Group 5 is app mode 6 in device numbering, the mode whose launch reads this
            // interval.
            CtrlRequest request = new CtrlRequest(state.sessionId, 1615,
                    ParamSetBuilder.build(5, value, dataName),
                    ParamSetBuilder.size());
            transport.sendIoCtrlMessage(request);
            return 0;
        }

        @Override
        public int setCaptureMotionTimeValue(int value) {
            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }
            byte[] dataName = null;
            try {
                dataName = "ml_photo_freq".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Group 6 is app mode 7 in device numbering.
            CtrlRequest request = new CtrlRequest(state.sessionId, 1615,
                    ParamSetBuilder.build(6, value, dataName),
                    ParamSetBuilder.size());
            transport.sendIoCtrlMessage(request);

            return 0;
        }

        @Override
        public int setCaptureTimerTimeValue(int value) {
            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }
            byte[] dataName = null;
            try {
                dataName = "ml_photo_countdown".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Group 7 is app mode 8 in device numbering, the mode whose launch reads the countdown
            // label.
            CtrlRequest request = new CtrlRequest(state.sessionId, 1615,
                    ParamSetBuilder.build(7, value, dataName),
                    ParamSetBuilder.size());
            transport.sendIoCtrlMessage(request);

            return 0;
        }

        @Override
        public int setExposureValue(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            // These simple setters send one value under a fixed type and only check the busy
            // flags, not modeChanging.
            transport.sendIoCtrl(40969, value);
            return 0;
        }

        @Override
        public int setImageRotationOnOff(int onOff) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            transport.sendIoCtrl(41046, onOff);
            return 0;
        }

        @Override
        public int setIndicatedLightOnOff(int onOff) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            transport.sendIoCtrl(41042, onOff);

            return 0;
        }

        @Override
        public int setKeepAliveThreadOpen(boolean isOpen) {
            // Accepted with 0 and no effect.
            return 0;
        }

        @Override
        public int setLightFreqValue(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            transport.sendIoCtrl(41040, value);

            return 0;
        }

        @Override
        public int setModeResolutionValue(int mode, int value) {
            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }
            String tag;
            switch (mode) {
                case 0:
                case 2:
                    tag = "ml_record_resolution";
                    break;
                case 1:
                    tag = "ml_record_slowmotion";
                    break;
                case 3:
                    tag = "ml_timelapse_resolution";
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    tag = "ml_photo_resolution";
                    break;
                default:
                    // Unknown modes send an empty tag name.
                    tag = "";
                    break;
            }
            byte[] dataName = null;
            try {
                dataName = tag.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The group number is the target mode in device numbering, so app 6 sends 5.
            int correctMode = mode;
            if (correctMode >= 5) {
                correctMode = correctMode - 1;
            }
            CtrlRequest request = new CtrlRequest(state.sessionId, 1615,
                    ParamSetBuilder.build(correctMode, value, dataName),
                    ParamSetBuilder.size());
            transport.sendIoCtrlMessage(request);
            return 0;
        }

        @Override
        public int setRecordFastTimeValue(int value) {
            return -15;
        }

        @Override
        public int setRecordLapseTimeValue(int value) {
            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }
            byte[] dataName = null;
            try {
                dataName = "ml_record_interval".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Groups 3 and 2 are app modes 3 and 2, which need no shift.
            CtrlRequest request = new CtrlRequest(state.sessionId, 1615,
                    ParamSetBuilder.build(3, value, dataName),
                    ParamSetBuilder.size());
            transport.sendIoCtrlMessage(request);

            return 0;
        }

        @Override
        public int setRecordLoopTimeValue(int value) {
            if (isCapturing() || isRecording() || modeChanging) {
                return -11;
            }
            byte[] dataName = null;
            try {
                dataName = "ml_record_length".getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            CtrlRequest request = new CtrlRequest(state.sessionId, 1615,
                    ParamSetBuilder.build(2, value, dataName),
                    ParamSetBuilder.size());
            transport.sendIoCtrlMessage(request);

            return 0;
        }

        @Override
        public int setRecordSoundOnOff(int onOff) {
            if (isCapturing() || isRecording()) {
                return -11;
            }

            transport.sendIoCtrl(40973, onOff);

            return 0;
        }

        @Override
        public int setScreenSaverValue(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            transport.sendIoCtrl(40993, value);

            return 0;
        }

        @Override
        public int setSensorMode(int mode) {
            return -15;
        }

        @Override
        public int setSetValue(String tag, int value) {
            // Negative values and empty tags return -7 without sending.
            if (tag != null && !"".equals(tag) && value >= 0) {
                byte[] dataName = null;
                try {
                    dataName = tag.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The index only chooses between the system group and the current mode's group;
                // its exact slot is not sent.
                int id = findSysConfigIndex(tag);
                if (id >= 100) {
                    // Set before sending so the 1616 reply re-reads the system table; undone when
                    // the send reports non-zero.
                    sysConfigPending = true;
                    CtrlRequest request = new CtrlRequest(
                            state.sessionId, 1615,
                            ParamSetBuilder.build(8, value, dataName),
                            ParamSetBuilder.size());
                    int state = DeviceController.getInstance().sendIoCtrlMessage(request);
                    if (state != 0) {
                        sysConfigPending = false;
                    }
                } else {
                    // Mode settings go under the current mode in device numbering.
                    int correctMode = state.curMode;
                    if (correctMode >= 5) {
                        correctMode = correctMode - 1;
                    }
                    CtrlRequest request = new CtrlRequest(state.sessionId, 1615,
                            ParamSetBuilder.build(correctMode, value, dataName),
                            ParamSetBuilder.size());
                    DeviceController.getInstance().sendIoCtrlMessage(request);
                }
                return 0;
            }
            return -7;
        }

        @Override
        public int setTimeWaterMarkOnOff(int onOff) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            transport.sendIoCtrl(40989, onOff);

            return 0;
        }

        @Override
        public int setWhiteBalanceValue(int value) {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            transport.sendIoCtrl(40967, value);

            return 0;
        }

        @Override
        public int setWifiOff() {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            // The off request goes out before the transport is released.
            transport.sendIoCtrl(41008, 1);
            transport.release();

            return 0;
        }

        @Override
        public int syncDeviceTime() {
            if (isCapturing() || isRecording()) {
                return -11;
            }
            // Same time request that start sends.
            sendTimeSync();
            return 0;
        }
    }

    //--------------------------------------------------

    private void sendTimeSync() {
        Log2.log(TAG);
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        int year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so January is sent as 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String msg = year + " ," + month + " ," + day + " ," + hour + " ," + min + " ," + second;
        Log2.log(TAG, "reqTimetoDev() msg = " + msg);
        // The time is taken from the phone's default time zone at the moment of the call.
        byte[] data = TimeRequestBuilder.build(year, month, day, hour, min, second);
        CtrlRequest request = new CtrlRequest(state.sessionId, 1599,
                data, CtrlRequestHeader.size());
        transport.sendIoCtrlMessage(request);
    }

    public V316Controller(DeviceController transport) {
        Log2.log(TAG);
        // The transport's device object must be a V316DeviceState; the cast throws
        // ClassCastException otherwise.
        this.state = (V316DeviceState) transport.device;
        this.transport = transport;
        this.paramTable = transport.paramHelper;
        this.api = new DeviceApiImpl();
        // Registers the API on the state so callers holding the state reach this controller.
        this.state.setCtrlApi(api);
    }

    private static final int requestDelay = 200;
}
