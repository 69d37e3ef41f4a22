/*
 * Abstracts opening an HTTP connection for a URL, so RequestInterceptor accepts any
 * implementation.
 */
package au.com.fenmenix.android.common.requestInterceptor;

import java.net.HttpURLConnection;
import java.net.URL;

public interface IHttpURLConnectionFactory {
    HttpURLConnection openConnection(URL url);
}
