package com.mivorio.dev794332.app985124;

/**
 * Forwards download results with the item captured at creation.
 */
final class Audio543703$16 implements DownloadListener.TrackLoadListener {
	final /* synthetic */ Audio543703 this$0;
	final /* synthetic */ AudioItem val$info;

	Audio543703$16(Audio543703 audio, AudioItem audioItem) {
		this$0 = audio;
		val$info = audioItem;
	}

	@Override
	public final void onDownloadResult(DownloadResult downloadResult) {
		Audio543703.access$3300(this$0, val$info, downloadResult);
	}

	@Override
	public final void onLoadError(String lastPageContent, int downloadReason) {
		switch (downloadReason) {
		// Only reasons -3 and -1 keep the page content in lastBadHtml; any other reason is
		// ignored.
		case -3:
		case -1:
			this$0.lastBadHtml = lastPageContent;
		}
	}
}
