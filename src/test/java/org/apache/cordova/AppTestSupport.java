package org.apache.cordova;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import stubs.AnswerSpaceServer;

/**
 * Shared by the tests: the server stand-in, the main looper, the activity's web view and plugins.
 */
public class AppTestSupport {

    /** Starts the server stand-in, and drops the broadcast manager that an earlier test's app left. */
    public static void setUp() throws Exception {
        // The broadcast manager is a static singleton that outlives each test's application, so
        // clearing it makes the next call build one for the current app.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AnswerSpaceServer.ensureStarted();
    }

    /** Runs the main looper until the condition holds, as the app's background tasks post to it. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The 20-second deadline turns a condition that never holds into a failed assertion
        // instead of a hung test.
        final long end = System.currentTimeMillis() + 20000;
        // The condition is checked before the first idle, so nothing runs when it already holds.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // The pause gives background threads time to post before the looper is idled again.
            Thread.sleep(10);
        }
    }

    /** Launches an activity as Android does and runs the main looper until its web view has a page. */
    public static <T extends CordovaActivity> ActivityController<T> launch(Class<T> activityClass, Intent intent)
            throws Exception {
        final ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idleUntil(() -> controller.get().appView != null && shadowOf(controller.get().appView).getLastLoadedUrl() != null);
        return controller;
    }

    public static CordovaWebView appView(CordovaActivity activity) {
        return activity.appView;
    }

    public static CordovaWebViewClient webViewClient(CordovaActivity activity) {
        return activity.webViewClient;
    }

    public static CordovaPlugin plugin(CordovaActivity activity, String service) {
        return activity.appView.pluginManager.getPlugin(service);
    }

    /** Turns the native-to-JS bridge on, as cordova.js does once the page has loaded. */
    public static void pageReady(CordovaActivity activity) {
        activity.appView.bridge.getMessageQueue().setBridgeMode(0);
    }

    /** The JavaScript the app has queued for the page, as the JS bridge would fetch it. */
    public static String queuedJavascript(CordovaActivity activity) {
        return activity.appView.bridge.getMessageQueue().popAndEncode(false);
    }

    /** A queued JavaScript statement as the bridge encodes it. */
    public static String jsMessage(String js) {
        // The length counts the "J" type letter as well, so "a()" gives "4 Ja()".
        return (js.length() + 1) + " J" + js;
    }

    /** The string that a plugin result carries, as the page receives it. */
    public static String text(PluginResult result) throws Exception {
        // The message is JSON-encoded, so wrapping it in an array decodes it: "\"hi\"" gives hi.
        return new org.json.JSONArray("[" + result.getMessage() + "]").getString(0);
    }

    /** Keeps what a plugin answers, as the JS bridge would hand it to the page. */
    public static class RecordingCallback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<PluginResult>();

        public RecordingCallback() {
            // The web view is never used, because sendPluginResult is overridden to only record.
            super("test", null);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        public synchronized PluginResult last() {
            return results.isEmpty() ? null : results.get(results.size() - 1);
        }

        public void await() throws Exception {
            idleUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // A NO_RESULT answer does not end the wait, so only a real status stops it.
                    return last() != null && last().getStatus() != PluginResult.Status.NO_RESULT.ordinal();
                }
            });
        }
    }
}
