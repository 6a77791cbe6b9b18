package base;

import android.app.Activity;

import channel.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Flutter engine's activity (the host and renderer, not rebuilt here): it only
 * holds the method channels registered on it, by name, so that a caller playing the Dart side can
 * reach their handlers.
 */
public class BaseActivity extends Activity {
    public final Map<String, MethodChannel> channels = new HashMap<>();
}
