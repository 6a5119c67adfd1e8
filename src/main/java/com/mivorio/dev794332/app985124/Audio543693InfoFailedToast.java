/*
 * Runnable that removes dialog 3 on an Audio543693 and shows a long toast saying the track info
 * could not be fetched. The track info fields are left as they were.
 */
package com.mivorio.dev794332.app985124;

import android.widget.Toast;

final class Audio543693InfoFailedToast implements Runnable
{
	final Audio543693 activity;
	
	Audio543693InfoFailedToast(final Audio543693 activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
