package com.mivorio.dev794332.app985124;

import android.widget.Toast;

final class Audio543698$19 implements Runnable
{
	final Audio543698 this$0;
	
	Audio543698$19(final Audio543698 this$0) {
		this.this$0 = this$0;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
