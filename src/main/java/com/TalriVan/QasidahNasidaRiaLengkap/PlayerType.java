/*
 * Only STREAM exists, at ordinal 0.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * The kind of player a screen asks AudioService for. Its ordinal is sent as the PLAYER_TYPE
 * extra, so STREAM stays first (0).
 */
public enum PlayerType {
    STREAM
}
