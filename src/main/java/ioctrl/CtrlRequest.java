package ioctrl;

import java.util.Arrays;

/**
 * One command for the camera, sent by DeviceController.sendIoCtrlMessage as
 * v.sac(sessionId, cmd, param, size). param may be null; size is the payload length the payload
 * codecs give with their payload (size()), 0 when there is none.
 */
public class CtrlRequest {
    private final int sessionId;
    private final int cmd;
    private final byte[] param;
    private final int size;

    public CtrlRequest(int sessionId, int cmd, byte[] param, int size) {
        this.sessionId = sessionId;
        this.cmd = cmd;
        this.param = param;
        this.size = size;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int getCmd() {
        return cmd;
    }

    public byte[] getParam() {
        return param;
    }

    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        return "CtrlRequest{sessionId=" + sessionId + ", cmd=0x" + Integer.toHexString(cmd)
                + ", param=" + Arrays.toString(param) + ", size=" + size + "}";
    }
}
