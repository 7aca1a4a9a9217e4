/*
 * Holds one download's completion flag and row status in volatile fields, so a change written on
 * one thread is seen by readers on another.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * One entry of AudioCacheService: whether the URL's file is fully downloaded, and the status its
 * row shows.
 */
public class CacheItem {
    public enum CacheState { QUEUED, PLAYING, STREAMING, PAUSED, STOPPED }

    public volatile boolean completed;
    public volatile CacheItem.CacheState state = CacheState.STOPPED;

    /** The saved playback position; it is kept in the state file. */
    int index;
}
