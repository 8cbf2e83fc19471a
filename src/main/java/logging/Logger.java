/*
 * Thin static wrappers over android.util.Log at three levels; logDebug, logInfo and log are
 * aliases, with log writing at info level rather than debug.
 */
package logging;

import android.util.Log;

/**
 * The app's one log helper over android.util.Log.
 */
public class Logger {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void logInfo(String tag, String message) {
        info(tag, message);
    }

    public static void log(String tag, String message) {
        info(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
