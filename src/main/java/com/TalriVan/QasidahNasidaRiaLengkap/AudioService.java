/*
 * Commands come in through onStartCommand, bound callers use the getters and setters, and
 * MediaPlayer callbacks drive the rest. play(index) builds a fresh player whose prepareAsync leads
 * to onPrepared, which starts it, and onCompletion picks the next index by repeat mode. Every
 * state change goes through setState, which mirrors the state into the playlist, broadcasts it
 * inside the package and raises or drops the foreground notification. Errors during setup or
 * playback end in fail, which broadcasts a message and stops.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the tracks of the playlist that a screen hands over: assets from the playlist's asset
 * folder, remote files and streams by URL. Commands arrive as started intents with the actions of
 * the get...Action() methods; every change is broadcast to the screens. It stays in the
 * foreground while it prepares or plays, so playback goes on after the screen unbinds.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Stopped becomes Preparing in play, Preparing becomes Playing in onPrepared, Playing and
     * Paused switch on pause and resume, and stop returns any state to Stopped.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PACKAGE = "com.TalriVan.QasidahNasidaRiaLengkap";
    private static final String ACTION_START = PACKAGE + ".audio.action.START";
    /**
     * Package-visible so AudioCacheService can ask for a downloaded URL to be played.
     */
    static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    /**
     * One channel and one notification id are used for every startForeground call, so each update
     * replaces the same notification.
     */
    private static final String CHANNEL_ID = "playback";
    private static final int NOTIFICATION_ID = 1;

    /** The index at which auto-play starts. */
    public int startIndex;

    private final LocalBinder binder = new LocalBinder(this);
    /**
     * Replaced on every play and set to null by releasePlayer; isPrepared checks it before
     * position, duration and seek calls.
     */
    private MediaPlayer player;
    // Read from the screens' background tasks too.
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    /**
     * Set by setAutoPlay; auto-play starts a track only while this is true and nothing is playing.
     */
    private boolean autoPlay;
    /**
     * Fallback repeat mode, used when there is no playlist or the playlist has no mode of its own.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /**
     * Taken from every intent that has an action and echoed in STATE_CHANGED broadcasts; 0 when
     * the extra is missing.
     */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
        if (ACTION_PLAY.equals(action)) {
            // -1 means no index was given.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // A finished download asks for its own track, which may no longer be in the list.
                index = playlist == null ? -1 : playlist.indexOfUrl(uri);
                if (index == -1) {
                    return START_NOT_STICKY;
                }
            }
            // Resumes instead of restarting only when paused and either no index was given, or the
            // index is the current one and still holds the track that was playing; PLAY with index
            // 3 while paused on 3 resumes, with index 4 it starts 4.
            if (state == PlaybackState.Paused && (index == -1 || (playlist != null
                && playlist.isCurrentIndex(index) && AudioItem.isSameTrack(currentItem, playlist.getItem(index))))) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                // Without an index the current track is played, or 0 when the list has no current
                // track (-1); with no playlist, play(0) just returns.
                play(index != -1 ? index : playlist == null ? 0 : Math.max(playlist.getCurrentIndex(), 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A pause is ignored while preparing, so a track that is still loading starts once it
            // is ready.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // PREVIOUS always moves back one track; it never restarts the current one.
            move(-1);
        } else if (ACTION_NEXT.equals(action)) {
            move(1);
        } else if (ACTION_START.equals(action)) {
            autoPlay();
        }
        // Not sticky: if the process is killed, the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android O onward; on earlier versions NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes the list without interrupting what plays. */
    public void setPlaylist(Playlist playlist) {
        // The new list's playerState is not set here; it gets the state at the next setState.
        this.playlist = playlist;
        autoPlay();
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The track most recently started; it is kept after stopping. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public AudioService.PlaybackState getPlaybackState() {
        return state;
    }

    public boolean hasTrack() {
        // False after stop, even though currentItem is kept.
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the track comes over the network. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The position in ms, or -1 when no track is prepared. */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /** Seeks a prepared track; POSITION_CHANGED follows when the seek is done. */
    public void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
        }
    }

    /** The current track's title, else its file name; "" without a track. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;
        if (item == null) {
            return "";
        }
        // With no title and url "music/a.mp3" the result is "a.mp3"; a url without '/' is returned
        // whole, because lastIndexOf gives -1 and substring(0) keeps everything.
        return !TextUtils.isEmpty(item.title) ? item.title : item.url.substring(item.url.lastIndexOf('/') + 1);
    }

    public Playlist.PlaybackMode getPlaybackMode() {
        Playlist list = playlist;
        // SEQUENTIAL is returned when there is no list or the list has no mode.
        return list != null && list.playbackMode != null ? list.playbackMode : Playlist.PlaybackMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // The playlist's own mode takes precedence over the service's field.
        return list != null && list.repeatMode != null ? list.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in the service as well, so the mode still applies to a later playlist that has
        // none.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The check means a prepare that finishes after stop, which sets Stopped, does not start
        // playback.
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Repeats the track, moves on, wraps to the first track or stops, as the repeat mode says. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        int index = playlist == null ? -1 : playlist.getCurrentIndex();
        // With 5 tracks at index 4: ONE_TRACK replays 4, ALL_TRACKS wraps to 0, and OFF gives 5,
        // which is invalid, so the service stops. Without a playlist, next is 0 and the service
        // also stops.
        int next = getRepeatMode() == Playlist.RepeatMode.ONE_TRACK ? index : index + 1;
        if (playlist != null && next == playlist.size() && getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
            next = 0;
        }
        if (playlist != null && playlist.isValidIndex(next)) {
            play(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // The position is read after the seek, so the broadcast carries where the player actually
        // landed.
        send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }

    private void autoPlay() {
        // Called from setPlaylist and START; all four conditions must hold, so it never interrupts
        // a track that is preparing, playing or paused.
        if (autoPlay && state == PlaybackState.Stopped && playlist != null && playlist.size() > 0) {
            play(startIndex);
        }
    }

    /** Plays the neighbour in the list; only ALL_TRACKS wraps around its ends. */
    private void move(int step) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        boolean wrap = getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS;
        // With 5 tracks: next from 4 does nothing unless ALL_TRACKS, which goes to 0; previous
        // from 0 plays 0 again, or 4 with ALL_TRACKS. With no current track (-1), next plays 0 and
        // previous plays 0, or the last track with ALL_TRACKS.
        int index = playlist.getCurrentIndex() + step;
        if (index < 0) {
            index = wrap ? playlist.size() - 1 : 0;
        } else if (index >= playlist.size()) {
            if (!wrap) {
                return;
            }
            index = 0;
        }
        play(index);
    }

    private void play(int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // The index and item are recorded before anything can fail, so fail's message names the
        // new track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // The old player is released before the new one is built, so two players never play at
        // once.
        releasePlayer();
        send(new Intent(BROADCAST_TRACK_CHANGED));
        send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        // The state is Preparing before the new player exists; isPrepared is false meanwhile, so
        // getPosition returns -1.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        // Only assets count as local; remote files and streams are both marked as streaming.
        streaming = !item.isAsset();
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // The asset path is folder/url, or url alone when the playlist has no folder;
                // folder "album" with url "01.mp3" opens "album/01.mp3".
                AssetFileDescriptor fd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor is closed as soon as setDataSource returns or throws;
                    // MediaPlayer leaves closing it to the caller.
                    fd.close();
                }
            } else {
                player.setDataSource(item.url);
            }
            // Preparation runs in the background and ends in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void fail() {
        // getNowPlayingText makes the message name the track's title, or its file name when there
        // is no title.
        send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE,
            getString(R.string.unable_to_play, getNowPlayingText())));
        stop();
    }

    /** Releases the player and stops the service; a bound screen keeps it alive. */
    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        // No start id is given, so the stop applies even if commands have arrived since.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // streaming is reset here too, so it is true only from play until the next release.
        streaming = false;
    }

    private boolean isPrepared() {
        // Preparing is excluded because MediaPlayer does not allow position and duration calls
        // before preparation completes.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    /** Every change is copied into the playlist, whose rows show it, and broadcast. */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name())
            .putExtra(EXTRA_PLAYER_TYPE, playerType));
        // Preparing and Playing keep the service in the foreground with the track name; Paused
        // leaves the foreground but keeps the notification, and Stopped removes it.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText()).build());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private void send(Intent intent) {
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
