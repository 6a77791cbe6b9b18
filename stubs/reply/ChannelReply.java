package reply;

import channel.ChannelResult;

/**
 * Stand-in for the Flutter engine's reply to Dart: it keeps the answer a handler gave.
 */
public final class ChannelReply implements ChannelResult {
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    @Override
    public void success(Object value) {
        this.value = value;
    }

    @Override
    public void error(String code, String message, Object details) {
        // details is dropped here; Flutter's reply passes it on to Dart.
        this.errorCode = code;
        this.errorMessage = message;
    }

    @Override
    public void notImplemented() {
        this.notImplemented = true;
    }
}
