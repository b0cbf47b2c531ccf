/*
 * Writes debug lines to the Android log when AppConfig.enabled was true at class load, tagging
 * each with a location built from the tag and a stack line number.
 */
package app.thumbnail;

import android.util.Log;

import app.camera.AppConfig;

public abstract class Logger {
    private static boolean enabled = AppConfig.enabled;

    public static void log(String tag, Object... message) {
        if (!Logger.enabled) {
            return;
        }
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        int i = 0;

        String methodName;

        boolean lambdaFound = false;
        // If any frame's method name starts with "lambda", the method name comes from five frames
        // down instead of three; the line number always comes from three down.
        for (StackTraceElement stackTraceElement : ste) {
            if (stackTraceElement.getMethodName().startsWith("lambda")) {
                lambdaFound = true;
            }
        }

        if (!lambdaFound) {
            methodName = ste[i + 3].getMethodName();
        } else {
            methodName = ste[i + 5].getMethodName();
        }
        String codeName = "(" + tag + ".java:" + ste[i + 3].getLineNumber() + ")";
        StringBuilder stringBuilder = new StringBuilder();
        // Example: log(t, "a", 5) builds " a, 5," and the trailing comma is then removed, giving "
        // a, 5".
        for (Object mess : message) {
            stringBuilder.append(" ");
            stringBuilder.append(mess);
            stringBuilder.append(",");
        }
        if (message.length != 0) {
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        }
        methodName = "[[[" + methodName + "()[" + stringBuilder + "]";
        Log.d(codeName, methodName);
    }


}
