/*
 * Public methods change the entries in place on the caller's thread and then queue a write of the
 * state file. Each download is a FutureTask queued on the same single worker and kept in downloads
 * until fetch ends. Because there is only one worker thread, downloads, state writes, state-file
 * switches and queued stopSelf calls run strictly in the order they were queued. Cached files live
 * in the audio folder of the cache directory, named by the SHA-1 of their URL.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Downloads remote tracks into the app's cache, one at a time, and keeps a record of its entries
 * in a state file among the app's private files. The screens send it DOWNLOAD and DELETE
 * intents; a bound caller may also use the methods directly, from any thread.
 */
public class AudioCacheService extends Service {
    private static final String PACKAGE = "com.TalriVan.QasidahNasidaRiaLengkap";
    private static final String ACTION_DOWNLOAD = PACKAGE + ".AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = PACKAGE + ".AudioCache.action.DELETE";
    /**
     * Same string as AudioService.EXTRA_FROM_URI, so one key serves the intents of both services.
     */
    private static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";
    /**
     * Loaded first in onCreate; queueLoad can switch to another file later.
     */
    private static final String DEFAULT_STATE_FILE = "AudioCacheService_cache.dat";
    /**
     * Used as both the connect timeout and the read timeout, 10 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final LocalBinder binder = new LocalBinder(this);
    /**
     * Keyed by URL; a ConcurrentHashMap because callers' threads and the worker change it at the
     * same time.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
    /**
     * Holds a URL from download until fetch finishes or cancelDownload removes it; while it is
     * here, download ignores repeat requests for that URL.
     */
    private final Map<String, Future<?>> downloads = new ConcurrentHashMap<String, Future<?>>();
    // Runs the downloads and the state-file I/O in the order they were asked for.
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Read and written only on the worker, inside queueLoad's task, writeState and readState.
     */
    private String stateFile = DEFAULT_STATE_FILE;

    @Override
    public void onCreate() {
        super.onCreate();
        // The load runs on the worker, so until it has run, items holds no entries from the file.
        queueLoad(DEFAULT_STATE_FILE);
    }

