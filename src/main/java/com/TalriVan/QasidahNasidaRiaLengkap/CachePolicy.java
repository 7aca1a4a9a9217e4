/*
 * Fixed policy answers, both always true: completed downloads may be kept and queued downloads may
 * be started again.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * What the screens' cache-sync tasks may do with the entries of AudioCacheService.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** Completed downloads may be kept: the cache lives in app-private storage, always usable. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Queued downloads may be started again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
