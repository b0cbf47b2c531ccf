package app.camera;

import android.util.Log;

/**
 * App-wide switches: logging, and the camera's address.
 */
public class AppConfig {
    /** Logging on or off; read by the loggers when they load. */
    public static boolean DEBUG = true;
    public static boolean enabled = DEBUG;

    public static void log(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * A camera address as the code names it (a URL, or an IP alone), read through the system property
     * camera.host (host:port). Unset, the address stays as written; set, its host and port are replaced,
     * and an IP alone becomes the setting's host.
     */
    public static String camera(String address) {
        String host = System.getProperty("camera.host");
        if (host == null || host.isEmpty()) {
            return address;
        }
        int scheme = address.indexOf("://");
        if (scheme < 0) {
            int colon = host.lastIndexOf(':');
            return colon > 0 ? host.substring(0, colon) : host;
        }
        int path = address.indexOf('/', scheme + 3);
        return address.substring(0, scheme + 3) + host + (path < 0 ? "" : address.substring(path));
    }
}
