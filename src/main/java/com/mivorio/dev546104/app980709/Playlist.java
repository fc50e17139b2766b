package com.mivorio.dev546104.app980709;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with the current track, the repeat and shuffle modes and the playback
 * state. A PlaylistExpander builds one from a screen's track arrays; a PlaylistLoader reads and
 * writes it as a file in the app's files.
 */
public class Playlist {

    private static final String TAG = "Playlist";
    private static final boolean DEBUG = false;

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Who made the playlist: the screens build theirs automatically from their arrays. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /** Why the playlist moves to the next track: a user's request, or the end of a track. */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    public final String id;
    public final String title;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The class name of the screen that owns the playlist. */
    public String ownerClass;
    /** The asset folder that asset uris are relative to, or null. */
    public String folder;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /** Play order when shuffling: position to item index. */
    private int[] shuffleOrder;
    private final Random random = new Random();

    Playlist(final String id, final String title, final List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // The list is copied, so later changes to the caller's list do not reach the playlist.
        this.items = new ArrayList<>(items);
        // An empty playlist has no current track (-1). Any other playlist starts at its first
        // item.
        this.currentIndex = this.items.isEmpty() ? -1 : 0;
        // The shuffle order starts as 0..n-1, with one entry per item.
        this.shuffleOrder = identityOrder(this.items.size());
    }

    /** Logs nothing unless debugging is on. */
    static void logState() {
        if (DEBUG) {
            Log.d(TAG, "playlist state");
        }
    }

