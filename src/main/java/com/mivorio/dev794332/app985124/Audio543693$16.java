package com.mivorio.dev794332.app985124;

final class Audio543693$16 implements DownloadListener.TrackLoadListener
{
	final Audio543693 this$0;
	final AudioItem val$item;
	
	Audio543693$16(final Audio543693 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onDownloadResult(final DownloadResult downloadResult) {
		this.this$0.showTrackInfo(this.val$item, downloadResult);
	}
	
	@Override
	public final void onLoadError(final String lastBadHtml, final int errorCode) {
		// Only error codes -3 and -1 store the returned HTML on the activity. Every other code is
		// dropped and nothing is shown.
		switch (errorCode) {
			default: {
				break;
			}
			case -3:
			case -1: {
				this.this$0.lastBadHtml = lastBadHtml;
			}
		}
	}
}
