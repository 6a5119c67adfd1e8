package com.mivorio.dev794332.app985124;

/**
 * Fallback when no track info is available. Only the item's title and description are shown. The
 * other fields are blank.
 */
final class Audio543689$18 implements Runnable {
    final /* synthetic */ Audio543689 this$0;
    final /* synthetic */ AudioItem val$ai;

    Audio543689$18(Audio543689 this$0, AudioItem id) {
        this.this$0 = this$0;
        this.val$ai = id;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Audio543689.access$5300(this.this$0);
        Audio543689.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$ai.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$ai.description;
        Audio543689.access$5100(this.this$0);
        this.this$0.infoLoaded = true;
        this.this$0.showDialog(2);
    }
}
