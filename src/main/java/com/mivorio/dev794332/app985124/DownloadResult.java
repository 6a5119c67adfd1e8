/*
 * Holds the parsed status figures unchanged and formats them for display as five lines, leaving
 * the title out.
 */
package com.mivorio.dev794332.app985124;

import android.content.Context;

/**
 * The figures of a live stream's status page (7.html): current listeners, online status, peak,
 * maximum and unique listeners, bitrate and the stream title.
 */
public final class DownloadResult
{
	/**
	 * All figures zero and an empty title.
	 */
	private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 1 while the source is connected, 0 otherwise. */
	public final int online;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	/**
	 * Kept private and read through getStreamTitle, unlike the figures.
	 */
	private final String streamTitle;

	DownloadResult(int currentListeners, int online, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String streamTitle)
	{
		this.currentListeners = currentListeners;
		this.online = online;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/** The one "no result" instance; callers compare against it by reference. */
	public static DownloadResult empty()
	{
		return EMPTY;
	}

	public String getStreamTitle()
	{
		return streamTitle;
	}

	/** The figures as the track-info dialog lists them, one a line. */
	String describe(Context context)
	{
		// online picks the status line, and current and unique listeners share one line, so the
		// text is status, listeners, peak, max and bitrate.
		return context.getString(online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + "\n"
			+ context.getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + "\n"
			+ context.getString(R.string.metadata_peak_listeners, peakListeners) + "\n"
			+ context.getString(R.string.metadata_max_listeners, maxListeners) + "\n"
			+ context.getString(R.string.metadata_bitrate, bitrate);
	}
}
