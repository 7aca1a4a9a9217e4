/*
 * Shows one playlist of audio tracks and controls its playback through a bound AudioService: play,
 * pause, previous, next, seek, shuffle, repeat, and a per-row context menu for info, sharing,
 * caching and sound settings. The playlist comes straight from resource arrays or, when
 * expandable, from Audio332474_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns
 * into a new playlist field. Player state arrives through AudioServiceReceiver broadcasts and
 * through a progress runnable that reposts itself each second while playing. onStart binds the
 * service and registers receivers, and onStop saves, unbinds and unregisters them. Shuffle and
 * repeat modes persist in shared preferences and are copied onto both the local and the service
 * playlist.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons, and passes itself to PlaylistAdapter in
 * setupPlaylistView, so row taps reach onItemClick and row context menus reach
 * onCreateItemContextMenu.
 */
public class Audio332474 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemLongClickListener
{
    private static boolean shouldAutoResume = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Reconciles the cache service's entries with the files on disk and with the player's state,
     * off the main thread. doInBackground returns whether any entry changed, and onPostExecute
     * then redraws the list rows so they reflect the new entries.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean>
    {
        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it without checking it for null.
         */
        Audio332474 activity;

        @Override
        protected final Boolean doInBackground(Object... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Both a playlist and a bound cache service are needed; otherwise changed stays false
            // and the list is not redrawn.
            if (currentPlaylist != null && activity.cacheService != null)
            {
                // The policy flags are read once per run, so a setting changed while the loop runs
                // is seen only by a later run.
                boolean storageAvailable = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                // With a bound audio service the loop also rewrites play states. Without one, it
                // only clears the completed flag of entries whose files are gone.
                if (activity.audioService != null)
                {
                    // isCurrent tells whether the service holds this screen's playlist. When it
                    // does not, each row is compared with a placeholder from AudioItem.empty()
                    // instead of the service's item, so no row counts as playing.
                    boolean isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // loop early; entries already changed stay changed.
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isPlaying = item.isSameAs(currentItem);
                            // The completed-flag and state repair below applies only to uris the
                            // cache service already holds. The play-state update after this block
                            // runs whether or not the uri is held.
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // a completed entry whose file is gone (or storage is unavailable) is no longer complete
                                if (cacheItem.completed && !(storageAvailable && activity.cacheFileExists(uri)))
                                {
                                    activity.cacheService.setCompleted(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED entry starts a download when the
                                // item is cacheable and not a live stream. Otherwise an entry left
                                // as PLAYING or STREAMING is set to STOPPED unless it is the
                                // service's current item on this playlist. For example, a row
                                // still marked PLAYING after the service moved on to the next
                                // track becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.source.isLiveStream())
                                    {
                                        activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlaying))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The row the service is on takes its state from the player on each
                            // pass. Playing while streaming gives STREAMING, playing otherwise
                            // gives PLAYING, and paused gives PAUSED.
                            if (isCurrent && isPlaying)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState stateToSet;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        stateToSet = CacheItem.CacheState.STREAMING;
                                    } else
                                    {
                                        service = activity.cacheService;
                                        stateToSet = CacheItem.CacheState.PLAYING;
                                    }
                                } else
                                {
                                    // A player that is neither playing nor paused leaves the entry
                                    // as it is and moves to the next item without marking a
                                    // change.
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    stateToSet = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(uri, stateToSet);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).completed
                                    && !(storageAvailable && activity.cacheFileExists(uri)))
                            {
                                activity.cacheService.setCompleted(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            // True means at least one setStatus or setCompleted call was made; starting a download
            // alone does not count.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread once the work is done. It redraws the whole list only when the
         * task was not cancelled, something changed and the list view exists.
         */
        @Override
        protected final void onPostExecute(Boolean needsRefresh)
        {
            if (!isCancelled() && needsRefresh.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the audio service broadcasts registered in onStart and reflects them in the title,
     * time text, seek bar, play and pause buttons and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast, errors included, is ignored while the service is not playing this
            // screen's playlist, so a player started from another screen does not change these
            // controls.
            if (!isPlayingPlaylist())
            {
                return;
            }
            if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.STATE");
                intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with Enum.valueOf, which throws for a null or unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A track is starting: the title comes from the service, pause is shown, the
                    // blink stops and the time resets to 0:00.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears the title, unless the title is null or already shows the
                    // no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (!(statusText == null || statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBar reads the duration and position again and reposts the progress
                    // runnable, which stops reposting itself once the player is not playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the position on screen but makes the time text blink through
                    // progressBlinker.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // Any state change redraws all rows so the current track's row shows the new
                // state. recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra defaults to 0 and feeds both the seek bar and the time
                    // text. Position updates are dropped while no seek bar is cached.
                    int position = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A real text is blanked when
                // the service is stopped and the title shows something other than no_track. For
                // example, with the title at "" and the service stopped, an incoming "Song" is
                // shown as "".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged. Otherwise the error text replaces the
                // title until the next title update.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded results replace the playlist
     * field with the manager's current playlist, keep the user's shuffle and repeat modes, hand
     * the list to the service and rebind the list view. A not-loaded result falls back to
     * expanding from the resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Loaded from the saved file. The new list is saved back right away, unlike the
            // expanded path, whose request already asked the manager to save after expanding.
            if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one. It stays true only when a service is bound and the service either has
                // no playlist or holds the same list as the old one; in that case the service is
                // given the new list directly below.
                boolean isServicePlaylistSameRef = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    isServicePlaylistSameRef = false;
                }
                // The modes come from preferences, or from the old playlist as a fallback. They
                // are copied onto the new list so the loaded list does not override the user's
                // shuffle and repeat choice.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.PlaybackMode savedShuffle = getShuffleMode();
                Playlist newPlaylist = Audio332474_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeat;
                    playlist.playbackMode = savedShuffle;
                    // syncServicePlaylist carries the service's current track index over to the
                    // new list and hands the list to the service, unless the service holds a
                    // different playlist.
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    // Every setPlaylist call in this class is followed by startIndex = 0.
                    if (isServicePlaylistSameRef)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A player paused on this playlist gets its blinking time back after the list
                    // is replaced.
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
                return;
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays through the manager.
                expandPlaylist();
                return;
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case but without savePlaylist, because the expand
                // request already asked the manager to save. The refresh animation stops even when
                // no playlist came back.
                boolean isServicePlaylistSameRef2 = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    isServicePlaylistSameRef2 = false;
                }
                Playlist.RepeatMode savedRepeat2 = getRepeatMode();
                Playlist.PlaybackMode savedShuffle2 = getShuffleMode();
                Playlist newPlaylist2 = Audio332474_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist2 != null)
                {
                    playlist = newPlaylist2;
                    playlist.repeatMode = savedRepeat2;
                    playlist.playbackMode = savedShuffle2;
                    syncServicePlaylist(playlist);
                    setupPlaylistView();
                    updateModeIcons();
                    if (isServicePlaylistSameRef2)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                return;
            } else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus value, and valueOf throws for an unknown
                // name. Only a failed expansion needs handling here, to stop the refresh animation
                // that expandPlaylist started. A missing extra is ignored.
                String statusName = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    switch (PlaylistStatus.valueOf(statusName))
                    {
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_SAVING:
                            return;
                        default:
                            return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Together with notificationEnabled, alarmEnabled and shareEnabled, decides which entries
     * onCreateItemContextMenu adds and whether onContextItemSelected acts on them.
     */
    private boolean ringtoneEnabled = true;
    /**
     * Inflated view of info dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is saved on rotation and reapplied when
     * a description is shown; 0 opens the dialog at the top.
     */
    int trackInfoScrollY;
    /**
     * Text shown by info dialog 2, filled by fillTrackInfo and carried through the saved instance
     * state together with the fields below. A null or empty value hides its section, except the
     * title, which then shows track_has_no_title.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item whose info is being fetched while progress dialog 3 is up, and null when no fetch
     * is pending. It is saved as a parcelable in onSaveInstanceState and restored in onCreate.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running info task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    InfoLoadTask trackInfoTask;
    /**
     * A uri that hasNewHtml rejects, so a live stream with this uri skips the status task. It is
     * volatile and saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays make the playlist expandable. In that case the list goes
     * through the playlist manager and is saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both the list and the service are ready. onCreate
     * resets it to false.
     */
    private boolean pendingFirstTrack;
    private boolean retainingInstance;
    /**
     * Stays -1 until onCreate resolves the app-name resource used as fallback share text.
     */
    int defaultNameResId = -1;
    /**
     * A ringtone, notification or alarm request (codes 1 to 3) and the row it applies to, kept
     * across permission prompts. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType audioType = PlayerType.STREAM;
    /**
     * The list this screen shows. It is replaced on manager broadcasts, and in onServiceConnected
     * by the service's own object when both hold the same list.
     */
    private Playlist playlist;
    private Toast toast = null;
    /**
     * View lookups cached on first use. onStop clears trackTitleView and seekBar, and playTrack
     * clears trackTitleView so updateSeekBar refreshes the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set in cacheConnection.onServiceConnected. While it is null, cache actions from the context
     * menu go to AudioCacheService as intents instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private BackgroundTask cacheCallback;
    /**
     * Background cache reconciliation; onStop cancels it.
     */
    private Audio332474.CacheSyncTask cacheSyncTask;


    /**
     * Tint for active controls and text. applyToolbarColors recomputes it from the toolbar theme
     * or the swatch color.
     */
    private int accentColor = -536870913;
    /**
     * Dimmer tint for inactive shuffle and repeat icons, derived from accentColor in
     * applyToolbarColors.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only between onServiceConnected and a disconnect or onStop.
     * serviceBindRequested is true from the bindService call until onStop, so onStart binds only
     * once and onStop unbinds even if the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBindRequested = false;

    /**
     * Set from the swatch in onToolbarSwatchReady and used as the controls background.
     */
    private int toolbarColor;

    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Records a refresh animation asked for before the options menu existed; onCreateOptionsMenu
     * starts it once the refresh item is found.
     */
    private boolean startProgressOnReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * survives rotation through saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Phase of the time-text blink: true means the next tick shows the view.
     */
    private boolean progressBlinkOn = false;

    /**
     * Last title text set through setTrackTitle. It is saved in instance state and compared with
     * no_track by the receivers.
     */
    private String statusText;
    /**
     * Bound to the thread that creates the activity, the main thread, and used to post dialog
     * changes coming from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * True while info dialog 2 should show; its OK button or a cancel clears it.
     */
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds share text for an item: the title, then whichever of artist, album and year are
     * non-empty in brackets, then the url when the item is shareable, all wrapped in the
     * listening_to string. For example, title "A", artist "B", no album, year "1990", shareable
     * with url "u" gives "A (B, 1990) u". With no title, the bare url is used whether shareable or
     * not. A null item, or one with no title and no url, gives "".
     */
    private String describeTrack(AudioItem audioItem) {
        int hasAlbum;
        int hasArtist = 0;
        String trackDescription = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                if (artist != null && artist.length() > 0) {
                    hasArtist = 1;
                }
                if (album != null && album.length() > 0) {
                    hasAlbum = 1;
                } else {
                    hasAlbum = 0;
                }
                int hasYear;
                if (year != null && year.length() > 0) {
                    hasYear = 1;
                } else {
                    hasYear = 0;
                }
                // Brackets appear only when at least one detail exists, so a bare title stays as
                // it is.
                if (hasArtist != 0 || hasAlbum != 0 || hasYear != 0) {
                    String details = title + " (";
                    if (hasArtist != 0) {
                        details = details + artist;
                        if (hasAlbum != 0) {
                            details = details + ", " + album;
                        }
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum != 0) {
                        details = details + album;
                        if (hasYear != 0) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear != 0) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (audioItem.isShareable()) {
                    trackDescription = (title.length() > 0 ? title + " " : title) + audioItem.url;
                } else {
                    trackDescription = title;
                }
            } else {
                title = audioItem.url;
                if (title != null && title.length() > 0) {
                    trackDescription = audioItem.url;
                }
            }
        }
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Runs a ringtone (1), notification (2) or alarm (3) request once external storage can be
     * written. Without that permission it asks for it, through an explanation dialog when Android
     * advises one, and returns. onRequestPermissionsResult then finishes the request from the
     * pending fields.
     */
    private void applyWithPermission(int requestCode, int trackIndex) {
        // Stored first, so both the dialog and the permission result can find the request.
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission with the stored code. Cancel, or any
                                // other button, drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio332474.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    }
                                }
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission is already granted here. Codes outside 1 to 3 do nothing, and the pending
        // request is cleared either way.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the allowed age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR
     * broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.action.LOAD", null, this, Audio332474_PlaylistManager.class);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", "Audio332474_playlist.json");
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog's text from the item and, for a stream, its status. Artist, album and
     * year are blanked every time, so onPrepareDialog hides those sections and shows only the
     * title, listener block and description.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamStatus trackInfo) {
        String shoutcastInfo;
        // StreamStatus.empty() is compared by identity as the "no info" sentinel. It leaves only the
        // item's own title and no listener block.
        if (trackInfo != null && trackInfo != StreamStatus.empty()) {
            String newLine = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line. For example,
            // "Radio" and "Song" give "Radio", two line separators, then "Song".
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + newLine + newLine + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // Five lines joined with the platform line separator: online or offline, current with
            // unique listeners, peak, maximum, and bitrate.
            shoutcastInfo = (getString(trackInfo.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + newLine) +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
                            trackInfo.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * The clear step of the info helpers: no task is running and no item is pending.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * The prepare step of the info helpers: the info dialog opens scrolled to the top.
     */
    void prepareTrackInfo() {
        trackInfoScrollY = 0;
    }

    /**
     * The update step of the info helpers. Nothing is left to do here: showDialog(2) fills the
     * views from the trackInfo fields through onPrepareDialog.
     */
    void fillTrackInfoFields() {
    }

    /**
     * Ends a fetch and shows its result. The work is posted to handler, so the dialog calls run on
     * the main thread whichever thread calls this; progress dialog 3 is removed before info dialog
     * 2 opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamStatus trackInfo) {
        // Clearing the task fields first means a later cancel of dialog 3 finds no task to cancel.
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio332474.this.showDialog(2);
                    Audio332474.this.hasNewHtml(audioItem.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the shuffle icon and the
     * stored preference, then shows the optional message. Choosing SHUFFLE reorders the local list
     * and redraws its rows.
     */
    private void setPlaylistMode(Playlist.PlaybackMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                this.playlist.shuffle();
                // Redraw the rows in the new order.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        // The service's copy takes the same mode. With shuffle it is reshuffled only when its
        // order differs from the local list or there is no local list, so a service list already
        // in the local order keeps that order.
        Playlist sPlaylist = null;
        if (audioService != null) {
            sPlaylist = audioService.getPlaylist();
        }
        if (sPlaylist != null) {
            sPlaylist.playbackMode = mode;
            if (mode == Playlist.PlaybackMode.SHUFFLE && (this.playlist == null || !sPlaylist.hasSameOrder(this.playlist))) {
                sPlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new mode right after
                // this call.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only tints it with accentColor. The other
     * modes reset the drawable and tint it with secondaryColor.
     */
    private void updateShuffleIcon(Playlist.PlaybackMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS end with accentColor as
     * their tint, and OFF uses secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Pushes a repeat mode to the service through its setter, to the local list, to the repeat
     * icon and to the REPEAT_MODE preference, then shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog without a button goes to cancelHandler.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener handler, DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while playing this screen's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Request code 50 comes back from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, it
     * continues through applyWithPermission, which may still ask for storage access. Otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    applyWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * False for a null uri or for the uri stored in lastBadHtml. onPrepareDialog then shows empty
     * stream info instead of starting a status task.
     */
    private boolean hasNewHtml(String uri) {
        if (uri == null || uri.equals(this.lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * False when no cache service is bound or the uri is null or empty. Otherwise it checks for a
     * file at the cache service's path for that uri.
     */
    private boolean cacheFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Stores the request, then explains why settings access is needed. OK opens the system screen
     * for this package with request code 50, and onActivityResult handles its result.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.TalriVan.QasidahNasidaRiaLengkap"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            }
                        }
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Adopts the freshly loaded playlist into the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.clearComparisonCache();
                // When the service's list equals the current playlist, the index step is skipped.
                // Otherwise the service must hold the same list as the new one, or the service is
                // left untouched.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept only if the new playlist has the item
                    // the service is playing at it. Otherwise that item is looked up in the new
                    // playlist, first by item and then by uri.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // For example, with the service at index 3 on track X and X now at index 5 of
                    // the new list, index 3 fails this check, indexOf finds 5 and the new list is
                    // set to 5. If X is found neither as an item nor by url, -1 fails isValidIndex
                    // and the index is left as it was.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list records the service's playback state, which savePlaybackState later
                // writes as playerState.
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused, so quick repeated messages replace the text instead of queueing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * Sets accentColor and secondaryColor and tints the controls. A color of -1 means none was
     * given: the toolbar theme's primary text color is used, or accentColor is kept when the theme
     * attribute is missing. secondaryColor is the theme's secondary text color derived from
     * accentColor, or accentColor itself when there is no theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                Context context = ThemeUtils.resolveTheme(this, themeRes);
                color = ThemeUtils.getPrimaryTextColor(context);
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        color = accentColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            Context context = ThemeUtils.resolveTheme(this, themeRes);
            color = ThemeUtils.getSecondaryTextColor(context, accentColor);
        }
        secondaryColor = color;

        // Play, pause, previous, next, the title and both times take the accent. Shuffle and
        // repeat take the secondary tint until updateModeIcons tints an active mode.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(accentColor);
        }
    }

    /**
     * Hands one track to SetRingtoneService after checks in this order: external storage mounted,
     * a playlist exists, an item sits at the index, the item is not a live stream, and a cellular
     * radio is present when the type is ringtone. Each failed check shows a long toast and stops.
     * The service reports back through the broadcasts SetRingtoneReceiver is registered for.
     */
    private void setAsSound(int trackIndex, int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Blocks only the ringtone type on a device without a phone radio;
                    // notification and alarm sounds pass.
                    if (!(hasCellularRadio() || type != RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_ITEM", audioItem);
                    // The playlist's folder is sent along with the item and the sound type.
                    intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String typeText = getTypeLabel(type);
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a row on the service. The local list selects the index, the service takes this list,
     * and a play action carrying the index is sent. Nothing is sent when the adapter has no item
     * at that index or no service is bound.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(this.playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent statusIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            String indexName = "com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX";
            statusIntent.putExtra(indexName, trackIndex);
            startService(statusIntent);
            // Clearing the cached title view makes the next updateSeekBar set the title from the
            // service's now-playing text.
            this.trackTitleView = null;
            // If not yet bound, bind with BIND_AUTO_CREATE. onServiceConnected then calls
            // updateSeekBar.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(statusIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label. Any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;
            default:
                if (type != RingtoneManager.TYPE_NOTIFICATION) {
                    if (type != RingtoneManager.TYPE_ALARM) {
                        throw new IllegalArgumentException("Invalid type: " + type);
                    }
                    label = R.string.alarm_sound;
                    break;
                }

                label = R.string.notification_sound;
                break;
        }
        return getString(label);
    }

    /**
     * statusText is updated even when the title view is missing, so the text still reaches the
     * saved state.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Starts a rebuild of the list from the four resource arrays in the manager service, which
     * saves it to the JSON file afterwards. A builder holding only the path, modes and owner is
     * first registered as the manager's current playlist. The refresh animation runs until a
     * PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio332474_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio332474/playlist_811373_633959_332474";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio332474_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332474_track_files);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332474_track_titles);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332474_track_descriptions);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332474_track_types);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", "Audio332474_playlist.json");
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows playlist in the list view. The adapter is created once and later only given the new
     * list.
     */
    private void setupPlaylistView()
    {
        // Returns while onCreate has not yet found the list view.
        if (recyclerView == null){
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio332474));
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }
        SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
        if (activityPrefs != null) {
            // listIndex is the first fully visible row written by savePlaybackState; 0 when none
            // was saved.
            int listIndex = activityPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // A pending first track plays at index 0 if the service is stopped, or if it is paused on
        // a different playlist. The flag is cleared either way.
        if (pendingFirstTrack && playlist != null && audioService != null) {
            boolean playlistIsInService;
            playlistIsInService = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()) {
                playTrack(0);
            } else {
                if (audioService.isPaused()) {
                    if (!playlistIsInService) {
                        playTrack(0);
                    }
                }
            }
            pendingFirstTrack = false;
        }
    }

    /**
     * The modes live in this named preferences file, apart from the activity's own preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.TalriVan.QasidahNasidaRiaLengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when the key is absent; a stored name that is not a
     * RepeatMode makes valueOf throw. The playlist, service and OFF fallbacks are reached only
     * when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode
                    .valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        Playlist.PlaybackMode playbackMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playbackMode = Playlist.PlaybackMode
                    .valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name()));
        }
        if (playbackMode == null) {
            if (this.playlist != null) {
                playbackMode = this.playlist.playbackMode;
            } else if (audioService != null) {
                playbackMode = audioService.getPlaybackMode();
            } else {
                playbackMode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }
        return playbackMode;
    }

    /**
     * Saves the first fully visible row and, when a playlist exists, its playback state and
     * current index to this activity's own preferences.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // -1, meaning no row is fully visible (for example an empty list), is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences activityPrefs = getPreferences(MODE_PRIVATE);
            if (activityPrefs != null) {
                SharedPreferences.Editor editor = activityPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current index are written only when a playlist exists; the
                    // list position is written in any case.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service holds the same list.
     * The receivers, the seek bar and the previous and next buttons use this to decide whether to
     * act on the service.
     */
    private boolean isPlayingPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * After stopping the blink the time view is made visible, because the blinker may have
     * left it hidden.
     */
    private void stopTimeBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (progressBlinker != null) {
            progressBlinker.start();
        }
    }

    /**
     * Rewinds the seek bar and the time text to 0:00 without touching the player.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * From API 23 on, an app must be granted write-settings access. Earlier versions allow it, so
     * the method returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having a radio; otherwise any phone type except NONE
     * does.
     */
    private boolean hasCellularRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) {
            return true;
        }
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view if the menu exists. Otherwise it records the request
     * in startProgressOnReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressOnReady = false;
            return;
        }
        startProgressOnReady = true;
    }

    /**
     * Also clears a recorded request, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressOnReady = false;
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. The bar is disabled unless
     * this screen's playlist is playing. With a track, the bar's maximum is the duration, a
     * position or duration of -1 shows 0:00, and the progress runnable is posted one second later
     * while playing.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            String label;
            int position;
            this.seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                this.seekBar.setMax(audioService.getDuration());
                // The title is reset from the service only when playTrack or onStop has cleared
                // the cached view.
                if (this.trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    label = TimeFormat.format(duration);
                } else {
                    label = "0:00";
                }
                setTotalTimeText(label);
                if (audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // The listener is replaced on each call. Only user drags act: they seek the player
            // when it plays this list, and update the time text in any case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar s) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar s) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio332474.this.audioService != null) {
                        if (Audio332474.this.isPlayingPlaylist()) {
                            Audio332474.this.audioService.seekTo(progress);
                        }
                        Audio332474.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }


    /**
     * Moves the seek bar and time text to the player's position, and reposts itself every 1000 ms
     * while the player is playing. onStop clears seekBar, so a pending run then does nothing and
     * the loop ends.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio332474.this.progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Registers the current list as the manager's playlist, then asks the manager to write it to
     * the JSON file. The manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.action.SAVE", null, this, Audio332474_PlaylistManager.class);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", "Audio332474_playlist.json");
        Audio332474_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceReference, and from here the screen's
            // controls follow the service.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service paused when the screen binds gets its blinking time back, which onStop had
            // stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (!(playlist == null || audioService == null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds the same list, its object replaces the local
                    // one and the adapter's, so both sides change a single playlist. An empty or
                    // missing service list is replaced by this screen's list instead.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending first track starts once the playlist has reached the service.
                if (pendingFirstTrack) {
                    playTrack(0);
                    pendingFirstTrack = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service connects, it loads this screen's "Audio332474_cache.dat" file. A
     * disconnect also drops cacheCallback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueLoad("Audio332474_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheCallback = null;
        }
    };

    // Toggles the current time view to make it blink while playback is paused
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility;
                TextView textView = currentTimeView;
                // Alternates between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
                // space, so the controls do not shift while it blinks.
                if (progressBlinkOn) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                textView.setVisibility(visibility);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Negative positions are ignored; any other position plays that row.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventCategory();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Adds the row's actions, using the row position as the item id and the group id to pick the
     * action in onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. The
     * ringtone entry also needs a cellular radio, and an invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            String menuItemTitle;
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menuItemTitle = getString(R.string.audio_context_menu_track_info);
                menu.add(6, position, 0, menuItemTitle);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasCellularRadio()) {
                menuItemTitle = getString(R.string.audio_context_menu_ringtone);
                menu.add(1, position, 0, menuItemTitle);
            }
            if (this.notificationEnabled) {
                menuItemTitle = getString(R.string.audio_context_menu_notification_sound);
                menu.add(2, position, 0, menuItemTitle);
            }
            if (this.alarmEnabled) {
                menuItemTitle = getString(R.string.audio_context_menu_alarm_sound);
                menu.add(3, position, 0, menuItemTitle);
            }
            if (this.shareEnabled) {
                menuItemTitle = getString(R.string.audio_context_menu_share);
                menu.add(4, position, 0, menuItemTitle);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio332474_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent statusIntent;
            int id = v.getId();
            // Play hands this playlist to the service and plays its current index, or index 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    statusIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    statusIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    statusIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
                    startService(statusIntent);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    statusIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(statusIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    statusIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(statusIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service while it plays this list. Otherwise they
                // only move the local selection and redraw the rows, and show a toast when there
                // is no playlist.
                if (isPlayingPlaylist()) {
                    statusIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(statusIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    statusIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(statusIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE. The repeat button
                // cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                if (getShuffleMode() == Playlist.PlaybackMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * Runs the action picked from a row's context menu. The item id is the row index and the group
     * id is the action, as set by onCreateItemContextMenu; an id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        AudioItem audioItem;
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Sound actions first need write-settings access, then storage access. Each step
                // stores the request so it can resume after its prompt.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            applyWithPermission(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    return true;
                // Shares the row through ACTION_SEND as plain text built by describeTrack, or as
                // listening_to with the app name when that text is empty.
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            audioItem = this.playlist.getItem(id);
                            if (audioItem != null) {
                                String subject = describeTrack(audioItem);
                                if (subject.length() == 0) {
                                    subject = getString(R.string.listening_to, AppName.getName(this, this.defaultNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                // Storing the item before showDialog(3) lets onPrepareDialog start the info task
                // for it.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            this.gettingTrackInfo = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                // Groups 11 and 12 download a cacheable, non-live item, with autoplay on for 11
                // and off for 12. Without a bound cache service, the request goes to
                // AudioCacheService as a DOWNLOAD intent.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, true);
                            } else {
                                intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventCategory();
                            getActivityTitleForAnalytics();
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.url, false, false);
                            } else {
                                intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13:
                    if (!(this.playlist == null || this.cacheService == null)) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(id);
                    getEventCategory();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause, stop and rewind act on the player only when it holds this screen's
                    // playlist and the row is the current track.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    return true;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                    }
                    return true;
                // With a cache service bound, the row's stored cache index is reset to 0 whether
                // or not it is the current track. The rows are redrawn after any change.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean needsUpdate = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setItemIndex(this.playlist.getUrlAt(id), 0);
                            }
                            needsUpdate = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemIndex(this.playlist.getUrlAt(id), 0);
                            needsUpdate = true;
                        }
                        if (needsUpdate) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // Deletes the row's cached file, through a direct call or through a DELETE intent
                // when the cache service is not bound.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteFile(audioItem.url);
                            } else {
                                intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);

            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio332474_activity_title);
        // setInflatedId(View.NO_ID) leaves the inflated layout's own id in place. The stub is
        // hidden if inflation yields no view.
        ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.music_controls);
            placeholder.setInflatedId(View.NO_ID);
            if (placeholder.inflate() == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultNameResId == -1) {
            this.defaultNameResId = AppName.getDefaultNameResId(this);
        }
        boolean gettingTrackInfoFromSaved;
        // Restores the info dialog and refresh state written by onSaveInstanceState. A pending
        // info item counts as info being shown.
        if (savedInstanceState != null) {
            gettingTrackInfoFromSaved = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfoFromSaved;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null) {
                gettingTrackInfoFromSaved = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfoFromSaved = false;
        }
        this.pendingFirstTrack = false;

        // When the manager is not already loading or expanding, the list source is chosen now. An
        // expandable list is loaded from the saved file with a maximum age of 86400000 ms (24
        // hours), or 0 while info dialog state is being restored. A fixed list is built from the
        // resource arrays and shown at once.
        if (!Audio332474_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio332474_track_types, R.array.Audio332474_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !gettingTrackInfoFromSaved ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio332474/playlist_811373_633959_332474";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Audio332474_track_files, R.array.Audio332474_track_titles, R.array.Audio332474_track_descriptions, R.array.Audio332474_track_types);
                trackBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                trackBuilder.playbackMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                this.playlist = trackBuilder.build();
                setupPlaylistView();
            }
        } else {
            // The manager is busy and will broadcast its result. A fresh start still works out
            // whether the refresh item is needed, and an expansion in progress restarts the
            // animation.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio332474_track_types, R.array.Audio332474_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio332474_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Info dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog to fill.
            // OK and cancel both end showingTrackInfo.
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            // Progress dialog 3 stays up while info loads. Cancelling it cancels a running task
            // and removes the dialog, so the next showDialog(3) builds a new one.
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio332474.this.trackInfoTask != null) {
                            Audio332474.this.trackInfoTask.cancel(true);
                            Audio332474.this.trackInfoTask = null;
                            Audio332474.this.gettingTrackInfo = null;
                            Audio332474.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With sharing on, the share item is pinned to the action bar with its icon; otherwise it
        // is removed.
        if (this.shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and an animation requested before the menu
        // existed starts now.
        if (this.needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressOnReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running info task is cancelled, and the service reference is dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh first saves the list position, then rebuilds the list through the manager.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventCategory();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat choices from the submenu need a playlist; without one they fall through to
            // the base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text comes from the service's now-playing text, skipping no_track, plus the
            // url of a shareable current item. With no track loaded it falls back to describeTrack
            // on the playlist's current item, and then to listening_to with the app name.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && this.audioService.hasTrack()) {
                    String trackName = this.audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0) {
                        if (!trackName.equals(getString(R.string.no_track))) {
                            listeningTo = getString(R.string.listening_to, trackName);
                        }
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareable()) {
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentItem.url;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    listeningTo = describeTrack(playlist.getCurrentItem());
                }
                String subject = listeningTo;
                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppName.getName(this, this.defaultNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section is filled from its field, and a null or empty value hides the
        // section's heading, line and text. Nothing is filled unless showingTrackInfo is set and
        // the view exists.
        if (id == 2) {
            int visibility;
            TextView titleTextView;
            View heading;
            View line;
            TextView text;
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    titleTextView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty title shows track_has_no_title instead of hiding the section.
                        if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        } else {
                            titleTextView.setText(this.trackInfoTitle);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                        if (heading != null) {
                            visibility = View.GONE;
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            visibility = View.GONE;
                            line.setVisibility(visibility);
                        }
                        if (text != null) {
                            visibility = View.GONE;
                            text.setVisibility(visibility);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                        if (heading != null) {
                            visibility = View.GONE;
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            visibility = View.GONE;
                            line.setVisibility(visibility);
                        }
                        if (text != null) {
                            visibility = View.GONE;
                            text.setVisibility(visibility);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                        if (heading != null) {
                            visibility = View.GONE;
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            visibility = View.GONE;
                            line.setVisibility(visibility);
                        }
                        if (text != null) {
                            visibility = View.GONE;
                            text.setVisibility(visibility);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                        if (heading != null) {
                            visibility = View.GONE;
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            visibility = View.GONE;
                            line.setVisibility(visibility);
                        }
                        if (text != null) {
                            visibility = View.GONE;
                            text.setVisibility(visibility);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                        if (heading != null) {
                            visibility = View.GONE;
                            heading.setVisibility(visibility);
                        }
                        if (line != null) {
                            visibility = View.GONE;
                            line.setVisibility(visibility);
                        }
                        if (text != null) {
                            visibility = View.GONE;
                            text.setVisibility(visibility);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(this.trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved scroll is applied in a posted runnable, so it runs after
                            // the new text is laid out. This happens only when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == 3) {
            // For dialog 3, the kind of item picks the info task. A live stream gets a
            // StreamStatusTask unless hasNewHtml rejects its uri, an asset gets an AssetInfoTask
            // on its file descriptor, and any other item gets a FileInfoTask on its url. Each
            // task's listener calls showTrackInfo.
            final AudioItem gettingAudioItem = this.gettingTrackInfo;
            if (gettingAudioItem != null) {
                if (gettingAudioItem.source.isLiveStream()) {
                    if (hasNewHtml(gettingAudioItem.url)) {
                        this.gettingTrackInfo = gettingAudioItem;
                        InfoLoadTask.Listener streamCallback = new InfoLoadTask.Listener() {
                            @Override
                            public void onInfoLoaded(StreamStatus trackInfo) {
                                showTrackInfo(gettingAudioItem, trackInfo);
                            }
                        };
                        StreamStatusTask task = new StreamStatusTask(streamCallback);
                        this.trackInfoTask = task;
                        task.execute(new String[]{gettingAudioItem.url});
                        return;
                    }
                    showTrackInfo(gettingAudioItem, StreamStatus.empty());
                    return;
                }
                this.gettingTrackInfo = gettingAudioItem;
                InfoLoadTask.Listener audioItemCallback = new InfoLoadTask.Listener() {
                    @Override
                    public void onInfoLoaded(StreamStatus trackInfo) {
                        showTrackInfo(gettingAudioItem, trackInfo);
                    }
                };
                if (gettingAudioItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(audioItemCallback);
                    this.trackInfoTask = task;
                    try {
                        String assetUri = gettingAudioItem.url;
                        // Assets sit under the playlist folder when one is set: folder "music"
                        // with url "a.mp3" opens "music/a.mp3". A null or empty folder opens the
                        // url as it is.
                        String folder = this.playlist.folder;
                        if (folder != null) {
                            if (!"".equals(folder)) {
                                assetUri = folder + "/" + assetUri;
                            }
                        }
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(gettingAudioItem, StreamStatus.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                FileInfoTask task = new FileInfoTask(audioItemCallback);
                this.trackInfoTask = task;
                task.execute(new String[]{gettingAudioItem.url});
                return;
            }
            // With no item to fetch, the removal is posted so it runs after showDialog has
            // finished with the dialog.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes; repeat defaults
     * to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackMode mode = getShuffleMode();
                MenuItem target = subMenu.findItem(
                        mode == Playlist.PlaybackMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (target != null) {
                    target.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int targetId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        targetId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        targetId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem target = subMenu.findItem(targetId);
                if (target != null) {
                    target.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * An empty result array counts as denied. The pending request is cleared after any result,
     * including request codes this screen did not make.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Request codes 1 to 3 map to the ringtone, notification and alarm types, as in
                // applyWithPermission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }


    /**
     * For an expandable list, the manager's last status decides what happens. EXPANDED triggers a
     * new expansion, and SAVED reloads the file with a maximum age of 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus playlistStatus = Audio332474_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        }
        // lastBadHtml, showingTrackInfo and the info strings are written on every save, so
        // onCreate can restore them even when no dialog was open.
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is read from the live dialog view only while info is shown;
        // otherwise no scroll value is written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.audioType = PodcastPreferences.getPlayerType(this);
        // The bind starts the service with the START action.
        if (!this.serviceBound) {
            if (!this.serviceBindRequested) {
                this.serviceBindRequested = true;
                Intent startIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
                bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        IntentFilter intentFilter;
        // Each receiver is registered only when none is held, and onStop unregisters and clears
        // it, so each is registered once per start.
        if (this.audioReceiver == null) {
            intentFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            intentFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            intentFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332474.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        // Before the service connects, this only disables the seek bar; onServiceConnected calls
        // it again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable) {
            // An expandable list is saved unless the manager is still saving or expanding.
            if (!Audio332474_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds even when only a bind request was made, and resets both flags so onStart binds
        // again.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        // onServiceConnected starts the blink again for a paused service.
        stopTimeBlink();
        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached title view and seek bar are looked up again after the next start. Clearing
        // seekBar also ends the progress runnable.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }


    /**
     * A swatch primary color of -1 leaves the controls background alone. The text color, -1
     * included, goes to applyToolbarColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                if ("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR".equals(action))
                {
                }
            }
        }
    }
}
