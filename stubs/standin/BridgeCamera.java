/*
 * Stand-in for the camera side of the native bridge (com.lanterel.api.v): discovery, sessions and the live
 * stream for the family in range, plus what V3Camera and V316Camera share (card, clock, files, battery). All of
 * it runs under one lock, and every callback and timed event comes on the thread "standin-native".
 *
 * Discovery reply 0x3022 (as app.camera.V3InfoParser/V316InfoParser read it): uid char[32] | password char[32] |
 * int32 type. Numbers are little-endian int32, texts NUL-padded UTF-8 of fixed width, in every payload here.
 * cd answers 0x3001 with a new session id, or 0x3002 (session -1) for a wrong password. dd answers 0x2004.
 * ss sends 0xD010 (frames ready), then 0xD012 (first frame shown) 200 ms later; ssm sends 0xD011 (ended).
 * The card is in unless the system property standin.card is "out"; it is looked at every second, and a change
 * is sent as the family's card event while a session is open.
 */
package standin;

import com.lanterel.api.v;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BridgeCamera {
    public static v.W18JniCallbackListener listener;

    private static final String[] FAMILIES = {"V3", "V316", "MSTAR01", "LY"};
    private static final Map<String, BridgeCamera> CAMERAS = new HashMap<>();
    private static final ScheduledExecutorService NATIVE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-native");
        t.setDaemon(true);
        return t;
    });
    private static int transport = -1;
    private static int lastSession;

    /** The open session of cd, -1 for none; MSTAR01 and LY use session 0 without cd. */
    protected int session = -1;
    protected String password = "12345678";
    private final String uid;
    private final int type;
    private boolean streaming;
    private boolean cardIn = true;
    private long clockOffset;

    /** uid null: a camera that the bridge only streams from (MSTAR01, LY). */
    protected BridgeCamera(String uid, int type) {
        this.uid = uid;
        this.type = type;
        if (uid != null) {
            every(1000, this::watchCard);
        }
    }

    // ---- the bridge calls ----

    public static synchronized int open(int t) {
        transport = t;
        return 0;
    }

    public static synchronized int close() {
        transport = -1;
        for (BridgeCamera c : CAMERAS.values()) {
            c.session = -1;
            c.streaming = false;
        }
        return 0;
    }

    public static synchronized int search() {
        BridgeCamera c = inRange();
        if (transport < 0) {
            return -1;
        }
        if (c != null && c.uid != null) {
            c.later(0, () -> c.callback(-1, 0x3022, concat(text(c.uid, 32), text(c.password, 32), ints(c.type)), 0));
        }
        return 0;
    }

    public static synchronized int connect(String uid, String password) {
        BridgeCamera c = inRange();
        if (transport < 0) {
            return -1;
        }
        if (c != null && c.uid != null && c.uid.equals(uid)) {
            c.later(0, () -> {
                if (c.password.equals(password)) {
                    c.session = ++lastSession;
                    c.callback(c.session, 0x3001, new byte[0], 0);
                } else {
                    c.callback(-1, 0x3002, new byte[0], -1);
                }
            });
        }
        return 0;
    }

    public static synchronized int disconnect(int sid) {
        BridgeCamera c = inRange();
        if (c == null || c.uid == null || !c.sessionOk(sid)) {
            return -1;
        }
        c.linkDown();
        return 0;
    }

    public static synchronized int startStream(int sid) {
        BridgeCamera c = inRange();
        if (c == null || !c.sessionOk(sid) || c.streaming) {
            return -1;
        }
        c.streaming = true;
        c.later(0, () -> c.streamEvent(sid, 0xD010));
        c.later(200, () -> c.streamEvent(sid, 0xD012));
        return 0;
    }

    public static synchronized int stopStream(int sid) {
        BridgeCamera c = inRange();
        if (c == null || !c.sessionOk(sid) || !c.streaming) {
            return -1;
        }
        c.streaming = false;
        c.later(0, () -> c.callback(sid, 0xD011, new byte[0], 0));
        return 0;
    }

    public static synchronized int send(int sid, int cmd, byte[] param) {
        BridgeCamera c = inRange();
        if (c == null || c.uid == null || !c.sessionOk(sid)) {
            return -1;
        }
        byte[] p = param == null ? new byte[0] : param.clone();
        c.later(0, () -> {
            if (c.session == sid) {
                c.command(cmd, p);
            }
        });
        return 0;
    }

    private static BridgeCamera inRange() {
        String family = CameraStorage.family();
        if (transport < 0 || transport >= FAMILIES.length || !FAMILIES[transport].equals(family)) {
            return null;
        }
        BridgeCamera c = CAMERAS.get(family);
        if (c == null) {
            c = family.equals("V3") ? new V3Camera() : family.equals("V316") ? new V316Camera() : new BridgeCamera(null, 0);
            CAMERAS.put(family, c);
        }
        return c;
    }

    // ---- for the families ----

    /** A command of an open session, on the native thread. */
    protected void command(int cmd, byte[] p) {
    }

    /** The card went in or out while a session is open. */
    protected void cardEvent(boolean in) {
    }

    /** The session ends (dd, or the camera's Wi-Fi goes off): 0x2004 with its id. */
    protected void linkDown() {
        int sid = session;
        session = -1;
        streaming = false;
        later(0, () -> callback(sid, 0x2004, new byte[0], 0));
    }

    protected void reply(int cmd, byte[] data) {
        reply(cmd, data, 0);
    }

    protected void reply(int cmd, byte[] data, int result) {
        if (session >= 0) {
            callback(session, cmd, data, result);
        }
    }

    protected void later(long ms, Runnable task) {
        NATIVE.schedule(locked(task), ms, TimeUnit.MILLISECONDS);
    }

    protected ScheduledFuture<?> every(long ms, Runnable task) {
        return NATIVE.scheduleAtFixedRate(locked(task), ms, ms, TimeUnit.MILLISECONDS);
    }

    /** Card figures in MB: total, free; 0, 0 with the card out. */
    protected int[] cardMb() {
        if (!cardIn) {
            return new int[]{0, 0};
        }
        return new int[]{(int) (CameraStorage.totalBytes() >> 20), (int) (CameraStorage.freeBytes() >> 20)};
    }

    /** The clock request: int32 year | month 1-12 | day | hour | minute | second. */
    protected void setClock(byte[] p) {
        Calendar c = Calendar.getInstance();
        c.set(readInt(p, 0), readInt(p, 4) - 1, readInt(p, 8), readInt(p, 12), readInt(p, 16), readInt(p, 20));
        clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
    }

    protected void addPhoto() {
        try {
            stamp(CameraStorage.addPhoto());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void addVideo(int seconds) {
        try {
            stamp(CameraStorage.addVideo(Math.max(1, seconds)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The card's file named by the last segment of a device path, or null. */
    protected static File find(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        for (File f : CameraStorage.files()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /** The host's battery level when it has one, else 100. */
    protected static int battery() {
        File[] supplies = new File("/sys/class/power_supply").listFiles();
        for (File s : supplies == null ? new File[0] : supplies) {
            try {
                return Integer.parseInt(new String(Files.readAllBytes(new File(s, "capacity").toPath())).trim());
            } catch (IOException | NumberFormatException e) {
                // not a battery
            }
        }
        return 100;
    }

    /** The first number in a setting label ("10 s" is 10), 0 for none. */
    protected static int number(String label) {
        String digits = label.replaceAll("^\\D*(\\d*).*$", "$1");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** A setting's labels in a menu table of CameraMenus: item = {tag, name, type, label...}. */
    protected static String[] item(String[][] table, String tag) {
        for (String[] item : table) {
            if (item[0].equals(tag)) {
                return item;
            }
        }
        return null;
    }

    protected static byte[] ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            b.putInt(value);
        }
        return b.array();
    }

    protected static int readInt(byte[] p, int off) {
        return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN).getInt(off);
    }

    protected static byte[] text(String s, int width) {
        return Arrays.copyOf(s.getBytes(StandardCharsets.UTF_8), width);
    }

    protected static String text(byte[] p, int off, int width) {
        int end = off;
        while (end < off + width && p[end] != 0) {
            end++;
        }
        return new String(p, off, end - off, StandardCharsets.UTF_8);
    }

    protected static byte[] concat(byte[]... parts) {
        ByteBuffer b = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(x -> x.length).sum());
        for (byte[] part : parts) {
            b.put(part);
        }
        return b.array();
    }

    // ---- inside ----

    private boolean sessionOk(int sid) {
        return uid == null ? sid == 0 : sid >= 0 && sid == session;
    }

    private void streamEvent(int sid, int cmd) {
        if (streaming) {
            callback(sid, cmd, new byte[0], 0);
        }
    }

    private void watchCard() {
        boolean in = !"out".equals(System.getProperty("standin.card"));
        if (in != cardIn) {
            cardIn = in;
            if (session >= 0) {
                cardEvent(in);
            }
        }
    }

    private void stamp(File f) {
        f.setLastModified(System.currentTimeMillis() + clockOffset);
    }

    private void callback(int sid, int cmd, byte[] data, int result) {
        if (listener != null) {
            try {
                listener.callbackMsgRtn(sid, data, cmd, null, result);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private static Runnable locked(Runnable task) {
        return () -> {
            synchronized (BridgeCamera.class) {
                task.run();
            }
        };
    }
}
