package logging;

import app.log.Logger;

/**
 * The device controllers' debug log, written through app.log.Logger. Logger takes the method name
 * from stack frame 3, which, called through here, is the controller's method.
 */
public class Log2 {
    public static void log(String tag, Object... msg) {
        Logger.log(tag, msg);
    }
}
