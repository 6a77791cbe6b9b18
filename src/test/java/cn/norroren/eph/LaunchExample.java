/*
 * A manual run, not a check. It launches MainActivity with a VIEW intent for the file named by the
 * open property, or with a plain MAIN intent when there is none. It then prints the two
 * initial-file answers, the Downloads path and every call sent to Dart, and asserts nothing.
 */
package cn.norroren.eph;

import android.content.Intent;
import android.net.Uri;

import channel.ChannelCall;
import channel.MethodChannel;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app, opening the file given as -Dopen=PATH if any, and asks what the Dart side asks
 * first: mvn -q test -Dtest=LaunchExample -Dopen=PATH
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchExample {
    @Test
    public void launch() {
        String open = System.getProperty("open");
        Intent intent = open == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(open)));
        MainActivity activity = DartSide.launch(intent);
        for (String method : new String[]{"getInitialLabflow", "getInitialBoxfile"}) {
            System.out.println(method + ": " + DartSide.call(activity, activity.intentChannelName, method, null).value);
        }
        System.out.println("getDownloadsPath: " + DartSide.call(activity, activity.storageChannelName, "getDownloadsPath", null).value);
        // These are printed last, so calls sent at start and calls sent while answering the
        // queries all show, in the order each channel recorded them.
        for (Map.Entry<String, MethodChannel> channel : activity.channels.entrySet()) {
            for (ChannelCall call : channel.getValue().sentToDart) {
                System.out.println("sent to Dart on " + channel.getKey() + ": " + call.method + " " + call.arguments);
            }
        }
    }
}
