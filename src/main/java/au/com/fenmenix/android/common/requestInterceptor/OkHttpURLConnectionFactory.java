/*
 * Opens connections through one OkHttpClient that each factory instance creates once and reuses
 * for every URL it opens.
 */
package au.com.fenmenix.android.common.requestInterceptor;

import com.squareup.okhttp.OkHttpClient;

import java.net.HttpURLConnection;
import java.net.URL;

public class OkHttpURLConnectionFactory implements IHttpURLConnectionFactory {

    private final OkHttpClient client = new OkHttpClient();

    @Override
    public HttpURLConnection openConnection(URL url) {
        return client.open(url);
    }
}
