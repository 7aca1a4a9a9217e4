/*
 * Exercises Playlist, its builder, its JSON loader and AudioItem directly, with no service
 * involved. The tests cover building from resource or plain arrays, moving the cursor, shuffling,
 * and writing and reading a file. They also cover rejecting or defaulting odd file content, and
 * comparing and parceling items. resourcePlaylist gives the same four-track list from the
 * Audio332469 arrays that the manager holds before a feed is added.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * The path is set after fromResources and before build; its part before the slash,
     * Audio332469, becomes the folder.
     */
    static Playlist resourcePlaylist(Application context) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
            R.array.Audio332469_track_files, R.array.Audio332469_track_titles,
            R.array.Audio332469_track_descriptions, R.array.Audio332469_track_types);
        builder.path = "Audio332469/playlist_811373_633959_332469";
        return builder.build();
    }

    @Test
    public void buildsTracksFromTheArraysAndInfersWhatIsMissing() {
        Playlist playlist = resourcePlaylist(context);
        // The arrays count as expandable, yet the built list holds only their four tracks; feed
        // episodes are added by the manager, not here.
        assertTrue(Playlist.isExpandable(context, R.array.Audio332469_track_types, R.array.Audio332469_track_files));
        assertEquals(Arrays.asList("Tone 1", "Tone 2", "Remote tone", "Live stream"), PlaylistManagerTest.titles(playlist));
        assertEquals(AudioItem.Source.ASSET, playlist.getItem(1).source);
        assertTrue(playlist.getItem(2).isCacheable());
        assertTrue(playlist.getItem(3).source.isLiveStream());
        assertEquals("Audio332469", playlist.folder);
        // A non-empty list starts at index 0; the empty list further down starts at -1.
        assertEquals(0, playlist.getCurrentIndex());

        Playlist partial = new Playlist.PlaylistBuilder("plain", null)
            .addTracks(new String[] {"a.wav", "https://host/b.wav"}, null, new String[] {"first"}, null).build();
        assertEquals(AudioItem.Source.ASSET, partial.getItem(0).source);
        assertEquals(AudioItem.Source.URL, partial.getItem(1).source);
        assertEquals("", partial.getItem(1).title);
        assertEquals("", partial.getItem(1).description);
        assertNull(partial.folder);

        // cancel() before addTracks makes build() return null instead of a partial list.
        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("plain", null);
        cancelled.cancel();
        assertNull(cancelled.addTracks(new String[] {"a.wav"}, null, null, null).build());
    }

    @Test
    public void theCursorStaysInsideTheListAndWrapsAtItsEnds() {
        Playlist playlist = resourcePlaylist(context);
        // 3 is the last index: advancing wraps to item 0, and previous() from 0 wraps back to item
        // 3.
        playlist.setCurrentIndex(3);
        assertSame(playlist.getItem(0), playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertSame(playlist.getItem(3), playlist.previous());
        assertEquals(2, playlist.indexOfUrl(playlist.getUrlAt(2)));
        // A new AudioItem with the same URL, title and source is found at 2, so indexOf matches by
        // content rather than identity.
        assertEquals(2, playlist.indexOf(new AudioItem(playlist.getUrlAt(2), "Remote tone", null, AudioItem.Source.URL)));

        // -1 and 4 both lie outside 0..3; after both requests the index still reads 3, and
        // getItem(4) is null.
        playlist.setCurrentIndex(-1);
        playlist.setCurrentIndex(4);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.isCurrentIndex(3));
        assertFalse(playlist.isCurrentIndex(2));
        assertNull(playlist.getItem(4));
        assertEquals(-1, playlist.indexOf(AudioItem.empty()));

        // An empty list has index -1, yet isCurrentIndex(-1) is false and both moves return null.
        Playlist empty = new Playlist.PlaylistBuilder("empty/list", null).build();
        assertEquals(-1, empty.getCurrentIndex());
        assertFalse(empty.isCurrentIndex(-1));
        assertNull(empty.advance(Playlist.AdvanceReason.MANUAL));
        assertNull(empty.previous());
    }

    @Test
    public void shuffleReordersButKeepsTheCurrentTrack() {
        Playlist playlist = resourcePlaylist(context);
        Playlist copy = resourcePlaylist(context);
        // Two builds from the same arrays count as the same list in the same order, but isEqualTo
        // still tells them apart.
        assertTrue(playlist.isSameAs(copy));
        assertFalse(playlist.isEqualTo(copy));
        assertTrue(playlist.hasSameOrder(copy));
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        // A shuffle can give back the same order by chance, so up to 100 tries are made before a
        // change is required.
        for (int i = 0; i < 100 && playlist.hasSameOrder(copy); i++) {
            playlist.shuffle();
        }
        assertFalse(playlist.hasSameOrder(copy));
        // The current item stays current by identity and the set of titles is unchanged, so only
        // the order moves.
        assertSame(current, playlist.getCurrentItem());
        assertEquals(new HashSet<>(PlaylistManagerTest.titles(copy)), new HashSet<>(PlaylistManagerTest.titles(playlist)));
    }

    @Test
    public void theSavedFileGivesBackWhatWasSaved() throws Exception {
        // The constructor takes the path, which becomes the id, and the name; every field set here
        // is checked after the round trip.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio332469/saved", "Saved");
        builder.creator = "Station";
        builder.copyright = "(c)";
        builder.metaDataType = "shoutcast";
        builder.timestamp = 42;
        builder.playbackMode = Playlist.PlaybackMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.addTracks(new String[] {"01.wav", "http://localhost:8765/stream"},
            new String[] {"Tone", "Live"}, new String[] {"", "Radio"}, new String[] {"asset", "stream"}).build();
        saved.setCurrentIndex(1);
        // Player state, artist and year are set after build, so the writer must take them from the
        // playlist itself.
        saved.playerState = AudioService.PlaybackState.Paused;
        saved.getItem(1).artist = "Band";
        saved.getItem(1).year = "2024";
        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(saved);
        writer.write(context, "saved.json");

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.open(context, "saved.json");
        Playlist loaded = reader.readPlaylist(context);
        // These timestamps belong to the file and are separate from the playlist's own timestamp
        // of 42.
        assertEquals(writer.timestamp, reader.timestamp);
        assertEquals(Playlist.PlaylistLoader.LoaderState.DONE, reader.state);
        // The folder is derived from the id on load, and the description, which was never set,
        // reads back as null.
        assertEquals(Arrays.asList("Audio332469/saved", "Saved", "Audio332469", "Station", "(c)", "shoutcast", null),
            Arrays.asList(loaded.id, loaded.name, loaded.folder, loaded.creator, loaded.copyright, loaded.metaDataType,
                loaded.description));
        assertEquals(42, loaded.timestamp);
        assertEquals(Playlist.PlaybackMode.SHUFFLE, loaded.playbackMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, loaded.playerState);
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(loaded.hasSameOrder(saved));
        AudioItem live = loaded.getItem(1);
        // The album, never set, reads back as an empty string, and the "stream" type became the
        // STREAM source.
        assertEquals(Arrays.asList("Radio", "Band", "", "2024", AudioItem.Source.STREAM),
            Arrays.asList(live.description, live.artist, live.album, live.year, live.source));
    }

    @Test
    public void theLoaderFailsOnOtherFilesAndDefaultsUnknownNames() throws Exception {
        // fileFormat 2 is not accepted, so open() alone marks the loader failed.
        write("other.json", "{\"fileFormat\":2,\"timestamp\":1,\"playlist\":{}}");
        Playlist.PlaylistLoader other = new Playlist.PlaylistLoader();
        other.open(context, "other.json");
        assertTrue(other.hasFailed());

        // RANDOM names no PlaybackMode, PLAYING no PlaybackState as written, and FILE no source;
        // the file also gives no current index.
        write("odd.json", "{\"fileFormat\":1,\"timestamp\":1,\"playlist\":{\"playbackMode\":\"RANDOM\","
            + "\"playerState\":\"PLAYING\",\"meta\":{},\"tracks\":[{\"url\":\"http://host/a.wav\",\"source\":\"FILE\"}]}}");
        Playlist.PlaylistLoader odd = new Playlist.PlaylistLoader();
        odd.open(context, "odd.json");
        Playlist playlist = odd.readPlaylist(context);
        // Each unknown value falls back: SEQUENTIAL, Stopped, a source inferred from the http URL,
        // and index 0.
        assertEquals(Playlist.PlaybackMode.SEQUENTIAL, playlist.playbackMode);
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
        assertEquals(AudioItem.Source.URL, playlist.getItem(0).source);
        assertEquals(0, playlist.getCurrentIndex());

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // State set to CANCELLED before open(); open() does not clear it.
        cancelled.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        cancelled.open(context, "odd.json");
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void itemsCompareByTrackAndSurviveAParcel() {
        AudioItem item = new AudioItem("http://localhost:8765/stream", "Live", "Radio", AudioItem.Source.STREAM);
        item.album = "Station";
        // A stream can be shared but not cached.
        assertTrue(item.isShareable());
        assertFalse(item.isCacheable());
        // Two empty items are not the same track, a null item matches nothing, and a different
        // title with the same URL also differs.
        assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
        assertFalse(AudioItem.isSameTrack(null, item));
        assertFalse(item.isSameAs(new AudioItem(item.url, "Other", "Radio", AudioItem.Source.STREAM)));

        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start so the read sees what writeToParcel wrote.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.isSameTrack(item, copy));
        assertEquals(Arrays.asList("Radio", "Station"), Arrays.asList(copy.description, copy.album));
    }

    private void write(String file, String text) throws Exception {
        // Mode 0 is MODE_PRIVATE, so any earlier content is replaced.
        try (FileOutputStream out = context.openFileOutput(file, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
