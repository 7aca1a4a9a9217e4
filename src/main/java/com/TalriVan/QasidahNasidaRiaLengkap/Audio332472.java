/*
 * Shows a playlist of audio tracks with play, pause, seek, shuffle and repeat controls, and drives
 * playback through the bound AudioService. onCreate either builds the playlist straight from
 * resource arrays or asks the Audio332472_PlaylistManager service to load or expand it; the
 * manager answers with broadcasts that PlaylistManagerReceiver turns into a new playlist, which
 * syncPlaylists hands to the playback service. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them, so the UI reacts to service broadcasts only
 * while visible. Row context menus open a track info dialog filled by background info tasks, set a
 * track as a ringtone, notification or alarm sound after a permission flow, share text, or manage
 * cached files. Shuffle and repeat choices persist in SharedPreferences and are reapplied to every
 * playlist that gets built or loaded.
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
import android.text.format.DateUtils;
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

// Music player screen with the list of tracks to play.

public class Audio332472 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.ItemLongClickListener {
    /**
     * File name passed under the FILENAME extra in the save, load and expand intents alike, so a
     * later load asks for the same file that an earlier save or expand was told to write.
     */
    private static final String SAVED_PLAYLIST_FILENAME  = "Audio332472_playlist.json";
    /**
     * Preference file that holds only the shuffle and repeat modes. List scroll position and track
     * index go to getPreferences() instead, which is a separate per-activity file, so the two sets
     * never share keys.
     */
    private static final String STORED_PREFERENCES_NAME  = "com.TalriVan.QasidahNasidaRiaLengkap.AudioActivity";
    /**
     * Both mode keys store an enum's name() string and are read back with valueOf, which throws
     * IllegalArgumentException if the stored text matches no constant of that enum.
     */
    private static final String PLAYLIST_MODE_KEY        = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY          = "REPEAT_MODE";

    /**
     * Keys written by savePlaylistPosition into getPreferences(); of these three, only
     * LIST_INDEX_KEY is read back here, by refreshPlaylistView to restore the scroll position.
     */
    private static final String TRACK_INDEX_KEY          = "currentTrack";
    private static final String LIST_INDEX_KEY           = "listIndex";
    private static final String PLAYER_STATE_KEY         = "playerState";

    /**
     * These values serve twice: as context menu group ids and as permission request codes.
     * onContextItemSelected passes the chosen group to setAudioAsSound, which forwards it to
     * requestPermissions, and onRequestPermissionsResult switches on the same numbers to pick the
     * RingtoneManager type, so changing one value changes both roles.
     */
    static final int TO_RINGTONE             = 1;
    static final int TO_NOTIFICATIONS        = 2;
    static final int TO_ALARMS               = 3;
    static final int TO_SHARE                = 4;
    /**
     * Group id of the track info menu entry; it must differ from the TO_ values and the AUDIO_
     * groups, because onContextItemSelected tells the actions apart only by group id while the
     * item id carries the row position.
     */
    static final int TRACK_INFO_CONTEXT_GROUP = 6;

    /**
     * Group ids for playback and cache actions handled in onContextItemSelected; like the other
     * groups, the item id that comes with them is the playlist position, not a command.
     */
    static final int AUDIO_QUEUE_GROUP         = 11;
    static final int AUDIO_CACHE_GROUP         = 12;
    static final int AUDIO_CANCEL_GROUP        = 13;
    static final int AUDIO_LAUNCHER_GROUP      = 14;
    static final int AUDIO_SELECTOR_GROUP      = 15;
    static final int AUDIO_PAUSE_GROUP         = 16;
    static final int AUDIO_STOP_GROUP          = 17;
    static final int AUDIO_REPLAY_GROUP        = 18;
    static final int AUDIO_DELETE_CACHED_GROUP = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They live in the dialog id
     * space, so sharing numbers with the TO_ menu groups causes no clash.
     */
    static final int TRACK_INFO_DIALOG          = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Request code for startActivityForResult to the system write-settings screen;
     * onActivityResult checks it before calling super, and it must not equal any TO_ code, which
     * reach onRequestPermissionsResult instead.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean sEnabledFlag = true;

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Static, so every instance of this screen shares the one checker that isParentReachable
     * queries.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Toolbar background taken from onToolbarSwatchReady when that colour is not -1, and painted
     * onto the music controls bar.
     */
    private int toolbarColor;

    // seekbar handle
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and reapplied in onCreate, and the Stopped and now-playing handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null checks
     * in onStart keep a receiver from being registered twice when onStart runs again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The menu group and track position waiting on a permission or settings answer; -1 means
     * nothing is pending. Every path of the permission flow, grant, denial, cancel or direct
     * success, puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a quick series of shuffle or repeat messages replaces the
     * shown text instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Set only in playerConnection.onServiceConnected and cleared in onDestroy; until the bind
     * completes it is null, and every command path checks for that before building an intent from
     * it.
     */
    private AudioService audioService;

    /**
     * Filled by cacheConnection. While cacheService is null the cache actions in
     * onContextItemSelected fall back to sending intents to AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * Cancelled with interruption and cleared in onStop so no cache scan outlives the visible
     * screen.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Root of the track info dialog, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Resource id of the app name used in share text; -1 until onCreate fills in the default.
     */
    int appInfoId = -1;
    /**
     * Track info dialog contents. They are set by postTrackInfo or the file and asset info
     * listener, saved and restored across recreation, and turned into visible sections by
     * onPrepareDialog each time the dialog is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the progress dialog opens, read in
     * onPrepareDialog to start the fetch, and parcelled into the saved state so a fetch in
     * progress restarts after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoLoadTask infoTask;
    /**
     * Volatile since info tasks may touch it from another thread. isNewBadUrl compares a live
     * stream URL with it, and the stream status fetch runs only when the two differ.
     */
    volatile String lastBadUrl;

    /**
     * True when the track resources need the playlist manager to expand them; then the playlist
     * arrives by broadcast, is saved in onStop, and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next refreshPlaylistView or service connection starts track 0 and clears it;
     * onCreate always resets it to false.
     */
    private boolean pendingRefresh;

    /**
     * Set when the platform asks for a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, found in onCreateOptionsMenu only when the refresh action is kept;
     * while null, showRefreshSpinner just records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Starting values are replaced in onCreate by applyToolbarColors; selectedTint colours active
     * controls and defaultTint the inactive shuffle and repeat indicators.
     */
    private int selectedTint = 0xdfffffff;
    private int defaultTint = 0xdfffffff;

    /**
     * startProgressWhenReady records a spinner request made before the menu existed, which
     * onCreateOptionsMenu honours; needRefreshAction decides whether the refresh item stays in the
     * menu. Both are saved in the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is open; OK and cancel clear it. A restored true forces
     * onCreate to load the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It can be replaced by the service's copy on connection, or by
     * the manager's list on a load or expand broadcast.
     */
    private Playlist playlist;

    /**
     * serviceBound turns true in onServiceConnected, serviceStartRequested as soon as bindService
     * is called; onStop unbinds if either is set, so a bind still in progress is undone too.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * All start true and never change here; they gate which context menu entries appear and
     * whether the matching handlers act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Visibility to apply on the next blink tick, flipped after each one.
     */
    private boolean blinkVisible = false;
    private BackgroundTask cacheTask;

    /**
     * Built with the no-argument constructor while the activity is created, so it posts onto the
     * main thread's looper; info listeners use it to do dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display captured in onCreate; -1 when no display was returned.
     */
    private int displayRotation = -1;

    /**
     * Polls the service position once a second; it reschedules itself only while the service
     * reports playing, so a pause or stop ends the loop until updateSeekBar posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int progress = audioService.getPosition();

                // if progress == -1, service was stopped
                if (progress != -1) {
                    seekBar.setProgress(progress);
                    String elapsedString = TimeFormat.format(progress);
                    setCurrentTimeText(elapsedString);
                }
                else {
                    // ProgressBar clamps values below its minimum, so the -1 position shows as an
                    // empty bar while the label reads 0:00.
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                // postDelayed on the seek bar ties the next tick to that view's message queue.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Runs on each BlinkTimer tick while playback is paused; stopBlinking halts it and forces the
     * time label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                // Alternates the label: with blinkVisible false the first tick hides it and the
                // next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio332472_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "audio_event": "Audio" lowercased gives "audio", then "_event" is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Inflates the controls, wires the buttons, restores saved dialog and title state, then
     * obtains a playlist in one of three ways: start a manager load, build it from resources, or
     * wait for a manager already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio332472_activity_title);

        // Inflates the controls layout into the stub; with the inflated id set to NO_ID the
        // inflated root keeps whatever id its own layout gives it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();

            // If inflation yields no view, the stub is hidden so it takes no space.
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, unlike the other buttons, because
        // updatePlayPauseButtons toggles their visibility later; the null checks let it look them
        // up again.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) repeatButton.setOnClickListener(this);

        // The list is laid out by a vertical LinearLayoutManager that refreshPlaylistView and
        // savePlaylistPosition also use for scroll position.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Set only on first creation of this object; later code formats the share fallback text
        // with it.
        if (appInfoId == -1) {
            appInfoId = AppName.getDefaultNameResId(this);
        }

        boolean restoringTrackInfo;

        // restoringTrackInfo becomes true if the dialog was showing or an info fetch was pending,
        // and in that case the playlist load below uses a zero max age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            // The key must match the one written in onSaveInstanceState exactly.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            // The pending track comes back as a parcelable so onPrepareDialog can restart its info
            // fetch.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast   = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Reapplies the last title so the control bar shows it before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // A pending refresh never survives recreation.
        pendingRefresh = false;

        // When the manager is idle, this screen decides how to obtain a playlist; when it is busy,
        // its finished broadcast will deliver one instead.
        if (!Audio332472_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio332472_track_types, R.array.Audio332472_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Zero max age when the info dialog is being restored, otherwise
                // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms; the value goes to the manager
                // under the MAX_AGE_MILLISECS extra.
                long maxAgeMillisecs = (showingTrackInfo || restoringTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;

                startPlaylistLoad(maxAgeMillisecs);
            }
            else {
                // Build the list of tracks from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same path string as in startPlaylistExpand; the two must stay identical.
                builder.path = "Audio332472/playlist_811373_633959_332472";

                // Built from four resource arrays: files, titles, descriptions and types.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                    R.array.Audio332472_track_files,
                    R.array.Audio332472_track_titles,
                    R.array.Audio332472_track_descriptions,
                    R.array.Audio332472_track_types);

                // Shuffle and repeat come from the stored preferences so a rebuilt list keeps the
                // user's choices.
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.playbackMode = getShuffleModePref();
                resourceBuilder.repeatMode = getRepeatModePref();
                resourceBuilder.ownerClass = this.getClass().getName();

                playlist = resourceBuilder.build();

                // Attaches the adapter and restores the saved scroll position.
                refreshPlaylistView();
            }
        }
        else {
            // With no saved state, the expandable flag and refresh action are worked out here;
            // after recreation the restored values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio332472_track_types, R.array.Audio332472_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The options menu may not exist yet, in which case showRefreshSpinner only sets
            // startProgressWhenReady for onCreateOptionsMenu.
            if (Audio332472_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        // Loads an ad into the content ad layout; onDelayedAdLoad repeats this for the same
        // layout.
        AdHelper.loadAd(this, adLayout);

        // Save the display rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);

        // getDefaultDisplay may return null, which leaves displayRotation at -1.
        Display d = wm.getDefaultDisplay();

        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks for the toolbar theme's text colour rather than a given one.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves scroll position, player state and track index whenever the screen leaves the
        // foreground.
        savePlaylistPosition();

        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are written to the saved file, and only when the manager is
        // not already saving or expanding.
        if (playlistExpandable) {
            if (!Audio332472_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbinds even when only the bind request was made, then clears both flags so onStart
        // binds afresh next time.
        if (serviceBound || serviceStartRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceStartRequested = false;
        }

        // onServiceConnected starts the blink again for a paused service.
        stopBlinking();

        // Each receiver is unregistered and nulled so onStart's null checks register a new one on
        // return.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // With the title view nulled, the next updateSeekBar looks it up again and rewrites the
        // title from the service; with the seek bar nulled, resetSeekBar and updateSeekBar find it
        // again.
        trackTitleView = null;
        seekBar        = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on each start, although the intents below send a fixed player type of 0.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            // Binding with this START intent and BIND_AUTO_CREATE creates the service if it is not
            // running; audioService becomes available only in onServiceConnected.
            Intent startIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);

            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // All five service actions share one receiver; each filter also needs
            // CATEGORY_DEFAULT, which these intents must carry to match.
            IntentFilter iFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED");

            iFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET");

            iFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null) {
            // Load, not-loaded, saved, expanded and error broadcasts from the playlist manager all
            // go to PlaylistManagerReceiver.
            IntentFilter iFilter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.PLAYLIST_LOADED");

            iFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, iFilter);
            }
        }

        // With audioService still null the bar ends up disabled here; onServiceConnected calls
        // updateSeekBar again once the service is bound.
        updateSeekBar();        // make sure seekbar gets disabled if necessary
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status re-runs the
        // expansion, SAVED reloads with a one-day max age, and any other status leaves the list
        // unchanged.
        if (playlistExpandable) {
            AdHelper.resume();

            final PlaylistStatus status = Audio332472_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;

                startPlaylistLoad(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch background; the stored toolbar colour and the controls background
        // then stay as they were.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The write-settings screen's result code is not used; canWriteSettings is asked again
        // and, if allowed, the pending action resumes through setAudioAsSound, which may still ask
        // for storage permission.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAudioAsSound(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                // Chained assignment sets both pending values to -1.
                pendingRequestCode = pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code is the TO_ group stored when asking; only the first result is checked
        // since one permission is requested per call.
        switch (requestCode) {
            case TO_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case TO_NOTIFICATIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case TO_ALARMS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every result, granted or not, including codes passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Written only while a fetch is pending, so a restored null means no fetch to restart.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is visible; otherwise the value already
        // in trackInfoScrollY is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Written every time, even when no dialog shows, so restored fields may be null.
        savedInstanceState.putString("TrackInfoTitle",       trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",       trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",      trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",        trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",   trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",            needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable",         playlistExpandable);
        savedInstanceState.putString("StatusText",                    statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog is created once per id and reused until removeDialog; onPrepareDialog runs
        // before every show to refresh its contents.
        switch (id) {
            case TRACK_INFO_DIALOG:
                // define the track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated without a parent; the alert dialog attaches it through setView.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cleared on OK and on cancel so a later recreation does not reopen
                            // the dialog.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case TRACK_INFO_PROGRESS_DIALOG:
                // progress dialog shown while the track info is loaded
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancel task
                        if (infoTask != null) {
                            // Cancelling the task and removing the dialog lets the next info
                            // request build a fresh progress dialog whose preparation starts a new
                            // fetch.
                            infoTask.cancel(true);
                            infoTask = null;

                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    // onPrepareDialog() is called every time just before the dialog is shown

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The switch below refreshes each dialog's contents just before it is shown.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Each field controls a heading, a divider line and a text view together: a
                // non-empty value shows all three, an empty or null value hides all three with
                // GONE so no blank section remains.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        String text = (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title);

                        titleText.setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine    = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)    artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)    artistLine.setVisibility(View.GONE);
                        if (artistText != null)    artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine    = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)    albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)    albumLine.setVisibility(View.GONE);
                        if (albumText != null)    albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine    = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)    yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)    yearLine.setVisibility(View.GONE);
                        if (yearText != null)    yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)    shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)    shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)    shoutcastText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)    descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out its text;
                            // trackInfoScrollY is 0 for new info and the saved offset after
                            // recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)    descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)    descriptionText.setVisibility(View.GONE);
                    }
                }

                break;

            case TRACK_INFO_PROGRESS_DIALOG:
                // launch the task to get the track info
                final AudioItem item = pendingItem;

                if (item != null) {
                    String htmlUrl = item.url;

                    // Live streams get a stream status task; other tracks get a file or asset info
                    // task that reads the track's own tags.
                    if (item.source.isLiveStream()) {
                        // The status is fetched only when the URL is non-null and differs from
                        // lastBadUrl; otherwise the dialog opens at once with the title alone.
                        if (isNewBadUrl(htmlUrl)) {
                            pendingItem = item;

                            InfoLoadListener listener = new InfoLoadListener() {
                                @Override
                                public void onInfoTaskFinished(Object result) {
                                    // A result that is not a StreamStatus becomes
                                    // StreamStatus.empty(), so postTrackInfo shows only the title
                                    // and description.
                                    postTrackInfo(item, (result instanceof StreamStatus) ? (StreamStatus) result : StreamStatus.empty());
                                }
                            };

                            StreamStatusTask streamTask = new StreamStatusTask(listener);
                            infoTask = streamTask;
                            streamTask.execute(htmlUrl);
                        }
                        else {
                            postTrackInfo(item, StreamStatus.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        InfoLoadListener listener = new InfoLoadListener() {
                            @Override
                            public void onInfoTaskFinished(Object result) {
                                // When no AudioItem comes back, album, artist and year fall back
                                // to those of the playlist's own item.
                                final AudioItem info = (result instanceof AudioItem) ? (AudioItem) result : item;

                                infoTask = null;
                                pendingItem = null;

                                // The dialog work is posted to the main-thread handler so it runs
                                // there whichever thread calls the listener.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                                            // Title and description come from the playlist item,
                                            // the tags from the fetched info, and the stream
                                            // status text is blanked so its section hides.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = info.album;
                                            trackInfoArtist = info.artist;
                                            trackInfoYear = info.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;

                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are prefixed with the playlist folder when one is set:
                        // folder "music" and url "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;

                            try {
                                String fileUrl = item.url;

                                if (!(playlist.folder == null || "".equals(playlist.folder))) {
                                    fileUrl = playlist.folder + '/' + fileUrl;
                                }

                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, for example a compressed asset; the catch then
                                // shows the dialog with title and description only.
                                AssetFileDescriptor fd = getAssets().openFd(fileUrl);

                                assetTask.execute(fd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                                            postTrackInfo(item, StreamStatus.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            FileInfoTask fileTask = new FileInfoTask(listener);
                            infoTask = fileTask;

                            fileTask.execute(htmlUrl);
                        }
                    }
                }
                else {
                    // With no pending item, as after a cancel, the progress dialog is simply
                    // removed and nothing is fetched.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                            }
                        });
                    }
                }

                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling here keeps a late task result from posting dialogs for a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;

        // Dropping the reference makes later null checks skip service commands.
        audioService = null;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                // Play hands this screen's playlist to the service and starts the current track,
                // or track 0 when there is no playlist.
                if (audioService != null) {
                    // Start our Service playing
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX", currentIndex);
                    startIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);

                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(startIntent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(startIntent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the previous track;
                // otherwise only the local selection moves and the rows are redrawn, without any
                // playback starting.
                if (isPlayingOurPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: service command when our list plays, local advance with
                // a MANUAL reason otherwise.
                if (isPlayingOurPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(startIntent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles against the stored preference, not the playlist field, so the button
                // follows what was last saved.
                final Playlist.PlaybackMode mode = getShuffleModePref();

                if (mode == Playlist.PlaybackMode.SEQUENTIAL) {
                    setPlaybackMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setPlaybackMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast naming the new mode.
                final Playlist.RepeatMode mode = getRepeatModePref();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The row position becomes every entry's item id, which onContextItemSelected reads back;
        // the group id selects the action. Invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(TRACK_INFO_CONTEXT_GROUP, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as the ringtone flag; notification
            // and alarm entries need only their flags.
            if (ringtoneAllowed && hasCellularPhone()) {
                menu.add(TO_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(TO_NOTIFICATIONS, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(TO_ALARMS, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(TO_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 means the item did not come from this screen's row menu, so it goes to super.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            case TRACK_INFO_CONTEXT_GROUP:
                // show the progress dialog, which launches the track info task
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        boolean isLiveStream = trackItem.source.isLiveStream();

                        // Setting pendingItem before showDialog matters: onPrepareDialog reads it
                        // to launch the fetch.
                        pendingItem = trackItem;

                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }

                return true;

            case TO_RINGTONE:
                if (ringtoneAllowed) {
                    // Below Android M canWriteSettings is always true; from M the system setting
                    // must be granted first, otherwise the request flow stores the action as
                    // pending.
                    if (canWriteSettings()) {
                        setAudioAsSound(group, position);
                    }
                    else {
                        requestSettingsPermission(group, position);
                    }
                }
                break;

            case TO_NOTIFICATIONS:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioAsSound(group, position);
                    }
                    else {
                        requestSettingsPermission(group, position);
                    }
                }
                break;

            case TO_ALARMS:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioAsSound(group, position);
                    }
                    else {
                        requestSettingsPermission(group, position);
                    }
                }
                break;

            case TO_SHARE:
                if (shareAllowed) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            // An empty result from buildNowPlayingText, meaning no title and no
                            // URL, is replaced by the listening_to text with the app name.
                            String text = buildNowPlayingText(trackItem);

                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppName.getName(this, appInfoId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);

                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Both launcher and selector groups start playback of the chosen row.
            case AUDIO_LAUNCHER_GROUP:
            case AUDIO_SELECTOR_GROUP:
                playTrackAt(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case AUDIO_PAUSE_GROUP:
                if (audioService != null && playlist != null) {
                    // Pause, stop and replay act only when the service holds this playlist and the
                    // row is its current track; any other row is ignored.
                    boolean isCurrentItem =
                        (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(startIntent);
                    }
                }
                break;

            case AUDIO_STOP_GROUP:
                if (audioService != null && playlist != null) {
                    boolean isCurrentItem =
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(startIntent);
                    }
                }
                break;

            case AUDIO_REPLAY_GROUP:
                if (audioService != null && playlist != null) {
                    boolean processed = false;

                    boolean isCurrentItem =
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));

                    if (isCurrentItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Replay seeks the playing track to 0 and also resets the cached item's
                        // index to 0; for a non-current row only the cache entry is reset, which
                        // needs the cache service.
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemIndex(playlist.getUrlAt(position), 0);
                        }

                        processed = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setItemIndex(playlist.getUrlAt(position), 0);

                            processed = true;
                        }
                    }

                    if (processed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case AUDIO_QUEUE_GROUP:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    // Live streams and uncacheable items are never queued. Queue and cache differ
                    // only in the last argument, which matches the AUTOPLAY extra of the intent
                    // fallback: true here, false for plain caching.
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.url, false, true);
                        }
                        else {
                            Intent queueIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", trackItem.url);
                            queueIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", true);

                            startService(queueIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case AUDIO_CACHE_GROUP:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.url, false, false);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", trackItem.url);
                            cacheIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                    }
                }
                break;

            case AUDIO_CANCEL_GROUP:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.url);
                    }
                }
                break;

            case AUDIO_DELETE_CACHED_GROUP:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);

                    if (trackItem != null) {
                        // Deleting works either through the bound cache service or through a
                        // DELETE intent when it is not bound.
                        if (cacheService != null) {
                            cacheService.deleteFile(trackItem.url);
                        }
                        else {
                            Intent cacheIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", trackItem.url);

                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks meant nothing was done.
        return true;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;

        // Start our Service playing the chosen track
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the toolbar with a share icon when enabled, otherwise removed from
        // the menu.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists; a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored shuffle preference each time the menu
        // opens.
        final MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();

            if (subMenu != null) {
                int menuId = (getShuffleModePref() == Playlist.PlaybackMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleMenuItemChoice = subMenu.findItem(menuId);

                if (shuffleMenuItemChoice != null) {
                    shuffleMenuItemChoice.setChecked(true);
                }
            }
        }

        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();

            if (subMenu != null) {
                final Playlist.RepeatMode rMode = getRepeatModePref();

                // Defaults to the OFF entry, so any mode besides ONE_TRACK and ALL_TRACKS checks
                // OFF.
                int menuId = R.id.repeat_mode_off;

                switch (rMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatMenuItemChoice = subMenu.findItem(menuId);

                if (repeatMenuItemChoice != null) {
                    repeatMenuItemChoice.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(startIntent);
                }

                processed = true;
                break;

            // processed stays false for the shuffle items, so they also reach
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;

            // The repeat items count as handled only when a playlist exists; without one they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    processed = true;
                }
                break;

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.share:
                // Build the sharable text from the playing track, or from the current track in the list.

                String nowPlayingText = "";

                // The service's own track wins: its now-playing text, unless empty or the no_track
                // string, is wrapped in listening_to, then a shareable track URL is appended after
                // a space.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();

                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.isShareable()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += trackItem.url;
                    }
                }
                else {
                    // Without a service track, the list's current item supplies the text, if the
                    // list has a current index.
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            AudioItem currentItem = playlist.getCurrentItem();

                            nowPlayingText = buildNowPlayingText(currentItem);
                        }
                    }
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppName.getName(this, appInfoId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);

                processed = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list.
                savePlaylistPosition();

                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();

                processed = true;
                break;

            default:
                break;
        }

        return (processed) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share line: title, then non-empty album, artist and year in parentheses joined by
     * commas, then the URL if shareable. Example: title "Song", album "A", artist empty, year "Y",
     * shareable URL "u" gives "Song (A, Y) u", then wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = (item != null) ? item.title : null;

        if (text != null && text.length() > 0) {
            String album  = item.album;
            String artist = item.artist;
            String year   = item.year;

            boolean haveAlbum  = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear   = (year != null && year.length() > 0);

            if (haveAlbum || haveArtist || haveYear) {
                text += " (";

                if (haveAlbum) {
                    text += album;

                    if (haveArtist) {
                        text += ", " + artist;
                    }

                    if (haveYear) {
                        text += ", " + year;
                    }
                }
                else if (haveArtist) {
                    text += artist;

                    if (haveYear) {
                        text += ", " + year;
                    }
                }
                else if (haveYear) {
                    text += year;
                }

                text += ")";
            }

            if (item.isShareable()) {
                if (text.length() > 0) {
                    text += " ";
                }

                text += item.url;
            }
        }
        else {
            // Without a title the URL alone is used; with neither, the text stays empty.
            String url = (item != null) ? item.url : null;

            text = (url != null && url.length() > 0) ? item.url : "";
        }

        // An empty result is returned as is, not wrapped, so callers can detect it and use their
        // fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(STORED_PREFERENCES_NAME, MODE_PRIVATE);
    }

    /**
     * The stored value defaults to SEQUENTIAL. Since valueOf either returns a constant or throws,
     * the fallbacks below are reached only when getPrefs returns null.
     */
    private Playlist.PlaybackMode getShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackMode mode = null;

        if (prefs != null) {
            mode = Playlist.PlaybackMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY,
                Playlist.PlaybackMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playbackMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaybackMode();
            }
            else {
                mode = Playlist.PlaybackMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same pattern as the shuffle preference, with OFF as the stored default.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY,
                Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Applies a shuffle mode to the shown list and to the service's list, refreshes the indicator,
     * stores the mode, and shows the toast text when given.
     */
    private void setPlaybackMode(Playlist.PlaybackMode mode, String toastText) {
        if (playlist != null) {
            playlist.playbackMode = mode;

            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                // Shuffling reorders the shown list, so every row is redrawn.
                playlist.shuffle();
                // Redraw the rows in the new order.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Apply the mode to the service's playlist as well.

        Playlist oldListInService = (audioService != null) ? audioService.getPlaylist() : null;

        if (oldListInService != null) {
            oldListInService.playbackMode = mode;

            // Re-shuffle only if the service's playlist differs from the one shown.

            if (mode == Playlist.PlaybackMode.SHUFFLE) {
                // The service's list is shuffled only when it differs in order from the shown one;
                // when both are the same object, already shuffled above, this avoids shuffling it
                // twice.
                if (playlist == null || !oldListInService.hasSameOrder(playlist)) {
                    oldListInService.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                String modeNameString = mode.name();

                prefsEditor.putString(PLAYLIST_MODE_KEY, modeNameString);

                // commit writes synchronously, so a following read of the preference sees the new
                // mode.
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable; the other modes reset the
     * drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackMode mode) {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, the shown list, the indicator and the stored preference, in
     * that order.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();

            if (prefsEditor != null) {
                String modeNameString = mode.name();

                prefsEditor.putString(REPEAT_MODE_KEY, modeNameString);

                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    // Only ONE_TRACK uses the single-repeat icon; ALL_TRACKS keeps the normal icon
                    // and differs from OFF only by its tint.
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The playlist reaches the manager through its static setter, which must be called before the
     * service starts; the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.action.SAVE",
            null, this, Audio332472_PlaylistManager.class);

        saveIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);

        Audio332472_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    private void startPlaylistLoad(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.action.LOAD",
            null, this, Audio332472_PlaylistManager.class);

        loadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        // The max age is sent as a long; a zero age comes from onCreate when track info is being
        // restored.
        loadIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(loadIntent);
    }

    /**
     * Hands the manager a playlist built without fromResources, unlike onCreate's, plus the four
     * resource array ids to expand, asks it to save afterward, and shows the spinner until
     * PLAYLIST_EXPANDED or an expanding error arrives.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio332472_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio332472/playlist_811373_633959_332472";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playbackMode = getShuffleModePref();
        builder.repeatMode = getRepeatModePref();
        builder.ownerClass = this.getClass().getName();

        Audio332472_PlaylistManager.setCurrentPlaylist(builder.build());

        // the resource IDs of the track lists to expand

        int filesResId = R.array.Audio332472_track_files;
        int titlesResId = R.array.Audio332472_track_titles;
        int descriptionsResId = R.array.Audio332472_track_descriptions;
        int typesResId = R.array.Audio332472_track_types;

        expandIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID", filesResId);
        expandIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        expandIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        expandIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);

        expandIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved first row, which defaults to 0.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio332472));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int sourceIndex = prefs.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(sourceIndex);
            }
        }

        if (pendingRefresh && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // A pending refresh starts track 0 only when the service is stopped, or paused on a
            // different list; it is then cleared either way.
            if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                playTrackAt(0);
            }

            pendingRefresh = false;
        }
    }

    /**
     * Saves the first fully visible row; -1, when no row is fully visible, is stored as 0. Player
     * state and current index are saved only with a playlist present.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) index = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt(LIST_INDEX_KEY, index);

                    if (playlist != null) {
                        ed.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        ed.putInt(TRACK_INDEX_KEY, playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        // Every refusal shows a toast: storage not mounted, no playlist, invalid row, a live
        // stream, or a ringtone on a device with no phone radio.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item goes to the service as a parcelable extra together with the
                    // playlist folder and the RingtoneManager type.
                    Intent startIntent = new Intent(this, SetRingtoneService.class);

                    startIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_ITEM", item);
                    startIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    startIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(startIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int nameResId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResId);
    }

    /**
     * Sets the shown list's current index, then asks the service to play that row if the adapter
     * has an item there and the service is bound. If no bind has finished yet, the same play
     * intent is also used to bind.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            startIntent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX", trackIndex);

            startService(startIntent);

            // Nulling the cached title view makes the next updateSeekBar write the service's
            // now-playing text.
            trackTitleView = null;

            // only bind if we're not already bound
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    // Receives the AudioService object once bindService() has connected.

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocalBinder, so the service must return that type from onBind.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Restarts the paused-time blink that onStop stopped.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist newListInService = audioService.getPlaylist();

                // A non-empty service list that isSameAs the shown one is adopted so both share
                // one object; an empty or missing list is replaced by the shown one. A different
                // non-empty list is left alone.
                if (newListInService != null && newListInService.size() != 0) {
                    if (playlist.isSameAs(newListInService)) {
                        // the service already has this playlist, so show its copy
                        playlist = newListInService;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(newListInService);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh requested before the bind completed starts track 0 now.
                if (pendingRefresh) {
                    playTrackAt(0);

                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();
            cacheServiceBound = true;

            cacheService.queueLoad("Audio332472_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

    // Receives intents broadcast by AudioService.

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service holds the shown playlist, so playback
            // of another list never changes this screen.
            String action = intent.getAction();

            // ignore broadcasts about other playlists
            if (!isPlayingOurPlaylist()) return;

            if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.STATE");
                intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch (playbackState) {
                    // Preparing writes the new title, shows the pause button and resets the bar
                    // and time to zero before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // The title is cleared on stop unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the time label blinks and the play button shows.
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // After any state change every row is rebound so its state is redrawn.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.SEEK_POSITION", 0);

                    // The bar and label jump to the broadcast position, 0 when the extra is
                    // missing.
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // new text to describe the audio that is now playing
                String nowPlayingText = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; new text arriving while stopped becomes blank if a
                // real title is shown, so a stopped player clears the title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.ERROR_MESSAGE");

                // A non-null error message replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks up to date.

    final class CacheUpdateTask extends AsyncTask {
        /**
         * The task reads the playlist and both services through this activity reference.
         */
        Audio332472 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepFiles = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, tracks are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem playingTrack = (isPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    for (int position = 0; position < count; position++) {
                        // Checked once per track so cancel(true) from onStop ends the walk early.
                        if (isCancelled()) break;

                        AudioItem trackItem = activity.playlist.getItem(position);
                        if (trackItem != null) {
                            String trackUrl = trackItem.url;
                            boolean isPlayingThisTrack = trackItem.isSameAs(playingTrack);

                            if (activity.cacheService.contains(trackUrl)) {
                                CacheItem item = activity.cacheService.getItem(trackUrl);

                                // With keepFiles false any completed entry is reset; with it true,
                                // only entries whose file no longer exists on disk.
                                if (item.completed && !(keepFiles && activity.isCachedFileAvailable(trackUrl))) {
                                    activity.cacheService.setCompleted(trackUrl, false);
                                    updated = true;
                                }

                                CacheItem.CacheState state = item.state;

                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                                        activity.cacheService.download(trackItem.url, false, false);
                                    }
                                }
                                else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        // A track marked playing or streaming that is not the
                                        // service's current track in this list is set to STOPPED.
                                        if (!isPlayingThisPlaylist || !isPlayingThisTrack) {
                                            activity.cacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                            updated = true;
                                        }
                                    }
                                }
                            }

                            if (isPlayingThisPlaylist && isPlayingThisTrack) {
                                CacheItem.CacheState status;

                                if (activity.audioService.isPlaying()) {
                                    status = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused()) {
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                else {
                                    // A stopped playing track keeps whatever state it had.
                                    continue;
                                }

                                activity.cacheService.setStatus(trackUrl, status);
                                updated = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only completed flags are checked; playing states are left
                    // as they are.
                    int count = activity.playlist.size();

                    for (int position = 0; position < count; position++) {
                        if (isCancelled()) break;

                        AudioItem trackItem = activity.playlist.getItem(position);
                        if (trackItem != null) {
                            String trackUrl = trackItem.url;

                            if (activity.cacheService.contains(trackUrl)
                                    && activity.cacheService.getItem(trackUrl).completed
                                    && !(keepFiles && activity.isCachedFileAvailable(trackUrl))) {
                                activity.cacheService.setCompleted(trackUrl, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            // The rows are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void showToast(String message) {
        // Empty or null messages are dropped.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Below API 23 the system settings permission is granted at install, so writing is allowed
        // without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void requestSettingsPermission(int requestCode, int trackIndex) {
        // The action is stored first so onActivityResult can resume it after the settings screen
        // closes.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK opens the system screen that grants this package the
                            // write-settings permission; the answer comes back through
                            // onActivityResult with REQUEST_WRITE_SETTINGS.
                            Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            writeIntent.setData(Uri.parse("package:com.TalriVan.QasidahNasidaRiaLengkap"));

                            startActivityForResult(writeIntent, REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },

            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Stores the action as pending, then either asks for storage permission, optionally after a
     * rationale dialog, or, if already granted, starts the ringtone service at once and clears the
     * pending state.
     */
    private void setAudioAsSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request the permission.
                                    ActivityCompat.requestPermissions(Audio332472.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                    break;

                                default:
                                    pendingRequestCode = pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // Request the permission. The result will be received in onRequestPermissionsResult()
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Permission was already granted
            switch(requestCode) {
                case TO_RINGTONE:        startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);      break;
                case TO_ALARMS:          startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);         break;
                case TO_NOTIFICATIONS:   startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);  break;

                default:
                    break;
            }

            pendingRequestCode = pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a back
     * press goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing and the service holds this list; otherwise play
        // shows, so exactly one of the two is visible when both exist.
        isPlaying = isPlaying && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Tints the player controls with the given color, or with the toolbar theme's color when it is -1.
    private void applyToolbarColors(int color) {
        // With -1 the colour comes from the toolbar_theme attribute's primary text colour; if the
        // attribute does not resolve, selectedTint keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeResId));
                selectedTint = color;
            }
        }
        else {
            selectedTint = color;
        }

        // defaultTint starts as selectedTint and becomes the theme's secondary text colour, given
        // selectedTint as the second argument, when the theme resolves.
        defaultTint = selectedTint;

        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            defaultTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, themeResId), selectedTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);

        if (playView != null) {
            playView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);

        if (pauseView != null) {
            pauseView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(selectedTint);
        }

        TextView currentView = (TextView) findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(selectedTint);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);

        if (prevView != null) {
            prevView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);

        if (nextView != null) {
            nextView.setColorFilter(selectedTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            shuffleView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatView != null) {
            repeatView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(selectedTint);
        }
    }

    private void updateSeekBar() {
        // The bar is looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Seeking is enabled only while the service holds this list; with any other list, or
            // no service, the bar is disabled.
            boolean isPlayingOurTrackList = (audioService != null && isPlayingOurPlaylist());

            // not while playing someone else's tracks
            final boolean enabled = (isPlayingOurTrackList);

            if (enabled && audioService != null) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();

                    // The max is the track duration, so progress values are positions in the
                    // service's own units.
                    seekBar.setMax(duration);

                    // A null title view, after onStop or playTrackAt, means the title is rewritten
                    // from the service.
                    if (trackTitleView == null) {
                        String trackTitle = audioService.getNowPlayingText();

                        setTrackTitle(trackTitle);
                    }

                    String currentTimeText;

                    int progress = audioService.getPosition();

                    // progress == -1 means the service was stopped
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        currentTimeText = TimeFormat.format(progress);
                    }
                    else {
                        seekBar.setProgress(0);
                        currentTimeText = "0:00";
                    }

                    setCurrentTimeText(currentTimeText);

                    // Duration is read again for the label; -1 shows 0:00.
                    duration = audioService.getDuration();

                    String totalTimeText = (duration != -1) ? TimeFormat.format(duration) : "0:00";

                    setTotalTimeText(totalTimeText);

                    // Restarts the once-a-second progress loop only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while this list is playing; the time
                        // label follows the thumb in any case.
                        if (fromUser && audioService != null) {
                            // only seek while playing our track list
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // do nothing
                    }
                });

                // Play and pause visibility follow the service's current playing state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the title survives in the saved
        // state.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private boolean isPlayingOurPlaylist() {
        // True only with a bound service and a shown list that isSameAs the service's list; most
        // UI updates and commands depend on this.
        return (audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist()));
    }

    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE counts as
        // none.
        return (telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private boolean isNewBadUrl(String url) {
        // A null URL is never new; any other URL is new unless it equals lastBadUrl.
        return (url != null && !url.equals(lastBadUrl));
    }

    private boolean isCachedFileAvailable(String url) {
        // True only when the cache service is bound, the URL is non-empty and the file at the
        // cache service's path exists.
        return cacheService != null && url != null && url.length() > 0
            && new File(cacheService.getPath(url)).exists();
    }

    private void showRefreshSpinner() {
        // Without the menu item yet, the request is kept in startProgressWhenReady and honoured by
        // onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in every case so a hidden spinner is not reopened when the menu is rebuilt.
        startProgressWhenReady = false;
    }

    // the time display blinks while playback is paused
    private void startBlinking() {
        // Starts the timer whose ticks alternate the current time label's visibility.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // The timer is stopped only once the time view exists; the label is then forced visible so
        // it never stays hidden after the blink ends.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The clear step of the info helpers: no task is running and no item is pending.
     */
    static void clearTrackInfo(Audio332472 activity) {
        // The same two fields postTrackInfo clears before posting its dialog work.
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    /**
     * The prepare step of the info helpers: the info dialog opens scrolled to the top.
     */
    static void resetTrackInfoScroll(Audio332472 activity) {
        // Zero is the offset onPrepareDialog scrolls to once the description shows.
        activity.trackInfoScrollY = 0;
    }

    /**
     * The update step of the info helpers. Nothing is left to do here: showDialog(2) fills the
     * views from the trackInfo fields through onPrepareDialog.
     */
    static void bindTrackInfoFields(Audio332472 activity) {
    }

    /**
     * Clears the task state at once on the calling thread, then on the main thread closes the
     * progress dialog and opens the info dialog filled from the item and the stream status.
     */
    void postTrackInfo(final AudioItem item, final StreamStatus info) {
        infoTask = null;

        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String trackText;
                    String statusText = "";

                    // info is compared by reference with StreamStatus.empty(), so only the object
                    // that method returns counts as having no status.
                    if (info != null && info != StreamStatus.empty()) {
                        String nl = System.getProperty("line.separator");

                        // A non-empty song title is put under the track title after a blank line:
                        // "Station", two line separators, then "Song".
                        trackText = (info.getSongTitle().length() > 0) ? item.title + nl + nl + info.getSongTitle() : item.title;

                        // The status text lists online or offline, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, one per line, from the
                        // fetched status fields.
                        statusText =
                            getString((info.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl +

                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners,  info.maxListeners)  + nl +
                            getString(R.string.metadata_bitrate,        info.bitrate);
                    }
                    else {
                        trackText = item.title;
                    }

                    trackInfoShoutcast = statusText;

                    trackInfoTitle = trackText;
                    // Artist, album and year are blanked so their dialog sections hide for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadUrl(item.url);
                }
            });
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Receives the results of the playlist manager service.

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the manager: a loaded or expanded list replaces the shown one, a missing
            // saved list triggers an expansion, and errors only matter for expanding.
            String action = intent.getAction();

            if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when there is no service, when
                // the service has no list, or when its list isSameAs the shown one.
                boolean isPlayingOurPlaylist = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaybackMode shuffleMode = getShuffleModePref();

                Playlist newListFromManager = Audio332472_PlaylistManager.getCurrentPlaylist();

                if (newListFromManager != null) {
                    playlist = newListFromManager;
                    // The stored modes overwrite whatever modes the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;

                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    // Saves the freshly loaded list back through the manager.
                    savePlaylist();

                    // Only a service that held this list, or none, receives the new list here.
                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    // Resumes the pause blink if the service is paused on this list.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt by expansion.
                startPlaylistExpand();
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingOurPlaylist = !(audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.PlaybackMode shuffleMode = getShuffleModePref();

                Playlist newListFromManager = Audio332472_PlaylistManager.getCurrentPlaylist();

                if (newListFromManager != null) {
                    playlist = newListFromManager;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = shuffleMode;

                    syncPlaylists(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    if (isPlayingOurPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner hides whether or not the manager supplied a list.
                hideRefreshSpinner();
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332472.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS");

                // A missing status ignores the error; a name that is no PlaylistStatus constant
                // makes valueOf throw.
                if (statusName == null) return;

                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                // Load and save errors change nothing visible; only an expanding error hides the
                // spinner.
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Hands the new playlist to the service, keeping the service's current track selected.
    private void syncPlaylists(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list.
        if (audioService == null || newPlaylist == null) return;

        Playlist oldListInService = audioService.getPlaylist();

        if (oldListInService != null) {
            Playlist.clearComparisonCache();

            // When the service's list is not equal to the shown one, a list that is not the same
            // as the new one is left untouched and the method returns early. Otherwise the
            // service's current index is kept if the new list has the same track there, else the
            // track is searched by item and then by URL. Example: service at index 3 playing X,
            // new list holding X at 5, so the index becomes 5.
            if (!oldListInService.isEqualTo(playlist)) {
                if (!oldListInService.isSameAs(newPlaylist)) {
                    return;
                }

                int index = oldListInService.getCurrentIndex();

                if (index == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1) {
                            index = newPlaylist.indexOfUrl(currentItem.url);
                        }
                    }
                    else {
                        index = -1;
                    }
                }

                // An index of -1 or out of range leaves the new list's current index unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The new list takes the service's playback state so saving the position records it.
            newPlaylist.playerState = audioService.getPlaybackState();
        }

        // The service always gets the new list here unless the early return above was taken.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

}
