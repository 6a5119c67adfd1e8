/*
 * Fills Audio543698's track info from a TrackInfo for the captured item and opens dialog 2. Title
 * and description always come from the item; artist, album and year come from the TrackInfo when
 * one is given.
 */
package com.mivorio.dev794332.app985124;

final class Audio543698TrackInfoCallback implements TrackInfoListener
{
	final Audio543698 activity;
	final AudioItem item;
	
	Audio543698TrackInfoCallback(final Audio543698 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// resetTrackInfo runs before the fields are set, so every field below overwrites what it
		// cleared.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank instead of left
		// over from an earlier track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Blank, because this path has no status page result to describe.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		// Set before updateTrackInfoView and showDialog(2), so both see track info as showing.
		activity.showingTrackInfo = true;
		activity.updateTrackInfoView();
		activity.showDialog(2);
	}
}
