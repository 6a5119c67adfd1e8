/*
 * Runnable fallback that fills Audio543693's track info with only the item's title and description
 * and then opens dialog 2.
 */
package com.mivorio.dev794332.app985124;

final class Audio543693NoMetadataFallback implements Runnable
{
	final Audio543693 activity;
	final AudioItem item;
	
	Audio543693NoMetadataFallback(final Audio543693 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	/**
	 * Fallback that shows only the item's title and description, with artist, album and year
	 * always blank.
	 */
	@Override
	public final void run() {
		// Removing dialog 3 comes first, so it is gone before dialog 2 opens.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// The view update runs here before the fields are filled, whereas the listener path
		// updates after refreshTrackInfo.
		activity.updateTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		// The shoutcast field is blanked too, so no status page figures from an earlier result
		// remain.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfo();
		// Set before showDialog(2), so the flag is already true when the dialog is requested.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
