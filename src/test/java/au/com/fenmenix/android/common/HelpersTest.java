/*
 * Checks three helpers under Robolectric against the application context. The first is the
 * settings read from the shipped settings file. The second is the answerSpace icon, whose URL is
 * found in page HTML and which is saved under the cache dir. The third is the file-based response
 * cache, which stores a response while it is being read. The settings test casts the application
 * to NativeApp to reach its settings.
 */
package au.com.fenmenix.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.webkit.WebResourceResponse;

import au.com.fenmenix.android.common.answerspace.AnswerSpaceIcon;
import au.com.fenmenix.android.common.answerspace.AnswerSpaceReference;
import au.com.fenmenix.android.common.responsecache.FileBasedResponseCache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BrokenInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * The application is cast to NativeApp below, so the test application must be of that class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Gives the helpers that parse or save streams a fixed UTF-8 input.
     */
    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void settingsAreReadFromTheShippedFile() {
        final Settings settings = ((NativeApp) context).settings;
        // Every expected value here comes from the shipped settings file, so changing that file
        // means changing these assertions.
        assertTrue(settings.isAppShellModeEnabled());
        assertEquals("demo", settings.getAppShellModeAnswerSpaceReferenece().getAnswerSpaceName());
        assertEquals("https://localhost/demo", settings.getAppShellModeAnswerSpaceReferenece().toUri().toString());
        assertEquals("localhost", settings.getMasterAppSettings().getValidDomainList().get(0));
        assertTrue(settings.isSslPinningDomain("api.localhost"));
        assertFalse(settings.isSslPinningDomain("example.com"));
        assertEquals("build-42", settings.getBuildNumber());
        assertEquals(10000, settings.getSplashScreenTimeout());
        assertEquals("", settings.getBugsnagApiKey());
        assertFalse(settings.shouldEnableWebviewRemoteDebugging());
        // BarcodeScannerSettings is an inner class and is built through this settings instance.
        // The results differ from the arguments passed (true for false, "beep" for ""), so the
        // values come from settings, not from the arguments.
        final Settings.BarcodeScannerSettings barcode = settings.new BarcodeScannerSettings();
        assertTrue(barcode.shouldUseFlashlight(false));
        assertEquals("beep", barcode.getBeepSoundName(""));
    }

    @Test
    public void iconIsFoundSavedAndFoundAgain() throws Exception {
        final AnswerSpaceReference ref = new AnswerSpaceReference();
        ref.setDomain("localhost");
        ref.setAnswerSpaceName("demo");
        final AnswerSpaceIcon icon = new AnswerSpaceIcon(ref, context.getCacheDir());
        assertEquals("https://localhost/demo/icon.png", icon.findIconUrl(stream(
                "<link rel=\"apple-touch-icon\" href=\"/demo/icon.png\" />")));
        // A stream that fails must throw and leave no saved file. A fresh AnswerSpaceIcon does the
        // check, so the result does not come from state held by icon.
        try {
            icon.saveIcon(new BrokenInputStream());
            fail();
        } catch (IOException expected) {
            assertFalse(new AnswerSpaceIcon(ref, context.getCacheDir()).hasSavedIconFile());
        }
        // A protocol-relative href inside a head element resolves to the same https URL.
        assertEquals("https://localhost/demo/icon.png", icon.findIconUrl(stream(
                "<head><link rel=\"apple-touch-icon\" href=\"//localhost/demo/icon.png\" /></head>")));
        icon.saveIcon(stream("PNG"));

        // A new instance for the same reference finds the file the other saved, at
        // cacheDir/localhost/demo/icon.png.
        final AnswerSpaceIcon again = new AnswerSpaceIcon(ref, context.getCacheDir());
        assertTrue(again.hasSavedIconFile());
        assertEquals(new File(context.getCacheDir(), "localhost/demo/icon.png").getAbsolutePath(),
                again.getIconFilePath());
    }

    @Test
    public void responsesAreCachedAsTheyAreReadAndCleared() throws Exception {
        final FileBasedResponseCache cache = new FileBasedResponseCache(context, "https://localhost/demo");
        final String url = "https://localhost/demo/app.js";
        // The response returned by storeResponse is read to the end and closed before the cache is
        // checked, because the entry is filled through that read.
        final WebResourceResponse teed = cache.storeResponse(url,
                new WebResourceResponse("application/javascript", null, stream("var a = 1;")));
        assertEquals("var a = 1;", IOUtils.toString(teed.getData(), StandardCharsets.UTF_8));
        teed.getData().close();

        assertTrue(cache.hasCachedResponse(url));
        final WebResourceResponse cached = cache.getCachedResponse(url);
        assertEquals("application/javascript", cached.getMimeType());
        // The null encoding given when storing comes back as null.
        assertNull(cached.getEncoding());
        assertEquals("var a = 1;", IOUtils.toString(cached.getData(), StandardCharsets.UTF_8));
        // A URL that was never stored gives null rather than an error.
        assertNull(cache.getCachedResponse("https://localhost/other"));

        // clearCache is static and takes only the context, so it also removes entries that this
        // instance stored.
        FileBasedResponseCache.clearCache(context);
        assertFalse(cache.hasCachedResponse(url));
    }
}
