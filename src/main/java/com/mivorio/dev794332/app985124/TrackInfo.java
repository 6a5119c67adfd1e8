/*
 * Holds four text fields of a track's embedded metadata, read from a MediaMetadataRetriever whose
 * data source is already set. Any key the retriever has no value for becomes an empty string, so
 * the fields are never null.
 */
package com.mivorio.dev794332.app985124;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album, year and genre of a track, as its embedded metadata gives them; "" when absent.
 */
public final class TrackInfo
{
	public final String artist;
	public final String album;
	public final String year;
	public final String genre;

	TrackInfo(String artist, String album, String year, String genre)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
	}

	/** Reads the metadata of the retriever's data source. */
	static TrackInfo from(MediaMetadataRetriever retriever)
	{
		return new TrackInfo(text(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
			text(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
			text(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR),
			text(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
	}

	private static String text(MediaMetadataRetriever retriever, int key)
	{
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
