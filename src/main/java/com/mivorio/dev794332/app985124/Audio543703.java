/*
 * Holds the six track info fields shown in dialog 2, the showingTrackInfo flag, and the callback
 * classes that fill them. Each filling path removes dialog 3, clears the fields with
 * resetTrackInfo, and fills title and description from the AudioItem plus whatever its source
 * gives. It then calls refreshTrackInfo, sets showingTrackInfo and opens dialog 2. Status page
 * results go through showTrackInfo, where the stream title and the result's description land in
 * title and shoutcast. A TrackInfo supplies artist, album and year.
 */
package com.mivorio.dev794332.app985124;

import android.widget.Toast;

/**
 * Track info for an item: the fields and steps its callbacks use, with dialog 2 (track info) and
 * dialog 3 (getting track info).
 */
public class Audio543703 extends TrackInfoActivity {
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Volatile, so a URL written by onLoadError becomes visible to other threads without locking.
	 */
	volatile String lastBadHtml;

	/** Shows a status page's result: the stream title after the item's, the figures as the listener section. */
	void showTrackInfo(AudioItem item, DownloadResult result) {
		removeDialog(3);
		resetTrackInfo();
		// The comparison is by reference, so only null or the DownloadResult.empty() instance
		// counts as no result; then the title is just the item's and shoutcast is blank.
		boolean hasResult = result != null && result != DownloadResult.empty();
		// Example: item title "Radio" with stream title "Live" gives "Radio\n\nLive"; an empty
		// stream title leaves just "Radio".
		trackInfoTitle = hasResult && result.getStreamTitle().length() > 0 ? item.title + "\n\n" + result.getStreamTitle() : item.title;
		trackInfoShoutcast = hasResult ? result.describe(this) : "";
		trackInfoDescription = item.description;
		refreshTrackInfo();
		// Set after refreshTrackInfo but before updateTrackInfoView and showDialog(2), so both see
		// it as showing.
		showingTrackInfo = true;
		updateTrackInfoView();
		showDialog(2);
	}

	/** Clears the info fields. */
	void resetTrackInfo() {
		// Clears to empty strings rather than null; each path then overwrites only the fields it
		// fills.
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
	}

	@Override
	String[] infoFields() {
		// The order is title, artist, album, year, shoutcast, description; changing it changes
		// which value lands in which slot.
		return new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
	}

	/**
	 * Forwards download results with the item captured at creation.
	 */
	static final class StatusPageListener implements DownloadListener.TrackLoadListener {
		final Audio543703 activity;
		final AudioItem item;

		StatusPageListener(Audio543703 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onDownloadResult(DownloadResult downloadResult) {
			// Passes the captured item, so the result is shown against the item it was requested
			// for.
			activity.showTrackInfo(item, downloadResult);
		}

		@Override
		public final void onLoadError(String url, int errorCode) {
			switch (errorCode) {
			// Only codes -3 and -1 keep the URL in lastBadHtml; any other code is ignored.
			case -3:
			case -1:
				// Case -3 falls through to here. With no default, other codes skip the switch and
				// leave lastBadHtml as it was.
				activity.lastBadHtml = url;
			}
		}
	}

	/**
	 * Closes dialog 3 and opens dialog 2 with the loaded track details.
	 */
	static final class TrackInfoCallback implements TrackInfoListener {
		final Audio543703 activity;
		final AudioItem item;

		TrackInfoCallback(Audio543703 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 goes first, so it is gone before dialog 2 opens at the end.
			activity.removeDialog(3);
			activity.resetTrackInfo();
			activity.trackInfoTitle = item.title;
			// A null trackInfo blanks artist, album and year with "" rather than leaving earlier
			// values or nulls.
			if (trackInfo != null) {
				activity.trackInfoArtist = trackInfo.artist;
				activity.trackInfoAlbum = trackInfo.album;
				activity.trackInfoYear = trackInfo.year;
			} else {
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// Blank, because this path has no status page result to describe.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshTrackInfo();
			// Set before showDialog(2) so dialog creation sees track info as showing.
			activity.showingTrackInfo = true;
			activity.updateTrackInfoView();
			activity.showDialog(2);
		}
	}

	/**
	 * Shows dialog 2 when no track details are available, using only the item's title and description.
	 */
	static final class NoMetadataFallback implements Runnable {
		final Audio543703 activity;
		final AudioItem item;

		NoMetadataFallback(Audio543703 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			activity.removeDialog(3);
			activity.resetTrackInfo();
			// Here the view update comes before the fields are filled and before refreshTrackInfo,
			// unlike the other paths, which update after refreshTrackInfo.
			activity.updateTrackInfoView();
			activity.trackInfoTitle = item.title;
			// Cleared so details from a previous track are not shown.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.refreshTrackInfo();
			// Set before showDialog(2), so the flag is already true when the dialog is requested.
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}
	}

	/**
	 * Closes dialog 3 and shows an error toast, leaving the track info fields unchanged.
	 */
	static final class InfoFailedToast implements Runnable {
		final Audio543703 activity;

		InfoFailedToast(Audio543703 activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			// Runs whether or not dialog 3 is showing; showingTrackInfo is not changed.
			activity.removeDialog(3);
			Toast.makeText(activity, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
