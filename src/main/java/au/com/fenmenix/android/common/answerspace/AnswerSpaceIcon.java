package au.com.fenmenix.android.common.answerspace;

import au.com.fenmenix.android.common.activity.AnswerSpaceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds, downloads and caches an answerspace's launcher icon under
 * cacheDir/domain/answerSpaceName.
 */
public class AnswerSpaceIcon
{
	// Path to answerspace's launcher icon (should be set to empty string if there isn't one)
	private String iconUrl = "";
	// Remember the last known location of the answerspace's launcher icon (allows for less storage lookups).
	private String iconFilePath = "";
	private AnswerSpaceReference reference;
	private File cacheDir;

	public AnswerSpaceIcon(AnswerSpaceReference reference, File cacheDir)
	{
		this.reference = reference;
		this.cacheDir = cacheDir;
	}

	public String findIconUrl(final InputStream answerSpace)
	{
		String content = AnswerSpaceActivity.convertStreamToString(answerSpace);
		
		// Try to find the AnswerSpace's icon
		// Search for one of the AnswerSpaces link tags <link ... />
		final Pattern linkRegex = Pattern.compile("<link\\s+([^>]*)(rel=\"apple-touch-icon\")([^>]*)/>");
		final Matcher linkMatcher = linkRegex.matcher(content);
		// Only the first matching link tag is used; with no match the previously found iconUrl,
		// initially empty, is returned.
		if (linkMatcher.find())
		{
			// Parse the href out of the link tag.
			final Pattern hrefRegex = Pattern.compile("href=\"(\\S+)\"");

			// Search the captured groups from last to first.
			for (int i=linkMatcher.groupCount(); i > 0; i--)
			{
				// Groups are tried from the last, so an href after the rel attribute wins over one
				// before it.
				String group = linkMatcher.group(i).trim();
				final Matcher hrefMatcher = hrefRegex.matcher(group);
				if (hrefMatcher.find())
				{
					iconUrl = hrefMatcher.group(1);
					// Ensure the url has a protocol; a site-relative path is on the answerspace's domain.
					iconUrl = iconUrl.startsWith("http:") || iconUrl.startsWith("https:") ? iconUrl
							: iconUrl.startsWith("/") && !iconUrl.startsWith("//") ? "https://" + reference.getDomain() + iconUrl
							: "https:" + iconUrl;
					break;
				}
			}
		}
		return iconUrl;
	}

	public void saveIcon(final InputStream data) throws IOException
	{
		File iconFileDir = new File(cacheDir, reference.getDomain() + "/" + reference.getAnswerSpaceName());
		iconFileDir.mkdirs();
		File iconFile = new File(iconFileDir, iconUrl.substring(iconUrl.lastIndexOf('/') + 1));
		FileOutputStream outStream = null;
		try
		{
			outStream = new FileOutputStream(iconFile);
			byte[] buffer = new byte[8192];

			int bytesRead;
			while ( (bytesRead = data.read(buffer)) != -1)
			{
				outStream.write(buffer, 0, bytesRead);
			}
			// Set only after the whole stream is copied, so a failed copy leaves the cached path
			// unchanged.
			iconFilePath = iconFile.getAbsolutePath();
		}
		catch (IOException e)
		{
			// A partly written file would be found later as the saved icon.
			iconFile.delete();
			throw e;
		}
		finally
		{
			data.close();
			if (outStream != null)
			{
				outStream.close();
			}
		}
	}

	public boolean hasSavedIconFile()
	{
		return !getIconFilePath().isEmpty();
	}

	public String getIconFilePath()
	{
		if (iconFilePath.isEmpty())
		{
			// Try to find previously saved icon file.
			File iconDir = new File(cacheDir, reference.getDomain() + "/" + reference.getAnswerSpaceName());
			File[] files = iconDir.listFiles();
			if (files != null && files.length > 0)
			{
				// Any file in the answerspace's directory is taken as the icon; the first listed
				// entry is used.
				iconFilePath = files[0].getAbsolutePath();
			}
		}
		return iconFilePath;

	}
}
