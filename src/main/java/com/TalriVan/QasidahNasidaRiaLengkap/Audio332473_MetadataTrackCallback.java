package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332473$17 implements MetadataCallback {
    @Override
    public final void onMetadata(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The timers are stopped and then started
        // again around the update.
        this$0.removeDialog(3);
        this$0.stopTimers();
        this$0.infoTitle = audioItem.title;
        // With no metadata, artist, album and year are blank. Title and description always come
        // from the item.
        if (trackInfo != null) {
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
            this$0.infoYear = trackInfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoExtra = "";
        this$0.infoDescription = audioItem.description;
        this$0.startMediaSession();
        this$0.infoDialogShown = true;
        this$0.startTimers();
        this$0.showDialog(2);
    }

    Audio332473$17(final Audio332473 audio332473, final AudioItem audioItem) {
        this$0 = audio332473;
        this.audioItem = audioItem;
    }

    final Audio332473 this$0;
    final AudioItem audioItem;
}
