package com.mivorio.dev794332.app985124;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows an error toast, leaving the track info fields unchanged.
 */
final class Audio543703$19 implements Runnable {
	final /* synthetic */ Audio543703 this$0;

	Audio543703$19(Audio543703 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
