/*
 * Runs StreamStatusTask, AssetInfoTask and FileInfoTask against LocalServer and shadowed
 * MediaMetadataRetriever data, collecting every callback into the shared list heard. Each task
 * runs off the main thread, so each test waits with Await until heard reaches an expected size,
 * which also idles the main looper where results land. The tests cover the status-line parse, the
 * error codes sent before the empty status, tag reading for an asset and a URL, and the form each
 * listener interface receives.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The track info tasks read a stream's status page and a file's tags, and tell each screen's callback. */
@RunWith(RobolectricTestRunner.class)
public class InfoLoadTaskTest {
    /**
     * The status task fetches /7.html on this host, so LocalServer serves that path rather than
     * /stream.
     */
    private static final String STREAM = "http://localhost:8765/stream";
    private static final String REMOTE = "http://localhost:8765/files/remote.wav";

    /**
     * Every callback appends here in arrival order; tests index into it, so each wait must reach
     * its exact count before the next task runs.
     */
    private final List<Object> heard = new ArrayList<>();
    private LocalServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void statusTaskReadsTheStatusLineOfTheStreamsServer() throws Exception {
        // Six numbers and then a title that itself holds commas; everything after the sixth comma
        // is kept as the title.
        server = new LocalServer()
            .serve("/7.html", 200, "<html><body>3,1,5,32,4,128,Song, with, commas</body></html>");

        StreamStatus info = (StreamStatus) statusOf(STREAM).get(0);

        assertEquals(Arrays.asList(3, 1, 5, 32, 4, 128), Arrays.asList(info.currentListeners, info.online,
            info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Song, with, commas", info.getSongTitle());
    }

    @Test
    public void statusTaskReportsEachFailureWithItsUrlThenTheEmptyStatus() throws Exception {
        server = new LocalServer().serve("/7.html", 200, "<html><body>Stream is up</body></html>");
        // A page with no numbers gives -1, a 404 gives -3, and no server at all gives -2; each
        // comes with the URL and is followed by StreamStatus.empty().
        assertEquals(Arrays.asList(STREAM, -1, StreamStatus.empty()), statusOf(STREAM));
        server.close();

        server = new LocalServer().serve("/7.html", 404, "Not found");
        assertEquals(Arrays.asList(STREAM, -3, StreamStatus.empty()), statusOf(STREAM));
        server.close();
        // Nulled so that stopServer does not close it again; the next call then finds nothing
        // listening on the port.
        server = null;

        assertEquals(Arrays.asList(STREAM, -2, StreamStatus.empty()), statusOf(STREAM));
    }

    @Test
    public void tagTasksReadArtistAlbumAndYear() throws Exception {
        // The shadow retriever looks up metadata by descriptor, offset and length, so the task
        // must read the asset with these same three values.
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio332469/01.wav");
        DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nasida Ria");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Qasidah");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1982");
        DataSource remote = DataSource.toDataSource(REMOTE, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
        // The URL has an album artist instead of an artist, no album, and a full date instead of a
        // year; the expected tags take the album artist, leave the album empty and cut the date to
        // its first four digits, 2019.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_DATE, "20190501T000000");

        // Each wait ends before the next task runs, so heard.get(0) is the asset's tags and get(1)
        // the URL's.
        new AssetInfoTask(metadataRecorder()).execute(fd);
        Await.until(() -> heard.size() == 1);
        new FileInfoTask(metadataRecorder()).execute(REMOTE);
        Await.until(() -> heard.size() == 2);

        assertEquals(Arrays.asList("Nasida Ria", "Qasidah", "1982"), tags(heard.get(0)));
        assertEquals(Arrays.asList("Band", "", "2019"), tags(heard.get(1)));
        assertFalse("the task closes the asset", fd.getParcelFileDescriptor().getFileDescriptor().valid());
    }

    @Test
    public void tagTasksReportAFileTheyCannotRead() throws Exception {
        // The registered exception makes the retriever fail for this URL; a MetadataCallback then
        // hears null.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
            new IllegalArgumentException("not audio"));
        new FileInfoTask(metadataRecorder()).execute(REMOTE);
        Await.until(() -> heard.size() == 1);
        assertNull(heard.get(0));

        // Through InfoLoadWork the same failure arrives as an IOException wrapping the
        // IllegalArgumentException.
        new FileInfoTask(new InfoLoadWork() {
            @Override
            public void onLoadSucceeded(StreamStatus info) {
                heard.add(info);
            }

            @Override
            public void onLoadFailedIo(IOException e) {
                heard.add(e);
            }
        }).execute(REMOTE);
        Await.until(() -> heard.size() == 2);
        assertTrue(((IOException) heard.get(1)).getCause() instanceof IllegalArgumentException);
    }

    @Test
    public void eachKindOfCallbackHearsInItsOwnForm() throws Exception {
        String page = "<html><body>1,1,1,32,1,64,evening</body></html>";
        server = new LocalServer().serve("/7.html", 200, page);
        List<String> failedUrls = new ArrayList<>();
        // One recorder for both runs, so adding the URL to failedUrls below changes what
        // isNewContent answers on the second run.
        BadHtmlCallbacks callbacks = pageRecorder(failedUrls);
        new StreamStatusTask(callbacks).execute(STREAM);
        Await.until(() -> heard.size() == 2);
        // A new URL hears the full page first and the parsed song title second.
        assertEquals(Arrays.asList(page, "evening"), heard);

        failedUrls.add(STREAM);
        new StreamStatusTask(callbacks).execute(STREAM);
        Await.until(() -> heard.size() == 3);
        // Only one entry is added this time, and it is empty.
        assertEquals("a URL that failed before is not fetched again", "", heard.get(2));

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
            MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nasida Ria");
        // The cast makes the method reference an InfoLoadListener; that form hears an AudioItem
        // holding the url, the artist, and empty album and year.
        new FileInfoTask((InfoLoadListener) heard::add).execute(REMOTE);
        Await.until(() -> heard.size() == 4);
        AudioItem item = (AudioItem) heard.get(3);
        assertEquals(Arrays.asList(REMOTE, "Nasida Ria", "", ""),
            Arrays.asList(item.url, item.artist, item.album, item.year));
    }

    @Test
    public void cancelStopsTheTask() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        // The handler holds its answer until the latch opens, so cancel(true) surely comes while
        // the request is still open.
        server = new LocalServer().serve("/7.html", exchange -> {
            try {
                cancelled.await();
                byte[] body = "1,1,1,32,1,64,evening".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        StreamStatusTask task = new StreamStatusTask(pageRecorder(new ArrayList<String>()));
        task.execute(STREAM);
        task.cancel(true);
        cancelled.countDown();
        Await.until(() -> !heard.isEmpty());
        // The extra sleep and idle give any late page or title time to arrive, so a lone
        // "cancelled" shows nothing else was delivered.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("cancelled"), heard);
    }

    /** Runs the status task for url and returns what its helper's listener heard. */
    private List<Object> statusOf(String url) throws InterruptedException {
        // Cleared on each call, so one test can make several calls in a row.
        heard.clear();
        new StreamStatusTask(new StreamStatusTask.DownloadListener() {
            @Override
            public void onTrackInfo(StreamStatus info) {
                heard.add(info);
            }

            @Override
            public void onError(String badUrl, int code) {
                heard.add(badUrl);
                heard.add(code);
            }
        }).execute(url);
        // Stops when the last entry is a StreamStatus, which covers success and failure alike, as
        // every error ends with the empty status.
        Await.until(() -> !heard.isEmpty() && heard.get(heard.size() - 1) instanceof StreamStatus);
        return heard;
    }

    /** Hears the page, the song title and a cancel; a URL in failedUrls is not new. */
    private BadHtmlCallbacks pageRecorder(List<String> failedUrls) {
        return new BadHtmlCallbacks() {
            @Override
            public boolean isNewContent(String url) {
                return !failedUrls.contains(url);
            }

            @Override
            public void onHavePage(String url, String page) {
                heard.add(page);
            }

            @Override
            public void onCancelled() {
                heard.add("cancelled");
            }

            @Override
            public void onHaveContent(String url, StreamStatus info) {
                heard.add(info.getSongTitle());
            }
        };
    }

    /**
     * MetadataCallback as a method reference: the tags, or null on failure, go straight into
     * heard.
     */
    private MetadataCallback metadataRecorder() {
        return heard::add;
    }

    /**
     * Reads the three tag fields of a TrackInfo; a value of any other type fails the cast.
     */
    private static List<String> tags(Object info) {
        TrackInfo tags = (TrackInfo) info;
        return Arrays.asList(tags.artist, tags.album, tags.year);
    }
}
