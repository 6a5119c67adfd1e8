package com.mivorio.dev794332.app985124;

/**
 * Shows dialog 2 when no track details are available, using only the item's title and description.
 */
final class Audio543703$18 implements Runnable {
	final /* synthetic */ Audio543703 this$0;
	final /* synthetic */ AudioItem val$info;

	Audio543703$18(Audio543703 audio, AudioItem audioItem) {
		this$0 = audio;
		val$info = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio543703.access$5300(this$0);
		Audio543703.access$5500(this$0);
		this$0.trackInfoTitle = val$info.title;
		// Cleared so details from a previous track are not shown.
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$info.description;
		Audio543703.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
