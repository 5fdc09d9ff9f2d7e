package optional.im;

import android.util.Log;

/**
 * Writes the module's log lines to android.util.Log under one tag.
 */
public class ImLogger {
    private static final String TAG = "IM";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    /**
     * Logs only the stack trace, under an empty message, at info level.
     */
    public static void info(Throwable t) {
        Log.i(TAG, "", t);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }
}
