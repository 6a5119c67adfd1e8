package com.mivorio.dev794332.app985124;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio543689$19 implements Runnable {
    final /* synthetic */ Audio543689 this$0;

    Audio543689$19(Audio543689 this$0) {
        this.this$0 = this$0;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
