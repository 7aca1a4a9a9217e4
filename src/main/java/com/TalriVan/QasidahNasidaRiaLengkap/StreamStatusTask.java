/*
 * Runs as an InfoLoadTask. doInBackground builds the status page's address from the stream URL,
 * downloads at most MAX_CHARS of it, strips the HTML and parses the line. onPostExecute then hands
 * the result to deliverStatus. Each failure returns null and sets errorCode, and a network failure
 * also sets error.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import android.net.Uri;
import android.text.Html;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status: the SHOUTcast page 7.html of the stream's server, a line
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * It fails with -1 when the page is no status line, -2 when the server cannot be reached and -3
 * when it answers with another code than 200.
 */
public class StreamStatusTask extends InfoLoadTask<String, StreamStatus> {

    /** The helpers' callback: a failure is followed by the empty status. */
    public interface DownloadListener {
        void onTrackInfo(StreamStatus info);
        void onError(String url, int code);
    }

    /** Audio332471's callback: -1 and -3 give the URL that failed, -2 the empty status. */
    public interface Listener {
        void onLoadComplete(StreamStatus info);
        void onLoadError(String badUrl);
    }

    private static final int TIMEOUT_MILLIS = 10000;
    /** A server that sends audio instead of the page cannot hold the task longer than this. */
    private static final int MAX_CHARS = 8192;
    private static final Pattern CHARSET = Pattern.compile("(?i)charset=\"?([^\";\\s]+)");

    public StreamStatusTask(Object listener) {
        super(listener);
    }

    @Override
    protected StreamStatus doInBackground(String... urls) {
        url = urls[0];
        // The query only compares the URL with the one that failed last, so it may run here.
        if (listener instanceof BadHtmlCallbacks && !((BadHtmlCallbacks) listener).isNewContent(url)) {
            // When the listener says the URL is not new, no request is made. The empty status is
            // returned rather than null, so this does not count as a failure.
            return StreamStatus.empty();
        }
        Uri uri = Uri.parse(url);
        // Only http and https have a status page; anything else, such as a file or rtsp URL,
        // counts as a bad page.
        if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
            errorCode = ERROR_BAD_PAGE;
            return null;
        }
        String address = uri.getPath() != null && uri.getPath().endsWith("7.html") ? url
            : uri.getScheme() + "://" + uri.getEncodedAuthority() + "/7.html";
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // A SHOUTcast server sends the page only to browsers, and the audio to anything else.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                // String.valueOf turns a missing content type into "null", which has no charset.
                // "text/html; charset=utf-8" gives "utf-8", and no match falls back to ISO-8859-1.
                // An unknown charset name throws UnsupportedEncodingException, which is an
                // IOException, so it counts as a network error.
                Matcher charset = CHARSET.matcher(String.valueOf(connection.getContentType()));
                StringBuilder body = new StringBuilder();
                try (Reader reader = new InputStreamReader(connection.getInputStream(),
                        charset.find() ? charset.group(1) : "ISO-8859-1")) {
                    char[] buffer = new char[1024];
                    int n;
                    // Each read asks for no more than what is left below MAX_CHARS, so the body
                    // never exceeds it. The loop also stops on cancellation and at the end of the
                    // stream, where read returns -1.
                    while (body.length() < MAX_CHARS && !isCancelled() && (n = reader.read(buffer, 0,
                            Math.min(buffer.length, MAX_CHARS - body.length()))) > 0) {
                        body.append(buffer, 0, n);
                    }
                }
                page = body.toString();
            } finally {
                // Runs after the body is read and on the early return alike, releasing the
                // connection either way.
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_NETWORK;
            error = e;
            return null;
        }
        // Html.fromHtml drops the tags and decodes entities, so "<body>12,1,20,100,9,128,Song,
        // Live</body>" becomes the bare line.
        StreamStatus info = parse(Html.fromHtml(page).toString().trim());
        if (info == null) {
            errorCode = ERROR_BAD_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamStatus info) {
        deliverStatus(info);
    }

    /** The status line's seven fields, the song title last, commas and all; null for anything else. */
    private static StreamStatus parse(String line) {
        // The limit of 7 keeps commas inside the title. The line above gives current 12, online 1,
        // peak 20, max 100, unique 9, bitrate 128 and title "Song, Live"; six fields give an empty
        // title.
        String[] parts = line.split(",", 7);
        if (parts.length < 6) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(parts[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new StreamStatus(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5],
            parts.length == 7 ? parts[6].trim() : "");
    }
}
