/*
 * Runs Audio332469_PlaylistManager as a started service under Robolectric and checks what each
 * request leaves behind: the static current playlist, the status from getStatus, the JSON file in
 * the app's files directory and the broadcasts sent. Each test seeds an empty playlist and starts
 * the service with an EXPAND, LOAD or CANCEL intent through startedWith. It then lets
 * ServiceRunner.finish run the queued work and reads results from the static getters and from the
 * shadow application's broadcast record. Feeds come from a LocalServer at /podcast.xml, which is
 * closed after each test. The last test repeats a failed load and an early cancel for every
 * manager class from 332469 to 332477 by reflection.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Audio332469's manager loads, expands and saves its playlist as the screen asks it to. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Two-item RSS feed whose enclosures become tracks after the four resource tracks, so Episode
     * 1 and Episode 2 end up at indexes 4 and 5; ScreenTest serves the same text.
     */
    static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Station</title>"
        + "<item><title>Episode 1</title><description>First</description>"
        + "<enclosure url=\"http://localhost:8765/files/ep1.wav\" type=\"audio/wav\" length=\"4044\"/></item>"
        + "<item><title>Episode 2</title><description>Second</description>"
        + "<enclosure url=\"http://localhost:8765/files/ep2.wav\" type=\"audio/wav\" length=\"4044\"/></item>"
        + "</channel></rss>";
    /**
     * Prefix of this manager's actions and broadcasts, as in MANAGER + "action.EXPAND"; extra keys
     * use EXTRA instead, which has no screen segment and so is the same for every manager in the
     * last test.
     */
    private static final String MANAGER = "com.TalriVan.QasidahNasidaRiaLengkap.Audio332469.PlaylistManager.";
    private static final String EXTRA = "com.TalriVan.QasidahNasidaRiaLengkap.PlaylistManager.extra.";
    private static final String FILE = "Audio332469_playlist.json";
    /**
     * Path given to the seed builder; it comes back as the loaded playlist's id, and its part
     * before the slash comes back as the folder.
     */
    private static final String ID = "Audio332469/playlist_811373_633959_332469";

    private final Application context = RuntimeEnvironment.getApplication();
    private LocalServer server;

    /**
     * The current playlist sits behind static methods of the manager, so each test sets its own:
     * an empty AUTOMATIC list with ID, which the failure and cancel tests expect to find unchanged
     * afterwards.
     */
    @Before
    public void seedTheEmptyListAsTheScreenDoes() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.path = ID;
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        Audio332469_PlaylistManager.setCurrentPlaylist(builder.build());
    }

    @After
    public void stopServer() {
        // Null in tests that never start a server.
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void expandsTheFeedSavesTheListAndLoadsItBack() throws Exception {
        server = new LocalServer().serve("/podcast.xml", 200, FEED);
        // SAVE_AFTER_EXPANDING is set, so one expand sends both PLAYLIST_EXPANDED and
        // PLAYLIST_SAVED and leaves the status at SAVED.
        ServiceRunner.finish(startedWith(expandIntent()));

        Playlist expanded = Audio332469_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Remote tone", "Live stream", "Episode 1", "Episode 2"),
            titles(expanded));
        // Index 5 is the second feed item: its enclosure URL is the item URL and its source is
        // URL.
        assertEquals("http://localhost:8765/files/ep2.wav", expanded.getUrlAt(5));
        assertEquals(AudioItem.Source.URL, expanded.getItem(5).source);
        assertEquals(ID, lastBroadcast("broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(FILE, lastBroadcast("broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, Audio332469_PlaylistManager.getStatus(context));

        // With the current playlist cleared, whatever is current after the load can only have come
        // from the file.
        Audio332469_PlaylistManager.setCurrentPlaylist(null);
        ServiceRunner.finish(startedWith(loadIntent()));
        // The file was just written, well inside the one-day MAX_AGE_MILLISECS of loadIntent, so
        // the status is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio332469_PlaylistManager.getStatus(context));
        assertNotNull(lastBroadcast("broadcast.PLAYLIST_LOADED"));
        Playlist loaded = Audio332469_PlaylistManager.getCurrentPlaylist();
        assertEquals(ID, loaded.id);
        assertEquals("Audio332469", loaded.folder);
        // Compared by order, since the loaded list was read back from the file.
        assertTrue(loaded.hasSameOrder(expanded));
    }

    @Test
    public void loadReportsMissingStaleAndBrokenFiles() throws Exception {
        // Nothing has been written yet, so the first load finds no file.
        ServiceRunner.finish(startedWith(loadIntent()));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);

        // A well-formed format-1 file stamped 1000: now minus 1000 far exceeds the 86400000 ms
        // allowed, so the load reports STALE instead of loading.
        write("{\"fileFormat\":1,\"timestamp\":1000,\"playlist\":{\"id\":\"" + ID + "\",\"meta\":{},\"tracks\":[]}}");
        ServiceRunner.finish(startedWith(loadIntent()));
        assertNotLoaded(PlaylistStatus.STALE);

        // write() replaces the stale file, so this load sees only text that is not JSON at all.
        write("not a playlist");
        ServiceRunner.finish(startedWith(loadIntent()));
        assertNotLoaded(PlaylistStatus.ERROR_LOADING);
    }

    @Test
    public void aFeedThatFailsLeavesTheListAndReportsErrorExpanding() throws Exception {
        // Kept to prove by identity that a failed expansion does not replace the current playlist.
        Playlist seed = Audio332469_PlaylistManager.getCurrentPlaylist();
        server = new LocalServer().serve("/podcast.xml", 404, "gone");
        ServiceRunner.finish(startedWith(expandIntent()));

        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio332469_PlaylistManager.getStatus(context));
        Intent error = lastBroadcast("broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(ID, error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(seed, Audio332469_PlaylistManager.getCurrentPlaylist());
        // expandIntent asks for a save, so a missing file shows the save step is skipped when the
        // feed fails.
        assertTrue(!context.getFileStreamPath(FILE).exists());
    }

    @Test
    public void cancelStopsAnExpansionThatIsReadingTheFeed() throws Exception {
        // asked opens when the manager's request reaches the server; answer holds the response
        // back until the cancel is sent, so the CANCEL lands while the expansion waits on the
        // feed.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        server = new LocalServer().serve("/podcast.xml", exchange -> {
            asked.countDown();
            try {
                // The ten-second bound keeps the server thread from waiting forever if the test
                // fails before releasing it.
                answer.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, then still
                // answers.
                Thread.currentThread().interrupt();
            }
            byte[] bytes = FEED.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        // Kept so the CANCEL reaches the same service instance as the expansion, as a second start
        // with startId 2.
        ServiceController<Audio332469_PlaylistManager> manager = startedWith(expandIntent());
        assertTrue(asked.await(10, TimeUnit.SECONDS));
        manager.withIntent(new Intent(MANAGER + "action.CANCEL", null, context, Audio332469_PlaylistManager.class))
            .startCommand(0, 2);
        // Released only after the cancel, so the feed does arrive and the cancelled expansion must
        // discard it.
        answer.countDown();
        ServiceRunner.finish(manager);

        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio332469_PlaylistManager.getStatus(context));
        assertEquals("CANCELLED_EXPANDING", lastBroadcast("broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // Size 0 is the empty seed: neither the resource tracks nor the feed items were added.
        assertEquals(0, Audio332469_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void eachManagerReportsAFailedLoadAndAnEarlyCancelOnce() throws Exception {
        // A format-1 file with no timestamp and no playlist, which every manager must reject as
        // ERROR_LOADING.
        write("{\"fileFormat\":1}");
        for (int screen = 332469; screen <= 332477; screen++) {
            String prefix = "com.TalriVan.QasidahNasidaRiaLengkap.Audio" + screen + ".PlaylistManager.";
            // asSubclass fails at once if the class named this way is not a Service, and gives
            // buildService the type it needs.
            Class<? extends Service> type = Class.forName(getClass().getPackage().getName() + ".Audio" + screen
                + "_PlaylistManager").asSubclass(Service.class);
            // The LOAD intent has no component and no max age; buildService points it at the
            // manager class.
            ServiceRunner.finish(Robolectric.buildService(type, new Intent(prefix + "action.LOAD")
                .putExtra(EXTRA + "FILENAME", FILE)).create().startCommand(0, 1));
            // The simple name is the assertion message, so a failure names the manager; get(0)
            // works because each prefix belongs to one manager only.
            assertEquals(type.getSimpleName(), "ERROR_LOADING",
                broadcasts(prefix + "broadcast.PLAYLIST_NOT_LOADED").get(0).getStringExtra(EXTRA + "STATUS"));

            // The manager's static playlist is swapped for an empty one for the cancel step and
            // put back afterwards, so the loop leaves each manager's state as it found it.
            Object seed = type.getDeclaredMethod("getCurrentPlaylist").invoke(null);
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, new Playlist.PlaylistBuilder(context).build());
            // CANCEL as startId 1 before an EXPAND that carries no resource extras as startId 2;
            // the expansion must end as cancelled.
            ServiceRunner.finish(Robolectric.buildService(type, new Intent(prefix + "action.CANCEL")).create().startCommand(0, 1)
                .withIntent(new Intent(prefix + "action.EXPAND")).startCommand(0, 2));
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, seed);
            List<Intent> errors = broadcasts(prefix + "broadcast.ERROR");
            // Exactly one ERROR, so the early cancel is reported once.
            assertEquals(type.getSimpleName(), 1, errors.size());
            assertEquals(type.getSimpleName(), "CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    /**
     * The same four resource arrays PlaylistTest builds from, for which isExpandable is true;
     * FILENAME and the save flag make the manager write FILE after expanding.
     */
    private Intent expandIntent() {
        return new Intent(MANAGER + "action.EXPAND", null, context, Audio332469_PlaylistManager.class)
            .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio332469_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio332469_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio332469_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio332469_track_types)
            .putExtra(EXTRA + "FILENAME", FILE)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * 86400000 ms is 24 × 60 × 60 × 1000, one day, so a file written during the test is FRESH and
     * one stamped 1000 is STALE.
     */
    private Intent loadIntent() {
        return new Intent(MANAGER + "action.LOAD", null, context, Audio332469_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE)
            .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
    }

    /** The system's part: the intent reaches onStartCommand, which queues it for the worker. */
    private ServiceController<Audio332469_PlaylistManager> startedWith(Intent intent) {
        // Flags 0 and startId 1; later commands to the same controller use startId 2.
        return Robolectric.buildService(Audio332469_PlaylistManager.class, intent).create().startCommand(0, 1);
    }

    /**
     * Checks both the stored status and the STATUS extra of the newest PLAYLIST_NOT_LOADED, which
     * carries the enum's name.
     */
    private void assertNotLoaded(PlaylistStatus status) {
        assertEquals(status, Audio332469_PlaylistManager.getStatus(context));
        assertEquals(status.name(), lastBroadcast("broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    private Intent lastBroadcast(String action) {
        List<Intent> sent = broadcasts(MANAGER + action);
        // Null when no broadcast with that action was sent; otherwise the newest, because several
        // runs in one test each add their own.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // The shadow application records broadcasts in the order sent; only exact action matches
        // are kept.
        for (Intent sent : shadowOf(context).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                found.add(sent);
            }
        }
        return found;
    }

    private void write(String text) throws Exception {
        // Mode 0 is MODE_PRIVATE without append, so each write replaces the earlier content.
        try (FileOutputStream out = context.openFileOutput(FILE, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Titles in list order; PlaylistTest uses it too.
     */
    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getItem(i).title);
        }
        return titles;
    }
}
