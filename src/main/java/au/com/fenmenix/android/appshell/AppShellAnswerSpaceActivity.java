package au.com.fenmenix.android.appshell;

import android.content.Intent;
import android.os.Bundle;

import au.com.fenmenix.android.common.NativeApp;
import au.com.fenmenix.android.common.Settings;
import au.com.fenmenix.android.common.activity.AnswerSpaceActivity;
import au.com.fenmenix.android.common.answerspace.AnswerSpaceReference;

/**
 * Activity for AppShell mode. It loads the answerSpace from settings, and an answerSpace reference
 * in the launch intent can replace its name, display name and domain.
 */
public class AppShellAnswerSpaceActivity extends AnswerSpaceActivity {

    @Override
    protected boolean setAnswerSpaceReference(Intent intent) {
        final Settings settings = ((NativeApp) getApplication()).settings;

        AnswerSpaceReference appShellModeAnswerSpaceRef = null;

        if (settings.isAppShellModeEnabled()) {
            // App is running in AppShell mode, load default appShell answerspace reference
            appShellModeAnswerSpaceRef = settings.getAppShellModeAnswerSpaceReferenece();

            // Check to see if we received a new (custom) URL
            final Bundle bundle = intent.getExtras();
            // The extra is keyed by the simple class name of AnswerSpaceReference, so senders must
            // use that same key.
            final AnswerSpaceReference receivedAnswerSpaceRef = bundle.getParcelable(AnswerSpaceReference.class.getSimpleName());
            if (receivedAnswerSpaceRef != null) {
                // A new URL has been requested for loading, override the default in a copy, so
                // the reference in the settings stays the default for later launches
                appShellModeAnswerSpaceRef = new AnswerSpaceReference(appShellModeAnswerSpaceRef);
                // Only these three fields are taken from the received reference. The manifest URL
                // and every other field keep the values from settings.
                appShellModeAnswerSpaceRef.setAnswerSpaceName(receivedAnswerSpaceRef.getAnswerSpaceName());
                appShellModeAnswerSpaceRef.setDisplayName(receivedAnswerSpaceRef.getDisplayName());
                appShellModeAnswerSpaceRef.setDomain(receivedAnswerSpaceRef.getDomain());
            }
        }

        // False when AppShell mode is off or settings.xml had no answerSpace element with
        // attributes. In that case ref is left as it was.
        if (appShellModeAnswerSpaceRef != null) {
            ref = appShellModeAnswerSpaceRef;
            return true;
        }

        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Intents delivered to the already running instance are passed on here after the
        // superclass has handled them.
        handleCustomURLRequest(intent);
    }
}
