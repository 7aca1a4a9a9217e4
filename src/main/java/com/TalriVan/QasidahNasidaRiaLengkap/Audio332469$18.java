package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332469$18 implements Runnable {
    final Audio332469 this$0;
    final AudioItem val$item;

    Audio332469$18(Audio332469 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        // Fallback with no metadata: only the item's title and description are filled. Every other
        // field is blank.
        this.this$0.removeDialog(3);
        Audio332469.resetTrackInfo(this.this$0);
        Audio332469.prepareTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio332469.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
