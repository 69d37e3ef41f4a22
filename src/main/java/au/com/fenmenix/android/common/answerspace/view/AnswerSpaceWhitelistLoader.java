/*
 * Collects the whitelisted domains for an answerspace. It first POSTs to the answerspace's
 * GetConfig endpoint and reads a JSON array from the reply. If that request fails, returns a
 * non-200 status, or reports a server version older than required, it downloads the answerspace
 * page instead and pulls entries out of its HTML with regular expressions. Only the HTML path
 * reports failures to Bugsnag.
 */
package au.com.fenmenix.android.common.answerspace.view;

import android.util.Log;

import au.com.fenmenix.android.common.activity.AnswerSpaceActivity;
import au.com.fenmenix.android.common.answerspace.AnswerSpaceReference;

import com.bugsnag.android.Bugsnag;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AnswerSpaceWhitelistLoader
{
	private static final String TAG = AnswerSpaceWhitelistLoader.class.getSimpleName();

	public static Collection<? extends String> LoadWhitelist(final AnswerSpaceReference answerSpaceRef, final String userAgent)
	{
		final OkHttpClient client = new OkHttpClient();
		List<String> ret = new LinkedList<String>();
		// The config loader fills ret in place, so if it fails partway ret is replaced outright
		// rather than merged with what the fallback finds.
		if (!loadWhitelistFromAnswerSpaceConfig(answerSpaceRef, client, userAgent, ret))
		{
			Log.d(TAG, "Failed to load whitelist entries using GetConfig XHR.");
			ret = loadWhitelistFromAnswerSpaceHTML(answerSpaceRef, client, userAgent);
		}
		return ret;
	}

	private static void reportWhitelistLoadFailureToBugsnag(Exception e, String answerSpaceUrl)
	{
		final Exception ex = new Exception("Non-fatal: Failed to load whitelist for answerspace: " + answerSpaceUrl);
		ex.initCause(e);
		Bugsnag.notify(ex);
	}

	private static List<String> loadWhitelistFromAnswerSpaceHTML(final AnswerSpaceReference answerSpaceRef, final OkHttpClient httpClient, final String userAgent)
	{
		final List<String> result = new LinkedList<String>();
		HttpURLConnection conn;
		try
		{
			conn = httpClient.open(new URL(answerSpaceRef.toUri().toString()));
			conn.setRequestMethod("GET");
			conn.addRequestProperty("User-Agent", userAgent);
			InputStream data = conn.getInputStream();
			if (data != null)
			{
				final String content = AnswerSpaceActivity.convertStreamToString(data);

				// Try to find the AnswerSpace's whitelist
				// Search for domainWhitelist : [ <whitelist entry>* ] 		
				Pattern pattern = Pattern.compile("(?<=domainWhitelist:\\s\\[)(\".*?\")(?=\\])");
				// The lookbehind needs "domainWhitelist:", exactly one whitespace character and
				// "[", and the lazy group stops at the first quote followed by "]"; since . does
				// not match line breaks the list must sit on one line. For domainWhitelist:
				// ["alpha","beta"] the group is "alpha","beta".
				Matcher matcher = pattern.matcher(content);
				while (matcher.find())
				{
					String group = matcher.group();
					Log.d("AnswerSpaceActivity", "Group: " + group);

					// Parse the whitelist tag pulling out each entry
					final Pattern entryPattern = Pattern.compile("(?<=\")[^,]*?(?=\")");
					// Each match is comma-free text between two quotes: in "alpha","beta" it finds
					// alpha and beta, while the span "," between them is skipped because it holds
					// a comma.
					final Matcher mtch = entryPattern.matcher(group);
					while (mtch.find())
					{
						String entry = mtch.group();
						Log.d("AnswerSpaceActivity", "Found whitelist entry: " + entry);
						result.add(entry);
					}
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			reportWhitelistLoadFailureToBugsnag(e, answerSpaceRef.toUri().toString());
		}
		return result;
	}

	private static boolean loadWhitelistFromAnswerSpaceConfig(final AnswerSpaceReference answerSpaceRef, final OkHttpClient httpClient, final String userAgent, final List<String> result)
	{
		final String getConfigUrl = String.format("https://%s/_R_/common/3/xhr/GetConfig.php?_asn=%s", answerSpaceRef.getDomain(), answerSpaceRef.getAnswerSpaceName());
		HttpURLConnection conn = null;
		try
		{
			conn = httpClient.open(new URL(getConfigUrl));
			conn.setRequestMethod("POST");
			conn.addRequestProperty("User-Agent", userAgent);
			conn.connect();
			final String bmpVersion = conn.getHeaderField("X-BMP-Version");
			// Version strings are compared as text, so 2013W40 passes and 2013W30 fails against
			// 2013W31; a missing header also counts as too old.
			if (conn.getResponseCode() == 200 && bmpVersion != null && bmpVersion.compareTo("2013W31") >= 0)
			{
				// A reply with no whitelist key leaves the list empty but still counts as success,
				// so the HTML fallback is not tried.
				final JSONArray whitelist = getWhitelistEntries(AnswerSpaceActivity.convertStreamToString(conn.getInputStream()));
				if (whitelist != null)
				{
					for (int i = 0; i < whitelist.length(); i++)
					{
						result.add(whitelist.getString(i));
					}
				}
			}
			else
			{
				return false;
			}
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
			return false;
		}
		finally
		{
			if (conn != null)
			{
				conn.disconnect();
			}
		}
		return true;
	}

	/**
	 * Parse the json for the whitelist
	 * 
	 * @param jsonString
	 * @return the array of whitelist entries, or null if it fails
	 * @throws JSONException
	 */
	private static JSONArray getWhitelistEntries(final String jsonString) throws JSONException
	{
		JSONArray array = null;
		final String pertinentKey = "pertinent";
		final String whitelistKey = "nativeDomainWhitelist";
		// The whitelist is looked for one level down: a top-level value that is an object with a
		// "pertinent" object holding "nativeDomainWhitelist". The first such key ends the search,
		// and a JSON null there yields null.
		final JSONObject config = new JSONObject((new JSONTokener(jsonString)));
		final Iterator<?> keys = config.keys();
		while (keys.hasNext())
		{
			final Object objKey = keys.next();
			final Object objVal = config.get(objKey.toString());
			if (objVal instanceof JSONObject)
			{
				final JSONObject obj = (JSONObject) objVal;
				if (obj.has(pertinentKey))
				{
					final JSONObject pertinentObj = obj.getJSONObject(pertinentKey);
					if (pertinentObj.has(whitelistKey))
					{
						// getString turns a nested array back into its JSON text, so the entry
						// parses whether it was sent as an array or as a string of JSON.
						if (!pertinentObj.isNull(whitelistKey)) array = new JSONArray(pertinentObj.getString(whitelistKey));
						break;
					}
				}
			}
		}
		return array;
	}
}
