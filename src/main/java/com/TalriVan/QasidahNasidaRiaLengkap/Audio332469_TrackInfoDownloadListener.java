/*
 * Connects a stream status download back to the activity: success goes to showTrackInfo with the
 * item this listener was built for, and an HTTP or bad-page failure stores the URL in lastBadHtml.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Download callback for one item's track info. It shows the result on success.
 */
final class Audio332469_TrackInfoDownloadListener implements StreamStatusTask.DownloadListener {
    final Audio332469 activity;
    final AudioItem item;

    Audio332469_TrackInfoDownloadListener(Audio332469 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamStatus trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE store the failed URL. Any other code leaves
        // lastBadHtml as it was.
        if (errorCode == InfoLoadTask.ERROR_HTTP || errorCode == InfoLoadTask.ERROR_BAD_PAGE) {
            // A later failure overwrites the stored URL, so only the most recent bad URL is kept.
            this.activity.lastBadHtml = url;
        }
    }
}
