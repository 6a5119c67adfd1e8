package com.mivorio.dev794332.app985124;

/**
 * Closes dialog 3 and opens dialog 2 with the loaded track details.
 */
final class Audio543703$17 implements TrackInfoListener {
	final /* synthetic */ Audio543703 this$0;
	final /* synthetic */ AudioItem val$info;

	Audio543703$17(Audio543703 audio, AudioItem audioItem) {
		this$0 = audio;
		val$info = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio543703.access$5300(this$0);
		this$0.trackInfoTitle = val$info.title;
		// A null trackInfo blanks artist, album and year with "" rather than leaving earlier
		// values or nulls.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$info.description;
		Audio543703.access$5100(this$0);
		// Set before showDialog(2) so dialog creation sees track info as showing.
		this$0.showingTrackInfo = true;
		Audio543703.access$5500(this$0);
		this$0.showDialog(2);
	}
}
