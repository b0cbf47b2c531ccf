package logging;

import app.log.Logger;

/**
 * The device controllers' debug log, written through app.log.Logger. d, a and log are the same
 * call under the names the three controllers use.
 */
public class Log2 {
    public static void d(String tag, Object... msg) {
        Logger.log(tag, msg);
    }

    public static void a(String tag, Object... msg) {
        Logger.log(tag, msg);
    }

    public static void log(String tag, Object... msg) {
        Logger.log(tag, msg);
    }
}
