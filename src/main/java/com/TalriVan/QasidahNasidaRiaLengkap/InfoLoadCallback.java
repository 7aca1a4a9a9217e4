/*
 * Gets a status task's result; on failure InfoLoadTask passes StreamStatus.empty() instead of
 * null.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Audio332469's track info callback: the status on success, the empty status on failure.
 * Called on the main thread.
 */
public interface InfoLoadCallback {
    void infoLoaded(StreamStatus info);
    void errorLoading(StreamStatus info);
}
