/*
 * Drives AudioService the way the system would. It uses a bound ServiceController, sends commands
 * as intents through startCommand and idles the main looper after each, so posted work and
 * broadcasts finish. ShadowMediaPlayer plays nothing and reports a 1000 ms duration for every
 * source. Its create listener hands back the newest player so that completion can be fired by
 * hand. The playlist, shared with the service, is PlaylistTest's resource playlist; the tests read
 * its index, state and repeat mode after each step and turn the broadcasts into short strings for
 * exact comparison.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AudioService plays Audio332469's list: two assets, a remote file and a stream. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix with its trailing dot, shared by actions, extras and broadcast names.
     */
    private static final String P = "com.TalriVan.QasidahNasidaRiaLengkap.";

    private final Application context = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Replaced each time the service creates a MediaPlayer, so it always holds the newest one;
     * complete() relies on that.
     */
    private ShadowMediaPlayer player;
    /**
     * Counts up so every startCommand gets a new id.
     */
    private int startId;

    @Before
    public void bindWithTheList() {
        // Every data source gets a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
        controller = Robolectric.buildService(AudioService.class,
            new Intent(P + "audio.action.START", null, context, AudioService.class)).create().bind();
        service = controller.get();
        playlist = PlaylistTest.resourcePlaylist(context);
        // Set before setPlaylist, so it already holds when the list arrives.
        service.setAutoPlay(false);
        service.setPlaylist(playlist);
    }

    @Test
    public void playsAnAssetByIndexAndTellsTheScreens() {
        // Index 1 is the second asset; its title Tone 2 goes into both the broadcast and the
        // foreground notification's android.title extra.
        command(service.getPlayAction(), 1);

        // Order matters: the track change and its text come first, then Preparing, and Playing
        // only once the looper idle has let the shadow player finish preparing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Tone 2", "STATE_CHANGED Preparing",
            "STATE_CHANGED Playing"), broadcasts());
        assertTrue(service.isPlaying());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone 2", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertFalse(service.isStreaming());
        assertEquals("Tone 2", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void pausesAndResumesTheSameTrack() {
        command(service.getPlayAction(), 0);
        // Pause leaves the foreground but keeps the notification, unlike stop further down.
        command(service.getPauseAction(), null);
        assertTrue(service.isPaused());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(shadowOf(service).getNotificationShouldRemoved());

        shadowOf(context).clearBroadcastIntents();
        // A play with no index resumes the paused track: one state broadcast, no TRACK_CHANGED,
        // and the index stays 0.
        command(service.getPlayAction(), null);
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), broadcasts());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousWrapOnlyWhenAllTracksRepeat() {
        // Index 3 is the stream, the last entry; with repeat OFF, next at the end leaves the index
        // where it is.
        command(service.getPlayAction(), 3);
        command(service.getNextAction(), null);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isStreaming());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        // With ALL_TRACKS, next wraps 3 to 0 and previous wraps 0 back to 3.
        command(service.getNextAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        command(service.getPreviousAction(), null);
        assertEquals(3, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        command(service.getPlayAction(), 0);
        // With OFF, previous at index 0 stays at 0, while next still moves 0 to 1.
        command(service.getPreviousAction(), null);
        assertEquals(0, playlist.getCurrentIndex());
        command(service.getNextAction(), null);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aFinishedTrackRepeatsMovesOnWrapsOrStops() {
        command(service.getPlayAction(), 0);
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Fires the shadow player's completion; ONE_TRACK replays index 0 instead of moving on.
        complete();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        complete();
        assertEquals(1, playlist.getCurrentIndex());

        command(service.getPlayAction(), 3);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        complete();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With repeat OFF on the last track, completion stops playback and the service calls
        // stopSelf.
        command(service.getPlayAction(), 3);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        complete();
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void seekingReportsTheNewPosition() {
        // With no track loaded, a seek changes nothing and the position stays -1.
        service.seekTo(500);
        assertEquals(-1, service.getPosition());
        command(service.getPlayAction(), 0);
        shadowOf(context).clearBroadcastIntents();
        service.seekTo(500);
        // POSITION_CHANGED shows up only after this idle, so the check must come after it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("POSITION_CHANGED 500"), broadcasts());
        assertEquals(500, service.getPosition());
    }

    @Test
    public void stopAndAnUnplayableTrackLeaveTheForeground() {
        command(service.getPlayAction(), 0);
        // Stop drops the track, resets the position to -1, removes the notification and stops the
        // service.
        command(service.getStopAction(), null);
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Makes the remote URL at index 2 throw on setDataSource; the error then comes as the
        // fourth broadcast and Stopped as the fifth.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUrlAt(2)), new IOException("refused"));
        shadowOf(context).clearBroadcastIntents();
        command(service.getPlayAction(), 2);
        List<String> sent = broadcasts();
        assertEquals("ERROR Unable to play Remote tone", sent.get(3));
        assertEquals("STATE_CHANGED Stopped", sent.get(4));
        assertTrue(service.isStopped());
    }

    /** The system's part: startService delivers the command to the running service. */
    private void command(String action, Integer index) {
        // An explicit intent naming AudioService, as startService would deliver it; the index
        // extra is added only when one is given, so null sends the action alone.
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (index != null) {
            intent.putExtra(P + "extra.TRACK_INDEX", index.intValue());
        }
        // withIntent swaps the controller's intent before startCommand delivers it.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void complete() {
        player.invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service's broadcasts, each with its one extra. */
    private List<String> broadcasts() {
        List<String> sent = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            // Strips the package and "broadcast." prefix, e.g. ...broadcast.STATE_CHANGED becomes
            // STATE_CHANGED, then appends whichever of the four known extras is present.
            String text = intent.getAction().substring((P + "broadcast.").length());
            for (String extra : new String[] {"NOW_PLAYING_TEXT", "STATE", "SEEK_POSITION", "ERROR_MESSAGE"}) {
                if (intent.hasExtra(P + "extra." + extra)) {
                    text += " " + intent.getExtras().get(P + "extra." + extra);
                }
            }
            sent.add(text);
        }
        return sent;
    }
}
