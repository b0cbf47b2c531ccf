/*
 * Debug logger that tags each Android log line with the caller's method name and line number. It
 * finds the caller by reading the current thread's stack trace, and it does nothing when debug is
 * off.
 */
package app.log;

import android.util.Log;

import app.camera.AppConfig;

public abstract class Logger {
    /**
     * Read once when the class loads, so changing AppConfig.DEBUG later has no effect.
     */
    private static boolean isDebug = AppConfig.DEBUG;

    public static void log(String TAG, Object... logContent) {
        if (!isDebug) {
            return;
        }
        String methodName;
        // Index 3 is taken to be the frame that called log.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        boolean isInLambda = false;
        // Any frame whose method name starts with "lambda", anywhere on the stack, switches the
        // method name to index 5. The line number still comes from index 3.
        for (StackTraceElement element : stackTrace) {
            if (element.getMethodName().startsWith("lambda")) {
                isInLambda = true;
            }
        }
        if (isInLambda) {
            methodName = stackTrace[5].getMethodName();
        } else {
            methodName = stackTrace[3].getMethodName();
        }
        int lineNumber = stackTrace[3].getLineNumber();
        String location = "(" + TAG + ".java:" + lineNumber + ")"; // file & line
        StringBuilder content = new StringBuilder();
        for (Object s : logContent) {
            content.append(" ").append(s).append(",");
        }
        // Drops the trailing comma. Three arguments a, b, c give " a, b, c".
        if (logContent.length != 0)
            content.deleteCharAt(content.length() - 1);
        String logstr = "[[[" + methodName + "()" + "[" + content + "]";
        Log.d(location, logstr);
    }
}
