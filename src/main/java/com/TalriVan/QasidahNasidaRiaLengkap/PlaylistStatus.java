/*
 * Names the states a playlist manager reports for loading, expanding and saving a playlist, plus
 * UNKNOWN and STALE.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * What a playlist manager last did with its playlist. The managers persist and broadcast the
 * constant names, so the names must not change.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
