/*
 * Describes one playlist track by uri and Type, with optional text tags, and carries it two ways:
 * as JSON through toJson and fromJson, and as a Parcel through writeToParcel and CREATOR, both in
 * the same field order. Two items are the same track when their type and uri match, and the tags
 * never count. The type decides where the player reads the track and whether it may be cached.
 */
package com.mivorio.dev794332.app985124;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: an asset file in the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable
{
	/** A track's type, as the playlist's track types array names it (lower case there). */
	public enum Type
	{
		ASSET, REMOTE, STREAM;

		public boolean isLiveStream()
		{
			return this == STREAM;
		}

		static Type of(String name)
		{
			// Trims and upper-cases with Locale.US, so " stream " gives STREAM under any device
			// locale; an unknown name throws IllegalArgumentException and a null name throws
			// NullPointerException.
			return valueOf(name.trim().toUpperCase(Locale.US));
		}
	}

	/**
	 * Shared by every empty() call, so the same instance comes back each time.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

	String uri;
	String title;
	String description;
	Type trackType;
	String album;
	String artist;
	String year;
	String genre;
	String shoutcast;

	AudioItem(String uri, String title, String description, Type trackType)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	/** An item that matches no track. */
	static AudioItem empty()
	{
		return EMPTY;
	}

	/** Null-safe: two nulls are the same, and so are two items that match. */
	static boolean isSameItem(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && a.isSameAs(b));
	}

	/** The same track: same uri and type. */
	boolean isSameAs(AudioItem other)
	{
		return other != null && trackType == other.trackType && TextUtils.equals(uri, other.uri);
	}

	/** Only remote files go to the cache; assets are local and live streams never end. */
	boolean isDownloadable()
	{
		return trackType == Type.REMOTE;
	}

	boolean isAsset()
	{
		return trackType == Type.ASSET;
	}

	/** Remote tracks and streams are worth naming by their uri; an asset's is only a file name. */
	boolean shareIncludesUri()
	{
		return trackType != Type.ASSET;
	}

	JSONObject toJson() throws JSONException
	{
		// Stores the type by its enum name, which Type.of reads back; org.json removes a key put
		// with a null value, so unset tags are absent from the object.
		return new JSONObject().put("uri", uri).put("title", title).put("description", description)
			.put("type", trackType.name()).put("album", album).put("artist", artist).put("year", year)
			.put("genre", genre).put("shoutcast", shoutcast);
	}

	static AudioItem fromJson(JSONObject json) throws JSONException
	{
		// uri and type are required, and a missing one throws JSONException; every other field
		// reads as null when absent, which matches how toJson leaves it out.
		AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
			json.optString("description", null), Type.of(json.getString("type")));
		item.album = json.optString("album", null);
		item.artist = json.optString("artist", null);
		item.year = json.optString("year", null);
		item.genre = json.optString("genre", null);
		item.shoutcast = json.optString("shoutcast", null);
		return item;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(trackType.name());
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		out.writeString(genre);
		out.writeString(shoutcast);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// Reads the strings in exactly the order writeToParcel wrote them; the type must be an
			// exact enum name, as name() wrote it.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			item.shoutcast = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
