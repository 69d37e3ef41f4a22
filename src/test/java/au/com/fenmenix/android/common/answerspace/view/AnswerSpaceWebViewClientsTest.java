/*
 * Calls the callbacks of the web view clients and the chrome client of a launched app shell
 * activity directly with URLs, instead of loading pages. Interception is checked for three things:
 * scripts injected into the answerSpace page, blinkgap_www assets served, and other requests left
 * to the web view. URL overrides are checked for the intents they start. Cookies are checked to
 * travel from a finished page to the next fetch. setUp gives each test a fresh activity, its
 * Cordova web view and the installed client, and AnswerSpaceServer.lastRequestHeaders holds what
 * the last fetch sent.
 */
package au.com.fenmenix.android.common.answerspace.view;

import static org.apache.cordova.AppTestSupport.appView;
import static org.apache.cordova.AppTestSupport.launch;
import static org.apache.cordova.AppTestSupport.jsMessage;
import static org.apache.cordova.AppTestSupport.pageReady;
import static org.apache.cordova.AppTestSupport.queuedJavascript;
import static org.apache.cordova.AppTestSupport.webViewClient;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import au.com.fenmenix.android.appshell.AppShellAnswerSpaceActivity;
import au.com.fenmenix.android.common.NativeApp;
import au.com.fenmenix.android.common.activity.AnswerSpaceActivity;
import au.com.fenmenix.android.common.requestInterceptor.OkHttpURLConnectionFactory;
import au.com.fenmenix.android.common.requestInterceptor.RequestInterceptor;

import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.AppTestSupport;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AnswerSpaceServer;

@RunWith(RobolectricTestRunner.class)
public class AnswerSpaceWebViewClientsTest {

