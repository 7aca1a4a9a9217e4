package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332473$18 implements Runnable {

    @Override
    public final void run() {
        // Same as the metadata callback without metadata: only title and description are filled
        // in, and the others are blanked.
        this$0.removeDialog(3);
        this$0.stopTimers();
        this$0.startTimers();
        this$0.infoTitle = audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoExtra = "";
        this$0.infoDescription = audioItem.description;
        this$0.startMediaSession();
        this$0.infoDialogShown = true;
        this$0.showDialog(2);
    }

    Audio332473$18(final Audio332473 audio, final AudioItem audioItem) {
        this$0 = audio;
        this.audioItem = audioItem;
        return;
    }

    final Audio332473 this$0;
    final AudioItem audioItem;
}
