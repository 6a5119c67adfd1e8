package com.mivorio.dev794332.app985124;

/**
 * Track info for an item: what the callbacks Audio543689$16..$19 use, with dialog 2 (track info)
 * and dialog 3 (getting track info).
 */
public class Audio543689 extends TrackInfoActivity
{
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean infoLoaded;
	volatile String lastDownloadUrl;

	/** Shows a status page's result: the stream title after the item's, the figures as the comment. */
	static void access$3300(Audio543689 activity, AudioItem item, DownloadResult result)
	{
		activity.removeDialog(3);
		access$5300(activity);
		boolean hasResult = result != null && result != DownloadResult.empty();
		activity.infoTitle = hasResult && result.getStreamTitle().length() > 0 ? item.title + "\n\n" + result.getStreamTitle() : item.title;
		activity.infoComment = hasResult ? result.describe(activity) : "";
		activity.infoDescription = item.description;
		access$5100(activity);
		activity.infoLoaded = true;
		access$5500(activity);
		activity.showDialog(2);
	}

	/** Clears the info fields. */
	static void access$5300(Audio543689 activity)
	{
		activity.infoTitle = activity.infoArtist = activity.infoAlbum = activity.infoGenre = activity.infoComment = activity.infoDescription = "";
	}

	/** Drops a built info dialog, so the next showDialog(2) builds it from the fields. */
	static void access$5100(Audio543689 activity)
	{
		activity.removeDialog(2);
	}

	/** Writes the fields into the info view. */
	static void access$5500(Audio543689 activity)
	{
		activity.updateInfoView();
	}

	@Override
	String[] infoFields()
	{
		return new String[]{infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription};
	}
}
