/*
 * Stand-in for the web server of a V3, V316 or MSTAR01 camera: the camera of the family CameraStorage.family(),
 * on CameraStorage's folder. For that family only (404 otherwise, so the app's three probes find one family) it
 * serves the probe file, the version files, the menu and name files (texts from CameraMenus, in the formats of
 * app.setting.V3SetDao, V316SetDao and MstarSetDao), the file index database, built from the folder at each
 * request, and the media files with their thumbnails (.thm) and small videos (.sec, the video itself).
 *
 * API: CameraWebServer.start() starts it once on 127.0.0.1 and returns "127.0.0.1:<port>", which the caller sets as
 * the system property camera.host; stop() ends it. Every answer carries Content-Length.
 * The setting tables it serves are CameraMenus.V3, V316 (the native bridge stand-in's V316 tables) and MSTAR01.
 * A command set is added as one more branch in answer().
 *
 * Paths (on the family's camera address):
 * V3       /system/build.prop, /system/res/cfg/320x240.cfg, /data/menu.cfg, /system/res/lang/<any>.bin (names),
 *          /data/cdr.db (table CdrFile: path, time, type), /mnt/extsd/photo/<name>, /mnt/extsd/video/<name>
 * V316     /usr/share/app/sdv/build_info.lua, /usr/share/app/sdv/net_config.lua,
 *          /usr/share/minigui/res/lang/setting_keys.xml, /usr/share/minigui/res/lang/<other>.xml (names),
 *          /file/media/mnt/extsd/DCIM/media.db (table MediaFile100: id, time, path, size; path without a leading "/"),
 *          /file/media/mnt/extsd/DCIM/100MEDIA/<name>, <base>.thm, <base>.sec
 * MSTAR01  /customer/UI/release/assets/default/raw/menu/user_menus_setting and user_menus_mode_<mode>,
 *          /customer/UI/release/assets/default/raw/strings/<any> (names),
 *          /customer/dcf.db (table DCF: ID, path, sec path, thumb path, type, time, seconds, size),
 *          /mnt/mmc/DCIM/100MEDIA/<name>, <base>.thm, <base>.sec,
 *          /cgi-bin/cmd (the command set of device.MstarController, answered by MstarCamera)
 */
package standin;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executors;

public final class CameraWebServer {
    private static final String MENU = "/customer/UI/release/assets/default/raw/menu/";
    private static HttpServer server;

