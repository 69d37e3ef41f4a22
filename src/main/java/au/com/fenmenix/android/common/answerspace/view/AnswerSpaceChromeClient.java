/*
 * Adjusts the Cordova web chrome behaviour for answerspace pages. Any web database that exceeds
 * its quota is granted the largest possible quota. A request to open a new window from a tapped
 * link or linked image becomes a JavaScript call that shows the target in the child browser. No
 * new window is created, because onCreateWindow always returns false.
 */
package au.com.fenmenix.android.common.answerspace.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebStorage;
import android.webkit.WebView;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;

public class AnswerSpaceChromeClient extends CordovaChromeClient
{
    private static final long MAX_QUOTA = Long.MAX_VALUE;
    private static final String TAG = AnswerSpaceChromeClient.class.getSimpleName();

    private CordovaInterface ctx;

    public AnswerSpaceChromeClient(final CordovaInterface ctx)
    {
        super(ctx);
        this.ctx = ctx;
    }

    public AnswerSpaceChromeClient(final CordovaInterface ctx, final CordovaWebView view)
    {
        super(ctx, view);
        this.ctx = ctx;
    }

    @Override
    public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota,
		    final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater quotaUpdater)
    {
        // Long.MAX_VALUE is granted whatever the estimated size, so no database write is refused
        // for lack of space.
        quotaUpdater.updateQuota(Long.MAX_VALUE);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture,
		                                Message resultMsg)
    {
        // The hit test describes the element last touched, which is how the link behind the window
        // request is found.
        WebView.HitTestResult result = view.getHitTestResult();
        int destType = result.getType();
        // Figure out the hyperlink href if available.
        if (destType == WebView.HitTestResult.SRC_ANCHOR_TYPE)
        {
            String srcUrl = result.getExtra();
            if (srcUrl != null)
            {
                // Backslashes are escaped before quotes so the URL stays inside the single-quoted
                // JavaScript string, e.g. a'b becomes a\'b; in the other order the backslash added
                // before each quote would itself be doubled and end the string early.
                appView.sendJavascript(String.format("navigator.childbrowser.showWebPage('%s');",
                        srcUrl.replace("\\", "\\\\").replace("'", "\\'")));
            }
        }
        else if (destType == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)
        {
            // The hit test only yields the image src here, so ask the view for the anchor's href.
            Message msg = new Message();
            // The reply arrives on this Handler, and requestFocusNodeHref puts the anchor's href
            // under the "url" key of the message data.
            msg.setTarget(new Handler()
            {
                @Override
                public void handleMessage(final Message msg)
                {
                    super.handleMessage(msg);
                    Bundle bundle = msg.getData();
                    if (bundle != null)
                    {
                        // if an image has an href, then it should be prioritised over the original src
                        String srcUrl = bundle.getString("url");
                        if (srcUrl != null)
                        {
                            appView.sendJavascript(String.format("navigator.childbrowser.showWebPage('%s');",
                                    srcUrl.replace("\\", "\\\\").replace("'", "\\'")));
                        }
                    }
                }
            });
            view.requestFocusNodeHref(msg);
        }
        return false;
    }
}
