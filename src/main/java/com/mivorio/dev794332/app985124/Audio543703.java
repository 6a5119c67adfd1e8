package com.mivorio.dev794332.app985124;

/**
 * Track info for an item: what the callbacks Audio543703$16..$19 use, with dialog 2 (track info)
 * and dialog 3 (getting track info).
 */
public class Audio543703 extends TrackInfoActivity
{
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	volatile String lastBadHtml;

	/** Shows a status page's result: the stream title after the item's, the figures as the listener section. */
	static void access$3300(Audio543703 activity, AudioItem item, DownloadResult result)
	{
		activity.removeDialog(3);
		access$5300(activity);
		boolean hasResult = result != null && result != DownloadResult.empty();
		activity.trackInfoTitle = hasResult && result.getStreamTitle().length() > 0 ? item.title + "\n\n" + result.getStreamTitle() : item.title;
		activity.trackInfoShoutcast = hasResult ? result.describe(activity) : "";
		activity.trackInfoDescription = item.description;
		access$5100(activity);
		activity.showingTrackInfo = true;
		access$5500(activity);
		activity.showDialog(2);
	}

	/** Clears the info fields. */
	static void access$5300(Audio543703 activity)
	{
		activity.trackInfoTitle = activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = activity.trackInfoDescription = "";
	}

	/** Drops a built info dialog, so the next showDialog(2) builds it from the fields. */
	static void access$5100(Audio543703 activity)
	{
		activity.removeDialog(2);
	}

	/** Writes the fields into the info view. */
	static void access$5500(Audio543703 activity)
	{
		activity.updateInfoView();
	}

	@Override
	String[] infoFields()
	{
		return new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
	}
}