    private CameraWebServer() {
    }

    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", CameraWebServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "camera-web");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        byte[] body = null;
        try {
            body = answer(CameraStorage.family(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The body for a request, null for 404. */
    static byte[] answer(String family, String path, String query) throws IOException {
        if (family.equals("V3")) {
            if (path.equals("/system/build.prop")) {
                return text(CameraMenus.v3BuildProp());
            } else if (path.equals("/system/res/cfg/320x240.cfg")) {
                return text(CameraMenus.v3Cfg());
            } else if (path.equals("/data/menu.cfg")) {
                return text(CameraMenus.menu(CameraMenus.V3));
            } else if (path.startsWith("/system/res/lang/")) {
                return text(CameraMenus.names(CameraMenus.V3));
            } else if (path.equals("/data/cdr.db")) {
                return index(family);
            } else if (path.startsWith("/mnt/extsd/photo/") || path.startsWith("/mnt/extsd/video/")) {
                return media(path);
            }
        } else if (family.equals("V316")) {
            if (path.equals("/usr/share/app/sdv/build_info.lua")) {
                return text(CameraMenus.v316BuildInfo());
            } else if (path.equals("/usr/share/app/sdv/net_config.lua")) {
                return text(CameraMenus.v316NetConfig());
            } else if (path.equals("/usr/share/minigui/res/lang/setting_keys.xml")) {
                return text(CameraMenus.v316Keys());
            } else if (path.startsWith("/usr/share/minigui/res/lang/")) {
                return text(CameraMenus.v316Names());
            } else if (path.equals("/file/media/mnt/extsd/DCIM/media.db")) {
                return index(family);
            } else if (path.startsWith("/file/media/mnt/extsd/DCIM/100MEDIA/")) {
                return media(path);
            }
        } else if (family.equals("MSTAR01")) {
            if (path.equals(MENU + "user_menus_setting")) {
                return text(CameraMenus.menu(CameraMenus.MSTAR01[8]));
            } else if (path.startsWith(MENU + "user_menus_mode_")) {
                int mode = List.of(CameraMenus.MSTAR01_MODES).indexOf(path.substring((MENU + "user_menus_mode_").length()));
                return mode < 0 ? null : text(CameraMenus.menu(CameraMenus.MSTAR01[mode]));
            } else if (path.startsWith("/customer/UI/release/assets/default/raw/strings/")) {
                return text(CameraMenus.names(CameraMenus.MSTAR01));
            } else if (path.equals("/customer/dcf.db")) {
                return index(family);
            } else if (path.startsWith("/mnt/mmc/DCIM/100MEDIA/")) {
                return media(path);
            } else if (path.equals("/cgi-bin/cmd")) {
                return text(MstarCamera.answer(query));
            }
        }
        return null;
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** A file of the folder by its name; <base>.thm its thumbnail, <base>.sec a video itself. */
    private static byte[] media(String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot).toLowerCase();
        for (File f : CameraStorage.files()) {
            String base = f.getName().substring(0, f.getName().lastIndexOf('.'));
            if (f.getName().equals(name)) {
                return Files.readAllBytes(f.toPath());
            } else if (dot >= 0 && base.equalsIgnoreCase(name.substring(0, dot))) {
                if (ext.equals(".thm")) {
                    return CameraStorage.thumbnail(f, 320);
                } else if (ext.equals(".sec") && !CameraStorage.isPhoto(f)) {
                    return Files.readAllBytes(f.toPath());
                }
            }
        }
        return null;
    }

    /** The family's file index, an SQLite database of the folder's files, oldest first. */
    private static byte[] index(String family) throws IOException {
        File file = File.createTempFile("standin-", ".db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            if (family.equals("V3")) {
                db.execSQL("CREATE TABLE CdrFile (path TEXT, time INTEGER, type TEXT)");
            } else if (family.equals("V316")) {
                db.execSQL("CREATE TABLE MediaFile100 (id INTEGER PRIMARY KEY, time INTEGER, path TEXT, size INTEGER)");
            } else {
                db.execSQL("CREATE TABLE DCF (ID INTEGER PRIMARY KEY, path TEXT, secpath TEXT, thumbpath TEXT,"
                        + " type TEXT, time INTEGER, seconds INTEGER, size INTEGER)");
            }
            List<File> files = CameraStorage.files();
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                String name = f.getName();
                String base = name.substring(0, name.lastIndexOf('.'));
                boolean photo = CameraStorage.isPhoto(f);
                long time = f.lastModified() / 1000;
                if (family.equals("V3")) {
                    db.execSQL("INSERT INTO CdrFile VALUES (?, ?, ?)", new Object[]{
                            (photo ? "/mnt/extsd/photo/" : "/mnt/extsd/video/") + name, time, photo ? "photo" : "video"});
                } else if (family.equals("V316")) {
                    db.execSQL("INSERT INTO MediaFile100 VALUES (?, ?, ?, ?)", new Object[]{
                            i + 1, time, "mnt/extsd/DCIM/100MEDIA/" + name, f.length()});
                } else {
                    String dir = "/mnt/mmc/DCIM/100MEDIA/";
                    db.execSQL("INSERT INTO DCF VALUES (?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
                            i + 1, dir + name, photo ? "" : dir + base + ".sec", dir + base + ".thm",
                            photo ? "photo" : "video", time, (long) CameraStorage.videoSeconds(f), f.length()});
                }
            }
        } finally {
            db.close();
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }
}
