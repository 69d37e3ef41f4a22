/*
 * Defines a response cache keyed by URL: check for an entry, read it back, or store one and get
 * back the response to serve.
 */
package au.com.fenmenix.android.common.responsecache;

import android.webkit.WebResourceResponse;

public interface IWebResourceResponseCache {
    boolean hasCachedResponse(String url);

    WebResourceResponse getCachedResponse(String url);

    WebResourceResponse storeResponse(String url, WebResourceResponse response);
}
