/*
 * Maps a link's URI scheme to a handler object that passes the link to another app through an
 * Intent. createHandler parses the scheme, lowercases it and picks one of the nested handlers,
 * each built around the caller's Activity. An unknown or missing scheme yields null, so callers
 * must check for null before calling handleUri. Each handleUri starts an activity and returns
 * true, or logs and returns false when no app can take the Intent. Only the SMS handler rebuilds
 * the URI before sending it.
 */
package au.com.fenmenix.android.common.urischemehandler;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Convenient way to obtain an appropriate handler for a given HTML-format URI.
 */
public class UriSchemeHandlerFactory {

	/**
	 * Returns the appropriate {@link UriSchemeHandler} for the given URI.
	 * 
	 * @param uri
	 *            the URI to parse.
	 * @return A UriSchemeHandler that can handle the given URI or <tt>null</tt> if no suitable UriSchemeHandler was found.
	 */
	public static UriSchemeHandler createHandler(final String uri, final Activity activity) {
		// Uri.parse gives a null scheme for input without one, such as a relative link, which has
		// no handler. Lowercasing makes "MAILTO:" match "mailto".
		final String scheme = getSchemeFromUri(uri);
		if (scheme == null) {
			return null;
		}
		UriSchemeHandler handler = null;
		// The null check above is required, because a switch on a null String throws
		// NullPointerException.
		switch (scheme.toLowerCase()) {
			case "mailto" :
				handler = new MailToSchemeHandler(activity);
				break;
			case "tel" :
				handler = new TelSchemeHandler(activity);
				break;
			case "sms" :
				handler = new SmsSchemeHandler(activity);
				break;
			case "geo" :
				handler = new GeoSchemeHandler(activity);
				break;
			case "market" :
				handler = new MarketSchemeHandler(activity);
				break;
			default :
				handler = null;
				break;
		}

		return handler;
	}

	private static String getSchemeFromUri(final String uri) {
		final Uri data = Uri.parse(uri);
		return data.getScheme();
	}

	public static class MailToSchemeHandler extends UriSchemeHandler {

		public MailToSchemeHandler(final Activity activity) {
			super(activity);
		}

		@Override
		public boolean handleUri(final String uri) {
			boolean result = false;
			try {
				// ACTION_VIEW with the mailto URI as data lets the system choose which app handles
				// the link.
				final Intent i = new Intent(Intent.ACTION_VIEW);
				final Uri data = Uri.parse(uri);
				i.setData(data);
				// startActivity throws ActivityNotFoundException when no installed app matches,
				// and the catch turns that into a false result.
				activity.startActivity(i);
				result = true;
			} catch (final ActivityNotFoundException e) {
				Log.e(TAG, "Error sending email " + uri + ": " + e.toString());
				result = false;
			}
			return result;
		}
	}

	public static class SmsSchemeHandler extends UriSchemeHandler {

		public SmsSchemeHandler(final Activity activity) {
			super(activity);
		}

		@Override
		public boolean handleUri(final String uri) {
			try {
				final Intent i = new Intent(Intent.ACTION_VIEW);
				String recipient = null;
				final int parmIndex = uri.indexOf('?');

				// With no '?', everything after the first four characters ("sms:") is the
				// recipient, so "sms:12345" gives "12345". The input must be at least four
				// characters long, or substring throws an exception that this catch does not
				// handle.
				if (parmIndex == -1) {
					recipient = uri.substring(4);
				} else {
					final Uri parmsUri = Uri.parse(uri);
					final String query = parmsUri.getQuery();
					// For "sms:12345?body=hi" the recipient is "12345" and the "sms_body" extra is
					// "hi". A body is taken only when the query starts with "body=", so
					// "sms:1?x=1&body=hi" sends no body.
					recipient = uri.substring(4, parmIndex);
					if (query != null) {
						if (query.startsWith("body=")) {
							i.putExtra("sms_body", query.substring(5));
						}
					}
				}
				// The data URI is rebuilt from the recipient alone, so the query is not part of
				// it.
				i.setData(Uri.parse("sms:" + recipient));
				i.putExtra("address", recipient);
				i.setType("vnd.android-dir/mms-sms");
				activity.startActivity(i);
				return true;
			} catch (final ActivityNotFoundException e) {
				Log.e(TAG, "Error sending sms " + uri + ":" + e.toString());
				return false;
			}
		}
	}

	public static class TelSchemeHandler extends UriSchemeHandler {

		public TelSchemeHandler(final Activity activity) {
			super(activity);
		}

		@Override
		public boolean handleUri(final String uri) {
			boolean result = false;
			try {
				// ACTION_DIAL opens the dialer with the number filled in; it does not place the
				// call.
				final Intent i = new Intent(Intent.ACTION_DIAL);
				i.setData(Uri.parse(uri));
				activity.startActivity(i);
				result = true;
			} catch (final ActivityNotFoundException e) {
				Log.e(TAG, "Error dialing " + uri + ": " + e.toString());
				result = false;
			}
			return result;
		}
	}

	public static class GeoSchemeHandler extends UriSchemeHandler {

		public GeoSchemeHandler(final Activity activity) {
			super(activity);
		}

		@Override
		public boolean handleUri(final String uri) {
			boolean result = false;
			try {
				final Intent i = new Intent(Intent.ACTION_VIEW);
				final Uri data = Uri.parse(uri);
				i.setData(data);
				activity.startActivity(i);
				result = true;
			} catch (final ActivityNotFoundException e) {
				Log.e(TAG, "Error showing map " + uri + ": " + e.toString());
				result = false;
			}
			return result;
		}
	}

	/**
	 * Unlike the other handlers this one is private, so it can only be obtained through
	 * createHandler.
	 */
	private static class MarketSchemeHandler extends UriSchemeHandler {

		public MarketSchemeHandler(final Activity activity) {
			super(activity);
		}

		@Override
		public boolean handleUri(final String uri) {
			boolean result = false;
			try {
				final Intent i = new Intent(Intent.ACTION_VIEW);
				final Uri data = Uri.parse(uri);
				i.setData(data);
				activity.startActivity(i);
				result = true;
			} catch (final ActivityNotFoundException e) {
				Log.e(TAG, "Error loading Google Play Store: " + uri + ":"
						+ e.toString());
				result = false;
			}
			return result;
		}
	}

}
