package app.log;

import android.util.Log;

/**
 * The app's log facade over android.util.Log. info, debug, warn and error are the main calls;
 * log, logError and warning are the names a few files use for debug, error and warn. A null
 * message is logged as "null" (android.util.Log rejects a null message).
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    /** Trace output of the evaluation and chart screens, at debug level. */
    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }
}
