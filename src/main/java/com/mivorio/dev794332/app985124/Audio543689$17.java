package com.mivorio.dev794332.app985124;

final class Audio543689$17 implements TrackInfoListener {
    final /* synthetic */ Audio543689 this$0;
    final /* synthetic */ AudioItem val$ai;

    Audio543689$17(Audio543689 this$0, AudioItem id) {
        this.this$0 = this$0;
        this.val$ai = id;
    }

    @Override // com.mivorio.dev794332.app985124.TrackInfoListener
    public final void onTrackInfo(TrackInfo value) {
        this.this$0.removeDialog(3);
        Audio543689.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$ai.title;
        // Null info blanks artist, album and genre, so values from an earlier track are not shown.
        if (value != null) {
            this.this$0.infoArtist = value.artist;
            this.this$0.infoAlbum = value.album;
            this.this$0.infoGenre = value.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$ai.description;
        Audio543689.access$5100(this.this$0);
        // Set before showDialog(2), so the flag is already true when the dialog is requested.
        this.this$0.infoLoaded = true;
        Audio543689.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
