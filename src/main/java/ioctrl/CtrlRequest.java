package ioctrl;

import java.util.Arrays;

/**
 * One command for the camera, sent by DeviceController.sendIoCtrlMessage as
 * v.sac(sessionId, cmd, param, extra). param may be null; extra is the int the payload codecs give
 * with their payload (tail(), create(), build()), 0 when there is none.
 */
public class CtrlRequest {
    private final int sessionId;
    private final int cmd;
    private final byte[] param;
    private final int extra;

    public CtrlRequest(int sessionId, int cmd, byte[] param, int extra) {
        this.sessionId = sessionId;
        this.cmd = cmd;
        this.param = param;
        this.extra = extra;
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

    public int getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return "CtrlRequest{sessionId=" + sessionId + ", cmd=0x" + Integer.toHexString(cmd)
                + ", param=" + Arrays.toString(param) + ", extra=" + extra + "}";
    }
}
