/*
 * Builds the app shell activity from a launcher intent and prints a summary of what it shows. A
 * non-empty deeplink system property is attached to the intent as its data URI. If no alert dialog
 * is showing right after setup, the code first waits until the web view has loaded a URL, so the
 * printed URL reflects that load rather than an empty view.
 */
package au.com.fenmenix.android.appshell;

import static org.apache.cordova.AppTestSupport.appView;
import static org.apache.cordova.AppTestSupport.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.AppTestSupport;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command (see README): launches the app as Android does, under Robolectric, against the
 * server stand-in, and prints what the screen holds. -Ddeeplink=URI gives the launch a data URI.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppTestSupport.setUp();
        final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        final String deepLink = System.getProperty("deeplink");
        // An empty property counts as absent, so -Ddeeplink= launches without a data URI.
        if (deepLink != null && !deepLink.isEmpty()) {
            launch.setData(Uri.parse(deepLink));
        }
        final AppShellAnswerSpaceActivity activity =
                Robolectric.buildActivity(AppShellAnswerSpaceActivity.class, launch).setup().get();
        // A dialog already showing means the wait below is skipped, and the dialog's title and
        // message are printed instead of waiting for a URL.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog == null) {
            idleUntil(() -> appView(activity) != null && shadowOf(appView(activity)).getLastLoadedUrl() != null);
        }

        System.out.println("== answerSpace app ==");
        System.out.println("title:     " + activity.getTitle());
        System.out.println("splash:    " + (activity.getSplashScreenHandler().isSplashScreenVisible() ? "shown" : "hidden"));
        if (dialog != null) {
            System.out.println("dialog:    " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
        }
        // Printed only when a toast was shown during startup.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast:     " + ShadowToast.getTextOfLatestToast());
        }
        // whiteListEntries is private and is read by reflection, so renaming that field breaks
        // this line.
        System.out.println("whitelist: " + ReflectionHelpers.getField(activity, "whiteListEntries"));
        // Prints null when the activity has no web view.
        System.out.println("web view:  " + (appView(activity) == null ? null : shadowOf(appView(activity)).getLastLoadedUrl()));
        if (launch.getData() != null) {
            System.out.println("deep link: " + launch.getData() + " (handed to the page once it reports boot success)");
        }
    }
}