    /**
     * Tells whether a screen's tracks need expanding: whether any of its tracks is a feed.
     */
    static boolean isExpandable(final Context context, final int trackTypesResId, final int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesResId);
        final String[] files = resources.getStringArray(filesResId);
        // Stops at the shorter array, so a type without a matching file is never counted.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.of(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // -1 clears the current track. Any other out-of-range index is ignored and the current one
        // kept.
        if (isValidIndex(index) || index == -1) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(final int index) {
        // -1 never counts as current, even when there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Index of the first item that matches the given one, or -1. */
    public int indexOf(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /** Index of the first item with the given uri, or -1. */
    public int indexOfUri(final String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                // A null uri argument finds nothing, and items with a null uri never match.
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The same playlist (the same id), perhaps another copy of it; false for null. */
    public boolean isSamePlaylist(final Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two playlists without ids count as the
        // same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** This very object. */
    public boolean isIdentical(final Object other) {
        return this == other;
    }

    /** Whether the other playlist plays its tracks in the same shuffled order. */
    public boolean sharesShuffleOrder(final Playlist other) {
        // Compares only the stored orders, whether or not either playlist is in SHUFFLE mode.
        return other != null && Arrays.equals(shuffleOrder, other.shuffleOrder);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        final int[] order = identityOrder(items.size());
        // A Fisher-Yates shuffle, so every order of the n items is equally likely. An empty
        // playlist gets an empty order.
        for (int i = order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track is swapped to position 0, so the new order plays every other track
        // after it, e.g. order [2,0,1] with current 0 becomes [0,2,1]. With no current track the
        // random order is kept as it is.
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == currentIndex) {
                    order[i] = order[0];
                    order[0] = currentIndex;
                    break;
                }
            }
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order. A track that ends under ONE_TRACK plays again; past
     * the last track only ALL_TRACKS starts over. Returns false when there is no next track (the
     * current index is then unchanged).
     */
    public boolean advance(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        final int[] order = playOrder();
        final int position = positionOf(order, currentIndex);
        // A current index that is not in the play order, such as -1, starts at the first track of
        // the order instead of failing.
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        // ONE_TRACK holds only when a track completes, and a manual next still moves on. Returning
        // true with the index unchanged means the same track plays again.
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED) {
            return true;
        }
        // In SHUFFLE with order [2,0,1] and current 0, the next track is 1. From 1, only
        // ALL_TRACKS wraps back to 2.
        if (position + 1 < order.length) {
            currentIndex = order[position + 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[0];
            return true;
        }
        return false;
    }

    /**
     * Moves to the previous track in play order; before the first track only ALL_TRACKS goes
     * round to the last. Returns false when there is no previous track.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        final int[] order = playOrder();
        final int position = positionOf(order, currentIndex);
        // As in advance, an unknown current track goes to the first track of the order, not the
        // last.
        if (position == -1) {
            currentIndex = order[0];
            return true;
        }
        // There is no reason here, so ONE_TRACK never holds previous: it always moves back.
        if (position > 0) {
            currentIndex = order[position - 1];
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order[order.length - 1];
            return true;
        }
        return false;
    }

    private int[] playOrder() {
        // The stored shuffle order is used only when it has one entry per item. Otherwise, e.g.
        // after loading a file whose shuffleOrder length differs from its items, the natural order
        // plays.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.length == items.size()
                ? shuffleOrder : identityOrder(items.size());
    }

    private static int positionOf(final int[] order, final int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private static int[] identityOrder(final int size) {
        final int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Builds a playlist from the four track arrays of a screen (files, titles, descriptions,
     * types). A track of type feed is expanded into the entries of the feed at its address.
     */
    public static class PlaylistExpander {

        private enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        private static final int TIMEOUT_MILLIS = 15000;

        public String key;
        public String title;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClass;

        private final List<AudioItem> items = new ArrayList<>();
        /**
         * State and failed are volatile, so a cancel from another thread is seen by a loop that is
         * expanding.
         */
        private volatile State state = State.PENDING;
        private volatile boolean failed;

        public PlaylistExpander(final Context context) {
        }

        public PlaylistExpander(final String key, final String title) {
            this.key = key;
            this.title = title;
        }

        /** Adds the tracks of the screen's array resources. */
        public PlaylistExpander withResources(final Context context, final int filesResId, final int titlesResId,
                                              final int descriptionsResId, final int trackTypesResId) {
            final Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /** Adds the tracks of the arrays, the entries of a feed in place of the feed. */
        public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions,
                                       final String[] trackTypes) {
            // A cancelled expander stays cancelled, and expand then adds nothing.
            if (state == State.CANCELLED) {
                return this;
            }
            state = State.RUNNING;
            // Cancel is checked before each track and at each feed event. Tracks added before a
            // cancel stay in items, but build then returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // When the titles, descriptions or types array is shorter than files, at() gives
                // null for the missing entries.
                final AudioItem.TrackType type = AudioItem.TrackType.of(at(trackTypes, i));
                if (type == AudioItem.TrackType.FEED) {
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            // Only RUNNING becomes DONE, so a cancel made during the loop is not overwritten.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /** The playlist, or null if expanding failed or was cancelled. */
        public Playlist build() {
            // One feed that fails to be read makes the whole build null, even when other tracks
            // were read.
            if (failed || isCancelled()) {
                return null;
            }
            final Playlist playlist = new Playlist(key, title, items);
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClass = ownerClass;
            // The new playlist's current track is index 0 (or -1 when empty), so shuffling here
            // puts the first item first in the order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private static String at(final String[] array, final int index) {
            // The index is never negative here, so only the upper bound is checked.
            return array != null && index < array.length ? array[index] : null;
        }

        /** Reads the RSS feed at the address: each entry with an enclosure becomes a track. */
        private void addFeed(final String address) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // An HTTP error answer throws here, and the catch below marks the expansion
                // failed.
                final InputStream in = connection.getInputStream();
                try {
                    final XmlPullParser parser = Xml.newPullParser();
                    // With a null encoding the parser takes the encoding from the XML declaration.
                    parser.setInput(in, null);
                    String entryUri = null, entryTitle = null, entryDescription = null;
                    boolean inEntry = false;
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                         event = parser.next()) {
                        if (event == XmlPullParser.START_TAG) {
                            final String name = parser.getName();
                            // Only tags inside <item> are read, so the channel's own title and
                            // description are ignored.
                            if ("item".equals(name)) {
                                inEntry = true;
                                // Each item starts with no values, so fields from one entry never
                                // carry into the next.
                                entryUri = entryTitle = entryDescription = null;
                            } else if (inEntry && "enclosure".equals(name)) {
                                // When an item has several enclosures, the last one wins.
                                entryUri = parser.getAttributeValue(null, "url");
                            } else if (inEntry && "title".equals(name)) {
                                entryTitle = parser.nextText();
                            } else if (inEntry && "description".equals(name)) {
                                entryDescription = parser.nextText();
                            }
                        } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                            inEntry = false;
                            // Items without an enclosure url are skipped. Each kept entry becomes
                            // a FILE track.
                            if (entryUri != null) {
                                items.add(new AudioItem(entryUri, entryTitle, entryDescription, AudioItem.TrackType.FILE));
                            }
                        }
                    }
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException | RuntimeException ex) {
                // Any failure marks the whole expansion failed. Entries read before the error stay
                // in items, but build returns null.
                Log.w(TAG, "Feed not read: " + address, ex);
                failed = true;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files. Setting the state to
     * CANCELLED stops a read that is under way.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            IDLE,
            LOADING,
            LOADED,
            SAVING,
            SAVED,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a CANCELLED set from another thread stops the read loop in load.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was written, in milliseconds since the epoch. */
        public long lastModified;

        private Playlist playlist;
        private String json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file is a FileNotFoundException. */
        public void load(final Context context, final String fileName) throws IOException {
            state = LoaderState.LOADING;
            try {
                // getFileStreamPath gives the file that openFileInput opens. It is used only for
                // its modification time.
                final File file = context.getFileStreamPath(fileName);
                final InputStream in = context.openFileInput(fileName);
                try {
                    lastModified = file.lastModified();
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int count;
                    // A cancel stops reading between chunks. json then holds only the bytes read
                    // so far, and the state stays CANCELLED.
                    while (state != LoaderState.CANCELLED && (count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    json = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            } catch (final IOException ex) {
                // A cancel is not turned into FAILED, but the exception is still thrown.
                if (state != LoaderState.CANCELLED) {
                    state = LoaderState.FAILED;
                }
                throw ex;
            }
            // Only LOADING becomes LOADED, so a cancel made during the read stays visible.
            if (state == LoaderState.LOADING) {
                state = LoaderState.LOADED;
            }
        }

        /** The playlist of the loaded file; a file that is not a playlist is an IOException. */
        public Playlist createPlaylist(final Context context) throws IOException {
            try {
                final JSONObject object = new JSONObject(json);
                final JSONArray array = object.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject entry = array.getJSONObject(i);
                    // save drops null fields, because put with a null value removes the key.
                    // optString with a null fallback reads them back as null. The type is required
                    // and must be a TrackType name.
                    final AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    items.add(item);
                }
                final Playlist result = new Playlist(object.optString("id", null), object.optString("title", null), items);
                // Each of these four names is required. An unknown name makes valueOf throw
                // IllegalArgumentException, which becomes the IOException below.
                result.source = PlaylistSource.valueOf(object.getString("source"));
                result.shuffleMode = ShuffleMode.valueOf(object.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(object.getString("repeatMode"));
                result.ownerClass = object.optString("ownerClass", null);
                result.folder = object.optString("folder", null);
                result.playbackState = AudioService.PlaybackState.valueOf(object.getString("playbackState"));
                // An index outside the items is ignored by setCurrentIndex, which keeps the
                // constructor's 0 or -1.
                result.setCurrentIndex(object.getInt("currentIndex"));
                final JSONArray order = object.getJSONArray("shuffleOrder");
                final int[] shuffleOrder = new int[order.length()];
                for (int i = 0; i < shuffleOrder.length; i++) {
                    shuffleOrder[i] = order.getInt(i);
                }
                // The order is stored as read. playOrder uses it only when its length matches the
                // items.
                result.shuffleOrder = shuffleOrder;
                playlist = result;
                return result;
            } catch (final JSONException | IllegalArgumentException | NullPointerException ex) {
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file", ex);
            }
        }

        /** Writes the playlist to the file in the app's files. */
        public void save(final Context context, final String fileName) throws IOException {
            // The file is opened only after the JSON is complete, so a JSONException leaves an
            // existing file untouched.
            state = LoaderState.SAVING;
            try {
                final JSONObject object = new JSONObject();
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                object.put("source", playlist.source.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("ownerClass", playlist.ownerClass);
                object.put("folder", playlist.folder);
                object.put("playbackState", playlist.playbackState.name());
                // currentIndex and shuffleOrder are saved, so a loaded playlist resumes at the
                // same track in the same shuffled order.
                object.put("currentIndex", playlist.currentIndex);
                final JSONArray order = new JSONArray();
                for (final int index : playlist.shuffleOrder) {
                    order.put(index);
                }
                object.put("shuffleOrder", order);
                final JSONArray array = new JSONArray();
                for (final AudioItem item : playlist.items) {
                    final JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("artist", item.artist);
                    entry.put("album", item.album);
                    entry.put("year", item.year);
                    entry.put("description", item.description);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                object.put("items", array);
                // MODE_PRIVATE replaces any existing file of this name rather than appending to
                // it.
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (final JSONException ex) {
                state = LoaderState.FAILED;
                throw new IOException("Playlist not written", ex);
            } catch (final IOException ex) {
                state = LoaderState.FAILED;
                throw ex;
            }
            // Only SAVING becomes SAVED, so a state set meanwhile from another thread is kept.
            if (state == LoaderState.SAVING) {
                state = LoaderState.SAVED;
            }
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
