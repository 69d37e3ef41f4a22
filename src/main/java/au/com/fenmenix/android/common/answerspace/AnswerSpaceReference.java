/*
 * Holds the four strings that identify an answerspace (display name, domain, answerspace name and
 * manifest URL) and carries them between Android components as a Parcelable. writeToParcel and the
 * Parcel constructor must handle the fields in the same order. The setters reject null and empty
 * values, while the constructors copy whatever they are given.
 */
package au.com.fenmenix.android.common.answerspace;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class AnswerSpaceReference implements Parcelable
{
	private String displayName;
	private String domain;
	private String answerSpaceName;
	private String manifestUrl;

	@Override
	public int describeContents()
	{
		// No field is a file descriptor, so there are no special contents to flag.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, int flags)
	{
		// A Parcel keeps values by position, so this order must match the reads in the Parcel
		// constructor.
		out.writeString(displayName);
		out.writeString(domain);
		out.writeString(answerSpaceName);
		out.writeString(manifestUrl);
	}

	public Uri toUri()
	{
		Uri.Builder b = new Uri.Builder();
		b.scheme("https").authority(domain).appendPath(answerSpaceName);
		return b.build();
	}

	public AnswerSpaceReference()
	{
	}

	/**
	 * Copies through the getters without the setter checks, so null fields of the source stay null
	 * here.
	 */
	public AnswerSpaceReference(final AnswerSpaceReference ref)
	{
		displayName = ref.getDisplayName();
		domain = ref.getDomain();
		answerSpaceName = ref.getAnswerSpaceName();
		manifestUrl = ref.getManifestUrl();
	}

	protected AnswerSpaceReference(final Parcel in)
	{
		displayName = in.readString();
		domain = in.readString();
		answerSpaceName = in.readString();
		manifestUrl = in.readString();
	}

	public static final Creator<AnswerSpaceReference> CREATOR = new Creator<AnswerSpaceReference>()
	{
		@Override
		public AnswerSpaceReference createFromParcel(final Parcel in)
		{
			return new AnswerSpaceReference(in);
		}

		@Override
		public AnswerSpaceReference[] newArray(int size)
		{
			// Any caller that asks this Creator for an array of references gets this exception
			// rather than an array.
			throw new UnsupportedOperationException("This operation is not supported");
		}
	};

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(final String displayName)
	{
		// Each setter follows this rule: null throws NullPointerException and "" throws
		// IllegalArgumentException, while any other string, even whitespace, is stored.
		if (displayName == null) throw new NullPointerException("Argument must not be null");
		if (displayName.isEmpty()) throw new IllegalArgumentException("Argument must not be the empty string");
		this.displayName = displayName;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(final String domain)
	{
		if (domain == null) throw new NullPointerException("Argument must not be null");
		if (domain.isEmpty()) throw new IllegalArgumentException("Argument must not be the empty string");
		this.domain = domain;
	}

	public String getManifestUrl()
	{
		return manifestUrl;
	}

	public void setManifestUrl(final String manifestUrl)
	{
		if (manifestUrl == null) throw new NullPointerException("Argument must not be null");
		if (manifestUrl.isEmpty()) throw new IllegalArgumentException("Argument must not be the empty string");
		this.manifestUrl = manifestUrl;
	}

	public String getAnswerSpaceName()
	{
		return answerSpaceName;
	}

	public void setAnswerSpaceName(final String answerSpaceName)
	{
		if (answerSpaceName == null) throw new NullPointerException("Argument must not be null");
		if (answerSpaceName.isEmpty()) throw new IllegalArgumentException("Argument must not be the empty string");
		this.answerSpaceName = answerSpaceName;
	}
}
