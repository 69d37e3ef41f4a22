/*
 * Drives AppShellAnswerSpaceActivity under Robolectric and checks launch, whitelist, deep links,
 * boot status, splash, slow-loading and connection notices, offline mode and the About screen.
 * Settings are changed through reflection before each launch. Plugin calls and broadcasts are
 * followed by idling the main looper so that posted work has run before the assertions.
 */
package au.com.fenmenix.android.appshell;

import static org.apache.cordova.AppTestSupport.appView;
import static org.apache.cordova.AppTestSupport.jsMessage;
import static org.apache.cordova.AppTestSupport.pageReady;
import static org.apache.cordova.AppTestSupport.plugin;
import static org.apache.cordova.AppTestSupport.queuedJavascript;
import static org.apache.cordova.AppTestSupport.webViewClient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import au.com.fenmenix.android.common.R;
import au.com.fenmenix.android.common.activity.AboutActivity;
import au.com.fenmenix.android.common.answerspace.AnswerSpaceReference;
import au.com.fenmenix.android.common.answerspace.view.BootTimer;

import java.time.Duration;
import java.util.Map;

import org.apache.cordova.AppTestSupport;
import org.apache.cordova.AppTestSupport.RecordingCallback;
import org.apache.cordova.Config;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric supplies the Android classes and a controllable main looper, so time-based behaviour
 * is tested by advancing the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShellAnswerSpaceActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each one starts from the shared support state.
        AppTestSupport.setUp();
    }

    private static ActivityController<AppShellAnswerSpaceActivity> launch(Intent intent) throws Exception {
        return AppTestSupport.launch(AppShellAnswerSpaceActivity.class, intent);
    }

    /**
     * Reaches by reflection into the private "settings" map of the application's settings object.
     * Each test calls it before launching the activity that should see the value.
     */
    private static void setting(String key, String value) {
        final Map<String, String> settings = ReflectionHelpers.getField(
                ((Application) RuntimeEnvironment.getApplication()).settings, "settings");
        settings.put(key, value);
    }

    /**
     * The varargs become the JSON array of plugin arguments. Idling afterwards runs whatever the
     * plugin posted, such as broadcasts, toasts and view changes, before the caller asserts.
     */
    private static void bootStatus(AppShellAnswerSpaceActivity activity, String action, RecordingCallback callback,
            Object... args) throws Exception {
        plugin(activity, "BootStatus").execute(action, new JSONArray(args), callback);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when the undo bar is not visible, so a null result means no notice is showing.
     */
    private static String undoBarMessage(AppShellAnswerSpaceActivity activity) {
        final View undoBar = activity.findViewById(R.id.undobar);
        return undoBar.getVisibility() == View.VISIBLE
                ? ((TextView) undoBar.findViewById(R.id.undobar_message)).getText().toString() : null;
    }

    @Test
    public void launchLoadsTheAnswerSpaceWithItsWhitelist() throws Exception {
        // With the default settings the activity loads the demo space and keeps the splash up.
        final AppShellAnswerSpaceActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();

        assertEquals("Demo answerSpace", activity.getTitle().toString());
        assertTrue(activity.getSplashScreenHandler().isSplashScreenVisible());
        assertTrue(Config.isUrlWhiteListed("https://cdn.localhost/x.js"));
        assertEquals("https://localhost/demo", shadowOf(appView(activity)).getLastLoadedUrl());
    }

    @Test
    public void withoutAppShellModeTheNotFoundDialogFinishesTheActivity() {
        // With appShellMode set to "false", the test expects a not-found dialog whose neutral
        // button finishes the activity.
        setting("appShellMode", "false");
        final AppShellAnswerSpaceActivity activity = Robolectric.buildActivity(AppShellAnswerSpaceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();

        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.title_answerspace_not_found), shadowOf(dialog).getTitle());
        assertEquals(activity.getString(R.string.error_failed_to_find_answerspace), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void referenceExtraOverridesTheSpaceWhoseWhitelistIsScrapedFromItsPage() throws Exception {
        final AnswerSpaceReference ref = new AnswerSpaceReference();
        ref.setAnswerSpaceName("scrape");
        ref.setDisplayName("Scraped answerSpace");
        ref.setDomain("localhost");
        // The reference travels as an extra keyed by the class's simple name.
        final Intent intent = new Intent(Intent.ACTION_MAIN).putExtra(AnswerSpaceReference.class.getSimpleName(), ref);
        final AppShellAnswerSpaceActivity activity = launch(intent).get();

        assertEquals("Scraped answerSpace", activity.getTitle().toString());
        assertEquals("https://localhost/scrape", shadowOf(appView(activity)).getLastLoadedUrl());
        // The whitelist comes from the scraped page, so the static host is allowed and the default
        // space's cdn host is not.
        assertTrue(Config.isUrlWhiteListed("https://static.localhost/a.js"));
        assertFalse(Config.isUrlWhiteListed("https://cdn.localhost/a.js"));

        // The settings keep the default space for the next launch
        assertEquals("https://localhost/demo", shadowOf(appView(launch(new Intent(Intent.ACTION_MAIN)).get()))
                .getLastLoadedUrl());
    }

    @Test
    public void deepLinksReachThePageOnceBootSucceeds() throws Exception {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open?q=it's\\"));
        final ActivityController<AppShellAnswerSpaceActivity> controller = launch(intent);
        final AppShellAnswerSpaceActivity activity = controller.get();
        pageReady(activity);
        // Before boot succeeds, the deep link is held back and no JavaScript is queued.
        assertNull(queuedJavascript(activity));

        bootStatus(activity, "notifySuccess", new RecordingCallback());
        // In the expected call the quote becomes \' and the single backslash becomes \\, so the
        // link arrives inside a single-quoted JavaScript string intact.
        assertEquals(jsMessage("handleOpenURL('myapp://open?q=it\\'s\\\\');"), queuedJavascript(activity));

        // A new intent after boot is passed on at once, with no further boot status needed.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://again")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(jsMessage("handleOpenURL('myapp://again');"), queuedJavascript(activity));
    }

    @Test
    public void bootStatusPluginDismissesTheSplashAndReportsFailures() throws Exception {
        final AppShellAnswerSpaceActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        final RecordingCallback callback = new RecordingCallback();

        // notifyFailure takes the reason as its first argument. The expected result is OK, a toast
        // built from the reason, a hidden splash, and the web view under id 100.
        bootStatus(activity, "notifyFailure", callback, "no network");
        assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
        assertEquals("Failed to load answerSpace: no network", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getSplashScreenHandler().isSplashScreenVisible());
        assertEquals(appView(activity), activity.findViewById(100));

        // An unknown action gives INVALID_ACTION.
        bootStatus(activity, "whatever", callback);
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), callback.last().getStatus());
        // notifyFailure with no reason argument gives JSON_EXCEPTION.
        bootStatus(activity, "notifyFailure", callback);
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), callback.last().getStatus());
    }

    @Test
    public void aSplashShownAgainIsDismissedWithItsReceiver() throws Exception {
        final AppShellAnswerSpaceActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // The splash is shown again after launch, and a later notifySuccess still hides it.
        activity.getSplashScreenHandler().showSplashScreen();
        bootStatus(activity, "notifySuccess", new RecordingCallback());
        assertFalse(activity.getSplashScreenHandler().isSplashScreenVisible());
    }

    @Test
    public void aBootResultArrivingAsTheActivityIsDestroyedReachesNoListener() throws Exception {
        final ActivityController<AppShellAnswerSpaceActivity> controller = launch(new Intent(Intent.ACTION_MAIN));
        // Executes without idling, so the boot broadcast is still queued when the next step runs.
        plugin(controller.get(), "BootStatus").execute("notifySuccess", new JSONArray(), new RecordingCallback());
        // The broadcast arrives and posts the listener call, then the activity goes
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // After destruction the boot timer still records SUCCESS.
        assertEquals(BootTimer.BootStatus.SUCCESS, controller.get().getBootTimer().getStatus());
    }

    @Test
    public void doubleTapDismissesTheSplash() throws Exception {
        final AppShellAnswerSpaceActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        final View splash = activity.getFragmentManager().findFragmentById(R.id.answerSpace_activity_container).getView();
        // Both touches fall within 150 ms of each other at the same point, which counts as a
        // double tap; the second ACTION_DOWN completes it.
        final long t = SystemClock.uptimeMillis();
        splash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        splash.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        splash.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(activity.getSplashScreenHandler().isSplashScreenVisible());
        assertEquals(appView(activity), activity.findViewById(100));
    }

    @Test
    public void slowLoadingNoticeRestartsTheActivity() throws Exception {
        final AppShellAnswerSpaceActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // 9000 ms after launch there is still no notice, and at 10000 ms the slow-loading message
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
        assertNull(undoBarMessage(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(activity.getString(R.string.msg_answerSpace_loading_too_slow), undoBarMessage(activity));

        // The undo button restarts the activity: it finishes, and its own intent is the next one
        // started.
        activity.findViewById(R.id.undobar_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getIntent(), shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void lostConnectionReplacesTheSlowLoadingNotice() throws Exception {
        final AppShellAnswerSpaceActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Sending CONNECTIVITY_ACTION with noConnectivity set to true reports a lost connection.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.msg_connection_lost), undoBarMessage(activity));

        // The connection-lost notice is still showing 9990 ms later and gone 10 ms after that, so
        // it lasts 10000 ms. The slow-loading notice does not replace it in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9990));
        assertEquals(activity.getString(R.string.msg_connection_lost), undoBarMessage(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertNull(undoBarMessage(activity));
    }

    @Test
    public void offlineModeLoadsTheLocalStartPage() throws Exception {
        setting("offlineMode", "true");
        final AppShellAnswerSpaceActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertEquals("file:///android_asset/www/index.html", shadowOf(appView(activity)).getLastLoadedUrl());

        // In offline mode the web view client lets the remote URL through without intercepting it,
        // and a lost connection shows no notice.
        assertNull(webViewClient(activity).shouldInterceptRequest(appView(activity), "https://localhost/demo"));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("noConnectivity", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(undoBarMessage(activity));
    }

    @Test
    public void aboutMenuItemShowsVersionsAndAcknowledgements() throws Exception {
        final AppShellAnswerSpaceActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        final Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        final String text = ((TextView) Robolectric.buildActivity(AboutActivity.class, about).setup().get()
                .findViewById(R.id.about_text)).getText().toString();
        // The About text opens with the APK version, package and build lines in a fixed format and
        // includes an Acknowledgements section.
        assertTrue(text, text.startsWith("APK Version 1.0 (versionCode: 1)\nPackage: au.com.fenmenix.android.common\n"
                + "Git: build-42\n"));
        assertTrue(text, text.contains("Acknowledgements"));
    }
}
