package au.com.fenmenix.android.common.urischemehandler;

import android.app.Activity;

/**
 * subclass this for any type of custom URI scheme that appears in HTML links, such as <code>tel:</code> and <code>mailto:</code>.
 */
public abstract class UriSchemeHandler {

    /**
     * Used by subclasses to call startActivity; the constructor does not check it for null.
     */
    protected final Activity activity;
    protected final String TAG;

    /**
     * @param activity
     *            pass in the current activity, for launching intents.
     */
    public UriSchemeHandler(Activity activity) {
        this.activity = activity;
        // TAG is taken from the runtime class, so each subclass logs under its own simple name
        // without passing one in.
        this.TAG = this.getClass().getSimpleName();
    }

    /**
     * passes the URI to the appropriate intent.
     * 
     * @param uri
     *            for example a <code>mailto:</code> or <code>sms:</code> URI
     * @return if the intent was successfully launched or not.
     */
    public abstract boolean handleUri(final String uri);

}
