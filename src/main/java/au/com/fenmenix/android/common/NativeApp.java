/*
 * Application subclass that, at process start, builds the shared Settings object from the settings
 * resource and registers Bugsnag crash reporting when that resource supplies a non-empty API key.
 */
package au.com.fenmenix.android.common;

import android.app.Application;
import android.util.Log;

import com.bugsnag.android.Bugsnag;

/**
 * {@linkplain android.app.Application} which initialises global settings and shared objects
 */
public class NativeApp extends Application {
    private final static String TAG = NativeApp.class.getSimpleName();

    // global settings object
    public Settings settings;

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialise settings
        try {
            // Activities reach this instance through getApplication(), as
            // AppShellAnswerSpaceActivity does.
            settings = new Settings(this);
        } catch (Exception e) {
            Log.e(TAG, "Error reading settings XML file: " + e.toString());
            e.printStackTrace();
        }

        String bugsnagKey = settings.getBugsnagApiKey();
        if (!bugsnagKey.isEmpty()) {
            Bugsnag.register(this, bugsnagKey);
        } else {
            Log.e(TAG, "Bugsnag Api Key not found");
        }
    }
}
