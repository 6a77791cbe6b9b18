package util;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Debug log lines and stream copying shared by the application and its activity.
 */
public final class Logger {
    private Logger() {
    }

    public static void log(String message) {
        Log.d("EPH", message);
    }

    /**
     * Copies every byte of input to output. Neither stream is closed.
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }
}
