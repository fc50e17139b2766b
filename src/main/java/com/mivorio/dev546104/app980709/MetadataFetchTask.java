package com.mivorio.dev546104.app980709;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (/7.html) of a live stream's server over HTTP and reads the stream's
 * status from it. The page's body is one line of comma-separated values: current listeners,
 * status, peak listeners, max listeners, unique listeners, bitrate and the stream title, e.g.
 * "12,1,40,100,9,128,Artist - Song".
 */
class MetadataFetchTask extends InfoTask<String> {
    /** The server could not be reached or read. */
    static final int ERROR_CONNECTION = -1;
    /** The server answered with something that is not a status page. */
    static final int ERROR_BAD_HTML = -3;

    /**
     * A callback that also hears why a fetch failed: the stream's url and one of the error codes.
     */
    interface ProgressListener extends InfoCallback {
        void onLoadError(String url, int code);
    }

    private static final int TIMEOUT_MILLIS = 15000;

    private String url;
    private int error;

    MetadataFetchTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = fetch(Uri.parse(url).buildUpon().path("/7.html").clearQuery().fragment(null)
                    .build().toString());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            error = ERROR_CONNECTION;
            return null;
        }
        TrackInfo info = parse(page);
        if (info == null) {
            error = ERROR_BAD_HTML;
        }
        return info;
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // The listener hears the error code before super makes the failure call. Only a
        // ProgressListener hears it.
        if (info == null && callback instanceof ProgressListener) {
            ((ProgressListener) callback).onLoadError(url, error);
        }
        super.onPostExecute(info);
    }

    private static String fetch(String pageUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers serve the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 counts as a connection error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + pageUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The page is decoded as UTF-8.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Null when the page holds no status line.
     */
    static TrackInfo parse(String page) {
        // Everything up to the body tag and everything from </body> on is cut. The match ignores
        // case and spans lines. A page without these tags is parsed as it is.
        String body = page.replaceAll("(?is).*<body[^>]*>", "").replaceAll("(?is)</body>.*", "").trim();
        // The limit of 7 keeps commas inside the title, e.g. "12,1,40,100,9,128,Artist, Song"
        // gives the title "Artist, Song".
        String[] values = body.split(",", 7);
        // The six numbers are required and must all be integers. The title may be missing.
        if (values.length < 6) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.online = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        if (values.length > 6) {
            info.streamTitle = values[6].trim();
        }
        return info;
    }
}
