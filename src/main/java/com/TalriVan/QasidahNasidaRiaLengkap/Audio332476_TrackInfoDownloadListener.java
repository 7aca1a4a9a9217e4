/*
 * Forwards the outcome of a track-info download for one AudioItem to its Audio332476 screen. A
 * success goes to showTrackInfo together with the item this listener was built with. An HTTP or
 * bad-page error leaves the failing URL in the screen's lastBadHtml. Both fields are set once, so
 * each request needs its own listener.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332476_TrackInfoDownloadListener implements StreamStatusTask.DownloadListener {

    /**
     * @param activity the outer {@link Audio332476}
     * @param item the {@link AudioItem} whose track info we are reading
     */
    Audio332476_TrackInfoDownloadListener(Audio332476 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamStatus trackInfo) {
        // The item comes from this listener, not from trackInfo, so the result stays tied to the
        // track that was asked about.
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_HTTP and ERROR_BAD_PAGE record the URL. Every other error code is ignored.
        if (code != InfoLoadTask.ERROR_HTTP && code != InfoLoadTask.ERROR_BAD_PAGE) return;
        // Keeps the last failing URL on the activity for later use.
        this.activity.lastBadHtml = url;
    }

    /**
     * This class's outer class {@link Audio332476}
     */
    final Audio332476 activity;
    
    /**
     * the {@link AudioItem} whose track info we are reading
     */
    final AudioItem item;
}
