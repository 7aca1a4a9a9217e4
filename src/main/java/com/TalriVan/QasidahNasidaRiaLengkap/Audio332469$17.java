package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332469$17 implements MetadataCallback {
    final Audio332469 this$0;
    final AudioItem val$item;

    Audio332469$17(Audio332469 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onMetadata(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item, never from the metadata.
        this.this$0.removeDialog(3);
        Audio332469.resetTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio332469.refreshTrackInfo(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio332469.prepareTrackInfo(this.this$0);
        this.this$0.showDialog(2);
    }
}
