/*
 * Runs AudioCacheService directly by calling onStartCommand with DOWNLOAD, DELETE or null intents.
 * Each test waits until the service stops itself, which marks the end of its queued work.
 * Downloads come from a LocalServer on port 8765 that answers one path with bytes and another with
 * 404. The second test uses two instances in a row and checks that entries set on the first are
 * read back by a fresh second one.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The cache service downloads what the screens ask for, deletes it, and remembers its entries. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PACKAGE = "com.TalriVan.QasidahNasidaRiaLengkap";
    private static final String REMOTE = "http://localhost:8765/files/remote.wav";
    private static final String MISSING = "http://localhost:8765/files/missing.wav";

    private LocalServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void downloadStoresTheFileAndDeleteRemovesIt() throws Exception {
        // One server serves both paths; missing.wav answers 404 with an empty body.
        server = new LocalServer().serve("/files/remote.wav", 200, "RIFF tone").serve("/files/missing.wav", 404, "");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

        // Both downloads are queued before waiting; Await polls isStoppedBySelf while idling the
        // main looper, so it turns true only once the service has called stopSelf.
        service.onStartCommand(command("DOWNLOAD", REMOTE), 0, 1);
        service.onStartCommand(command("DOWNLOAD", MISSING), 0, 2);
        Await.until(() -> shadowOf(service).isStoppedBySelf());

        assertTrue(service.getItem(REMOTE).completed);
        assertEquals(CacheItem.CacheState.STOPPED, service.getItem(REMOTE).state);
        assertArrayEquals("RIFF tone".getBytes(), Files.readAllBytes(new File(service.getPath(REMOTE)).toPath()));
        assertFalse("a failed download is not completed", service.getItem(MISSING).completed);
        // A 404 leaves neither the target file nor its .part file behind.
        assertFalse(new File(service.getPath(MISSING)).exists());
        assertFalse(new File(service.getPath(MISSING) + ".part").exists());

        // The asserts follow with no wait, so the file and entry are already gone when
        // onStartCommand returns.
        service.onStartCommand(command("DELETE", REMOTE), 0, 3);

        assertFalse(new File(service.getPath(REMOTE)).exists());
        assertFalse(service.contains(REMOTE));
    }

    @Test
    public void stateFileGivesBackItsEntries() throws Exception {
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        // These entries are made without any download; the null intent then starts the service
        // with no action to carry out.
        first.setCompleted(REMOTE, true);
        first.setStatus(MISSING, CacheItem.CacheState.QUEUED);
        first.onStartCommand(null, 0, 1);
        Await.until(() -> shadowOf(first).isStoppedBySelf());

        // A fresh instance knows only what it reads back: MISSING keeps QUEUED and completed
        // false.
        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.onStartCommand(null, 0, 1);
        Await.until(() -> shadowOf(second).isStoppedBySelf());

        assertTrue(second.getItem(REMOTE).completed);
        assertEquals(CacheItem.CacheState.QUEUED, second.getItem(MISSING).state);
        assertFalse(second.getItem(MISSING).completed);
    }

    /**
     * The action and the extra key are both built on the package name, e.g.
     * com.TalriVan.QasidahNasidaRiaLengkap.AudioCache.action.DOWNLOAD.
     */
    private static Intent command(String action, String url) {
        return new Intent(PACKAGE + ".AudioCache.action." + action).putExtra(PACKAGE + ".extra.FROM_URI", url);
    }
}
