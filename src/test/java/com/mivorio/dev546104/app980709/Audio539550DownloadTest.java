/*
 * Robolectric tests of Audio539550's row-menu download, download-and-play, cancel and delete, and
 * of saving and reloading the cache index. Each test gets its own DownloadHarness: setUp names the
 * cache file, serves the Audio539550 files on port 45395 and starts a new process with
 * Audio539550_PlaylistManager; tearDown undoes it. Each test opens the screen from the home row,
 * chooses a menu entry with select, and waits for the broadcasts the harness records. It then
 * checks the file under audio_cache in the app's cache dir and the entries each row's menu offers.
 */
package com.mivorio.dev546104.app980709;

import static com.mivorio.dev546104.app980709.DownloadHarness.EPISODE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Audio539550's downloads through the row context menu: its test playlist (the mcc999 arrays)
 * expands a feed served here into two URL tracks, rows 2 and 3, whose files are served here too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999-h1000dp") // tall enough for all four rows
public class Audio539550DownloadTest {
    private final DownloadHarness h = new DownloadHarness();

    @Before
    public void setUp() throws Exception {
        h.setUp();
        // The same name is later checked as a saved file and passed to AudioCacheService.getCache.
        h.cacheName = "Audio539550_cache.dat";
        h.serve(45395, "Audio539550");
        h.newProcess(Audio539550_PlaylistManager.class);
    }

    @After
    public void tearDown() {
        h.tearDown();
    }

    /** The screen as the home screen's first row starts it, its feed expanded. */
    private void open() throws Exception {
        h.openFromHome(Audio539550.class, 0);
    }

    private File cached(int position) {
        AudioItem item = ((PlaylistAdapter) h.list().getAdapter()).getItem(position);
        // The expected file is the track URL's last segment under audio_cache: a uri ending in
        // "/ep1.mp3" maps to audio_cache/ep1.mp3.
        return new File(h.app.getCacheDir(), "audio_cache/" + item.uri.substring(item.uri.lastIndexOf('/') + 1));
    }

    private void download(int position) throws Exception {
        h.select(position, R.string.audio_context_menu_download);
        // Waits until any DOWNLOADED broadcast has been seen; broadcasts accumulate, so a second
        // download in the same test would return at once.
        h.await(() -> h.broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void downloadCachesTheTrack() throws Exception {
        open();
        assertFalse(h.offers(0, R.string.audio_context_menu_download)); // an asset tone
        // Before any download, row 2 offers no delete.
        assertFalse(h.offers(2, R.string.audio_context_menu_delete_download));

        download(2);
        // The cached bytes must equal the served EPISODE payload exactly.
        assertArrayEquals(EPISODE, Files.readAllBytes(cached(2).toPath()));
        assertTrue(h.offers(2, R.string.audio_context_menu_delete_download));
        assertFalse(h.offers(2, R.string.audio_context_menu_download));
        // Row 3 still offers download, so one download leaves other rows' menus alone.
        assertTrue(h.offers(3, R.string.audio_context_menu_download));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCache() throws Exception {
        open();
        h.select(2, R.string.audio_context_menu_download_and_play);
        // Waits on playback, then checks that the download finished too.
        h.await(() -> h.service.isPlaying());
        assertTrue(h.broadcasts.contains("DOWNLOADED"));
        assertEquals("Episode 1", h.service.getCurrentItem().title);
        // The last data source given to the player is the cached file's path, not the remote URL.
        assertEquals(DataSource.toDataSource(cached(2).getPath()), h.played.get(h.played.size() - 1));
        assertTrue(h.offers(2, R.string.audio_context_menu_pause));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        open();
        h.select(3, R.string.audio_context_menu_download);
        // Waits for the download to start, so the cancel meets one in progress.
        h.await(() -> h.broadcasts.contains("DOWNLOADING"));

        h.select(3, R.string.audio_context_menu_cancel_download);
        // h.rest is counted down only after the cancel was chosen.
        h.rest.countDown();
        h.await(() -> h.offers(3, R.string.audio_context_menu_download));
        // The download's own end, and no error after it for the cancel
        h.await(() -> Collections.frequency(h.broadcasts, "CANCELLED") == 2);
        // The pause and deliver give any late ERROR broadcast time to arrive before asserting that
        // none came.
        Thread.sleep(200);
        h.deliver();
        assertFalse(h.broadcasts.contains("ERROR"));
        String uri = ((PlaylistAdapter) h.list().getAdapter()).getItem(3).uri;
        // The cache index records CANCELLED for the track, and no file is left in the cache.
        assertEquals(CacheItem.DownloadState.CANCELLED, AudioCacheService.getCache(h.cacheName).getState(uri));
        assertFalse(h.broadcasts.contains("DOWNLOADED"));
        assertFalse(cached(3).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        open();
        download(2);
        assertTrue(cached(2).exists());

        h.select(2, R.string.audio_context_menu_delete_download);
        h.await(() -> h.broadcasts.contains("DELETED"));
        assertFalse(cached(2).exists());
        assertTrue(h.offers(2, R.string.audio_context_menu_download));
    }

    @Test
    public void theCacheIndexIsSavedAndReadBackOnTheNextStart() throws Exception {
        open();
        download(2);
        // The index is written after the download; waiting for SAVED keeps the file check from
        // running too early.
        h.await(() -> h.broadcasts.contains("SAVED"));
        assertTrue(h.app.getFileStreamPath("Audio539550_cache.dat").exists());
        h.closeScreens();

        h.newProcess(Audio539550_PlaylistManager.class);
        // Cleared so the LOADED awaited below can only come from the new process.
        h.broadcasts.clear();
        open();
        h.await(() -> h.broadcasts.contains("LOADED"));
        // Row 2 still offers delete, so the reloaded index remembers the download.
        assertTrue(h.offers(2, R.string.audio_context_menu_delete_download));
    }
}
