package analytics;

import android.content.Context;

/**
 * Stand-in for the analytics SDK (a service, not rebuilt here): it keeps what the app tells it.
 */
public final class ConsentSetter {
    public static final Object lock = new Object();
    public static int state;
    public static String appKey;
    public static String channel;
    public static Boolean granted;

    private ConsentSetter() {
    }

    public static void init(Context context, String appKey, String channel) {
        ConsentSetter.appKey = appKey;
        ConsentSetter.channel = channel;
    }

    public static void applyConsent(Context context, boolean granted) {
        ConsentSetter.granted = granted;
    }

    public static void submitGrantResult(Context context, boolean granted) {
        ConsentSetter.granted = granted;
    }
}
