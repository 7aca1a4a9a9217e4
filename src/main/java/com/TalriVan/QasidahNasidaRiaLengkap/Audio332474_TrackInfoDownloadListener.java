package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Ties one track-info download to a single item and passes the results to the owner.
 */
final class Audio332474_TrackInfoDownloadListener implements StreamStatusTask.DownloadListener {
    final Audio332474 owner;
    final AudioItem item;

    Audio332474_TrackInfoDownloadListener(final Audio332474 activity, final AudioItem item) {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final StreamStatus trackInfo) {
        owner.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(final String url, final int errorCode) {
        // Only error codes -1 and -3 keep the received text.
        if (errorCode != InfoLoadTask.ERROR_HTTP && errorCode != InfoLoadTask.ERROR_BAD_PAGE) {
            return;
        }
        // Codes other than -1 and -3 leave the previously stored text unchanged.
        owner.lastBadHtml = url;
    }
}
