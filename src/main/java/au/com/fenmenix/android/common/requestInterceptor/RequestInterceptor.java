/*
 * Decides what the WebView receives for each requested URL, where a null result lets the WebView
 * load that URL normally. A URL ending with a key of the local-resource map is answered from
 * memory as UTF-8 JavaScript. Outside offline mode, the answer-space entry page recognised by
 * shouldInjectScripts is fetched with the activity's cookies and a fixed user agent. Before that
 * page is returned, cordova.js and the inject script are added to its head. Other URLs, data: URLs
 * and failed fetches give null.
 */
package au.com.fenmenix.android.common.requestInterceptor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;
import android.webkit.WebResourceResponse;

import au.com.fenmenix.android.common.Settings;
import au.com.fenmenix.android.common.activity.AnswerSpaceActivity;
import au.com.fenmenix.android.common.answerspace.AnswerSpaceReference;
import au.com.fenmenix.android.common.reachability.INetworkStateDetector;
import au.com.fenmenix.android.common.reachability.NetworkStateDetector;
import au.com.fenmenix.android.common.responsecache.FileBasedResponseCache;
import au.com.fenmenix.android.common.responsecache.IWebResourceResponseCache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

public class RequestInterceptor implements IRequestInterceptor {

    private static final String TAG = RequestInterceptor.class.getSimpleName();

    AnswerSpaceActivity activity;
    /**
     * Maps URL suffixes to JavaScript source. A request whose URL ends with a key is answered with
     * that value instead of going to the network, and when several keys match, the map's iteration
     * order decides which one wins.
     */
    Map<String, String> localResources;
    IHttpURLConnectionFactory httpURLConnectionFactory;
    AnswerSpaceReference answerSpaceReference;
    IWebResourceResponseCache webResourceResponseCache;
    INetworkStateDetector networkStateDetector;
    Settings appSettings;

    /**
     * Every collaborator comes from the caller, so the connection factory, cache and connectivity
     * detector can be replaced.
     */
    public RequestInterceptor(IHttpURLConnectionFactory httpURLConnectionFactory,
                              IWebResourceResponseCache webResourceResponseCache,
                              INetworkStateDetector networkStateDetector,
                              Map<String, String> localResources,
                              AnswerSpaceReference answerSpaceReference,
                              Settings appSettings) {
        this.httpURLConnectionFactory = httpURLConnectionFactory;
        this.webResourceResponseCache = webResourceResponseCache;
        this.networkStateDetector = networkStateDetector;
        this.localResources = localResources;
        this.answerSpaceReference = answerSpaceReference;
        this.appSettings = appSettings;
    }

