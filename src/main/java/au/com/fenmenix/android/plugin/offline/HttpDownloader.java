/*
 * Runs GET requests for the offline plugin through an OkHttp-backed connection factory,
 * identifying itself with a custom User-Agent. Each call returns the open response body, or null
 * when the request cannot be made or does not answer 200.
 */
package au.com.fenmenix.android.plugin.offline;

import au.com.fenmenix.android.common.NativeApp;
import au.com.fenmenix.android.common.requestInterceptor.OkHttpURLConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.LOG;

/**
 * Fetches the answer space's files for the offline plugin.
 */
public class HttpDownloader {

    private final CordovaInterface cordova;
    private final OkHttpURLConnectionFactory connectionFactory = new OkHttpURLConnectionFactory();

    public HttpDownloader(CordovaInterface cordova) {
        this.cordova = cordova;
    }

    /**
     * @return the body of a GET of the url, or null when the request fails or does not answer 200
     */
    public InputStream getResponse(String url) {
        // The url is parsed here too, so a malformed url raises MalformedURLException, an
        // IOException subclass, and returns null.
        try {
            final HttpURLConnection conn = connectionFactory.openConnection(new URL(url));
            conn.setRequestMethod("GET");
            conn.addRequestProperty("User-Agent", getUserAgent());
            // getResponseCode sends the request, and any status other than 200, redirects
            // included, gives null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LOG.i("HttpDownloader", "request " + url + " answered " + conn.getResponseCode());
                return null;
            }
            // The caller owns the returned stream and must close it.
            return conn.getInputStream();
        } catch (IOException e) {
            LOG.e("HttpDownloader", "request " + url + " failed: " + e);
            return null;
        }
    }

    /**
     * Requires OfflineDownload.context to be set and to be a NativeApp, because its settings
     * supply the build number at the end of the string.
     */
    public static String getUserAgent() {
        return "Mozilla/5.0 (Linux; U; Android 2.3; en-us; Nexus One Build/FRF91) " +
                "AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1 Cordova/PhoneGap/BlinkGap " +
                "(" + ((NativeApp) OfflineDownload.context).settings.getBuildNumber() + ")";
    }
}
