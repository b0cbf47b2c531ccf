/*
 * Stand-in for a V316 camera behind the native bridge (com.lanterel.api.v): its commands, replies and events as
 * device/V316Controller sends and reads them. Each command gets its reply, command + 1. It keeps a device mode
 * (0 video, 1 slow motion, 2 loop, 3 time-lapse, 4 photo, 5 auto photo, 6 burst, 7 self-timer) and nine tables,
 * group 0-7 per device mode and 8 the system, with one value (an item index into the labels) per item of
 * CameraMenus.V316[group], the menu the stand-in web server serves: slot = item index.
 * Payloads (int32 little-endian, texts NUL-padded UTF-8):
 *   1613 / 1632 / 1634 / 1605 / 1808 int32 value; 1617 / 1619 int32 group (+ 20 bytes unused);
 *   1615 int32 group | int32 value | tag char[64]; 1599 the clock (BridgeCamera.setClock);
 *   0x731 and 0x724 path char[256];
 *   1637 int32 mode; 1608 int32 total MB | int32 free MB; 1846 int32 battery level;
 *   1618 / 1620 int32 group | int32 count | count x (int32 value | int32 slot);
 *   0x732 thumbnail path char[256] | file name char[64]; 0x725 empty (result -1 when there is no such file).
 * Event 1638 int32 state | int32 value: (1, 0) card out, (0, 0) card in; (6, seconds) each second of a recording
 * and (5, 0) when it stops; (8, seconds left) each second of a self-timer or auto-photo countdown and (4, count)
 * when photos are taken.
 */
package standin;

import java.io.File;
import java.util.concurrent.ScheduledFuture;

public class V316Camera extends BridgeCamera {
    private int mode;
    private final int[][] tables = new int[CameraMenus.V316.length][];
    private boolean recording;
    private int seconds;
    private ScheduledFuture<?> recordTimer;
    private ScheduledFuture<?> captureTimer;

    V316Camera() {
        super("V316-0001", 316);
        defaults();
    }

    @Override
    protected void command(int cmd, byte[] p) {
        switch (cmd) {
            case 1636:
                reply(1637, ints(mode));
                break;
            case 1607:
                reply(1608, ints(cardMb()));
                break;
            case 1599:
                setClock(p);
                reply(1600, new byte[0]);
                break;
            case 1617:
            case 1619: {
                int group = readInt(p, 0);
                int[] table = tables[group];
                int[] out = new int[2 + 2 * table.length];
                out[0] = group;
                out[1] = table.length;
                for (int slot = 0; slot < table.length; slot++) {
                    out[2 + 2 * slot] = table[slot];
                    out[3 + 2 * slot] = slot;
                }
                reply(cmd + 1, ints(out));
                break;
            }
            case 1613:
                mode = readInt(p, 0);
                reply(1614, new byte[0]);
                break;
            case 1615: {
                int group = readInt(p, 0);
                String tag = text(p, 8, 64);
                for (int slot = 0; slot < tables[group].length; slot++) {
                    if (CameraMenus.V316[group][slot][0].equals(tag)) {
                        tables[group][slot] = readInt(p, 4);
                    }
                }
                reply(1616, new byte[0]);
                break;
            }
            case 1632:
                reply(1633, new byte[0]);
                capture(readInt(p, 0) != 0);
                break;
            case 1634:
                reply(1635, new byte[0]);
                record(readInt(p, 0) != 0);
                break;
            case 1605:
                CameraStorage.format();
                reply(1606, new byte[0]);
                break;
            case 1808:
                defaults();
                reply(1809, new byte[0]);
                break;
            case 1845:
                reply(1846, ints(battery()));
                break;
            case 41008:
                linkDown();
                break;
            case 0x731: {
                String path = text(p, 0, 256);
                File f = find(path);
                if (f != null) {
                    String name = f.getName();
                    String thumb = path.substring(0, path.lastIndexOf('/') + 1) + name.substring(0, name.lastIndexOf('.')) + ".thm";
                    reply(0x732, concat(text(thumb, 256), text(name, 64)));
                }
                break;
            }
            case 0x724: {
                File f = find(text(p, 0, 256));
                reply(0x725, new byte[0], f != null && f.delete() ? 0 : -1);
                break;
            }
        }
    }

    @Override
    protected void cardEvent(boolean in) {
        state(in ? 0 : 1, 0);
    }

    /** Device mode 0; on/off settings on, the others at their first value. */
    private void defaults() {
        mode = 0;
        for (int group = 0; group < tables.length; group++) {
            String[][] items = CameraMenus.V316[group];
            tables[group] = new int[items.length];
            for (int slot = 0; slot < items.length; slot++) {
                tables[group][slot] = "1".equals(items[slot][2]) ? 1 : 0;
            }
        }
    }

    private void state(int state, int value) {
        reply(1638, ints(state, value));
    }

    /** The number in the label of the current mode's timing setting (slot 1). */
    private int timing() {
        return number(CameraMenus.V316[mode][1][3 + tables[mode][1]]);
    }

    /** Loop recording (mode 2) closes a file every loop length and counts again from 0. */
    private void record(boolean start) {
        if (start && !recording) {
            recording = true;
            seconds = 0;
            int loop = mode == 2 ? timing() * 60 : 0;
            recordTimer = every(1000, () -> {
                seconds++;
                if (seconds == loop) {
                    addVideo(loop);
                    seconds = 0;
                }
                state(6, seconds);
            });
        } else if (!start && recording) {
            recording = false;
            recordTimer.cancel(false);
            addVideo(seconds);
            state(5, 0);
        }
    }

    /** Photo: one; burst: its count; self-timer: one after the countdown; auto photo: one each countdown until stopped. */
    private void capture(boolean start) {
        if (captureTimer != null) {
            captureTimer.cancel(false);
            captureTimer = null;
        }
        if (!start) {
            return;
        }
        if (mode == 4 || mode == 6) {
            int count = mode == 6 ? timing() : 1;
            for (int i = 0; i < count; i++) {
                addPhoto();
            }
            state(4, count);
        } else if (mode == 5 || mode == 7) {
            int delay = Math.max(1, timing());
            boolean repeat = mode == 5;
            int[] left = {delay};
            Runnable tick = () -> {
                if (left[0] == 0) {
                    addPhoto();
                    state(4, 1);
                    if (!repeat) {
                        captureTimer.cancel(false);
                        return;
                    }
                    left[0] = delay;
                }
                state(8, left[0]--);
            };
            tick.run();
            captureTimer = every(1000, tick);
        }
    }
}
