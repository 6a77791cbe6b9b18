/*
 * Test helper that starts MainActivity under Robolectric and calls a registered channel's handler
 * directly, returning the ChannelReply the handler answered into.
 */
package cn.norroren.eph;

import android.content.Intent;

import channel.ChannelCall;

import org.robolectric.Robolectric;

import reply.ChannelReply;

/**
 * Plays the Dart side: starts the app as Android does and calls its channels as the engine does.
 */
final class DartSide {
    private DartSide() {
    }

    static MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static ChannelReply call(MainActivity activity, String channel, String method, Object arguments) {
        ChannelReply reply = new ChannelReply();
        // An unregistered channel name, or a channel whose handler was never set, throws
        // NullPointerException here.
        activity.channels.get(channel).handler.onMethodCall(new ChannelCall(method, arguments), reply);
        return reply;
    }
}
