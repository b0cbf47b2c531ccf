/*
 * Stand-in for the command interface of an MSTAR01 camera, the command set written at the top of
 * device.MstarController: GET /cgi-bin/cmd?op=<op>[&tag=<tag>][&value=<value>], answered in plain text, one
 * key=value a line, the first result=<n>. CameraWebServer hands it those requests.
 *
 * The camera keeps its device mode (0-7, the order of CameraMenus.MSTAR01_MODES), the value index of every setting
 * of CameraMenus.MSTAR01, its recording and capturing, and its clock, and writes and deletes its files on
 * CameraStorage's card. At first and after a reset it is in mode 0 with every setting at its first value and its
 * clock at 2024-01-01 00:00:00 (never set). Its stream is off while it records slow motion (mode 1).
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class MstarCamera {
    private static final String DIR = "/mnt/mmc/DCIM/100MEDIA/";
    private static final SimpleDateFormat CLOCK = new SimpleDateFormat("yyyyMMddHHmmss");
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-mstar");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, Integer> settings = new LinkedHashMap<>();
    private static int mode;
    /** When recording began (host ms), -1 when not recording. */
    private static long recordingSince = -1;
    /** The auto capture or the self-timer under way, null for none. */
    private static ScheduledFuture<?> capture;
    private static long clockOffset;

    static {
        reset();
    }

    private MstarCamera() {
    }

    /** Factory state; the card keeps its files. */
    public static synchronized void reset() {
        if (capture != null) {
            capture.cancel(false);
            capture = null;
        }
        recordingSince = -1;
        mode = 0;
        settings.clear();
        for (String[][] menu : CameraMenus.MSTAR01) {
            for (String[] item : menu) {
                settings.put(item[0], 0);
            }
        }
        try {
            clockOffset = CLOCK.parse("20240101000000").getTime() - System.currentTimeMillis();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized String answer(String query) {
        Map<String, String> q = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String op = q.getOrDefault("op", "");
        String value = q.getOrDefault("value", "");
        if (op.equals("status")) {
            return status();
        }
        return "result=" + command(op, q.get("tag"), value) + "\n";
    }

    private static int command(String op, String tag, String value) {
        boolean busy = recordingSince >= 0 || capture != null;
        switch (op) {
            case "mode": {
                int m = Integer.parseInt(value);
                if (m < 0 || m >= CameraMenus.MSTAR01_MODES.length) {
                    return -7;
                }
                if (busy) {
                    return -11;
                }
                mode = m;
                return 0;
            }
            case "set": {
                String[] item = item(tag);
                int v = Integer.parseInt(value);
                if (item == null || v < 0 || v >= item.length - 3) {
                    return -7;
                }
                if (busy) {
                    return -11;
                }
                settings.put(tag, v);
                return 0;
            }
            case "record":
                if (value.equals("1")) {
                    if (mode > 3) {
                        return -7;
                    }
                    if (busy) {
                        return -11;
                    }
                    recordingSince = System.currentTimeMillis();
                    return 0;
                }
                if (recordingSince < 0) {
                    return -12;
                }
                try {
                    stamp(CameraStorage.addVideo((int) Math.max(1, (System.currentTimeMillis() - recordingSince) / 1000)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                recordingSince = -1;
                return 0;
            case "capture":
                if (value.equals("1")) {
                    if (mode < 4) {
                        return -7;
                    }
                    if (busy) {
                        return -11;
                    }
                    capture(mode);
                    return 0;
                }
                if (capture == null) {
                    return -12;
                }
                if (mode != 5) {
                    return -11;
                }
                capture.cancel(false);
                capture = null;
                return 0;
            case "time":
                try {
                    clockOffset = CLOCK.parse(value).getTime() - System.currentTimeMillis();
                    return 0;
                } catch (ParseException e) {
                    return -7;
                }
            case "format":
                if (busy) {
                    return -11;
                }
                CameraStorage.format();
                return 0;
            case "reset":
                reset();
                return 0;
            case "delete":
                if (value.startsWith(DIR)) {
                    for (File f : CameraStorage.files()) {
                        if (f.getName().equals(value.substring(DIR.length())) && f.delete()) {
                            return 0;
                        }
                    }
                }
                return -1;
            default:
                return -7;
        }
    }

    /** 4 one photo, 5 one at once and one every interval, 6 the burst's count, 7 one after the delay. */
    private static void capture(int m) {
        if (m == 4) {
            photo();
        } else if (m == 5) {
            capture = TIMER.scheduleAtFixedRate(MstarCamera::photo, 0, setting("op_auto_interval"), TimeUnit.SECONDS);
        } else if (m == 6) {
            for (int i = 0; i < setting("op_burst_count"); i++) {
                photo();
            }
        } else {
            capture = TIMER.schedule(() -> {
                synchronized (MstarCamera.class) {
                    photo();
                    capture = null;
                }
            }, setting("op_timer_delay"), TimeUnit.SECONDS);
        }
    }

    /** The number in a setting's current label ("10 s" is 10). */
    private static int setting(String tag) {
        return BridgeCamera.number(item(tag)[3 + settings.get(tag)]);
    }

    private static String status() {
        long now = System.currentTimeMillis();
        int time = recordingSince >= 0 ? (int) ((now - recordingSince) / 1000)
                : mode == 7 && capture != null ? (int) Math.max(0, capture.getDelay(TimeUnit.SECONDS) + 1) : 0;
        StringBuilder sb = new StringBuilder("result=0\n");
        sb.append("mode=").append(mode).append('\n');
        sb.append("recording=").append(recordingSince >= 0 ? 1 : 0).append('\n');
        sb.append("capturing=").append(capture != null ? 1 : 0).append('\n');
        sb.append("time=").append(time).append('\n');
        sb.append("battery=").append(BridgeCamera.battery()).append('\n');
        // As in CameraStorage, total and free are the host file system's sizes for the folder, not
        // a card's.
        sb.append("total=").append(CameraStorage.totalBytes()).append('\n');
        sb.append("free=").append(CameraStorage.freeBytes()).append('\n');
        sb.append("rtsp=").append(mode == 1 && recordingSince >= 0 ? 0 : 1).append('\n');
        for (Map.Entry<String, Integer> e : settings.entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
        }
        return sb.toString();
    }

    private static String[] item(String tag) {
        for (String[][] menu : CameraMenus.MSTAR01) {
            for (String[] item : menu) {
                if (item[0].equals(tag)) {
                    return item;
                }
            }
        }
        return null;
    }

    private static synchronized void photo() {
        try {
            stamp(CameraStorage.addPhoto());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void stamp(File f) {
        f.setLastModified(System.currentTimeMillis() + clockOffset);
    }
}
