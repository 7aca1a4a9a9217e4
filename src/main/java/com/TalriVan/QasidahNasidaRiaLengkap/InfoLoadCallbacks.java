/*
 * Gets status results, asset tags, or onHtmlNotFound when InfoLoadTask's status task gave null.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Audio332476's track info callback: stream status, asset tags, or a status page that failed.
 * Called on the main thread.
 */
public interface InfoLoadCallbacks {
    void onResult(StreamStatus info);
    void onAssetResult(TrackInfo tags);
    void onHtmlNotFound();
}
