/*
 * Gets the status, or an IOException: the one the task caught, else one InfoLoadTask builds from
 * the error code and URL.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Audio332470's track info callback: the status on success, the cause on failure.
 * Called on the main thread.
 */
public interface InfoLoadWork {
    void onLoadSucceeded(StreamStatus info);
    void onLoadFailedIo(java.io.IOException e);
}
