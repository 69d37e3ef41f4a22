package au.com.fenmenix.android.appshell;

import static org.apache.cordova.AppTestSupport.appView;
import static org.apache.cordova.AppTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.cordova.AppTestSupport;
import org.apache.cordova.Config;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppShellAnswerSpaceActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.startServer();
    }

    @Test
    public void launchLoadsTheAnswerSpaceWithItsWhitelist() throws Exception {
        final AppShellAnswerSpaceActivity activity = Robolectric.buildActivity(AppShellAnswerSpaceActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        idleUntil(() -> shadowOf(appView(activity)).getLastLoadedUrl() != null);

        assertEquals("Demo answerSpace", activity.getTitle().toString());
        assertTrue(activity.getSplashScreenHandler().isSplashScreenVisible());
        assertTrue(Config.isUrlWhiteListed("https://cdn.localhost/x.js"));
        assertEquals("https://localhost/demo", shadowOf(appView(activity)).getLastLoadedUrl());
    }
}
