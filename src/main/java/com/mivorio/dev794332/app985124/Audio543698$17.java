package com.mivorio.dev794332.app985124;

final class Audio543698$17 implements TrackInfoListener
{
	final Audio543698 this$0;
	final AudioItem val$item;
	
	Audio543698$17(final Audio543698 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// resetTrackInfo runs before the fields are set, so every field below overwrites what it
		// cleared.
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfo();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null result still opens the dialog, with artist, album and year blank instead of left
		// over from an earlier track.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.refreshTrackInfo();
		this.this$0.showingTrackInfo = true;
		this.this$0.updateTrackInfoView();
		this.this$0.showDialog(2);
	}
}
