/*
 * Tests the privacy-consent channel and the start-up handling of stored consent by reading two
 * places: the consent preferences (recorded, granted, version) and the static fields of
 * ConsentSetter. A grant is expected to hand consent on and pre-initialise analytics, which shows
 * as state 1 with channel public_test. A refusal is only handed on.
 */
package cn.norroren.eph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import analytics.ConsentSetter;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import reply.ChannelReply;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {
    private SharedPreferences preferences;

    @Before
    public void resetAnalytics() {
        // These fields are static and outlive each activity and each test, so they are reset
        // before every test.
        ConsentSetter.state = 0;
        ConsentSetter.appKey = null;
        ConsentSetter.channel = null;
        ConsentSetter.granted = null;
        preferences = RuntimeEnvironment.getApplication().getSharedPreferences("umeng_privacy", Context.MODE_PRIVATE);
    }

    private static ChannelReply privacy(String method, Map<String, Object> arguments) {
        // Each call launches a fresh activity, while the preferences and ConsentSetter's fields
        // carry over between calls within one test.
        MainActivity activity = DartSide.launch(new Intent(Intent.ACTION_MAIN));
        return DartSide.call(activity, activity.analyticsPrivacyChannelName, method, arguments);
    }

    private void assertStored(boolean granted, int version) {
        assertEquals(true, preferences.getBoolean("consent_recorded", false));
        // Each default is the opposite of the expected value, so a missing key fails rather than
        // passing by default.
        assertEquals(granted, preferences.getBoolean("consent_granted", !granted));
        assertEquals(version, preferences.getInt("consent_version", 0));
    }

    private static void assertPreInitialised(boolean preInitialised) {
        assertEquals(preInitialised ? 1 : 0, ConsentSetter.state);
        assertEquals(preInitialised ? "public_test" : null, ConsentSetter.channel);
    }

    @Test
    public void submittedConsentIsStoredHandedOnAndPreInitialisesOnlyOnGrant() {
        assertNull(privacy("submitPrivacyGrantResult", Map.of("granted", false, "version", 5)).errorCode);
        assertStored(false, 5);
        assertEquals(Boolean.FALSE, ConsentSetter.granted);
        assertPreInitialised(false);

        // The version can also arrive as a Long, and 6L must be stored as the int 6.
        privacy("submitPrivacyGrantResult", Map.of("granted", true, "version", 6L));
        assertStored(true, 6);
        assertEquals(Boolean.TRUE, ConsentSetter.granted);
        assertPreInitialised(true);
    }

    @Test
    public void ensuredConsentRecordsAGrantAtThatVersion() {
        assertNull(privacy("ensurePrivacyConsentGranted", Map.of("version", 7)).errorCode);
        assertStored(true, 7);
        assertEquals(Boolean.TRUE, ConsentSetter.granted);
        assertPreInitialised(true);
    }

    /** Creates the application anew, as Android does at start, over the preferences written so far. */
    private static void startApplication() {
        MainApplication application = new MainApplication();
        // attach is hidden from apps, so reflection hands the new application the test's base
        // context, which lets onCreate read the same preferences.
        ReflectionHelpers.callInstanceMethod(Application.class, application, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        application.onCreate();
    }

    @Test
    public void storedConsentAppliesAtStartFromVersionFour() {
        // commit writes at once, so the application started next reads these values.
        preferences.edit().putBoolean("consent_recorded", true).putBoolean("consent_granted", true).putInt("consent_version", 3).commit();
        startApplication();
        // A grant stored at version 3 is ignored at start; the same grant at version 4 below is
        // applied and pre-initialises analytics.
        assertNull(ConsentSetter.granted);
        assertPreInitialised(false);

        preferences.edit().putInt("consent_version", 4).commit();
        startApplication();
        assertEquals(Boolean.TRUE, ConsentSetter.granted);
        assertPreInitialised(true);
    }

    @Test
    public void malformedConsentArgumentsAreRefused() {
        // The string "true" is not a boolean, and a missing version is refused too; both answer
        // invalid_args and store or pass on nothing.
        assertEquals("invalid_args", privacy("submitPrivacyGrantResult", Map.of("granted", "true", "version", 5)).errorCode);
        assertEquals("invalid_args", privacy("ensurePrivacyConsentGranted", Map.of()).errorCode);
        assertEquals(false, preferences.contains("consent_recorded"));
        assertNull(ConsentSetter.granted);
    }

    @Test
    @Config(application = Application.class)
    public void privacyChannelNeedsTheMainApplication() {
        // With the plain Application class configured, no MainApplication exists, and the handler
        // is expected to answer missing_application.
        assertEquals("missing_application", privacy("ensurePrivacyConsentGranted", Map.of("version", 7)).errorCode);
        assertNull(ConsentSetter.granted);
    }
}
