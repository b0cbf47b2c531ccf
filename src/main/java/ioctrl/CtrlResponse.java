package ioctrl;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One reply or event: from the native callback (v.W18JniCallbackListener.callbackMsgRtn), or made
 * locally with data and aesKey null and result -1 (the key is not kept). The message type is the
 * command code; toJson gives the broadcast text, whose "type" key is the one the screens read.
 */
public class CtrlResponse {
    private final int sessionId;
    private final byte[] data;
    private int msgType;
    private final int result;

    public CtrlResponse(int sessionId, byte[] data, int cmd, byte[] aesKey, int result) {
        this.sessionId = sessionId;
        this.data = data;
        this.msgType = cmd;
        this.result = result;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public byte[] getPayload() {
        return data;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", msgType);
            json.put("sessionId", sessionId);
            json.put("result", result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        return "CtrlResponse{sessionId=" + sessionId + ", type=0x" + Integer.toHexString(msgType)
                + ", result=" + result + ", data=" + Arrays.toString(data) + "}";
    }
}