    /**
     * The context must be an AnswerSpaceActivity, otherwise the cast throws ClassCastException.
     * The cache is placed in a directory derived from the answer-space URI, and an IOException
     * from creating that directory propagates to the caller.
     */
    public RequestInterceptor(Context context, AnswerSpaceReference answerSpaceReference, Map<String, String> localResources, Settings appSettings)
            throws IOException {
        // Only this constructor sets activity, which the fetch path reads cookies from; without it
        // no cookies are sent.
        this.activity = ((AnswerSpaceActivity) context);
        this.localResources = localResources;
        this.answerSpaceReference = answerSpaceReference;
        this.httpURLConnectionFactory = new OkHttpURLConnectionFactory();
        this.webResourceResponseCache = new FileBasedResponseCache(context, answerSpaceReference.toUri().toString());
        this.networkStateDetector = new NetworkStateDetector((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        this.appSettings = appSettings;
    }

    /**
     * The "\A" delimiter matches only at input start, so the whole stream comes back as one token;
     * an empty stream gives "". The stream is closed once read.
     */
    public static String convertStreamToString(InputStream is) {
        Scanner s = new Scanner(is).useDelimiter("\\A");
        String content = s.hasNext() ? s.next() : "";
        s.close();
        return content;
    }

    /**
     * A null result means the WebView handles the URL itself. That covers data: URLs, offline mode
     * once no local resource matches, URLs that are not the answer-space page, and fetches that
     * throw.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(String url) {
        String contentType = null;
        String encoding = null;
        InputStream data = null;
        WebResourceResponse ret = null;
        String content = null;

        // data: URLs carry their content inline, so they are never intercepted.
        if (!url.startsWith("data:")) {
            for (Map.Entry<String, String> entry : localResources.entrySet()) {
                if (url.endsWith(entry.getKey())) {
                    contentType = "text/javascript";
                    encoding = "UTF-8";

                    data = new ByteArrayInputStream(entry.getValue().getBytes());
                    Log.d(TAG, "returning " + entry.getValue().length() + " bytes for " + entry.getKey());
                    ret = new WebResourceResponse(contentType, encoding, data);
                    return ret;
                }
            }

            // In offline mode, nothing beyond the local resources is intercepted, and the URL goes
            // back to the WebView.
            if (appSettings.isOfflineModeEnabled()) {
                return null;
            }

            // Only the answer-space entry page is fetched here; any other URL falls through with
            // ret still null.
            if (shouldInjectScripts(url) || appSettings.isOfflineModeEnabled()) {
                try {
                    HttpURLConnection conn = httpURLConnectionFactory.openConnection(new URL(url));
                    conn.setRequestMethod("GET");
                    // Asking for identity encoding requests an uncompressed body, so the HTML can
                    // be read as text and edited by injectScripts.
                    conn.setRequestProperty("Accept-Encoding", "Identity");
                    // Without an activity there is no cookie source, so the request goes out
                    // without a Cookie header.
                    String cookies = activity != null ? activity.getCookie(url) : null;
                    if (cookies != null) {
                        conn.setRequestProperty("Cookie", cookies);
                    }
                    // Bypassing HTTP caches means every load of the entry page fetches fresh
                    // content.
                    conn.setUseCaches(false);
                    // The user agent string ends with the app's build number in parentheses, for
                    // example "(123)".
                    conn.addRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.3; en-us; Nexus One Build/FRF91) " +
                            "AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1 Cordova/PhoneGap/BlinkGap " +
                            "(" + appSettings.getBuildNumber() + ")");
                    data = conn.getInputStream();
                    if (data != null) {
                        contentType = conn.getContentType();
                        encoding = conn.getContentEncoding();

                        // reduce an HTML content type with parameters (e.g. charset) to plain "text/html"
                        if (contentType == null) {
                            // A missing Content-Type header becomes "", so the contains checks
                            // below cannot throw.
                            contentType = "";
                        }
                        if (contentType.contains("text/html")) {
                            contentType = "text/html";
                        }

                        // When there is no Content-Encoding header, any content type containing
                        // "text" is given UTF-8; other types keep a null encoding.
                        if (encoding == null && contentType.contains("text"))
                            encoding = "UTF-8";

                        // The whole body is read into one string so the script tags can be
                        // inserted, then wrapped again as a fresh stream because the original
                        // stream has been consumed and closed.
                        if (shouldInjectScripts(url)) {
                            content = convertStreamToString(data);
                            content = injectScripts(url, content);
                            data = new ByteArrayInputStream(content.getBytes());
                        }

                        // storeResponse returns a response whose stream copies bytes into the
                        // cache file as they are read, or null if the entry could not be created.
                        if (appSettings.isOfflineModeEnabled()) {
                            if (content != null) {
                                ret = this.webResourceResponseCache.storeResponse(url, new WebResourceResponse(contentType, encoding, new ByteArrayInputStream(content.getBytes())));
                            } else {
                                ret = this.webResourceResponseCache.storeResponse(url, new WebResourceResponse(contentType, encoding, data));
                            }
                        } else {
                            ret = new WebResourceResponse(contentType, encoding, data);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Exception loading url: " + url);
                    e.printStackTrace();
                }
            }

            Log.d(TAG, "returning " + url + " with contentType(" + contentType + ") and encoding(" + encoding + ")");
            return ret;
        }

        return null;
    }

    /**
     * Inserts the cordova.js tag and the inject payload straight after every literal "<head>". A
     * head tag with attributes or in another case, such as "<HEAD>", is left unchanged.
     */
    private String injectScripts(String url, String content) {
        if (shouldInjectScripts(url)) {
            final String cordovaJs = "<script type=\"text/javascript\" src=\"blinkgap_www://cordova.js\"></script>";
            final String payload = "<script src=\"blinkgap_www://blinkgap_inject.js\"></script>";
            return content.replace("<head>", "<head>" + cordovaJs + payload);
        } else {
            return content;
        }
    }

    /**
     * Matches the three URL shapes of the answer-space entry page. For example, with name "demo"
     * and domain "host", URLs ending in "index.php?answerSpace=demo", "host/demo" or "host/demo/"
     * match. Because matching is by suffix only, a query string or fragment after the name
     * prevents a match.
     */
    private boolean shouldInjectScripts(String url) {
        final String answerSpaceName = answerSpaceReference.getAnswerSpaceName();
        final String domain = answerSpaceReference.getDomain();
        return url.endsWith("index.php?answerSpace=" + answerSpaceName)
                || url.endsWith(domain + "/" + answerSpaceName)
                || url.endsWith(domain + "/" + answerSpaceName + "/");
    }
}
