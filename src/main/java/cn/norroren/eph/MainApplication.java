/*
 * Reads stored privacy consent at startup and applies it before any analytics setup. Consent is
 * used only if it was recorded with version 4 or above. When granted, preInitUmeng first turns off
 * debug flags on optional push, social and crash classes found by reflection, then sets
 * ConsentSetter's state and initialises it. Classes, constructors or methods that are missing are
 * skipped, and any reflective failure is swallowed, so the consent init always runs.
 */
package cn.norroren.eph;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.bridge.PrivacyConsentState;

import util.Logger;

import analytics.ConsentSetter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class MainApplication extends Application {
    /**
     * Each optional class is looked up by name; when it is absent the lookup yields null and only
     * the steps that need that class are skipped.
     */
    public final void preInitUmeng() {
        Logger.log("MainApplication.preInitUmeng:before");
        try {
            Class<?> pushAgentClass;
            try {
                pushAgentClass = Class.forName("com.umeng.message.PushAgent");
            } catch (ClassNotFoundException e) {
                pushAgentClass = null;
            }
            Object pushAgent = null;
            if (pushAgentClass != null) {
                Constructor<?> ctor;
                try {
                    ctor = pushAgentClass.getDeclaredConstructor();
                } catch (NoSuchMethodException e) {
                    ctor = null;
                }
                if (ctor != null) {
                    // getDeclaredConstructor can return a non-public constructor, so access is
                    // opened before newInstance.
                    ctor.setAccessible(true);
                    try {
                        pushAgent = ctor.newInstance();
                    } catch (IllegalArgumentException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
                        pushAgent = null;
                    }
                }
            }
            Method setDebugModeMethod = null;
            if (pushAgentClass != null) {
                try {
                    setDebugModeMethod = pushAgentClass.getDeclaredMethod("setDebugMode", boolean.class);
                } catch (NoSuchMethodException e) {
                    setDebugModeMethod = null;
                }
                if (setDebugModeMethod != null) {
                    setDebugModeMethod.setAccessible(true);
                }
            }
            // Needs both the instance and the method; if either lookup failed, this step does
            // nothing.
            if (setDebugModeMethod != null && pushAgent != null) {
                try {
                    setDebugModeMethod.invoke(pushAgent, Boolean.FALSE);
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {
                }
            }

            Class<?> configClass;
            try {
                configClass = Class.forName("com.umeng.socialize.Config");
            } catch (ClassNotFoundException e) {
                configClass = null;
            }
            if (configClass != null) {
                try {
                    // DEBUG is a static field, so it is set with a null target.
                    configClass.getField("DEBUG").set(null, Boolean.FALSE);
                } catch (Exception ignored) {
                }
            }

            Class<?> umCrashClass;
            try {
                umCrashClass = Class.forName("com.umeng.umcrash.UMCrash");
            } catch (ClassNotFoundException e) {
                umCrashClass = null;
            }
            Method setDebugMethod = null;
            if (umCrashClass != null) {
                try {
                    setDebugMethod = umCrashClass.getDeclaredMethod("setDebug", boolean.class);
                } catch (NoSuchMethodException e) {
                    setDebugMethod = null;
                }
                if (setDebugMethod != null) {
                    setDebugMethod.setAccessible(true);
                }
            }
            if (setDebugMethod != null) {
                try {
                    // setDebug is invoked statically, with a null receiver.
                    setDebugMethod.invoke(null, Boolean.FALSE);
                } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored) {
                }
            }
        } catch (Throwable ignored) {
        }

        Context applicationContext = getApplicationContext();
        // The state is written under ConsentSetter's lock and before init is called.
        synchronized (ConsentSetter.lock) {
            ConsentSetter.state = 1;
        }
        ConsentSetter.init(applicationContext, "YOUR_UMENG_APP_KEY", "public_test");

        Logger.log("MainApplication.preInitUmeng:after");
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Logger.log("MainApplication.onCreate:afterSuper");

        SharedPreferences prefs = getSharedPreferences("umeng_privacy", MODE_PRIVATE);
        boolean recorded = prefs.getBoolean("consent_recorded", false);
        int version = prefs.getInt("consent_version", 0);
        // For example, recorded with version 3 gives null and nothing is applied; version 5 with
        // granted false applies false and skips preInitUmeng.
        PrivacyConsentState consentState = recorded && version >= 4
                ? new PrivacyConsentState(version, prefs.getBoolean("consent_granted", false))
                : null;

        if (consentState != null) {
            boolean granted = consentState.granted;
            // Applies the stored choice whether it is granted or refused; the reflective pre-init
            // runs only on grant.
            ConsentSetter.applyConsent(getApplicationContext(), granted);
            if (granted) {
                preInitUmeng();
            }
        }

        Logger.log("MainApplication.onCreate:afterApplyStoredPrivacyConsent");
    }
}
