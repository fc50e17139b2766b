package com.mivorio.dev546104.app980709;

import static com.mivorio.dev546104.app980709.DownloadHarness.EPISODE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * The download jobs of the other audio screens, one grouped test each, through the row context
 * menu. Each screen's test playlist (its mcc999 arrays) expands a feed served by
 * DownloadHarness.serve into two URL tracks, rows 2 and 3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999-h1000dp") // tall enough for all four rows
public class ScreenDownloadsTest {
    private final DownloadHarness h = new DownloadHarness();

    @Before
    public void setUp() {
        h.setUp();
    }

    @After
    public void tearDown() {
        h.tearDown();
    }

    /** The cached file of the row's track, where the cache put it. */
    private File cached(int position) {
        // The row's item, mapped to a path by the cache named in h.cacheName.
        AudioItem item = ((PlaylistAdapter) h.list().getAdapter()).getItem(position);
        return new File(AudioCacheService.getCache(h.cacheName).getPath(item.uri));
    }

    /** Download, delete, cancel, download and play, and the cache index read back on the next start. */
    private void downloads(Class<? extends Activity> screenClass, Class<? extends Service> managerClass,
                           int homeRow, int port) throws Exception {
        String name = screenClass.getSimpleName();
        // Each screen has its own cache file, such as "Audio539557_cache.dat", so one screen's
        // downloads do not show up in another's test.
        h.cacheName = name + "_cache.dat";
        h.serve(port, name);
        h.newProcess(managerClass);
        h.openFromHome(screenClass, homeRow);
        // Row 0 plays a bundled tone and is never offered a download.
        assertFalse(h.offers(0, R.string.audio_context_menu_download)); // an asset tone

        h.select(2, R.string.audio_context_menu_download);
        h.await(() -> h.broadcasts.contains("DOWNLOADED"));
        assertArrayEquals(EPISODE, Files.readAllBytes(cached(2).toPath()));
        // Kept so the file can be checked after the delete.
        File first = cached(2);
        h.select(2, R.string.audio_context_menu_delete_download);
        h.await(() -> h.broadcasts.contains("DELETED"));
        assertFalse(first.exists());

        // Cleared so that the DOWNLOADING awaited next can only come from row 3.
        h.broadcasts.clear();
        h.select(3, R.string.audio_context_menu_download);
        h.await(() -> h.broadcasts.contains("DOWNLOADING")); // its own, which the cancel can stop
        h.select(3, R.string.audio_context_menu_cancel_download);
        // Counted down only after the cancel is chosen, so the download is still under way when
        // the cancel reaches it.
        h.rest.countDown();
        // A cancelled row offers the download again and leaves no cached file.
        h.await(() -> h.offers(3, R.string.audio_context_menu_download));
        assertFalse(cached(3).exists());

        h.broadcasts.clear();
        h.select(2, R.string.audio_context_menu_download_and_play);
        h.await(() -> h.service.isPlaying());
        assertTrue(h.broadcasts.contains("DOWNLOADED"));
        assertEquals("Episode 1", h.service.getCurrentItem().title);
        // The last data source handed to the player is the cached file, not the feed URL.
        assertEquals(DataSource.toDataSource(cached(2).getPath()), h.played.get(h.played.size() - 1));

        // The index is awaited as saved before the process ends, so the next start's LOADED can
        // show row 2 as downloaded.
        h.await(() -> h.broadcasts.contains("SAVED"));
        h.closeScreens();
        // A new player and manager. Only the saved cache index carries the download over.
        h.newProcess(managerClass);
        h.broadcasts.clear();
        h.openFromHome(screenClass, homeRow);
        h.await(() -> h.broadcasts.contains("LOADED"));
        assertTrue(h.offers(2, R.string.audio_context_menu_delete_download));
    }

    /** Audio539557's "download and play" of row 3, the screen closed before the download ends, its playlist saved. */
    private String downloadAndPlayThenLeave() throws Exception {
        h.cacheName = "Audio539557_cache.dat";
        h.serve(45557, "Audio539557");
        h.newProcess(Audio539557_PlaylistManager.class);
        h.openFromHome(Audio539557.class, 1);
        String uri = ((PlaylistAdapter) h.list().getAdapter()).getItem(3).uri;
        h.select(3, R.string.audio_context_menu_download_and_play);
        h.await(() -> h.broadcasts.contains("DOWNLOADING"));
        // The screen closes while the download still runs. deliver() then hands over the intents
        // it started.
        h.closeScreens();
        h.deliver();
        return uri;
    }

    /** The download's PLAY, once the download ends, plays the track from the cache. */
    private void playsTheDownloadedTrack(String uri) throws Exception {
        h.rest.countDown();
        h.await(() -> h.service.isPlaying() && "Episode 2".equals(h.service.getCurrentItem().title));
        assertEquals(DataSource.toDataSource(AudioCacheService.getCache(h.cacheName).getPath(uri)),
                h.played.get(h.played.size() - 1));
    }

    @Test
    public void downloadAndPlayReachesANewPlayerThatLoadsTheScreensPlaylist() throws Exception {
        String uri = downloadAndPlayThenLeave();
        // The player, bound only by the screen, is gone: the PLAY starts a new one
        h.service = Robolectric.buildService(AudioService.class).create().get();
        playsTheDownloadedTrack(uri);
    }

    @Test
    public void downloadAndPlayTakesThePlayerBackFromAnotherScreensPlaylist() throws Exception {
        String uri = downloadAndPlayThenLeave();
        // The user opens Audio539570 (its feed served too) and plays its first track
        HttpServer feed = ScreenHarness.serve(45570, "/Audio539570/feed.xml",
                exchange -> ScreenHarness.reply(exchange, 200, ScreenHarness.feed(45570, 2)));
        try {
            h.addManager(Audio539570_PlaylistManager.class);
            Audio539570_PlaylistManager.setLoadedPlaylist(null);
            Activity other = h.keep(Robolectric.buildActivity(Audio539570.class, ScreenHarness.fromHome(2)).setup().visible()).get();
            h.deliver();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // a frame, to lay out the rows
            h.tap(ScreenHarness.list(other).getChildAt(0));
            assertTrue(h.service.isPlaying());
            // The player now holds Audio539570's playlist. The download's PLAY has to switch it
            // back to Audio539557's.
            assertEquals(Audio539570.class.getName(), h.service.getPlaylist().ownerClass);
            playsTheDownloadedTrack(uri);
        } finally {
            feed.stop(0);
        }
    }

    @Test
    public void audio539557Downloads() throws Exception {
        // The ports and home rows are those of each screen's test arrays: 45557, 45570 and 45571
        // at rows 1, 2 and 3.
        downloads(Audio539557.class, Audio539557_PlaylistManager.class, 1, 45557);
    }

    @Test
    public void audio539570Downloads() throws Exception {
        downloads(Audio539570.class, Audio539570_PlaylistManager.class, 2, 45570);
    }

    @Test
    public void audio539571Downloads() throws Exception {
        downloads(Audio539571.class, Audio539571_PlaylistManager.class, 3, 45571);
    }
}
