/*
 * Gets an AudioItem that InfoLoadTask builds from the task's url and the tags it read.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Audio332471's tag callback: an item carrying the artist, album and year that were read.
 * Called on the main thread.
 */
public interface MetadataLoadListener {
    void onLoadComplete(AudioItem loadedItem);
    void onLoadError();
}
