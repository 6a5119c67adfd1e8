package com.mivorio.dev794332.app985124;

final class Audio543698$18 implements Runnable
{
	final Audio543698 this$0;
	final AudioItem val$item;
	
	Audio543698$18(final Audio543698 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	/**
	 * Fallback that shows only the item's title and description, with artist, album and year
	 * always blank.
	 */
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		// The view update runs here before the fields are filled, whereas the listener path
		// updates after refreshTrackInfo.
		this.this$0.updateTrackInfoView();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
