package com.mivorio.dev794332.app985124;

/**
 * Passes download results to the activity. For statuses -3 and -1 it also records the URL in
 * lastDownloadUrl.
 */
final class Audio543689$16 implements DownloadListener.TrackLoadListener {
    final /* synthetic */ Audio543689 this$0;
    final /* synthetic */ AudioItem val$ai;

    Audio543689$16(Audio543689 this$0, AudioItem id) {
        this.this$0 = this$0;
        this.val$ai = id;
    }

    @Override // com.mivorio.dev794332.app985124.DownloadListener.TrackLoadListener
    public final void onDownloadResult(DownloadResult info) {
        Audio543689.access$3300(this.this$0, this.val$ai, info);
    }

    @Override // com.mivorio.dev794332.app985124.DownloadListener.TrackLoadListener
    public final void onLoadError(String url, int status) {
        // Only -3 and -1 record the URL. Every other status is ignored.
        switch (status) {
            case -3:
            case -1:
                this.this$0.lastDownloadUrl = url;
                return;
            default:
                return;
        }
    }
}