    private AnswerSpaceActivity activity;
    private CordovaWebView webView;
    /**
     * The client installed on the activity's web view, so calls here reach the same code Cordova
     * uses.
     */
    private CordovaWebViewClient client;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        activity = launch(AppShellAnswerSpaceActivity.class, new Intent(Intent.ACTION_MAIN)).get();
        webView = appView(activity);
        client = webViewClient(activity);
    }

    /**
     * Reads the whole body as UTF-8, which consumes the stream, so call it once per response.
     */
    private static String body(WebResourceResponse response) throws Exception {
        return IOUtils.toString(response.getData(), "UTF-8");
    }

    /**
     * Asserts that the client claimed the URL and returns the intent it started, or null if it
     * started none.
     */
    private Intent override(String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void interceptionInjectsScriptsIntoThePageAndAnswersLocalScripts() throws Exception {
        // The page fetched from the server comes back with two script tags inserted right after
        // <head>: cordova.js and blinkgap_inject.js, both under the blinkgap_www scheme that the
        // next interception serves.
        final WebResourceResponse page = client.shouldInterceptRequest(webView, "https://localhost/demo");
        assertEquals("text/html", page.getMimeType());
        assertEquals("UTF-8", page.getEncoding());
        assertTrue(body(page).contains("<head><script type=\"text/javascript\" src=\"blinkgap_www://cordova.js\">"
                + "</script><script src=\"blinkgap_www://blinkgap_inject.js\"></script>\n<title>Demo answerSpace"));
        // The outgoing User-Agent ends with the build number from settings, "build-42".
        assertTrue(AnswerSpaceServer.lastRequestHeaders.getFirst("User-Agent").endsWith("BlinkGap (build-42)"));

        final WebResourceResponse script = client.shouldInterceptRequest(webView, "blinkgap_www://blinkgap_inject.js");
        assertEquals("text/javascript", script.getMimeType());
        // The body equals the packaged asset www/blinkgap_inject.js.
        assertEquals(IOUtils.toString(activity.getAssets().open("www/blinkgap_inject.js"), "UTF-8"), body(script));

        // null leaves the load to the web view, as with data URLs and other resources under the
        // answerSpace.
        assertNull(client.shouldInterceptRequest(webView, "data:text/html,<head></head>"));
        assertNull(client.shouldInterceptRequest(webView, "https://localhost/demo/app.js"));

        // A RequestInterceptor built by hand with the activity's reference and settings injects
        // the same scripts, so injection does not depend on the client around it.
        final RequestInterceptor injected = new RequestInterceptor(new OkHttpURLConnectionFactory(), null, null,
                new HashMap<String, String>(), activity.ref, ((NativeApp) activity.getApplication()).settings);
        assertTrue(body(injected.shouldInterceptRequest("https://localhost/demo")).contains("blinkgap_www://cordova.js"));
    }

    @Test
    public void cookiesOfAFinishedPageGoWithTheNextFetch() throws Exception {
        // onPageFinished runs before the fetch, and the fetch then sends the cookie set for that
        // page in its Cookie header.
        CookieManager.getInstance().setCookie("https://localhost/demo", "session=abc");
        client.onPageFinished(webView, "https://localhost/demo");
        client.shouldInterceptRequest(webView, "https://localhost/demo/");
        assertEquals("session=abc", AnswerSpaceServer.lastRequestHeaders.getFirst("Cookie"));
    }

    @Test
    public void linksStartTheirIntentsOrGoOnToCordova() {
        // blinkgap_www URLs are claimed without starting any activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "blinkgap_www://cordova.js"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // mailto, geo and market URLs go out as the intent's data, and tel uses ACTION_DIAL. sms
        // becomes an intent whose address and body come from the URL: "sms:0400?body=hello there"
        // gives address "0400" and sms_body "hello there".
        assertEquals(Uri.parse("mailto:a@b.c"), override("mailto:a@b.c").getData());
        assertEquals(Intent.ACTION_DIAL, override("tel:0400").getAction());
        final Intent sms = override("sms:0400?body=hello there");
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("0400", sms.getStringExtra("address"));
        assertEquals("hello there", sms.getStringExtra("sms_body"));
        assertEquals(Uri.parse("geo:1,2"), override("geo:1,2").getData());
        assertEquals(Uri.parse("market://details?id=x"), override("market://details?id=x").getData());

        // A page under the answerSpace returns false so that the web view loads it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://localhost/demo/next"));
        // A bare fragment is claimed but starts nothing.
        assertNull(override("#top"));
    }

    @Test
    public void gingerClientSwallowsBlinkGapUrlsAndKeepsCookies() {
        final AnswerSpaceGingerWebViewClient ginger = new AnswerSpaceGingerWebViewClient(activity, webView,
                new HashMap<String, String>());
        assertTrue(ginger.shouldOverrideUrlLoading(webView, "blinkgap_www://cordova.js"));
        // The cookie is set under an upper-case host. After onPageFinished the activity returns it
        // for another path on the lower-case host, so host case does not split cookies.
        CookieManager.getInstance().setCookie("https://LOCALHOST/demo", "id=1");
        ginger.onPageFinished(webView, "https://LOCALHOST/demo");
        assertEquals("id=1", activity.getCookie("https://localhost/other"));
    }

    /**
     * Returns a WebView whose hit test reports the given type. For type 7 the extra is href, and
     * otherwise it is a fixed image URL. requestFocusNodeHref answers with href in the message's
     * "url" field.
     */
    private static WebView hitWebView(final AnswerSpaceActivity activity, final int type, final String href) {
        return new WebView(activity) {
            @Override
            public HitTestResult getHitTestResult() {
                final HitTestResult result = new HitTestResult();
                result.setType(type);
                result.setExtra(type == 7 ? href : "https://localhost/image.png");
                return result;
            }

            @Override
            public void requestFocusNodeHref(Message msg) {
                // sendToTarget delivers the message through its handler's looper, so a caller
                // waiting on it needs the main looper idled.
                msg.getData().putString("url", href);
                msg.sendToTarget();
            }
        };
    }

    @Test
    public void newWindowLinksOpenInTheChildBrowser() {
        // The chrome client installed on the web view, read back through its shadow.
        final AnswerSpaceChromeClient chrome = (AnswerSpaceChromeClient) shadowOf(webView).getWebChromeClient();
        pageReady(activity);
        assertFalse(chrome.onCreateWindow(hitWebView(activity, 7, "https://a/it's\\"), false, true, null));
        assertEquals(jsMessage("navigator.childbrowser.showWebPage('https://a/it\\'s\\\\');"), queuedJavascript(activity));

        // For this type the link arrives through requestFocusNodeHref's message, so the main
        // looper is idled before the script is queued.
        chrome.onCreateWindow(hitWebView(activity, 8, "https://a/b"), false, true, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(jsMessage("navigator.childbrowser.showWebPage('https://a/b');"), queuedJavascript(activity));

        // A one-element array lets the lambda record the quota it is handed, and the client grants
        // Long.MAX_VALUE.
        final long[] quota = new long[1];
        chrome.onExceededDatabaseQuota("https://a", "db", 5, 10, 5, newQuota -> quota[0] = newQuota);
        assertEquals(Long.MAX_VALUE, quota[0]);
    }
}
