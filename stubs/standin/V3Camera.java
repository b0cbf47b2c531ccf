/*
 * Stand-in for a V3 camera behind the native bridge (com.lanterel.api.v): its commands, replies and events as
 * device/V3Controller sends and reads them. Each command gets its reply, command + 1. Payloads (int32
 * little-endian, texts NUL-padded UTF-8): a setting or start/stop command carries int32 value; 41013 the config,
 * 17 int32 in the slot order below (app.camera.ConfigV2Resp reads the first 16, ConfigV3Resp all 17); 41003
 * int32 total MB | int32 free MB; 40977 the clock (BridgeCamera.setClock); 41009 ssid char[32] | old password
 * char[64] | new password char[64]; 0xA048 and 0xA02C path char[256], replies 0xA049 path char[256] of the .bmp
 * thumbnail, 0xA02D empty (result -1 when there is no such file). Events: 41050 card in, 41051 card out.
 * Setting values are item indexes into the labels of CameraMenus.V3; loop and time-lapse exclude each other, and
 * so do self-timer, burst and auto photo (the one set non-zero clears the others).
 */
package standin;

import java.io.File;
import java.util.concurrent.ScheduledFuture;

public class V3Camera extends BridgeCamera {
    /** The config slots, by the menu tag of each, and the command that sets each. */
    private static final String[] TAGS = {"video_resolution", "record_sound", "video_delayp", "video_time_length",
            "video_slowp", "photo_resolution", "Time_take_photos", "Automatically_take_pictures", "Motion_pictures",
            "exposure", "white_balance", "Image_rotation", "light_freq", "LED_lights", "screen_switch",
            "time_water_mark", "video_open_ctl"};
    private static final int[] SETS = {40961, 40973, 41028, 40963, 41034, 40965, 41036, 41038, 41048, 40969, 40967,
            41046, 41040, 41042, 40993, 40989, 41060};
    private static final int LAPSE = 2, LOOP = 3, TIMER = 6, AUTO = 7, BURST = 8;

    private final int[] config = new int[TAGS.length];
    private long recordStart = -1;
    private ScheduledFuture<?> loopTimer;
    private ScheduledFuture<?> autoTimer;

    V3Camera() {
        super("V3-0001", 3);
        defaults();
    }

    @Override
    protected void command(int cmd, byte[] p) {
        for (int slot = 0; slot < SETS.length; slot++) {
            if (SETS[slot] == cmd) {
                set(slot, readInt(p, 0));
                reply(cmd + 1, new byte[0]);
                return;
            }
        }
        switch (cmd) {
            case 41012:
                reply(41013, ints(config));
                break;
            case 41002:
                reply(41003, ints(cardMb()));
                break;
            case 40977:
                setClock(p);
                reply(40978, new byte[0]);
                break;
            case 41018:
            case 41030:
                record(readInt(p, 0) != 0);
                reply(cmd + 1, new byte[0]);
                break;
            case 41016:
                capture(readInt(p, 0) != 0);
                reply(41017, new byte[0]);
                break;
            case 40991:
                CameraStorage.format();
                reply(40992, new byte[0]);
                break;
            case 41044:
                defaults();
                reply(41045, new byte[0]);
                break;
            case 41008:
                linkDown();
                break;
            case 41009:
                password = text(p, 96, 64);
                reply(41010, new byte[0]);
                break;
            case 0xA048: {
                String path = text(p, 0, 256);
                File f = find(path);
                if (f != null) {
                    String base = f.getName().substring(0, f.getName().lastIndexOf('.'));
                    reply(0xA049, text(path.substring(0, path.lastIndexOf('/') + 1) + base + ".bmp", 256));
                }
                break;
            }
            case 0xA02C: {
                File f = find(text(p, 0, 256));
                reply(0xA02D, new byte[0], f != null && f.delete() ? 0 : -1);
                break;
            }
            case 41022:
            case 41014:
                reply(cmd + 1, new byte[0]);
                break;
        }
    }

    @Override
    protected void cardEvent(boolean in) {
        reply(in ? 41050 : 41051, new byte[0]);
    }

    /** On/off settings start on, the others at their first value. */
    private void defaults() {
        for (int slot = 0; slot < TAGS.length; slot++) {
            config[slot] = "1".equals(item(CameraMenus.V3, TAGS[slot])[2]) ? 1 : 0;
        }
    }

    private void set(int slot, int value) {
        config[slot] = value;
        if (value > 0 && (slot == LAPSE || slot == LOOP)) {
            config[slot == LAPSE ? LOOP : LAPSE] = 0;
        }
        if (value > 0 && (slot == TIMER || slot == AUTO || slot == BURST)) {
            for (int other : new int[]{TIMER, AUTO, BURST}) {
                config[other] = other == slot ? value : 0;
            }
        }
    }

    private int number(int slot) {
        return number(item(CameraMenus.V3, TAGS[slot])[3 + config[slot]]);
    }

    /** Loop recording closes a file every loop length. */
    private void record(boolean start) {
        if (start && recordStart < 0) {
            recordStart = System.currentTimeMillis();
            if (config[LOOP] > 0) {
                int seconds = number(LOOP) * 60;
                loopTimer = every(seconds * 1000L, () -> {
                    addVideo(seconds);
                    recordStart = System.currentTimeMillis();
                });
            }
        } else if (!start && recordStart >= 0) {
            if (loopTimer != null) {
                loopTimer.cancel(false);
                loopTimer = null;
            }
            addVideo((int) ((System.currentTimeMillis() - recordStart + 500) / 1000));
            recordStart = -1;
        }
    }

    /** Self-timer: one photo after the delay; burst: its count at once; auto: one each interval until stopped. */
    private void capture(boolean start) {
        if (autoTimer != null) {
            autoTimer.cancel(false);
            autoTimer = null;
        }
        if (!start) {
            return;
        }
        if (config[TIMER] > 0) {
            later(number(TIMER) * 1000L, this::addPhoto);
        } else if (config[BURST] > 0) {
            for (int i = number(BURST); i > 0; i--) {
                addPhoto();
            }
        } else if (config[AUTO] > 0) {
            autoTimer = every(number(AUTO) * 1000L, this::addPhoto);
        } else {
            addPhoto();
        }
    }
}
