package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332473$16 implements DownloadCallbacks.DownloadListener {
    final AudioItem audioItem;
    final Audio332473 this$0;

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only codes -1 and -3 store the message. Any other code is ignored.
        switch (errorCode) {
            case -1:
                this$0.downloadError = errorMsg;
            return;
            case -3:
                this$0.downloadError = errorMsg;
            return;
        }
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 track) {
        // Passes on the item this listener was created for, together with the downloaded track.
        this$0.handleFinishedTrack(audioItem, track);
    }

    Audio332473$16(final Audio332473 audio, final AudioItem audioItem) {
        this$0 = audio;
        this.audioItem = audioItem;
        return;
    }
}
