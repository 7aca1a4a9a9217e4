/*
 * One of the callback kinds InfoLoadTask dispatches to; only listeners of this kind,
 * BadHtmlCallbacks included, hear onCancelled.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Audio332475's track info callback, told when the task is cancelled. Called on the main thread.
 */
public interface InfoCallbacks {
    void onCancelled();
    void onHaveContent(String url, StreamStatus info);
}
