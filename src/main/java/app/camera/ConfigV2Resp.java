/*
 * Decodes the V3 all-config reply into one public int per setting and formats them for logging.
 * The constructor reads field k at byte offset 4k with ByteReader.readInt, so the field order must
 * follow the byte layout. ConfigV3Resp runs this constructor first, then reads one more int at
 * offset 64.
 */
package app.camera;

/**
 * V3 all-config reply 41013: 16 int32, little-endian, each a setting's item index (0 = off for
 * the sub-mode settings), in this order: videoResolution, recordSound, recordLapseTime,
 * recordLoopTime, slowpResolution, photoResolution, captureTimerTime, captureAutoTime,
 * captureMotionTime, exposure, whiteBalance, imageRotation, lightFreq, ledLights, screenSaver,
 * timeWaterMark (64 bytes).
 */
public class ConfigV2Resp {
    public int videoResolution;
    public int recordSound;
    public int recordLapseTime;
    public int recordLoopTime;
    public int slowpResolution;
    public int photoResolution;
    public int captureTimerTime;
    public int captureAutoTime;
    public int captureMotionTime;
    public int exposure;
    public int whiteBalance;
    public int imageRotation;
    public int lightFreq;
    public int ledLights;
    public int screenSaver;
    public int timeWaterMark;

    /**
     * The payload needs at least 64 bytes: the last read, at offset 60, touches bytes 60 to 63,
     * and a shorter array throws ArrayIndexOutOfBoundsException. For example, timeWaterMark is
     * field 15, so it sits at 15 × 4 = 60. Bytes 02 00 00 00 at offset 0 give videoResolution = 2.
     */
    public ConfigV2Resp(byte[] payload) {
        videoResolution = ByteReader.readInt(payload, 0);
        recordSound = ByteReader.readInt(payload, 4);
        recordLapseTime = ByteReader.readInt(payload, 8);
        recordLoopTime = ByteReader.readInt(payload, 12);
        slowpResolution = ByteReader.readInt(payload, 16);
        photoResolution = ByteReader.readInt(payload, 20);
        captureTimerTime = ByteReader.readInt(payload, 24);
        captureAutoTime = ByteReader.readInt(payload, 28);
        captureMotionTime = ByteReader.readInt(payload, 32);
        exposure = ByteReader.readInt(payload, 36);
        whiteBalance = ByteReader.readInt(payload, 40);
        imageRotation = ByteReader.readInt(payload, 44);
        lightFreq = ByteReader.readInt(payload, 48);
        ledLights = ByteReader.readInt(payload, 52);
        screenSaver = ByteReader.readInt(payload, 56);
        timeWaterMark = ByteReader.readInt(payload, 60);
    }

    @Override
    public String toString() {
        // ConfigV3Resp appends ", sensorMode=..." to this string, so it must end without a
        // trailing separator.
        return "videoResolution=" + videoResolution + ", recordSound=" + recordSound
                + ", recordLapseTime=" + recordLapseTime + ", recordLoopTime=" + recordLoopTime
                + ", slowpResolution=" + slowpResolution + ", photoResolution=" + photoResolution
                + ", captureTimerTime=" + captureTimerTime + ", captureAutoTime=" + captureAutoTime
                + ", captureMotionTime=" + captureMotionTime + ", exposure=" + exposure
                + ", whiteBalance=" + whiteBalance + ", imageRotation=" + imageRotation
                + ", lightFreq=" + lightFreq + ", ledLights=" + ledLights
                + ", screenSaver=" + screenSaver + ", timeWaterMark=" + timeWaterMark;
    }
}
