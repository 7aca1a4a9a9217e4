package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Ties one track-info download to a single item and passes the results to the owner.
 */
final class Audio332474$16 implements DownloadCallbacks.DownloadListener {
    final Audio332474 owner;
    final AudioItem item;

    Audio332474$16(final Audio332474 this$0, final AudioItem val$item) {
        owner = this$0;
        item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo2 trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only error codes -1 and -3 keep the received text.
        if (n != -3 && n != -1) {
            return;
        }
        // Codes other than -1 and -3 leave the previously stored text unchanged.
        owner.lastBadHtml = s;
    }
}
