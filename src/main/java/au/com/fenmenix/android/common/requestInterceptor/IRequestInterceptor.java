/*
 * Given a URL, returns a response to serve in its place, or null.
 */
package au.com.fenmenix.android.common.requestInterceptor;

import android.webkit.WebResourceResponse;

public interface IRequestInterceptor {
    WebResourceResponse shouldInterceptRequest(String url);
}
