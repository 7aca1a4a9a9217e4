/*
 * Holds the numbers and the song title parsed from one status line. The shared EMPTY instance, all
 * zeros and "", stands for no status and is recognised by identity rather than by its values.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

/**
 * One parsed status page of a live stream's server: whether a source is on air, the listener
 * counts, the bitrate in kbit/s and the song now playing.
 */
public class StreamStatus {
    private static final StreamStatus EMPTY = new StreamStatus(0, 0, 0, 0, 0, 0, "");

    /**
     * Nonzero when the server reports a source on air; it is taken from the line's second field.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String songTitle;

    StreamStatus(int online, int currentListeners, int uniqueListeners, int peakListeners,
               int maxListeners, int bitrate, String songTitle) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        // A null title becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /** The one shared "no status" instance; callers compare it by identity. */
    public static StreamStatus empty() {
        return EMPTY;
    }

    /** The song now playing, or "" when the page names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
