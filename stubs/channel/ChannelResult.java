package channel;

/**
 * Stand-in for the Flutter engine's result: how a handler answers a call from Dart.
 */
public interface ChannelResult {
    void success(Object value);

    void error(String code, String message, Object details);

    void notImplemented();
}
