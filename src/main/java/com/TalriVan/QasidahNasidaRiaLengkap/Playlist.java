/*
 * Keeps tracks in an ArrayList with a cursor that is always -1 or a valid index, moved by
 * setCurrentIndex, previous, advance and shuffle. PlaylistBuilder turns a screen's parallel string
 * arrays into tracks, fetching RSS feeds for podcast entries when asked, and build() copies them
 * into a new Playlist. PlaylistLoader saves a Playlist as a JSON document in the app's private
 * files and reads it back in two steps: open() for the header and timestamp, then readPlaylist()
 * for the content. Both helpers keep volatile flags, so another thread can cancel them.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a cursor on the current one. Screens build it from their track
 * arrays; the playlist managers expand podcast entries into episodes, save it and load it again.
 * It is shared by a screen and AudioService, so index and mode changes are seen by both.
 */
public class Playlist {

    public enum PlaybackMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum BuildMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * Compared by isSameAs and split by folderOf; the builder sets it from its path.
     */
    public String id;
    public String name;
    public String folder;
    public String creator, description, annotation, image, info, category, extras, version, copyright, baseUrl,
        trackMetaDataUrl, streamType, metaDataType;
    public long timestamp;
    public Playlist.PlaybackMode playbackMode = PlaybackMode.SEQUENTIAL;
    public Playlist.RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved and restored by PlaylistLoader by its enum name; an unknown name reads back as
     * Stopped.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Either -1 or a valid index into items: every method that sets it checks the range or derives
     * it from the size.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** True when some track of the arrays is a podcast feed, which only expanding can fill in. */
    public static boolean isExpandable(Context context, int trackTypesArrayId, int trackFilesArrayId) {
        String[] types = context.getResources().getStringArray(trackTypesArrayId);
        String[] files = context.getResources().getStringArray(trackFilesArrayId);
        // Stops at the shorter array; files only bounds the loop.
        for (int i = 0; i < files.length && i < types.length; i++) {
            // Matched ignoring case and surrounding spaces, which is how addEntries also
            // recognises podcast entries.
            if ("podcast".equalsIgnoreCase(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /** The comparisons below are computed when asked, so no cached result is kept to drop. */
    public static void clearComparisonCache() {
    }

    public int size() {
        return items.size();
    }

    /** The same list: the same id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids are never the same, even when both ids are null.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // getItem cannot return null here, since both lists have the same size and i stays
            // below it.
            if (!getItem(i).isSameAs(other.getItem(i))) {
                return false;
            }
        }
        return true;
    }

    /** The current index, or -1 when there is no current track. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index that is not valid leaves the current index unchanged. */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The index >= 0 test keeps -1 from matching when there is no current track.
        return index >= 0 && index == currentIndex;
    }

    /** The track at the index, or null for an index that is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUrlAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    public int indexOf(AudioItem item) {
        // A null item ends the loop at once and gives -1.
        for (int i = 0; item != null && i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; url != null && i < items.size(); i++) {
            if (url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /** Reorders the tracks at random. The current track stays current at its new index. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            // The current track is looked up again after the reorder, so currentIndex follows it;
            // with no current track it stays -1.
            currentIndex = items.indexOf(current);
        }
    }

    /** Moves back one track, from the first to the last, and from none to the first. */
    public AudioItem previous() {
        if (items.isEmpty()) {
            return null;
        }
        // Example with 3 tracks: index 0 becomes 2, index 2 becomes 1, and -1 becomes 0.
        currentIndex = currentIndex < 0 ? 0 : (currentIndex == 0 ? items.size() : currentIndex) - 1;
        return getCurrentItem();
    }

    /** Moves on one track, from the last to the first, and from none to the first. */
    public AudioItem advance(Playlist.AdvanceReason reason) {
        if (items.isEmpty()) {
            return null;
        }
        // Example with 3 tracks: index 2 wraps to 0, and -1 becomes 0.
        currentIndex = (currentIndex + 1) % items.size();
        return getCurrentItem();
    }

    /**
     * Builds a playlist from the four parallel track arrays (files, titles, descriptions, types).
     * fromResources skips podcast entries; addTracks, run on a manager's worker thread, replaces
     * each by the episodes of its RSS feed. cancel() may come from another thread.
     */
    public static class PlaylistBuilder {
        /**
         * Becomes the built playlist's id, and its directory becomes the folder.
         */
        public String path;
        public Playlist.BuildMode buildMode;
        public Playlist.PlaybackMode playbackMode;
        public Playlist.RepeatMode repeatMode;
        public String ownerClass;
        public String creator, description, annotation, image, info, category, extras, version, copyright, baseUrl,
            trackMetaDataUrl, streamType, metaDataType;
        public long timestamp;

        /**
         * Applied separately to connecting and to reading each feed.
         */
        private static final int TIMEOUT_MILLIS = 15000;

        /**
         * Every fromResources or addTracks call appends here; build copies the list into the
         * playlist.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private String name;
        /**
         * Set by the first addEntries call and never cleared, so isPending turns false for good.
         */
        private volatile boolean started;
        /**
         * True only while addEntries runs; cleared in its finally block even when it throws.
         */
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by the first feed that cannot be read; it ends the entry loop and makes build return
         * null.
         */
        private volatile boolean failed;

        /**
         * path and name stay null, so build gives a playlist with null id, name and folder unless
         * path is set afterwards.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesArrayId, int titlesArrayId,
                                             int descriptionsArrayId, int trackTypesArrayId) {
            Resources resources = context.getResources();
            addEntries(resources.getStringArray(filesArrayId), resources.getStringArray(titlesArrayId),
                resources.getStringArray(descriptionsArrayId), resources.getStringArray(trackTypesArrayId), false);
            return this;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            addEntries(files, titles, descriptions, trackTypes, true);
            return this;
        }

        /**
         * Null when cancelled or when a feed could not be read; otherwise a playlist whose id is
         * the path and whose asset folder is the path's directory. A list without tracks is
         * still returned.
         */
        public Playlist build() {
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = name;
            playlist.folder = folderOf(path);
            playlist.creator = creator;
            playlist.description = description;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.info = info;
            playlist.category = category;
            playlist.extras = extras;
            playlist.version = version;
            playlist.copyright = copyright;
            playlist.baseUrl = baseUrl;
            playlist.trackMetaDataUrl = trackMetaDataUrl;
            playlist.streamType = streamType;
            playlist.metaDataType = metaDataType;
            playlist.timestamp = timestamp;
            if (playbackMode != null) {
                playlist.playbackMode = playbackMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.items.addAll(items);
            // The first track is current, or none when the list is empty.
            playlist.currentIndex = items.isEmpty() ? -1 : 0;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        private void addEntries(String[] files, String[] titles, String[] descriptions, String[] types,
                                boolean expand) {
            started = true;
            running = true;
            try {
                // The loop ends early on cancel or on the first feed failure; tracks added so far
                // stay, but build then returns null.
                for (int i = 0; files != null && i < files.length && !cancelled && !failed; i++) {
                    // entry gives "" for a missing type, which matches no known type, so such a
                    // track gets a null source.
                    String type = entry(types, i).trim().toLowerCase(Locale.US);
                    if (!"podcast".equals(type)) {
                        // "asset", "url" and "stream" map to their Source; any other non-podcast
                        // type gives null.
                        items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i),
                            "asset".equals(type) ? AudioItem.Source.ASSET : "url".equals(type) ? AudioItem.Source.URL
                                : "stream".equals(type) ? AudioItem.Source.STREAM : null));
                    } else if (expand) {
                        try {
                            readFeed(files[i]);
                        } catch (IOException | XmlPullParserException e) {
                            e.printStackTrace();
                            // The exception is only printed; the flag is what build checks.
                            failed = true;
                        }
                    }
                }
            } finally {
                running = false;
            }
        }

        /** Adds one remote track for each item of the feed that has an enclosure, in feed order. */
        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                // A code other than 200 becomes an IOException, which addEntries turns into
                // failed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(connection.getInputStream(), null);
                String title = null, description = null, enclosure = null;
                boolean inItem = false;
                // A cancel stops parsing between events; episodes already added stay, but build
                // returns null.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    // getName is null for text events, so those match no branch and are skipped.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG && "item".equals(tag)) {
                        inItem = true;
                        // Cleared at each item so a field from the previous item is never carried
                        // over.
                        title = description = enclosure = null;
                    } else if (event == XmlPullParser.START_TAG && inItem && "title".equals(tag)) {
                        // Only titles inside an item count, so the channel's own title is ignored;
                        // nextText moves to the matching end tag.
                        title = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "description".equals(tag)) {
                        description = parser.nextText();
                    } else if (event == XmlPullParser.START_TAG && inItem && "enclosure".equals(tag)) {
                        // An enclosure without a url attribute leaves this null, and the item is
                        // then skipped.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // Items without an enclosure add nothing; the others keep feed order.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, title, description, AudioItem.Source.URL));
                        }
                    }
                }
            } finally {
                // Runs on success, on an HTTP error and on a parse failure alike.
                connection.disconnect();
            }
        }

        private static String entry(String[] array, int index) {
            // A null array, an index past its end and a null element all give "".
            return array != null && index < array.length && array[index] != null ? array[index] : "";
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's private files. The managers read
     * the header with open() first, to judge its age, and then the playlist with readPlaylist().
     * A manager may set state to CANCELLED from another thread; the loader never overwrites it.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Written by write and required by open; a file with another value, or none, marks the
         * loader failed.
         */
        private static final int FILE_FORMAT = 1;

        /**
         * Volatile so a cancel set on another thread is seen between reads; setState never
         * replaces CANCELLED.
         */
        public volatile Playlist.PlaylistLoader.LoaderState state = LoaderState.PENDING;
        /**
         * After open, the time stored in the file; after write, the time it was written.
         */
        public long timestamp;

        /**
         * Used only by write; null for a loader made with the no-argument constructor.
         */
        private final Playlist playlist;
        /**
         * Set only by a successful open, and required by readPlaylist.
         */
        private JSONObject opened;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp. A missing file throws FileNotFoundException, text that
         * is not JSON an IOException; JSON that is not a playlist file marks the loader failed.
         */
        public void open(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            String text;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops reading at the next 8192-byte chunk.
                for (int count = in.read(buffer); count != -1 && !isCancelled(); count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                // Decoded as UTF-8, the encoding write uses.
                text = bytes.toString("UTF-8");
            } finally {
                in.close();
            }
            if (isCancelled()) {
                // A cancelled open parses nothing, so opened stays null and readPlaylist would
                // throw.
                return;
            }
            try {
                JSONObject root = new JSONObject(text);
                // Example: a file without fileFormat reads as 0 through optInt, which is not 1, so
                // the loader fails without throwing; callers must check hasFailed.
                if (root.optInt("fileFormat") != FILE_FORMAT || !root.has("timestamp") || !root.has("playlist")) {
                    setState(LoaderState.FAILED);
                    return;
                }
                timestamp = root.getLong("timestamp");
                opened = root.getJSONObject("playlist");
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** The playlist of the opened file. Unknown mode names fall back to the defaults. */
        public Playlist readPlaylist(Context context) throws IOException {
            // open must have succeeded first.
            if (opened == null) {
                throw new IOException("No playlist file is open");
            }
            try {
                Playlist result = new Playlist();
                result.id = string(opened, "id");
                result.name = string(opened, "name");
                // An old file without folder derives it from the id, e.g. "a/b/c" gives "a/b".
                result.folder = opened.has("folder") ? opened.getString("folder") : folderOf(result.id);
                result.playbackMode = named(PlaybackMode.class, string(opened, "playbackMode"), PlaybackMode.SEQUENTIAL);
                result.repeatMode = named(RepeatMode.class, string(opened, "repeatMode"), RepeatMode.OFF);
                result.playerState = named(AudioService.PlaybackState.class, string(opened, "playerState"),
                    AudioService.PlaybackState.Stopped);
                // meta and tracks are required; a missing one throws JSONException, reported as an
                // IOException with the loader failed.
                JSONObject meta = opened.getJSONObject("meta");
                result.creator = string(meta, "creator");
                result.description = string(meta, "description");
                result.annotation = string(meta, "annotation");
                result.image = string(meta, "image");
                result.info = string(meta, "info");
                result.category = string(meta, "category");
                result.extras = string(meta, "extras");
                result.version = string(meta, "version");
                result.copyright = string(meta, "copyright");
                result.baseUrl = string(meta, "baseUrl");
                result.trackMetaDataUrl = string(meta, "trackMetaDataUrl");
                result.streamType = string(meta, "streamType");
                result.metaDataType = string(meta, "metaDataType");
                // 0 when meta has no timestamp.
                result.timestamp = meta.optLong("timestamp");
                JSONArray tracks = opened.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "url"), string(track, "title"),
                        string(track, "description"), named(AudioItem.Source.class, string(track, "source"), null));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    result.items.add(item);
                }
                int index = opened.optInt("currentIndex", -1);
                // Example: a saved index 5 with 3 tracks becomes 0; with no tracks it becomes -1,
                // keeping the cursor rule.
                result.currentIndex = result.isValidIndex(index) ? index : (result.size() > 0 ? 0 : -1);
                // Leaves CANCELLED in place when a cancel arrived meanwhile.
                setState(LoaderState.DONE);
                return result;
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to write");
            }
            setState(LoaderState.RUNNING);
            // Read once, so the file header and the loader's timestamp hold the same value.
            long now = System.currentTimeMillis();
            String text;
            try {
                // putOpt skips null values, so absent keys read back as null through string().
                JSONObject meta = new JSONObject()
                    .putOpt("creator", playlist.creator).putOpt("description", playlist.description)
                    .putOpt("annotation", playlist.annotation).putOpt("image", playlist.image)
                    .putOpt("info", playlist.info).putOpt("category", playlist.category)
                    .putOpt("extras", playlist.extras).putOpt("version", playlist.version)
                    .putOpt("copyright", playlist.copyright).putOpt("baseUrl", playlist.baseUrl)
                    .putOpt("trackMetaDataUrl", playlist.trackMetaDataUrl).putOpt("streamType", playlist.streamType)
                    .putOpt("metaDataType", playlist.metaDataType).put("timestamp", playlist.timestamp);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().putOpt("url", item.url).putOpt("source", item.source.name())
                        .putOpt("title", item.title).putOpt("description", item.description)
                        .putOpt("artist", item.artist).putOpt("album", item.album).putOpt("year", item.year));
                }
                JSONObject saved = new JSONObject()
                    .putOpt("id", playlist.id).putOpt("name", playlist.name).putOpt("folder", playlist.folder)
                    .putOpt("playbackMode", nameOf(playlist.playbackMode)).putOpt("repeatMode", nameOf(playlist.repeatMode))
                    .putOpt("playerState", nameOf(playlist.playerState)).put("currentIndex", playlist.currentIndex)
                    .put("meta", meta).put("tracks", tracks);
                // The header carries exactly the three keys open checks for.
                text = new JSONObject().put("fileFormat", FILE_FORMAT).put("timestamp", now)
                    .put("playlist", saved).toString();
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Updated only once the bytes are written; a write error leaves the old value.
            timestamp = now;
            setState(LoaderState.DONE);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private void setState(LoaderState newState) {
            // CANCELLED is final: later calls leave it unchanged.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /** A key that is absent stands for null, which optString would turn into "". */
        private static String string(JSONObject object, String key) throws JSONException {
            return object.has(key) ? object.getString(key) : null;
        }

        private static String nameOf(Enum<?> value) {
            return value == null ? null : value.name();
        }

        private static <E extends Enum<E>> E named(Class<E> type, String name, E fallback) {
            try {
                // A null name gives the fallback; an unknown one makes valueOf throw
                // IllegalArgumentException, which also gives the fallback.
                return name == null ? fallback : Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {
                return fallback;
            }
        }
    }

    /** The asset folder is the id's directory, e.g. "Audio332469" for "Audio332469/playlist_1". */
    private static String folderOf(String id) {
        // An id without a slash, or a null id, gives a null folder.
        return id == null || id.lastIndexOf('/') < 0 ? null : id.substring(0, id.lastIndexOf('/'));
    }
}
