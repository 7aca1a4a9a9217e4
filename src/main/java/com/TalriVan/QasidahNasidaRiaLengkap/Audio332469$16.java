package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Download callback for one item's track info. It shows the result on success.
 */
final class Audio332469$16 implements DownloadCallbacks.DownloadListener {
    final Audio332469 this$0;
    final AudioItem val$item;

    Audio332469$16(Audio332469 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        this.this$0.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onError(String lastBadHtml, int errorCode) {
        // Only error codes -3 and -1 store the returned HTML. Any other code leaves lastBadHtml as
        // it was.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
