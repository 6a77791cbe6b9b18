package streams;

import java.io.Closeable;

public final class StreamCloser {
    private StreamCloser() {
    }

    /**
     * Closes closeable after cause was thrown; a failure to close is added to cause as suppressed
     * so that cause stays the one reported.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }
}