    @Override
    public void onDestroy() {
        // Tasks already queued still run after shutdown; no new ones are accepted.
        worker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Stops once the work of this and every earlier command is done; binding keeps it alive. */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent or an unknown action does nothing except queue the stop.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_DOWNLOAD.equals(action)) {
            // redownload is false here, so a completed file already on disk is only played, if
            // asked, and not fetched again.
            download(intent.getStringExtra(EXTRA_FROM_URI), false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        } else if (ACTION_DELETE.equals(action)) {
            deleteFile(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // The stop is queued behind the work this command queued, so the service does not stop
        // before that work is done; if a later command has arrived meanwhile, stopSelf with this
        // older id leaves the service running.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    /**
     * Makes fileName the state file: the entries so far are written to the old one, then those of
     * fileName are read over them. A missing file holds no entries.
     */
    public void queueLoad(final String fileName) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                // Skipping the write when the name is unchanged keeps the first load from onCreate
                // from overwriting the file with the still-empty map before reading it.
                if (!fileName.equals(stateFile)) {
                    writeState();
                }
                stateFile = fileName;
                // Entries that are not in the new file are not removed, so they are carried into
                // it on the next write.
                readState();
            }
        });
    }

    /**
     * Queues the URL unless it is queued already. A completed file is kept unless redownload is
     * set. With autoPlay, AudioService is asked to play the URL once its file is here.
     */
    public void download(final String url, boolean redownload, final boolean autoPlay) {
        // A null or empty URL, or one already in downloads, is ignored, so a repeated request
        // never queues a second fetch.
        if (TextUtils.isEmpty(url) || downloads.containsKey(url)) {
            return;
        }
        // entry creates the record when it is new, so a first download also adds the URL to the
        // cache.
        CacheItem item = entry(url);
        // All three must hold to skip the fetch; for example, a completed entry whose file was
        // cleared from the cache directory is fetched again.
        if (item.completed && !redownload && new File(getPath(url)).exists()) {
            if (autoPlay) {
                play(url);
            }
            return;
        }
        // The entry is marked queued and not completed before the task exists, and its write is
        // queued ahead of the fetch, so the file says QUEUED while the task waits.
        item.completed = false;
        item.state = CacheItem.CacheState.QUEUED;
        saveState();
        // A FutureTask lets cancelDownload drop the task before it starts or interrupt it while it
        // copies.
        FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
            @Override
            public void run() {
                fetch(url, autoPlay);
            }
        }, null);
        // The task is put in downloads before it is executed, so the remove at the end of fetch
        // can never run before this put.
        downloads.put(url, task);
        worker.execute(task);
    }

    /** Takes the URL off the queue, or aborts its transfer, and marks it not downloaded. */
    public void cancelDownload(String url) {
        // A null URL skips the lookup, because ConcurrentHashMap does not accept null keys.
        Future<?> task = url == null ? null : downloads.remove(url);
        if (task != null) {
            // cancel(true) keeps a queued task from running and interrupts the worker if fetch is
            // underway; copy notices the interrupt between reads.
            task.cancel(true);
        }
        CacheItem item = getItem(url);
        // The entry is kept and marked STOPPED; only deleteFile forgets a URL.
        if (item != null) {
            item.completed = false;
            item.state = CacheItem.CacheState.STOPPED;
            saveState();
        }
    }

    /**
     * Only an existing entry changes; an unknown URL is ignored, unlike setCompleted and
     * setStatus, which create the entry.
     */
    public void setItemIndex(String url, int index) {
        CacheItem item = getItem(url);
        if (item != null) {
            item.index = index;
            saveState();
        }
    }

    /**
     * For a cache entry, or any name with a '/', deletes the cached file and forgets the entry,
     * returning whether a file was deleted. Other names are the app's private files, as for any
     * Context.
     */
    @Override
    public boolean deleteFile(String url) {
        // A name without '/' and without an entry goes to Context.deleteFile; any name containing
        // '/' is handled here even if it was never cached.
        if (!contains(url) && (url == null || url.indexOf('/') < 0)) {
            return super.deleteFile(url);
        }
        // Forgotten first, so the cancel has no entry to mark and the state is written once.
        items.remove(url);
        cancelDownload(url);
        String path = getPath(url);
        // The partial file of an interrupted transfer is removed too; the result of that delete is
        // ignored.
        new File(path + ".part").delete();
        // Only deleting the completed file decides the return value.
        boolean deleted = new File(path).delete();
        saveState();
        return deleted;
    }

    public boolean contains(String url) {
        return getItem(url) != null;
    }

    public CacheItem getItem(String url) {
        // The null check is needed because ConcurrentHashMap.get does not accept a null key.
        return url == null ? null : items.get(url);
    }

    /** Where the URL's file is or would be: its SHA-1 and the extension of its path. */
    public String getPath(String url) {
        // MimeTypeMap takes the extension from the end of the URL, for example "mp3", and returns
        // an empty string when there is none, in which case the name gets no dot.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        try {
            // %040x pads the 160-bit digest to 40 hex digits and keeps the leading zeros that
            // plain hex conversion would drop; a digest starting with byte 0x0a gives a name
            // starting "0a". Signum 1 keeps the number positive.
            String name = String.format("%040x", new BigInteger(1,
                MessageDigest.getInstance("SHA-1").digest(url.getBytes(StandardCharsets.UTF_8))));
            return new File(new File(getCacheDir(), "audio"), name + (extension.isEmpty() ? "" : "." + extension))
                .getAbsolutePath();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-1, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public void setCompleted(String url, boolean completed) {
        entry(url).completed = completed;
        saveState();
    }

    public void setStatus(String url, CacheItem.CacheState state) {
        entry(url).state = state;
        saveState();
    }

    /** Copies in to out, stopping with an InterruptedIOException when the thread is interrupted. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads go through an 8 KB buffer; the interrupt is checked only after a read returns, so
        // a blocked read runs until data arrives or the read timeout ends it.
        byte[] buffer = new byte[8192];
        for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
            // Thread.interrupted also clears the flag, so the exception is what carries the cancel
            // out.
            if (Thread.interrupted()) {
                throw new InterruptedIOException();
            }
            out.write(buffer, 0, count);
        }
    }

    private CacheItem entry(String url) {
        // putIfAbsent followed by get means two threads asking at once share one CacheItem; the
        // extra instance is dropped when one already exists.
        items.putIfAbsent(url, new CacheItem());
        return items.get(url);
    }

    /** Runs on the worker: the file arrives as .part and is renamed when complete. */
    private void fetch(String url, boolean autoPlay) {
        // Both paths come from getPath, so deleteFile finds the same .part file and final file.
        File file = new File(getPath(url));
        File part = new File(file.getPath() + ".part");
        boolean done = false;
        try {
            // mkdirs creates the audio folder the first time; if it fails, opening the output
            // fails with an IOException.
            file.getParentFile().mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // Any status other than 200, for example 206 or 404, goes down the IOException
                // path and ends with the .part file deleted.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                // Data goes to the .part file, so an incomplete transfer never carries the final
                // name that download checks for.
                OutputStream out = new FileOutputStream(part);
                try {
                    copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                // disconnect runs even when the copy throws.
                connection.disconnect();
            }
            // Only a successful rename counts as done; a failed rename leaves done false and the
            // .part file is deleted.
            done = part.renameTo(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!done) {
            part.delete();
        }
        // The URL leaves downloads only once the outcome is known.
        downloads.remove(url);
        // getItem is used rather than entry, so an entry that deleteFile forgot meanwhile is not
        // created again.
        CacheItem item = getItem(url);
        if (item != null) {
            item.completed = done;
            item.state = CacheItem.CacheState.STOPPED;
            // Called directly because fetch already runs on the worker, so the write happens
            // before the next queued task.
            writeState();
        }
        // A failed or cancelled transfer never starts playback.
        if (done && autoPlay) {
            play(url);
        }
    }

    private void play(String url) {
        // AudioService looks the URL up in its current playlist and ignores it if the URL is not
        // there.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
            .putExtra(AudioService.EXTRA_FROM_URI, url));
    }

    private void saveState() {
        // The write is queued so callers on any thread never touch the file; each write takes its
        // snapshot when it runs, so several queued writes all store the latest entries.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                writeState();
            }
        });
    }

    /** Runs on the worker: the entry count, then url, completed, state and index of each. */
    private void writeState() {
        // The copy gives a fixed count and entry set while other threads add or remove entries.
        Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        try {
            // openFileOutput replaces the file's contents, and MODE_PRIVATE keeps the file to this
            // app.
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(stateFile, MODE_PRIVATE)));
            try {
                out.writeInt(snapshot.size());
                for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(entry.getValue().completed);
                    // The state is stored by enum name, so readState can only load names that
                    // still exist in CacheState.
                    out.writeUTF(entry.getValue().state.name());
                    out.writeInt(entry.getValue().index);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Runs on the worker. */
    private void readState() {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(stateFile)));
            try {
                // Fields are read in the order writeState wrote them; a count of 0 or less reads
                // nothing more.
                for (int count = in.readInt(); count > 0; count--) {
                    String url = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.completed = in.readBoolean();
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.index = in.readInt();
                    // put replaces an in-memory entry with the same URL, and entries already read
                    // stay in place if a later one fails to parse.
                    items.put(url, item);
                }
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            // No state yet.
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
