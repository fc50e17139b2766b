/*
 * Checks how Playlist moves between tracks under each repeat mode and under shuffle, how an RSS
 * feed entry is expanded into its items through a local HTTP server, and that an AudioItem
 * survives being written to and read from a Parcel. The helper builds playlists of numbered tracks
 * through PlaylistExpander, and each test then works on the returned Playlist alone.
 */
package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playlist's rules: moving through the tracks under each repeat and shuffle mode, and feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(int tracks, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        // Track i gets the file "track<i>.mp3", and the same array also serves as titles and
        // descriptions, with an empty type array.
        String[] files = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "track" + i + ".mp3";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", null);
        expander.repeatMode = repeat;
        expander.shuffleMode = shuffle;
        return expander.expand(files, files, files, new String[0]).build();
    }

    @Test
    public void advanceAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        // OFF and ONE_TRACK behave alike for manual moves: previous fails at index 0 and advance
        // fails at index 2, leaving the index where it was.
        for (Playlist.RepeatMode repeat : new Playlist.RepeatMode[] {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK}) {
            Playlist playlist = playlist(3, repeat, Playlist.ShuffleMode.SEQUENTIAL);
            assertFalse(playlist.previous());
            assertEquals(0, playlist.getCurrentIndex());
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertFalse(repeat.name(), playlist.advance(Playlist.AdvanceReason.MANUAL));
            assertEquals(2, playlist.getCurrentIndex());
        }
        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and advance from 2 goes back to
        // 0.
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void aTrackThatEndsUnderOneTrackPlaysAgain() {
        Playlist playlist = playlist(3, Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        // A COMPLETED advance under ONE_TRACK returns true but stays on index 0, while a MANUAL
        // advance moves on to 1.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrderFromTheCurrentTrack() {
        Playlist playlist = playlist(8, Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        // Shuffles after choosing track 5, so the shuffle order is expected to begin at that
        // track.
        playlist.setCurrentIndex(5);
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        seen.add(playlist.getCurrentIndex());
        // Seven advances after the starting track must visit the other seven, giving 8 distinct
        // indexes.
        for (int i = 1; i < 8; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            seen.add(playlist.getCurrentIndex());
        }
        assertEquals(8, seen.size());
        // past the last track of the order, ALL_TRACKS starts over at its first: the track shuffled from
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(5, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        // Going back from the first track of the order wraps to the order's last track, not to 5.
        assertFalse(playlist.isCurrentIndex(5));

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(5);
        // With repeat OFF, track 5 is the first in the shuffle order, so there is nothing before
        // it.
        assertFalse(playlist.previous());
        assertFalse(playlist.isSamePlaylist(null));
    }

    @Test
    public void aFeedIsExpandedIntoItsEntries() throws Exception {
        // Bound to the loopback address on port 0, so the system picks a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Two items; the second has no description.
        byte[] rss = ("<rss><channel><title>Feed</title>"
                + "<item><title>A</title><description>a</description><enclosure url=\"http://127.0.0.1/a.mp3\"/></item>"
                + "<item><title>B</title><enclosure url=\"http://127.0.0.1/b.mp3\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/feed", exchange -> {
            exchange.sendResponseHeaders(200, rss.length);
            exchange.getResponseBody().write(rss);
            exchange.close();
        });
        server.start();
        try {
            String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
            Playlist playlist = new Playlist.PlaylistExpander("id", null).expand(new String[] {"one.mp3", feed},
                    new String[] {"One", "Feed"}, new String[] {"", ""}, new String[] {"file", "feed"}).build();
            // One plain file plus the feed's two enclosures gives 3 tracks, with the feed's items
            // at indexes 1 and 2.
            assertEquals(3, playlist.size());
            assertEquals("A", playlist.getItem(1).title);
            assertEquals("a", playlist.getItem(1).description);
            assertEquals(2, playlist.indexOfUri("http://127.0.0.1/b.mp3"));

            // The server has no context for "/missing", so the feed cannot be read and build
            // returns null.
            Playlist unreachable = new Playlist.PlaylistExpander("id", null).expand(new String[] {feed.replace("/feed", "/missing")},
                    new String[] {"Feed"}, new String[] {""}, new String[] {"feed"}).build();
            assertEquals(null, unreachable);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAudioItemCrossesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1/live", "Live", "Radio", AudioItem.TrackType.STREAM);
        // The year is set after construction and must still be written into the parcel.
        item.year = "1999";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts from the first written value.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.isSame(item, copy));
        assertEquals("1999", copy.year);
        assertEquals("Radio", copy.description);
        assertTrue(copy.type.isLiveStream());
        // Two empty items do not match each other.
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
    }
}
