/*
 * Tests MainActivity against the stub engine: which channels it registers and which handler kind
 * each one gets, and how VIEW intents, at launch or delivered later, become a kept path for the
 * Dart side plus a call sent to Dart. Each test starts its own activity, so kept paths and sent
 * calls never carry over between tests.
 */
package cn.norroren.eph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import app.bridge.NativeCallHandler;

import channel.ChannelCall;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static int kind(MainActivity activity, String channel) {
        // The cast throws ClassCastException if a channel's handler is not a NativeCallHandler.
        return ((NativeCallHandler) activity.channels.get(channel).handler).handlerKind;
    }

    @Test
    public void startRegistersTheThreeChannels() {
        MainActivity activity = DartSide.launch(new Intent(Intent.ACTION_MAIN));

        assertTrue(activity.getApplication() instanceof MainApplication);
        assertEquals(new HashSet<>(List.of(activity.intentChannelName, activity.storageChannelName,
                activity.analyticsPrivacyChannelName)), activity.channels.keySet());
        // The intent channel is the very object held in methodChannel, so calls sent through
        // methodChannel arrive on the intent channel.
        assertSame(activity.methodChannel, activity.channels.get(activity.intentChannelName));
        assertEquals(0, kind(activity, activity.intentChannelName));
        assertEquals(1, kind(activity, activity.storageChannelName));
        assertEquals(2, kind(activity, activity.analyticsPrivacyChannelName));
    }

    @Test
    public void sharedFilesAreKeptAndSentToDart() throws Exception {
        // setup runs the activity through create, start and resume, so this first intent is
        // handled as the launch intent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/a.labflow"))).setup();
        MainActivity activity = controller.get();
        assertEquals("/sdcard/a.labflow", activity.pendingLabflowPath);

        // newIntent delivers a later intent to the running activity; B.BOXFILE shows that the file
        // ending is matched regardless of case.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/B.BOXFILE")));
        assertEquals("/sdcard/B.BOXFILE", activity.pendingBoxfilePath);
        // With no file ending, the declared MIME type picks the boxfile slot.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/d"), "application/x-boxfile"));
        assertEquals("/sdcard/d", activity.pendingBoxfilePath);

        Uri shared = Uri.parse("content://other.app/files/7");
        byte[] bytes = {1, 2, 3};
        // Opening this content URI through the resolver now yields these three bytes.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared, new ByteArrayInputStream(bytes));
        // The mixed-case type must match too. A content URI is copied into the cache as
        // import.boxfile, and the path of that copy is kept.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(shared, "Application/X-Boxfile"));
        File copy = new File(activity.getCacheDir(), "import.boxfile");
        assertEquals(copy.getAbsolutePath(), activity.pendingBoxfilePath);
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));

        List<ChannelCall> sent = activity.methodChannel.sentToDart;
        // Each of the four intents, the launch one included, must produce exactly one call to
        // Dart, in arrival order, with its path under the key path.
        assertEquals(4, sent.size());
        String[] methods = {"openLabflow", "openBoxfile", "openBoxfile", "openBoxfile"};
        String[] paths = {"/sdcard/a.labflow", "/sdcard/B.BOXFILE", "/sdcard/d", copy.getAbsolutePath()};
        for (int i = 0; i < 4; i++) {
            assertEquals(methods[i], sent.get(i).method);
            assertEquals(Collections.singletonMap("path", paths[i]), sent.get(i).arguments);
        }
    }

    @Test
    public void initialFileIsAnsweredOrNull() {
        MainActivity plain = DartSide.launch(new Intent(Intent.ACTION_MAIN));
        assertNull(DartSide.call(plain, plain.intentChannelName, "getInitialLabflow", null).value);

        MainActivity opened = DartSide.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/c.boxfile")));
        assertEquals("/sdcard/c.boxfile", DartSide.call(opened, opened.intentChannelName, "getInitialBoxfile", null).value);
        // Opening a boxfile fills only the boxfile slot, so the labflow question still answers
        // null.
        assertNull(DartSide.call(opened, opened.intentChannelName, "getInitialLabflow", null).value);
    }

    @Test
    public void unknownMethodIsNotImplementedOnEveryChannel() {
        MainActivity activity = DartSide.launch(new Intent(Intent.ACTION_MAIN));
        for (String channel : activity.channels.keySet()) {
            // The channel name serves as the failure message, so a failure names the channel that
            // answered otherwise.
            assertTrue(channel, DartSide.call(activity, channel, "noSuchMethod", Map.of()).notImplemented);
        }
    }
}
