package org.apache.cordova;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: the server stand-in, the main looper, the activity's web view and plugins.
 */
public class AppTestSupport {

    public static void startServer() throws Exception {
        Class.forName("AnswerSpaceServer").getMethod("ensureStarted").invoke(null);
    }

    /** Runs the main looper until the condition holds, as the app's background tasks post to it. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static CordovaWebView appView(CordovaActivity activity) {
        return activity.appView;
    }

    public static CordovaPlugin plugin(CordovaActivity activity, String service) {
        return activity.appView.pluginManager.getPlugin(service);
    }

    /** Keeps what a plugin answers, as the JS bridge would hand it to the page. */
    public static class RecordingCallback extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<PluginResult>();

        public RecordingCallback() {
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
                    return last() != null && last().getStatus() != PluginResult.Status.NO_RESULT.ordinal();
                }
            });
        }
    }
}
