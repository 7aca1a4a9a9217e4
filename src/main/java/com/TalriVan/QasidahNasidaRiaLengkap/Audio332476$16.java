package com.TalriVan.QasidahNasidaRiaLengkap;

final class Audio332476$16 implements DownloadCallbacks.DownloadListener {

    /**
     * @param activity the outer {@link Audio332476}
     * @param item the {@link AudioItem} whose track info we are reading
     */
    Audio332476$16(Audio332476 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 record the HTML. Every other error code is ignored.
        if (code != -3 && code != -1) return;
        // Keeps the last failing response on the activity for later use.
        this.activity.lastBadHtml = html;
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
