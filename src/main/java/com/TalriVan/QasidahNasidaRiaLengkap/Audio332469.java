/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, using a
 * seek bar and play, pause, previous, next, shuffle and repeat controls. The list is built from
 * resource arrays, or, when it is expandable, obtained from Audio332469_PlaylistManager, which
 * loads, expands or saves it and answers with broadcasts that PlaylistManagerReceiver applies.
 * onStart binds the service and registers the receivers, and onStop undoes both, so the screen
 * follows the service only between those calls. Shuffle and repeat modes are kept in
 * SharedPreferences and copied onto both the activity's list and the service's list. Long presses
 * on rows offer sound settings, sharing and a track info dialog.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
 * Registers itself as the click listener for each control button in onCreate, and is passed as the
 * first three arguments of PlaylistAdapter. Row taps therefore arrive at onItemClick, and long
 * presses build their menus in onCreateItemContextMenu.
 */
public class Audio332469
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemLongClickListener {
    private static boolean initialized = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * The last text given to setTrackTitle. It is kept even when the title view cannot be found,
     * so it can be saved in the instance state and shown again in onCreate. The STATE_CHANGED and
     * NOW_PLAYING_TEXT_CHANGED handling compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;
    /**
     * Looked up lazily by setTotalTimeText, so it stays null until the first total time is shown.
     */
    @Nullable
    private TextView totalTimeView;
    /**
     * Set in onCreate, which assumes the layout contains R.id.recycler. refreshList returns early
     * while it is still null, but playTrack, setShuffleMode and onClick dereference it directly,
     * so they need onCreate to have run.
     */
    @Nullable
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private BackgroundTask cacheTask;
    /**
     * The list this screen shows. It is null until onCreate builds it from resources or the
     * playlist manager delivers one. After onServiceConnected adopts the service's copy, it can be
     * the very object the service plays, so index changes made here are seen by the service.
     */
    @Nullable
    private Playlist playlist;
    /**
     * Set only by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with an intent, except cancel, which then does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private int toolbarColor;
    /**
     * -1 means not looked up yet. onCreate fills it from AppName.getDefaultNameResId, and both
     * share paths use it to name the app when there is no track to describe.
     */
    int defaultNameResId = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private View trackInfoView;
    /**
     * Compared by hasNewHtml with a live stream's url before dialog 3 loads the stream status. It
     * is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * The vertical scroll offset of the info dialog's scroll view. onSaveInstanceState captures it
     * while dialog 2 is open, onPrepareDialog scrolls back to it, and showTrackInfo and
     * prepareTrackInfo reset it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The texts that dialog 2 shows. showTrackInfo fills them, and onPrepareDialog hides the
     * heading, divider and text of each section whose text is empty. All six are saved and
     * restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being loaded for dialog 3. If the restored state contains one,
     * onCreate treats a load as interrupted and asks for the playlist with an expiry of 0 instead
     * of a day.
     */
    AudioItem pendingItem;
    /**
     * The background loader for dialog 3. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed, so its callback does not try to show dialogs afterwards.
     */
    InfoLoadTask currentTask;
    /**
     * True while dialog 2 should be visible. The dialog's OK button and its cancel clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The refresh action item from the options menu. It is null before the menu exists and when
     * there is no refresh action. showRefreshMenu and hideRefreshMenu expand or collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the framework asks for a non-configuration instance, and cleared again in onPause.
     */
    private boolean retainedInstance;
    /**
     * When true, the next service connection or refreshList starts track 0 and clears the flag.
     * onCreate resets it to false.
     */
    private boolean refreshPending;

    /**
     * Whether the tracks must be expanded by the playlist manager. It makes onCreate call
     * loadPlaylist instead of building from resources, makes onStop save the list, and makes
     * onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;

    /**
     * -1 means no ringtone request is pending. The code field holds the sound kind, 1 to 3, and
     * the position field holds the track position.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;

    /**
     * Records that refresh progress should be shown once the options menu exists, because
     * showRefreshMenu cannot expand an item that has not been created yet. onCreateOptionsMenu
     * acts on it, and it is kept in the instance state.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the refresh item stays in the options menu. onCreate sets it for expandable lists,
     * and it is kept across recreation.
     */
    private boolean needRefreshAction;

    /**
     * The three receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private CacheUpdateTask cacheUpdateTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of queueing another one.
     */
    @Nullable
    private Toast toast = null;

    /**
     * ARGB tints used until applyThemeColor replaces them. themeColor tints the main buttons and
     * texts. controlColor tints the shuffle and repeat indicators when they are off.
     */
    private int themeColor = 0xdfffffff;
    private int controlColor = 0xdfffffff;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Nearly every playback action checks it
     * for null and does nothing without it.
     */
    @Nullable
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called. onStart skips binding when either is set, and onStop unbinds when
     * either is set, so a binding still pending is undone as well.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected acts on. showShareAction also decides whether the share item appears
     * in the toolbar.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;

    /**
     * Once the binding completes, reconciles the activity's list with the one the service holds,
     * then refreshes the seek bar, the buttons and the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is this app's LocalBinder, so the service object is read directly from
            // it.
            audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();

            serviceBound = true;

            // updateSeekBar also sets the play and pause buttons and the current and total times
            // from the service.
            updateSeekBar();
            // A paused service stops the blinking of the current time, which updateSeekBar has
            // just filled in.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // There are three outcomes. If the service holds a non-empty list that isSameAs this
            // one, the activity adopts the service's object so both share its current index. If
            // the service has no list or an empty one, it receives this list. If it plays a
            // different list, nothing changes.
            if (playlist != null && audioService != null) {
                Playlist playerList = audioService.getPlaylist();

                if (playerList != null && playerList.size() != 0) {
                    if (playlist.isSameAs(playerList)) {
                        // Use the list from the service
                        playlist = playerList;
                        // Setting startIndex to 0 and turning autoplay off lets the list be handed
                        // over without starting playback.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playerList);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // The icons follow the modes stored in preferences, not the modes of an adopted list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once bound to the cache service, asks it to load its saved state from the named file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.queueLoad("Audio332469_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * The phase of the blink. Each tick of blinkTimer applies it to the current-time text and then
     * flips it, so the text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * The runnable does nothing until setCurrentTimeText has found currentTimeView.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Created while the activity is constructed on the main thread. Runnables posted by
     * showTrackInfo and onPrepareDialog therefore run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * updateSeekBar looks it up again on each call, and onStop nulls it. The Stopped branch of the
     * service receiver looks it up itself when needed.
     */
    private SeekBar seekBar;

    /**
     * Polls the service once a second while it plays. Each run sets the seek bar and time text
     * from getPosition, then posts itself 1000 ms later only if the service is still playing.
     * Polling therefore stops at the first run after playback ends.
     */
    private Runnable progressUpdater =
            new Runnable() {
                @Override
                public void run() {
                    if (audioService != null) {
                        if (seekBar != null) {
                            int position = audioService.getPosition();
                            if (position != -1) {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormat.format(position));
                            }
                            else {
                                // A position of -1 means the service has none. ProgressBar clamps
                                // -1 to its minimum, so the bar shows the start and the text reads
                                // 0:00.
                                seekBar.setProgress(position);
                                setCurrentTimeText("0:00");
                            }

                            if (audioService.isPlaying()) {
                                seekBar.postDelayed(progressUpdater, 1000);
                            }
                        }
                    }
                }
            };
    /**
     * Builds "audio_event" by lowercasing the activity type. The analytics paths call it next to
     * getActivityTitleForAnalytics.
     */
    @NonNull
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names for
     * the toasts in setTrackAsSound. Any other type throws IllegalArgumentException.
     */
    @NonNull
    private String getSoundTypeName(final int pType) {
        final int resId;

        switch (pType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + pType);
        }

        return getString(resId);
    }

    /**
     * The rotation of the default display, read once in onCreate; -1 means it has not been read.
     */
    private int displayRotation = -1;

    /**
     * Overridden without calling super, so the base class's own handling of this callback does not
     * run.
     */
    @Override
    protected void onUserLeaveHint() {
        // Do nothing
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Applies the results of the requests that loadPlaylist, expandPlaylist and savePlaylist send
     * to Audio332469_PlaylistManager. It is registered only between onStart and onStop. onRestart
     * checks the manager's status and asks again when that status is EXPANDED or SAVED.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only auto start if the service has no list
                // or is playing the same list
                boolean autoStart = true;
                // autoStart is true only when the service exists and either has no list or plays
                // one that isSameAs this one. The audioService.setPlaylist call further down
                // relies on this for its null check.
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    autoStart = false;
                }

                // The modes are read from preferences before the swap because the loaded list
                // carries whatever modes it was saved with, and the user's current choice must
                // take precedence.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode playbackMode = getShuffleMode();

                // The manager keeps the loaded list in a static field. A null result leaves the
                // current list in place.
                Playlist loadedList = Audio332469_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // Use the loaded list, but preserve the shuffle and repeat modes
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;

                    // Runs before refreshList so the new list already carries the service's
                    // current index and player state when the adapter shows it.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the list back so the saved file holds the modes just applied.
                    savePlaylist();

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Checks the new list against the service again, which can enable seeking now
                    // that the two lists match.
                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.stop();
                            }
                        }
                    }
                }
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be used, so the tracks are expanded from the resource arrays
                // instead. The manager replies with PLAYLIST_EXPANDED or with an ERROR broadcast.
                expandPlaylist();
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only auto start if the service has no list
                // or is playing the same list
                boolean autoStart = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    autoStart = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackMode playbackMode = getShuffleMode();

                Playlist loadedList = Audio332469_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackMode = playbackMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshMenu();
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // IllegalArgumentException for any other string. A missing extra is ignored.
                String statusString = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expansion error gets a visible response, which stops the refresh
                    // progress. Saving and loading errors are ignored.
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Hide the refresh button
                            hideRefreshMenu();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands pNewList to the service while keeping the service's place in it. When the service's
     * old list is not equal to this activity's list but isSameAs pNewList, the current index is
     * carried over. The old index is used if that slot in the new list holds the playing track.
     * Otherwise the playing item is looked up in the new list, first as an item and then by its
     * url. The player state is copied whenever the service had a list.
     */
    private void syncServicePlaylist(Playlist pNewList) {
        if (audioService != null && pNewList != null) {
            Playlist oldList = audioService.getPlaylist();

            if (oldList != null) {
                Playlist.clearComparisonCache();

                // This compares against the field playlist, not pNewList. Both callers assign
                // pNewList to playlist before calling.
                if (!oldList.isEqualTo(playlist)) {
                    // Leave the service's list alone if it isn't the new list
                    if (!oldList.isSameAs(pNewList)) {
                        return;
                    }

                    // Set the current index on the new list from the
                    // track which is currently playing
                    int newIndex = oldList.getCurrentIndex();
                    // Worked example: the service plays old index 3, and that track now sits at
                    // index 5 of the reordered list. The item at new index 3 is a different track,
                    // so indexOf returns 5 and setCurrentIndex(5) follows. An invalid result
                    // leaves the new list's index unchanged.
                    if (newIndex == -1 ||
                            !AudioItem.isSameTrack(pNewList.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem newTrack = audioService.getCurrentItem();
                        if (newTrack != null) {
                            newIndex = pNewList.indexOf(newTrack);
                            if (newIndex == -1) {
                                newIndex = pNewList.indexOfUrl(newTrack.url);
                            }
                        }
                        else {
                            newIndex = -1;
                        }
                    }

                    if (pNewList.isValidIndex(newIndex)) {
                        pNewList.setCurrentIndex(newIndex);
                    }
                }

                // Copies the service's state onto the new list. Code that reads
                // playlist.playerState, such as savePreferences, then sees the real state and
                // not the value the list was built with.
                pNewList.playerState = audioService.getPlaybackState();
            }

            // Make sure the audio service is aware of the new list
            audioService.setPlaylist(pNewList);
            audioService.startIndex = 0;
        }
    }

    /**
     * The pause button replaces the play button only when pPlaying is true and the service is
     * playing this list; in every other case play is shown. Either button is looked up again if it
     * is still null.
     */
    private void updatePlayButtons(boolean pPlaying) {
        boolean showPauseButton = false;

        if (pPlaying) {
            if (isPlayingPlaylist()) {
                showPauseButton = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both buttons report to the same listener, which tells them apart by its which argument. A
     * back press or a touch outside goes to pCancelListener instead. Both callers clear their
     * pending request on anything but the positive button.
     */
    private void showConfirmDialog(@NonNull String pMessage, @NonNull DialogInterface.OnClickListener pListener, @NonNull DialogInterface.OnCancelListener pCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(pMessage)
                .setPositiveButton(android.R.string.ok, pListener)
                .setNegativeButton(android.R.string.cancel, pListener)
                .setOnCancelListener(pCancelListener)
                .create()
                .show();
    }

    /**
     * Stores the text first, then shows it if the view exists. playTrack and onStop null
     * titleView, so the next call looks the view up again.
     */
    private void setTrackTitle(@NonNull String pText) {
        // Save the text in case we aren't showing the
        // text view
        statusText = pText;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(pText);
        }
    }

    /**
     * Asks the manager to build the full list from the four resource arrays. The manager's current
     * list is set to a fresh builder result, with the path, modes and owner class to keep, before
     * the service is started. SAVE_AFTER_EXPANDING makes the manager write the result to the JSON
     * file afterwards. The progress shown at the end is hidden when PLAYLIST_EXPANDED or an
     * expansion error arrives, or in onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio332469_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio332469" + "/" + "playlist_811373_633959_332469";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.playbackMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio332469_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set up the expander
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio332469_track_files);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio332469_track_titles);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio332469_track_descriptions);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio332469_track_types);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", "Audio332469_playlist.json");
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshMenu();
    }

    /**
     * Gives the adapter the current list, creating the adapter on first use. It then scrolls to
     * the row that savePreferences stored under listIndex in this activity's own preferences,
     * which are a different file from getPrefs.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // This means onCreate() hasn't run yet
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio332469
                    ));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // With refreshPending set, track 0 starts only if the service is stopped, or is paused on
        // another list. A playing service, or one paused on this same list, is left alone, and the
        // flag is cleared either way.
        if (refreshPending &&
                playlist != null &&
                audioService != null) {
            // Only start the track if it's not currently playing
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                            !samePlaylist)) {
                playTrack(0);
            }

            refreshPending = false;
        }
    }

    /**
     * The named preferences file holding PLAYLIST_MODE and REPEAT_MODE. refreshList and
     * savePreferences use getPreferences instead, a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.TalriVan.QasidahNasidaRiaLengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored mode name and defaults to SEQUENTIAL when none is stored. valueOf throws if
     * the stored name is not a PlaybackMode constant. The fallbacks to the list, the service and
     * SEQUENTIAL apply only when prefs is null.
     */
    private Playlist.PlaybackMode getShuffleMode() {
        Playlist.PlaybackMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackMode.SEQUENTIAL.name());
            mode = Playlist.PlaybackMode.valueOf(modeString);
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
     * Uses the same scheme as getShuffleMode, under REPEAT_MODE with OFF as the default. The later
     * fallbacks apply only when prefs is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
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
     * Expanding the refresh item's action view shows the progress. If the menu does not exist yet,
     * startProgressWhenReady is set so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshMenu() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }

        startProgressWhenReady = startProgress;
    }

    /**
     * Also clears startProgressWhenReady, so a menu created later does not show progress for work
     * that has already ended.
     */
    private void hideRefreshMenu() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Only PHONE_TYPE_NONE counts as not a phone; a missing TelephonyManager is treated as a
     * phone. The result hides the ringtone entry in the context menu and blocks setting a ringtone
     * in setTrackAsSound.
     */
    private boolean isCellularPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From Android M (API 23) on, the user must grant write-settings access on a system screen.
     * Older versions need no such grant here.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * This check keeps seeking, previous, next and the service broadcasts from acting on a list
     * the service is not playing.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Looks up the seek bar on every call. When the service plays this list, it sets the maximum
     * from getDuration, then the progress and both time texts, starts progressUpdater while
     * playing, and syncs the play and pause buttons. Otherwise it only disables the bar. A
     * duration of -1 shows 0:00 as the total time.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                // We're not playing this list, so disable the seek bar
                seekBar.setEnabled(false);
            }
            else {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // playTrack and onStop null titleView, so the first update after either of
                    // them copies the title from the service.
                    if (titleView == null) {
                        // Set the track title from the service
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    String totalTimeText = "0:00";
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call, and only drags by the user act. The
                // service seeks only while it still plays this list, but the current-time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                // Only respond if the user is changing the seek bar
                                if (fromUser && audioService != null) {
                                    if (isPlayingPlaylist()) {
                                        // Set the seek position
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                // Update the play/pause button used for switching to pause and play
                boolean playing = audioService.isPlaying();
                updatePlayButtons(playing);
            }
        }
    }

    private void setTotalTimeText(@NonNull String pText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(pText);
        }
    }

    private void setCurrentTimeText(@NonNull String pText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(pText);
        }
    }

    /**
     * Builds the share text for a track. If the track has a title, any artist, album and year are
     * appended in parentheses and separated by commas. A shareable track then adds its url after a
     * space. For example, title Song, artist A and year 1990 give "Song (A, 1990)", while an album
     * alone gives "Song (Album)". Without a title, the url alone is used.
     */
    @NonNull
    private String describeItem(@Nullable AudioItem pTrack) {
        String trackDescription = "";
        if (pTrack != null) {
            String title = pTrack.title;
            if (title != null && title.length() > 0) {
                String artist = pTrack.artist;
                String album = pTrack.album;
                String year = pTrack.year;

                boolean haveArtist = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                boolean haveAlbum = false;
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                boolean haveYear = false;
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }

                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }

                trackDescription = title;
                if (pTrack.isShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription += " ";
                    }
                    trackDescription += pTrack.url;
                }
            }
            else {
                String path = pTrack.url;
                if (path != null && path.length() > 0) {
                    trackDescription = pTrack.url;
                }
            }
        }

        // Empty when there is nothing to describe, so the caller shares the app's name instead.
        return trackDescription.length() > 0 ? getString(R.string.listening_to, trackDescription) : "";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @NonNull
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio332469_activity_title);
    }

    @NonNull
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The parent class names come from the activity_000_classes string array in the resources.
     */
    @Nullable
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Items this activity acts on set handled; anything else goes to the base class. The result is
     * true when either side handled the item.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem pItem) {
        boolean handled = false;

        switch (pItem.getItemId()) {
            // The share text starts from the service's now-playing text, unless that is empty or
            // the no_track placeholder, and then appends the current item's url when the item is
            // shareable. Without a track in the service, the list's current item is described
            // instead. With nothing at all, the app's name is shared.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null &&
                            currentItem.isShareable()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.url;
                    }
                }
                else {
                    if (playlist != null &&
                            playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppName.getName(this, defaultNameResId));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // Sends the service's own stop action to the service's class. Without a bound service,
            // the item is still counted as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            // Saves the scroll position and player state first, then starts a new expansion, which
            // shows the refresh progress.
            case R.id.refresh: {
                savePreferences();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            // The repeat items count as handled only when a list exists. Without a list nothing
            // changes and the base class receives the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Shuffle is applied even without a list, because setShuffleMode still updates the
            // service's list, the icon and the preference. handled stays false, so the base class
            // receives these items too.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, null);
                break;
            }

            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
        }

        boolean superHandled = false;
        if (!handled) {
            superHandled = super.onOptionsItemSelected(pItem);
        }

        if (handled || superHandled) {
            return true;
        }

        return false;
    }

    /**
     * Null or empty messages are ignored. The single Toast is created on first use with empty
     * text.
     */
    private void showToast(String pMessage) {
        if (pMessage != null && pMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(pMessage);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with themeColor. Every other mode resets the
     * shuffle drawable and tints it with controlColor. The method does nothing when the indicator
     * is absent from the layout.
     */
    private void updateShuffleIcon(Playlist.PlaybackMode pMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (pMode) {
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK are tinted with
     * themeColor, while OFF and any other value use the plain drawable with controlColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode pMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (pMode) {
                case ALL_TRACKS: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(primaryColor);
                    repeatIcon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Sets the mode on this list and on the service's list, stores it under PLAYLIST_MODE, and
     * shows a toast when a message is given. Turning shuffle on reorders this list and redraws the
     * rows. recyclerView is dereferenced here, so onCreate must have run.
     */
    private void setShuffleMode(Playlist.PlaybackMode pMode, String pMessage) {
        if (playlist != null) {
            playlist.playbackMode = pMode;
            if (pMode == Playlist.PlaybackMode.SHUFFLE) {
                playlist.shuffle();
                // Redraw the rows in the new order.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist playerList = null;
        if (audioService != null) {
            playerList = audioService.getPlaylist();
        }

        if (playerList != null) {
            playerList.playbackMode = pMode;
            if (pMode == Playlist.PlaybackMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    // The service may hold this same list object, for example after
                    // onServiceConnected adopts it. The shuffle above has then already reordered
                    // it, hasSameOrder is true, and it is not shuffled a second time. A service
                    // list in a different order is shuffled separately.
                    if (playerList.hasSameOrder(playlist)) {
                        // Playing the same list, so don't re-shuffle it
                        shuffle = false;
                    }
                }

                if (shuffle) {
                    playerList.shuffle();
                }
            }
        }

        updateShuffleIcon(pMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", pMode.name());
                edit.commit();
            }
        }

        if (pMessage != null && pMessage.length() > 0) {
            showToast(pMessage);
        }
    }

    /**
     * The mode is passed to the service through its own setRepeatMode, whatever list the service
     * holds. This list, the icon and the REPEAT_MODE preference are then updated, and a toast is
     * shown for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode pMode, String pMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(pMode);
        }

        if (playlist != null) {
            playlist.repeatMode = pMode;
        }
        updateRepeatIcon(pMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", pMode.name());
                edit.commit();
            }
        }

        if (pMessage != null && pMessage.length() > 0) {
            showToast(pMessage);
        }
    }

    /**
     * The steps run in order: inflate the controls, wire the buttons, set up the list view,
     * restore saved state, then obtain a playlist. A playlist is obtained by starting a load, by
     * building one from resources, or, while the manager is busy, by waiting for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio332469_activity_title);

        // A ViewStub is used for the playback controls. View.NO_ID leaves the inflated
        // layout's own ids in place, so the findViewById calls below for play, pause and the other
        // buttons can find them.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        // A missing stub or failed inflate leaves the buttons null, and every lookup below
        // tolerates that.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);

            View stubView = controlStub.inflate();
            if (stubView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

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

        // There is no null check, so the layout must provide R.id.recycler. setHasFixedSize tells
        // RecyclerView that changes to the rows do not change the list view's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultNameResId == -1) {
            defaultNameResId = AppName.getDefaultNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Each key read here is written by onSaveInstanceState. A missing key yields false, null
        // or the default given.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Only a saved text is shown here; without one, the title view keeps the text from its
            // layout.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A recreated activity never carries over a pending auto-start.
        refreshPending = false;

        // While the manager is loading or expanding, no new request is sent. Its reply reaches
        // PlaylistManagerReceiver once onStart registers it.
        if (!Audio332469_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio332469_track_types, R.array.Audio332469_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload at once if track info is being shown, else allow a day-old list
                long expiresInMillisecs = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || gettingTrackInfo) {
                    expiresInMillisecs = 0L;
                }

                // A day is 24 × 60 × 60 × 1000 = 86,400,000 ms. That value, or 0, is passed as
                // MAX_AGE_MILLISECS.
                loadPlaylist(expiresInMillisecs);
            }
            else {
                // Just refresh the list using the data in the Resources object:
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                // Uses the same path that expandPlaylist gives its builder.
                builder.path = "Audio332469" + "/" + "playlist_811373_633959_332469";

                // Builds the tracks from the file, title, description and type arrays.
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio332469_track_files,
                        R.array.Audio332469_track_titles,
                        R.array.Audio332469_track_descriptions,
                        R.array.Audio332469_track_types);

                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.playbackMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        }
        else {
            // When state was saved, the restored needRefreshAction and playlistExpandable are
            // kept; only a fresh start computes them again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio332469_track_types, R.array.Audio332469_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress shows the refresh progress, deferred until the menu
            // exists if necessary.
            if (Audio332469_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the color from the toolbar theme. onToolbarSwatchReady
        // calls it again later with a real text color.
        applyThemeColor(-1);
    }

    @Override
    public void onItemClick(int pPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (pPosition < 0) {
            return;
        }

        playTrack(pPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this list's index to pPosition. When the adapter has an item at that position and the
     * service is bound, it hands the list to the service and sends the play action with
     * TRACK_INDEX. Without a service, only the index moves.
     */
    private void playTrack(int pPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(pPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(pPosition);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The action and the target class both come from the bound service object, so the
            // intent goes to the service's runtime class.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX", pPosition);
            startService(intent);
            titleView = null;

            // If the binding is not up yet, the play intent also serves as the bind intent, and
            // onServiceConnected then refreshes the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate and onRestart pass
     * 86,400,000 ms, a day, as the maximum age, or 0 when track info was open or loading.
     */
    private void loadPlaylist(long pMaxAgeMillisecs) {
        Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.action.LOAD", null, this, Audio332469_PlaylistManager.class);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", "Audio332469_playlist.json");
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", pMaxAgeMillisecs);
        startService(intent);
    }

    /**
     * Builds the long-press menu for one row. The group id names the action, and the item id
     * carries the row position, which onContextItemSelected reads back. An invalid position adds
     * nothing. A null item at a valid position gets the generic title and no info entry, but the
     * sound and share entries are still added.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu pMenu, int pPosition) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(pPosition)) {
            AudioItem item = playlist.getItem(pPosition);
            if (item != null) {
                pMenu.setHeaderTitle(item.title);
                pMenu.add(6, pPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                pMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((showRingtoneItem) &&
                    isCellularPhone()) {
                pMenu.add(1, pPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationItem) {
                pMenu.add(2, pPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmItem) {
                pMenu.add(3, pPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareItem) {
                pMenu.add(4, pPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Returns true for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean hasNewHtml(String pHtml) {
        if (pHtml != null && !pHtml.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Each section's heading, divider and text are
     * shown only when its text is non-empty, and the title falls back to track_has_no_title.
     * Dialog 3 starts the info loader for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int pId, Dialog pDialog) {
        super.onPrepareDialog(pId, pDialog);

        if (pId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text.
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
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (pId == 3) {
            final AudioItem item = this.pendingItem;

            if (item != null) {
                // Live streams fetch their status from the url. When hasNewHtml is false, the
                // dialog is shown with empty status and no request is made.
                if (item.source.isLiveStream()) {
                    if (this.hasNewHtml(item.url)) {
                        this.pendingItem = item;
                        InfoLoadCallback callback;
                        callback = new InfoLoadCallback() {
                            @Override
                            public void infoLoaded(@Nullable StreamStatus pInfo) {
                                // removeDialog(3) discards the progress dialog, so the next
                                // showDialog(3) creates and prepares a new one.
                                removeDialog(3);

                                if (pInfo == null) {
                                    pInfo = StreamStatus.empty();
                                }

                                showTrackInfo(item, pInfo);
                            }

                            @Override
                            public void errorLoading(@Nullable StreamStatus pInfo) {
                                // For any error, call infoLoaded() with an
                                // invalid TrackInfo object
                                infoLoaded(StreamStatus.empty());
                            }
                        };

                        StreamStatusTask streamTask = new StreamStatusTask(callback);
                        this.currentTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }

                    this.showTrackInfo(item, StreamStatus.empty());
                    return;
                }

                this.pendingItem = item;
                InfoLoadCallback callback;
                callback = new InfoLoadCallback() {
                    @Override
                    public void infoLoaded(@Nullable StreamStatus pInfo) {
                        // This will remove the progress dialog
                        removeDialog(3);

                        currentTask = null;

                        if (pInfo == null) {
                            pInfo = StreamStatus.empty();
                        }

                        showTrackInfo(item, pInfo);
                    }

                    @Override
                    public void errorLoading(@Nullable StreamStatus pInfo) {
                        infoLoaded(null);
                    }
                };

                // Asset tracks are opened from the app's assets, with the list's folder prefixed
                // when it is set: folder audio and url a.mp3 open audio/a.mp3. This reads
                // this.playlist, so a list must exist. AssetManager.openFd fails for compressed
                // assets, and any IOException shows the dialog without info.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.currentTask = assetTask;

                    try {
                        String filename = item.url;
                        String audioFolder = this.playlist.folder;
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            filename = audioFolder + "/" + filename;
                        }

                        AssetFileDescriptor fd = getAssets().openFd(filename);

                        assetTask.execute(new AssetFileDescriptor[]{fd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        this.currentTask = null;
                        this.pendingItem = null;

                        // Posted through the handler so the dialog is shown after onPrepareDialog
                        // returns.
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other track is read from its url by FileInfoTask.
                FileInfoTask htmlTask = new FileInfoTask(callback);
                this.currentTask = htmlTask;
                htmlTask.execute(new String[]{item.url});
                return;
            }

            // Without a pending item there is nothing to load, so the progress dialog is removed
            // once onPrepareDialog has returned.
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
     * Dialog 2 inflates the info layout and keeps it in trackInfoView for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * loader.
     */
    @Override
    protected Dialog onCreateDialog(int pId) {
        switch (pId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            // Make sure we cancel the task
                            // so we don't try showing dialogs when the
                            // activity may not exist.
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(pId);
    }

    /**
     * The share item is pinned to the toolbar with its icon, or removed when showShareAction is
     * false. The refresh item is kept only when needRefreshAction is set, and any progress that
     * showRefreshMenu deferred is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu pMenu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, pMenu);

        if (showShareAction) {
            MenuItem shareItem = pMenu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            pMenu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = pMenu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshMenu();
            }
        }
        else {
            refreshMenuItem = null;
            pMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, pMenu, false);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored modes. Any mode
     * other than SEQUENTIAL checks shuffle on. Repeat falls back to off for any mode other than
     * ALL_TRACKS and ONE_TRACK.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackMode mode = getShuffleMode();

                int itemId = R.id.shuffle_mode_off;
                if (mode != Playlist.PlaybackMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();

                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }

                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(@NonNull final MenuItem pItem) {
        // The group id picks the action and the item id is the track's position in the list.
        // onCreateItemContextMenu builds items this way. This activity's own menu adds only groups
        // 1 to 4 and group 6, which opens track info.
        int contextId = pItem.getGroupId();
        int itemId = pItem.getItemId();

        // An item id of -1 carries no position and goes to the base class.
        if (itemId != -1) {
            if (contextId != 6) {
                // Set when an action should be reported for analytics
                boolean logEvent = false;

                switch (contextId) {
                    // Groups 1 to 3 start the sound flow. Without write-settings access, the user
                    // is first sent to the system screen, and onActivityResult continues with
                    // requestTrackPermission. The entry counts as handled as soon as either path
                    // starts.
                    case 1: {
                        if (showRingtoneItem) {
                            if (canWriteSettings()) {
                                requestTrackPermission(1, itemId);
                            }
                            else {
                                requestWriteSettings(1, itemId);
                            }

                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (showNotificationItem) {
                            if (canWriteSettings()) {
                                requestTrackPermission(2, itemId);
                            }
                            else {
                                requestWriteSettings(2, itemId);
                            }

                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (showAlarmItem) {
                            if (canWriteSettings()) {
                                requestTrackPermission(3, itemId);
                            }
                            else {
                                requestWriteSettings(3, itemId);
                            }

                            return true;
                        }
                        break;
                    }
                    // Shares the selected row's description, or the app name when the row has
                    // none. Toasts report a missing item or list, and the call then reaches the
                    // true returned at the end.
                    case 4: {
                        if (showShareItem) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                AudioItem selectedTrack = playlist.getItem(itemId);
                                if (selectedTrack != null) {
                                    String text = describeItem(selectedTrack);
                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppName.getName(this, defaultNameResId));
                                    }
                                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }

                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Downloads the track with autoplay: the third download argument and the
                    // AUTOPLAY extra are both true. The bound cache service is called directly,
                    // otherwise AudioCacheService is started with the DOWNLOAD action. Live
                    // streams and items that cannot be cached are skipped.
                    case 11: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.url, false, true);
                                }
                                else {
                                    Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", item.url);
                                    intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                logEvent = true;
                            }
                        }
                        break;
                    }
                    // The same download without autoplay; it returns true as soon as the request
                    // is sent.
                    case 12: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.url, false, false);
                                    return true;
                                }
                                Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", item.url);
                                intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    case 13: {
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.url);
                                return true;
                            }
                        }
                        break;
                    }
                    // Groups 14 and 15 both play the row and mark the action for analytics.
                    case 14:
                    case 15: {
                        playTrack(itemId);
                        logEvent = true;
                        break;
                    }
                    // Pause and stop act only when the service is playing this list and the chosen
                    // row is the current track. Otherwise the call falls through to the true returned at
                    // the end.
                    case 16: {
                        if (audioService != null && playlist != null) {
                            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                            if (isSame && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null && playlist != null) {
                            boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                            if (isSame && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    // If this row is the service's current track, the service seeks to 0. In both
                    // cases a bound cache service gets setItemIndex(url, 0) for the row's url, and
                    // the rows are redrawn.
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean isSame = playlist.isSameAs(audioService.getPlaylist());

                            boolean needRefreshList = false;

                            if (isSame && playlist.isCurrentIndex(itemId)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null) {
                                    String url = playlist.getUrlAt(itemId);
                                    audioCacheService.setItemIndex(url, 0);
                                }

                                needRefreshList = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    String url = playlist.getUrlAt(itemId);
                                    audioCacheService.setItemIndex(url, 0);
                                    needRefreshList = true;
                                }
                            }

                            if (needRefreshList) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file for the row, either directly or through a DELETE
                    // intent when the cache service is not bound.
                    case 19: {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteFile(item.url);
                                    return true;
                                }
                                else {
                                    Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.FROM_URI", item.url);
                                    startService(intent);
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(pItem);
                }

                // Only downloads with autoplay and plays set logEvent.
                if (logEvent) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (playlist != null) {
                // Group 6: the item becomes pendingItem, and showDialog(3) opens the progress
                // dialog, whose onPrepareDialog starts the loader.
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    item.source.isLiveStream();
                    pendingItem = item;
                    showDialog(3);
                }
            }

            // Groups that break out of the switch, and group 6, return true here even when no
            // action was taken.
            return true;
        }

        return super.onContextItemSelected(pItem);
    }

    /**
     * pendingRequestCode holds the sound kind, 1 to 3, and pendingTrackPosition holds the track
     * position. Both stay set while the settings screen is open and go back to -1 if the user
     * declines or cancels.
     */
    private void requestWriteSettings(int pType, int pItemIndex) {
        pendingRequestCode = pType;
        pendingTrackPosition = pItemIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Opens the system write-settings screen for this package with request
                        // code 50. pendingRequestCode and pendingTrackPosition stay set until
                        // onActivityResult reads them.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.TalriVan.QasidahNasidaRiaLengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                listener,
                cancelListener
        );
    }

    /**
     * The grant is read from canWriteSettings rather than from pResultCode. Once access is
     * granted, the stored sound kind and position continue into the storage permission step.
     */
    @Override
    protected void onActivityResult(int pRequestCode, int pResultCode, Intent pData) {
        if (pRequestCode == 50) {
            if (canWriteSettings()) {
                // Continue the request that was waiting for the settings permission
                if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
                    requestTrackPermission(pendingRequestCode, pendingTrackPosition);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(pRequestCode, pResultCode, pData);
    }

    @Override
    public void onClick(View pView) {
        if (pView == null) {
            return;
        }

        int id = pView.getId();

        // Play hands this list to the service and starts from the list's current index, or from 0
        // when there is no list.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.TRACK_INDEX", currentIndex);
                // The same player type, 0, that onStart's bind intent carries.
                intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // When the service plays this list, previous and next go to the service. Otherwise
            // only this list's current index moves, and the rows are redrawn to show it, without
            // starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();

                // The buttons may change so refresh them
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // The buttons may change so refresh them
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.PlaybackMode mode = getShuffleMode();
            if (mode == Playlist.PlaybackMode.SEQUENTIAL) {
                setShuffleMode(Playlist.PlaybackMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.PlaybackMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
            // each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Start listening to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // Binds with the START action and player type 0. BIND_AUTO_CREATE creates the service
            // if needed, and playerConnection's callback follows.
            Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs at once, before the binding completes, and disables the seek bar while no service
        // is known.
        updateSeekBar();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int pRequestCode, String[] pPermissions, int[] pGrantResults) {
        // The request code is the sound kind from the context menu, and the track position was
        // stored in pendingTrackPosition. Whatever the result, both pending values are cleared
        // afterwards.
        switch (pRequestCode) {
            case 1: {
                // pGrantResults is empty when the request was interrupted, which counts here as
                // denied.
                if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (pGrantResults.length > 0 && pGrantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(pRequestCode, pPermissions, pGrantResults);
            }
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Requires mounted external storage, a list and a valid position. Live streams, and ringtones
     * on devices that are not phones, are refused with a toast. Otherwise SetRingtoneService
     * receives the item, the list's folder and the sound type.
     */
    private void setTrackAsSound(int pPosition, int pRingtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(pPosition)) {
                    item = playlist.getItem(pPosition);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(pRingtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!isCellularPhone() && RingtoneManager.TYPE_RINGTONE == pRingtoneType) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent;
                        intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_TYPE", pRingtoneType);
                        startService(intent);
                    }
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(pRingtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request first. With storage permission already granted, it sets the sound at once
     * and clears the pending values. When Android suggests showing a rationale, it first asks
     * through a dialog; otherwise it requests the permission directly. The request code, 1 to 3,
     * comes back in onRequestPermissionsResult.
     */
    private void requestTrackPermission(int pRequestCode, int pPosition) {
        pendingRequestCode = pRequestCode;
        pendingTrackPosition = pPosition;

        final String permissionType = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (ContextCompat.checkSelfPermission(this, permissionType)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionType)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio332469.this, new String[]{permissionType}, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                };

                showConfirmDialog(
                        message,
                        listener,
                        cancelListener
                );
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{permissionType}, pRequestCode);
            }
        }
        else {
            switch (pRequestCode) {
                case 1: {
                    setTrackAsSound(pPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setTrackAsSound(pPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setTrackAsSound(pPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * The clear step of the info helpers: no task is running and no item is pending.
     */
    static void resetTrackInfo(Audio332469 pActivity) {
        pActivity.currentTask = null;
        pActivity.pendingItem = null;
    }

    /**
     * The prepare step of the info helpers: the info dialog opens scrolled to the top.
     */
    static void prepareTrackInfo(Audio332469 pActivity) {
        pActivity.trackInfoScrollY = 0;
    }

    /**
     * The update step of the info helpers. Nothing is left to do here: showDialog(2) fills the
     * views from the trackInfo fields through onPrepareDialog.
     */
    static void refreshTrackInfo(Audio332469 pActivity) {
    }

    /**
     * Clears the loader state, then fills the trackInfo fields on the UI thread and opens dialog
     * 2. A null status, or the object returned by StreamStatus.empty() compared by reference,
     * gives the track title alone. Otherwise the song title follows two line breaks, and the
     * shoutcast text lists the status, listener counts, peak, maximum and bitrate on separate
     * lines. Artist, album and year are cleared.
     */
    void showTrackInfo(final AudioItem pItem, final StreamStatus pTrackInfo) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog in every path, including the asset failure path.
                    removeDialog(3);

                    if (pTrackInfo == null || pTrackInfo == StreamStatus.empty()) {
                        trackInfoTitle = pItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        final String newline = System.getProperty("line.separator");

                        if (pTrackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = pItem.title + newline + newline + pTrackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = pItem.title;
                        }

                        int statusText = R.string.metadata_status_offline;
                        // Any non-zero online value selects the online status text.
                        if (pTrackInfo.online != 0) {
                            statusText = R.string.metadata_status_online;
                        }

                        String shoutcast = getString(statusText);
                        shoutcast += newline + getString(R.string.metadata_current_listeners, pTrackInfo.currentListeners, pTrackInfo.uniqueListeners);
                        shoutcast += newline + getString(R.string.metadata_peak_listeners, pTrackInfo.peakListeners);
                        shoutcast += newline + getString(R.string.metadata_max_listeners, pTrackInfo.maxListeners);
                        shoutcast += newline + getString(R.string.metadata_bitrate, pTrackInfo.bitrate);

                        trackInfoShoutcast = shoutcast;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);
                    hasNewHtml(pItem.url);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's records with playback on a background thread. activity must
     * be assigned before execute, because doInBackground dereferences it immediately. With the
     * player bound, queued items download when auto download is on, and PLAYING or STREAMING marks
     * on other tracks become STOPPED. The current track of this list is marked from the service's
     * state. The Boolean result tells onPostExecute whether to redraw.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio332469 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updateList = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean autoExpire = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                boolean audioServiceBound;
                if (activity.audioService != null) {
                    audioServiceBound = true;
                }
                else {
                    audioServiceBound = false;
                }

                if (audioServiceBound) {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // An empty item, not null, stands in for the current track when the service is
                    // playing another list. isSameAs then always has something to compare
                    // against.
                    AudioItem currentItem = AudioItem.empty();

                    if (playingThisList) {
                        currentItem = activity.audioService.getCurrentItem();
                    }

                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.completed) {
                                    boolean keepFile = false;
                                    // A completed file is kept only while
                                    // CachePolicy.isCacheEnabled is true and the file still
                                    // exists. With caching disabled, every completed item gets
                                    // setCompleted(url, false) and the rows are redrawn.
                                    if (autoExpire) {
                                        keepFile = true;
                                    }

                                    if (keepFile) {
                                        // Keep the file only if it still exists
                                        if (activity.audioCacheService != null && (url != null && url.length() > 0)) {
                                            String path = activity.audioCacheService.getPath(url);
                                            File file = new File(path);
                                            if (!file.exists()) {
                                                keepFile = false;
                                            }
                                        }
                                        else {
                                            keepFile = false;
                                        }
                                    }

                                    if (!keepFile) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        updateList = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.download(item.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark survives only on the current
                                    // track of the list the service is playing.
                                    if (!playingThisList || !isCurrentTrack) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updateList = true;
                                    }
                                }
                            }

                            // A service that is neither playing nor paused leaves the current
                            // track's state as the checks above set it.
                            if (playingThisList && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updateList = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the player, only the completed-file check runs.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.completed) {
                                    boolean keepFile = false;
                                    if (autoExpire) {
                                        keepFile = true;
                                    }

                                    if (keepFile) {
                                        // Keep the file only if it still exists
                                        if (activity.audioCacheService != null && (url != null && url.length() > 0)) {
                                            String path = activity.audioCacheService.getPath(url);
                                            File file = new File(path);
                                            if (!file.exists()) {
                                                keepFile = false;
                                            }
                                        }
                                        else {
                                            keepFile = false;
                                        }
                                    }

                                    if (!keepFile) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        updateList = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(updateList);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean updateList = (Boolean) object;
            // Cancelled runs and runs that changed nothing leave the rows as they are.
            if (!isCancelled() && updateList.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * A toolbar color of -1 leaves the controls' background alone. The text color is passed on,
     * where -1 means the theme's color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int pToolbarColor, int pTextColor) {
        if (pToolbarColor != -1) {
            toolbarColor = pToolbarColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(pTextColor);
    }

    /**
     * themeColor comes from pTextColor, or, for -1, from the toolbar theme's primary text color.
     * controlColor starts as themeColor and is replaced by the secondary text color computed from
     * the theme and themeColor. When the toolbar_theme attribute is missing, the theme lookups are
     * skipped. Play, pause, previous, next and the texts take themeColor; shuffle and repeat take
     * controlColor.
     */
    private void applyThemeColor(int pTextColor) {
        if (pTextColor == -1) {
            // Find the theme color for the controls
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.resolveTheme(this, themeId));
            }
        }
        else {
            themeColor = pTextColor;
        }

        controlColor = themeColor;

        // Find the tint color for the controls
        int tintId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (tintId != 0) {
            controlColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.resolveTheme(this, tintId), themeColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when set, so its absence on restore tells onCreate that no load was
        // running.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is written only while the info dialog is shown; otherwise onCreate
        // reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // For expandable lists, the manager's status decides what happens: EXPANDED expands again,
        // and SAVED reloads a list up to a day old. Any other status leaves the list alone.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio332469_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the scroll position and player state each time the activity leaves the
        // foreground.
        savePreferences();

        retainedInstance = false;
    }

    /**
     * Stores the first fully visible row so refreshList can scroll back to it. NO_POSITION, for
     * example when no row is fully visible, is stored as 0. playerState and currentTrack are
     * stored only when a list exists.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the loader keeps its callback from showing dialogs for a destroyed activity.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache task. It also unbinds the player, unregisters the three receivers and forgets the
     * views that are looked up lazily. hideRefreshMenu also clears startProgressWhenReady.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio332469_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshMenu();
    }

    /**
     * Sends SAVE for the JSON file. The list reaches the manager through its static field, not
     * through the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.action.SAVE", null, this, Audio332469_PlaylistManager.class);
        intent.putExtra("com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.FILENAME", "Audio332469_playlist.json");

        // Make sure the manager saves the current list
        Audio332469_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Every broadcast is ignored unless the service is playing this list. State changes update the
     * buttons, seek bar, blink and title, then redraw the rows. Position, now-playing text and
     * error broadcasts update only the seek bar or the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.STATE");
                intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for an
                // unknown name or a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        // The blink may have left the time hidden.
                        if (currentTimeView != null) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Preparing takes the service's now-playing text, shows the pause button, and
                    // resets the bar and the time to 0:00 for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // Stopped resets the bar and the time, shows play, starts the blink, and
                        // blanks the title unless it already reads no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);

                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. The seek bar must already exist, because it is
                // not looked up here.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless the title already reads no_track. For example, with the service
                // stopped, a title of Song and incoming text Song, the title becomes empty.
                String nowPlayingText = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.TalriVan.QasidahNasidaRiaLengkap.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.TalriVan.QasidahNasidaRiaLengkap.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
