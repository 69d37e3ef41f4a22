/*
 * Routes answerspace web view traffic. Navigations go first to the blinkgap check, then to a URI
 * scheme handler chosen for the URL, and only then to Cordova. Each resource request is offered to
 * a new RequestInterceptor built from the activity's answerspace reference, injected scripts and
 * app settings, with Cordova as fallback. After each page load the page cookies are passed to the
 * activity and synced.
 */
package au.com.fenmenix.android.common.answerspace.view;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import au.com.fenmenix.android.common.NativeApp;
import au.com.fenmenix.android.common.activity.AnswerSpaceActivity;
import au.com.fenmenix.android.common.requestInterceptor.IRequestInterceptor;
import au.com.fenmenix.android.common.requestInterceptor.RequestInterceptor;
import au.com.fenmenix.android.common.urischemehandler.UriSchemeHandler;
import au.com.fenmenix.android.common.urischemehandler.UriSchemeHandlerFactory;

import java.io.IOException;
import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class AnswerSpaceWebViewClient extends CordovaWebViewClient
{
	private static final String BLINKGAP_PREFIX = "blinkgap_www://";

	private AnswerSpaceActivity answerSpaceActivity = null;
	private final Map<String, String> javaScripts;

	public AnswerSpaceWebViewClient(final AnswerSpaceActivity answerSpaceActivity, final CordovaWebView view, final Map<String, String> javaScripts)
	{
		super(answerSpaceActivity, view);
		this.answerSpaceActivity = answerSpaceActivity;
		this.javaScripts = javaScripts;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url)
	{
		if (handleBlinkGapUrl(url)) return true;

		// The factory can return null for a URL it has no handler for; that case, and a handler
		// returning false, both let Cordova load the URL.
		final UriSchemeHandler handler = UriSchemeHandlerFactory.createHandler(url, this.answerSpaceActivity);
		if (handler != null && handler.handleUri(url)) return true;

		return super.shouldOverrideUrlLoading(view, url); //pass to cordova
	}

	private boolean handleBlinkGapUrl(final String url)
	{
		if (url.startsWith(BLINKGAP_PREFIX))
		{
			Log.d("AnswerSpaceWebViewClient", "Handled Blinkgap injection URL");
			return true;
		}
		return false;
	}

	@Override
	public void onPageFinished(final WebView view, final String url)
	{
		super.onPageFinished(view, url);
		String c = CookieManager.getInstance().getCookie(url);
		answerSpaceActivity.setCookie(url, c);
		CookieSyncManager csm = CookieSyncManager.getInstance();
		if (csm != null)
		{
			csm.sync();
		}
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(final WebView view, final String url)
	{
		WebResourceResponse ret = null;
		try
		{
			final NativeApp application = (NativeApp) answerSpaceActivity.getApplication();
			// A new interceptor is built for every request, so it always receives the activity's
			// current reference and settings.
			final IRequestInterceptor requestInterceptor = new RequestInterceptor(answerSpaceActivity, answerSpaceActivity.ref, javaScripts, application.settings);
			ret = requestInterceptor.shouldInterceptRequest(url);
		}
		catch (final IOException e1)
		{
			e1.printStackTrace();
		}
		// A null result, whether from no match or from an IOException, leaves the response to
		// Cordova's own interception.
		if (ret == null)
		{
			ret = super.shouldInterceptRequest(view, url);
		}
		return ret;
	}
}
