/*
 * Base for activities that show track info in dialogs: id 2 lists the fields from infoFields() and
 * id 3 is an indeterminate progress dialog. The info view exists only once dialog 2 has been
 * built; updateTrackInfoView fills it, and refreshTrackInfo drops the cached dialog so it is built
 * anew.
 */
package com.mivorio.dev794332.app985124;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Base of the activities that only show track info: dialog 2 lists the info, dialog 3 waits for
 * it.
 */
abstract class TrackInfoActivity extends Activity
{
	private TextView infoView;

	/** The title, then the other info fields in the order the dialog lists them. */
	abstract String[] infoFields();

	/** Drops a built info dialog, so the next showDialog(2) builds it from the fields. */
	final void refreshTrackInfo()
	{
		removeDialog(2);
	}

	/** Writes the fields into the info view: the title, then each field that has a value. */
	final void updateTrackInfoView()
	{
		// Nothing to write until dialog 2 has built the view.
		if (infoView == null)
			return;
		String[] fields = infoFields();
		// fields must hold at least the title slot; an empty title shows the "no title" string
		// instead.
		StringBuilder text = new StringBuilder(TextUtils.isEmpty(fields[0]) ? getString(R.string.track_has_no_title) : fields[0]);
		for (int i = 1; i < fields.length; i++)
			if (!TextUtils.isEmpty(fields[i]))
				text.append("\n\n").append(fields[i]);
		infoView.setText(text);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case 2:
				infoView = new TextView(this);
				// Padding is in pixels.
				infoView.setPadding(48, 24, 48, 0);
				updateTrackInfoView();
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
