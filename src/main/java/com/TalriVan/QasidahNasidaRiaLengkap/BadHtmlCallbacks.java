/*
 * Extends InfoCallbacks with a per-URL check and a call that receives the raw status page, which
 * InfoLoadTask delivers before the parsed status.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * Audio332475's live stream callback. The status task skips the network when isNewContent says the
 * URL has failed before, and hands on the page it read before the status parsed from it.
 */
public interface BadHtmlCallbacks extends InfoCallbacks {
    boolean isNewContent(String url);
    void onHavePage(String url, String page);
}
