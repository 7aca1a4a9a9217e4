/*
 * Gets TrackInfo straight from deliverTags, null included, unlike the other callback kinds.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Receives the tags a tag task read, or null when it could not read the file. Called on the main thread.
 */
public interface MetadataCallback {
    void onMetadata(TrackInfo trackInfo);
}
