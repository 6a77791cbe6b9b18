package channel;

/**
 * Stand-in for the Flutter engine's handler of calls that come from Dart.
 */
public interface ChannelCallHandler {
    void onMethodCall(ChannelCall call, ChannelResult result);
}
