/*
 * Gets one untyped result, so the receiver has to test its class before using it.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Audio332472's track info callback: a StreamStatus, an AudioItem carrying the tags, or null on failure.
 * Called on the main thread.
 */
public interface InfoLoadListener {
    void onInfoTaskFinished(Object result);
}
