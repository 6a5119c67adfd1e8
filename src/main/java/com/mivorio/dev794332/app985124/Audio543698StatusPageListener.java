/*
 * Passes a download result for the captured item to Audio543698.showTrackInfo. On a load error it
 * keeps the URL in lastBadHtml, but only for codes -3 and -1.
 */
package com.mivorio.dev794332.app985124;

final class Audio543698StatusPageListener implements DownloadListener.TrackLoadListener
{
	final Audio543698 activity;
	final AudioItem item;
	
	Audio543698StatusPageListener(final Audio543698 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onDownloadResult(final DownloadResult downloadResult) {
		activity.showTrackInfo(item, downloadResult);
	}
	
	@Override
	public final void onLoadError(final String url, final int errorCode) {
		// Only error codes -3 and -1 record the URL on the activity. Every other code is dropped and
		// nothing is shown.
		switch (errorCode) {
			default: {
				break;
			}
			// Case -3 falls through into -1's body. The default breaks first, so its place before
			// the cases does not matter.
			case -3:
			case -1: {
				activity.lastBadHtml = url;
			}
		}
	}
}
