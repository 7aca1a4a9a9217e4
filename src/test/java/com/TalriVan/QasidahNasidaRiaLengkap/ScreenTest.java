/*
 * Opens each of nine Activity screens through Robolectric in turn and drives its rows, buttons,
 * options menu and row context menus. Each check then reads views, toasts, started activities,
 * broadcasts and the AudioService. The feed comes from a LocalServer whose /podcast.xml body is
 * read from the feed field on every request, and every MediaPlayer reports a 125000 ms length.
 * settle() sits between every action and check: it runs pending service work through
 * ServiceRunner, then gives the main looper 50 ms. Tests that destroy the screen call open() again
 * to see what the services kept.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/** Every collection screen does each of its jobs, through the services it starts as the system runs them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreenTest {
    /**
     * Four resource tracks followed by the two feed episodes, as expanded when a screen opens.
     */
    private static final List<String> TITLES =
        Arrays.asList("Tone 1", "Tone 2", "Remote tone", "Live stream", "Episode 1", "Episode 2");

    /** Each screen, and whether its track info shows a file's tags beside the item's own texts. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // The same nine numbers, 332469 to 332477, whose managers PlaylistManagerTest loops over.
        return Arrays.asList(new Object[][] {{Audio332469.class, false}, {Audio332470.class, false},
            {Audio332471.class, true}, {Audio332472.class, true}, {Audio332473.class, true},
            {Audio332474.class, false}, {Audio332475.class, false}, {Audio332476.class, true},
            {Audio332477.class, true}});
    }

    private final Class<? extends Activity> screenClass;
    private final boolean showsTags;
    /**
     * volatile because the server's supplier reads it on the server's thread at each request,
     * while refreshReadsTheFeedAgain changes it on the test thread.
     */
    private volatile String feed = PlaylistManagerTest.FEED;
    private LocalServer server;
    /**
     * Runs the work of the services the screen starts; settle() calls it, and audio() reads the
     * AudioService from it.
     */
    private ServiceRunner system;
    /**
     * Replaced by every open(); tests that destroy the screen and reopen it carry on with the new
     * controller and screen.
     */
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public ScreenTest(Class<? extends Activity> screenClass, boolean showsTags) {
        this.screenClass = screenClass;
        this.showsTags = showsTags;
    }

    @Before
    public void openTheScreen() throws Exception {
        server = new LocalServer().serve("/podcast.xml", 200, () -> feed);
        // Every MediaPlayer source reports 125000 ms, shown as 2:05, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        system = new ServiceRunner();
        open();
    }

    @After
    public void stopServer() {
        // Null when the track info test has already closed it.
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void opensWithItsExpandedPlaylistAndSavesIt() throws Exception {
        assertEquals(TITLES, rows());
        // The file name is the screen's simple name plus _playlist.json, for example
        // Audio332469_playlist.json.
        assertTrue(screen.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());
    }

    @Test
    public void aTappedRowPlaysAndTheControlsFollow() throws Exception {
        row(1).performClick();
        // Lets the audio service start the track and the screen take in its state before anything
        // is checked.
        settle();

        assertTrue(audio().isPlaying());
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the duration in milliseconds.
        assertEquals(125000, seekBar.getMax());

        // Moving the main looper's clock 3 seconds moves the shadow player on: 3000 ms shows as
        // 0:03, with 100 ms allowed for the update step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, seekBar.getProgress(), 100);
    }

    @Test
    public void pauseResumeNextPreviousAndSeek() throws Exception {
        row(0).performClick();
        settle();

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals("Tone 1", text(R.id.track_title));

        click(R.id.next);
        assertEquals("Tone 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Tone 1", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag to 61000 ms; 61 seconds shows as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        settle();
        assertEquals(61000, audio().getPosition(), 100);
        assertEquals("1:01", text(R.id.time_current));

        click(R.id.pause);
        // The screen is paused and stopped, not destroyed, while the track stays paused.
        controller.pause().stop();
        View time = screen.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // 20 steps of 100 ms watch two seconds of the stopped screen.
        for (int step = 0; step < 20; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("a stopped screen's time does not blink", shown, time.getVisibility());
        }
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreRemembered() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("an on mode shows in the play button's colour", tint(R.id.play), tint(R.id.indicator_shuffle));
        List<String> shown = rows();
        // The rows on screen must follow the adapter's item order, which the shuffle has changed.
        PlaylistAdapter list = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        for (int i = 0; i < shown.size(); i++) {
            assertEquals("the rows show the shuffled order", list.getItem(i).title, shown.get(i));
        }
        // Two clicks cycle repeat from off to one track and then to all tracks.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        // Row 0 is the first shuffled row, so the track that plays is shown.get(0), not
        // necessarily Tone 1.
        row(0).performClick();
        settle();
        assertEquals("the tapped row plays", shown.get(0), audio().getCurrentItem().title);
        assertEquals(Playlist.PlaybackMode.SHUFFLE, audio().getPlaybackMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

        // The options menu sets the modes too: shuffle off drops the play-button tint, and repeat
        // goes to a single track.
        menu(R.id.shuffle_mode_off);
        assertNotEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.PlaybackMode.SEQUENTIAL, audio().getPlaybackMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());

        // After the screen is destroyed and reopened, one click turns shuffle on and one turns
        // repeat to all. That second toast follows only if ONE_TRACK was kept; a reset to off
        // would give "Repeating current song".
        controller.pause().stop().destroy();
        open();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopEndsPlaybackAndGoToCurrentTrackAnswers() throws Exception {
        row(0).performClick();
        settle();
        menu(R.id.stop);

        assertTrue(audio().isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // A stopped track shows 0:00 and leaves no current track, so going to it only shows a
        // toast.
        assertEquals("0:00", text(R.id.time_current));
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThePlayingTrackFromTheMenuAndAnyTrackFromItsRow() throws Exception {
        row(2).performClick();
        settle();
        menu(R.id.share);
        // A remote track shares its title and URL, while the asset row below shares its title
        // only.
        assertEquals("Listening to Remote tone http://localhost:8765/files/remote.wav", sharedText());

        // The row's context menu shares that row's own track even though another track is playing.
        rowMenu(0, "Share");
        assertEquals("Listening to Tone 1", sharedText());
    }

    @Test
    public void showsTrackInfoForAnAssetARemoteFileAStreamAndAStreamThatCannotBeReached() throws Exception {
        // Registers an artist tag for the remote file's URL with the shadow retriever; only
        // screens with showsTags show it.
        DataSource remote = DataSource.toDataSource("http://localhost:8765/files/remote.wav", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nasida Ria");
        // Answers with comma-separated stream figures and the song title last; the expected texts
        // below show 2 current and 3 unique listeners, 5 peak, 32 max, 128 kbps and Evening tone.
        server.serve("/7.html", 200, "<html><body>2,1,5,32,3,128,Evening tone</body></html>");

        // An asset shows only its title and description; the artist, album, year and stream fields
        // stay hidden.
        assertEquals(Arrays.asList("Tone 1", "A short tone bundled with the app"), infoOfRow(0));
        assertEquals(showsTags ? Arrays.asList("Remote tone", "Nasida Ria", "A tone downloaded from the station")
            : Arrays.asList("Remote tone", "A tone downloaded from the station"), infoOfRow(2));
        String nl = System.lineSeparator();
        // The stream's title gets the current song after a blank line, and the stream figures form
        // one text.
        assertEquals(Arrays.asList("Live stream" + nl + nl + "Evening tone", "Stream is online" + nl
            + "Current listeners: 2 (3 unique)" + nl + "Peak listeners: 5" + nl + "Max listeners: 32" + nl
            + "Bitrate: 128 kbps", "The station's live stream"), infoOfRow(3));

        // With the server gone the stream figures cannot be read, and the dialog falls back to
        // title and description.
        server.close();
        server = null;
        assertEquals(Arrays.asList("Live stream", "The station's live stream"), infoOfRow(3));
    }

    @Test
    public void setsATrackAsEachSoundThroughTheWriteSettingsAndStorageSteps() throws Exception {
        // Mounted storage and a WRITE_SETTINGS op set to errored send the first set-as-sound
        // request to the system settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
            AppOpsManager.MODE_ERRORED);

        // The menu item opens a confirmation dialog, whose positive button is pressed next.
        rowMenu(0, "Set as ringtone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings request names this app's package as its data.
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
            AppOpsManager.MODE_ALLOWED);
        // The settings screen returns RESULT_CANCELED after the op was allowed, and the next step
        // is still the storage permission request.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission is granted both in the shadow application and in the result the screen
        // receives.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED});
        settle();
        // One RINGTONE_SET broadcast once both steps are passed.
        assertEquals(1, soundsSet());

        rowMenu(1, "Set as notification sound");
        // The remote file is served before the alarm request so it can be fetched; the asset row's
        // notification sound needs no server.
        server.serve("/files/remote.wav", 200, "RIFF tone");
        rowMenu(2, "Set as alarm sound");
        // No new prompts: the two later requests add two broadcasts, three in all.
        assertEquals(3, soundsSet());
        List<ShadowContentResolver.InsertStatement> inserts =
            shadowOf(screen.getContentResolver()).getInsertStatements();
        // The third insert, for the alarm, names the file by the track title plus .wav.
        assertEquals("Remote tone.wav", inserts.get(2).getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
            RingtoneManager.TYPE_ALARM}) {
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
        }
    }

    @Test
    public void refusesALiveStreamMissingStorageAndARingtoneWithoutPhoneService() throws Exception {
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage and permission are ready, so the refusal comes from the row being a live stream.
        rowMenu(3, "Set as alarm sound");
        assertEquals("A live stream cannot be used as the alarm sound", ShadowToast.getTextOfLatestToast());

        // With storage removed the request ends with a toast and nothing is set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        rowMenu(0, "Set as notification sound");
        assertEquals("Cannot set the notification sound: external storage is not available",
            ShadowToast.getTextOfLatestToast());
        assertEquals(0, soundsSet());

        // Without phone service the row menu drops the ringtone item but keeps the alarm item.
        shadowOf((TelephonyManager) screen.getSystemService(Context.TELEPHONY_SERVICE))
            .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(rowMenuTitles(0).contains("Set as ringtone"));
        assertTrue(rowMenuTitles(0).contains("Set as alarm sound"));
    }

    @Test
    public void refreshReadsTheFeedAgain() throws Exception {
        // Appends a third episode, with no length attribute, before the channel closes; the server
        // hands out the new text at the next request.
        feed = feed.replace("</channel>", "<item><title>Episode 3</title><description>Third</description>"
            + "<enclosure url=\"http://localhost:8765/files/ep3.wav\" type=\"audio/wav\"/></item></channel>");
        menu(R.id.refresh);

        List<String> titles = new ArrayList<>(TITLES);
        titles.add("Episode 3");
        assertEquals(titles, rows());

        // Row 4 is Episode 1.
        row(4).performClick();
        settle();
        // Inserts Episode 0 before every other item, so after the refresh Episode 1 moves from
        // index 4 to 5.
        feed = feed.replaceFirst("<item>", "<item><title>Episode 0</title><enclosure url=\"http://localhost:8765/files/ep0.wav\""
            + " type=\"audio/wav\"/></item><item>");
        menu(R.id.refresh);
        // Following the old index 4, which now holds Episode 0, next would give Episode 1; Episode
        // 2 shows the cursor followed the playing track.
        click(R.id.next);
        assertEquals("the refreshed list goes on from the playing track", "Episode 2", text(R.id.track_title));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheList() throws Exception {
        // The dialog must be showing before recreation so there is one to keep.
        rowMenu(0, "Track info");
        shownInfo();

        controller.recreate();
        // recreate() gives a new activity instance, so screen is taken from the controller again.
        screen = controller.get();
        settle();
        // The framework shows a managed dialog again after recreation. Robolectric keeps such dialogs
        // where the saved state never sees them, so the test does that part.
        screen.showDialog(2);
        assertEquals(Arrays.asList("Tone 1", "A short tone bundled with the app"), shownInfo());
        assertEquals(TITLES, rows());
    }

    @Test
    public void playbackGoesOnAfterTheScreenStopsAndTheScreenReattaches() throws Exception {
        row(1).performClick();
        settle();
        // The screen is destroyed while the track plays, and ten seconds of main looper time pass
        // with no screen attached.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(audio().isPlaying());

        open();
        assertEquals("Tone 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        // The reopened screen shows about 10000 ms (0:10), with 500 ms allowed for update timing.
        assertEquals(10000, seekBar.getProgress(), 500);
        assertEquals("0:10", text(R.id.time_current));
        // The new screen's controls still drive the same service: next goes from Tone 2 to Remote
        // tone.
        click(R.id.next);
        assertEquals("Remote tone", text(R.id.track_title));
    }

    private AudioService audio() {
        return system.audio.get();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Works only for laid-out rows; findViewHolderForAdapterPosition gives null for others.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private ColorFilter tint(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        settle();
    }

    private ContextMenuBuilder rowMenu(int position) {
        // An empty context menu that the row's view fills through its own context-menu creation.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private List<String> rowMenuTitles(int position) {
        return titles(rowMenu(position));
    }

    private static List<String> titles(ContextMenuBuilder menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void rowMenu(int position, String title) throws Exception {
        ContextMenuBuilder menu = rowMenu(position);
        // Items are found by their shown title, since what the menu holds depends on the track and
        // the device, as the refusal test shows.
        int index = titles(menu).indexOf(title);
        assertTrue("no " + title + " in the row's menu", index >= 0);
        // The chosen item goes straight to the activity's handler, as when the system reports a
        // picked context item.
        screen.onContextItemSelected(menu.getItem(index));
        settle();
    }

    /** How many times SetRingtoneService has answered that a sound was set. */
    private int soundsSet() {
        int count = 0;
        for (Intent sent : shadowOf(screen.getApplication()).getBroadcastIntents()) {
            if ("com.TalriVan.QasidahNasidaRiaLengkap.SetRingtoneService.RINGTONE_SET".equals(sent.getAction())) {
                count++;
            }
        }
        return count;
    }

    private String sharedText() {
        // getNextStartedActivity takes the share intent off the recorded list, so each share is
        // read once.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The texts that the track info dialog shows for a row, in a screen of its own: Robolectric fills a
     * managed dialog only when it first creates it.
     */
    private List<String> infoOfRow(int position) throws Exception {
        controller.pause().stop().destroy();
        open();
        rowMenu(position, "Track info");
        return shownInfo();
    }

    /** The texts of the track info dialog, once it shows. */
    private List<String> shownInfo() throws Exception {
        // Waits for a showing AlertDialog owned by this screen; dialogs of earlier, destroyed
        // screens can still be the latest recorded.
        Await.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
            && ShadowDialog.getLatestDialog().getOwnerActivity() == screen && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            // Hidden fields are skipped, so each list holds only the texts the dialog shows.
            if (view.getVisibility() == View.VISIBLE) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    private void open() throws Exception {
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        settle();
    }

    private void settle() throws Exception {
        // Service work first, then 50 ms of main looper time so the callbacks and broadcasts it
        // posted reach the screen.
        system.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private List<String> rows() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        // Only laid-out children are counted, so every row must fit on screen; the class runs at
        // an h1000dp height for that.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }
}
