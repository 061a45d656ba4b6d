/*
 * Writes exceptions at error level under one tag, with stack trace; logError accepts any
 * Throwable.
 */
package core.common.util;

import android.util.Log;

/** Logs caught exceptions to logcat. */
public final class ErrorLogger {
    private static final String TAG = "ErrorLogger";

    private ErrorLogger() {}

    public static void log(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void logError(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
