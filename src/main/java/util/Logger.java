/*
 * Sends one debug message to Android's log under the fixed tag EPH.
 */
package util;

import android.util.Log;

/**
 * Debug log lines shared by the application and its activity.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String message) {
        Log.d("EPH", message);
    }
}
