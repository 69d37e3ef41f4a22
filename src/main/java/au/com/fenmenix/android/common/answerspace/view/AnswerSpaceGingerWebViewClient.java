package au.com.fenmenix.android.common.answerspace.view;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import au.com.fenmenix.android.common.activity.AnswerSpaceActivity;

import java.util.Map;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;

public class AnswerSpaceGingerWebViewClient extends CordovaWebViewClient
{
	private static final String BLINKGAP_PREFIX = "blinkgap_www://";

	private AnswerSpaceActivity answerSpaceActivity = null;
	private final Map<String, String> javaScripts;

	public AnswerSpaceGingerWebViewClient(final AnswerSpaceActivity answerSpaceActivity, final CordovaWebView view,
			final Map<String, String> javaScripts)
	{
		super(answerSpaceActivity, view);
		this.answerSpaceActivity = answerSpaceActivity;
		this.javaScripts = javaScripts;
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url)
	{
		// A blinkgap URL is consumed here; any other URL falls through to Cordova's handling.
		return handleBlinkGapUrl(url) || super.shouldOverrideUrlLoading(view, url);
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
		// getCookie returns null when the page has no cookies, and that null is passed to the
		// activity as is.
		String c = CookieManager.getInstance().getCookie(url);
		answerSpaceActivity.setCookie(url, c);
		CookieSyncManager csm = CookieSyncManager.getInstance();
		if (csm != null)
		{
			csm.sync();
		}
	}
}
