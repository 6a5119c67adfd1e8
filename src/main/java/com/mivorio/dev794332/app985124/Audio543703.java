package com.mivorio.dev794332.app985124;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Track info for an item: what the callbacks Audio543703$16..$19 use, with dialog 2 (track info)
 * and dialog 3 (getting track info).
 */
public class Audio543703 extends Activity
{
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	volatile String lastBadHtml;
	private TextView infoView;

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

	/** Writes the fields into the info view: the title, then each field that has a value. */
	static void access$5500(Audio543703 activity)
	{
		if (activity.infoView == null)
			return;
		StringBuilder text = new StringBuilder(TextUtils.isEmpty(activity.trackInfoTitle) ? activity.getString(R.string.track_has_no_title) : activity.trackInfoTitle);
		for (String field : new String[]{activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoYear, activity.trackInfoShoutcast, activity.trackInfoDescription})
			if (!TextUtils.isEmpty(field))
				text.append("\n\n").append(field);
		activity.infoView.setText(text);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				infoView = new TextView(this);
				infoView.setPadding(48, 24, 48, 0);
				access$5500(this);
				return new AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, null).create();
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}
}
