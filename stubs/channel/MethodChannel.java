package channel;

import base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Flutter engine's method channel: it registers itself on the activity under its
 * name, keeps the handler for calls from Dart, and keeps in order what Android sends to Dart.
 */
public final class MethodChannel {
    public ChannelCallHandler handler;
    public final List<ChannelCall> sentToDart = new ArrayList<>();

    public MethodChannel(BaseActivity activity, String name) {
        activity.channels.put(name, this);
    }

    public void setMethodCallHandler(ChannelCallHandler handler) {
        this.handler = handler;
    }

    /**
     * This only records the call; unlike Flutter, nothing reaches Dart and result is never called.
     */
    public void invokeMethod(String method, Object arguments, ChannelResult result) {
        sentToDart.add(new ChannelCall(method, arguments));
    }
}
