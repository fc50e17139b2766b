package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Audio539550's downloads through the row context menu: its test playlist (the mcc999 arrays)
 * expands a feed served here into two URL tracks, rows 2 and 3, whose files are served here too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999-h1000dp") // tall enough for all four rows
public class Audio539550DownloadTest {
    private static final String P = "com.mivorio.dev546104.app980709.";
    static final byte[] EPISODE = new byte[30000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    private final List<DataSource> played = new ArrayList<>();
    /** Episode 2 sends half its file, then waits for this. */
    private final CountDownLatch rest = new CountDownLatch(1);
    private String tmpDir;
    private HttpServer server;
    private AudioService service;
    private Audio539550_PlaylistManager manager;
    private ServiceController<FileDownloader> downloader;
    private ActivityController<Audio539550> controller;
    private Audio539550 screen;

    @Before
    public void setUp() throws Exception {
        // Android points java.io.tmpdir (the cache's directory) at the app's cache directory
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        server = serve(45395, "Audio539550", rest);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        services();
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        rest.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        AudioCacheService.putCache("Audio539550_cache.dat", null);
        // The shared cache that every screen merges in is kept in memory too: a new process has none
        AudioCacheService.putCache("audio_cache.dat", null);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * Serves a screen's test feed at its fixed port (a build running at the same time may hold it
     * for a few seconds): two entries, ep1.wav at once, ep2.wav in two halves around the latch.
     */
    static HttpServer serve(int port, String screen, CountDownLatch rest) throws Exception {
        HttpServer server = null;
        for (int i = 0; server == null; i++) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException busy) {
                if (i == 100) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        String base = "http://127.0.0.1:" + port + "/";
        server.createContext("/" + screen + "/feed.xml", exchange -> {
            byte[] body = ("<rss><channel><item><title>Episode 1</title><enclosure url=\"" + base + "ep1.wav\"/></item>"
                    + "<item><title>Episode 2</title><enclosure url=\"" + base + "ep2.wav\"/></item></channel></rss>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/ep1.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, EPISODE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(EPISODE);
            }
        });
        server.createContext("/ep2.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 2 * EPISODE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(EPISODE);
                out.flush();
                rest.await(10, TimeUnit.SECONDS);
                out.write(EPISODE);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        return server;
    }

    /** A new player, manager and cache service, as in a new process. */
    private void services() {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        manager = Robolectric.buildService(Audio539550_PlaylistManager.class).create().get();
        Audio539550_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache("Audio539550_cache.dat", null);
        downloader = null;
    }

    /** The screen as the home screen's first row starts it, its feed expanded. */
    private void open() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 0, 0);
        controller = Robolectric.buildActivity(Audio539550.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4 && list().getChildCount() == 4);
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Hands each started service intent to its service, as the system would, then runs the looper. */
    private void deliver() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String target = intent.getComponent().getClassName();
            if (AudioService.class.getName().equals(target)) {
                service.onStartCommand(intent, 0, 1);
            } else if (Audio539550_PlaylistManager.class.getName().equals(target)) {
                Method handle = Audio539550_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            } else if (FileDownloader.class.getName().equals(target)) {
                // A running downloader takes the cancel of its download; one that stopped itself is gone
                downloader = downloader == null || shadowOf(downloader.get()).isStoppedBySelf()
                        ? Robolectric.buildService(FileDownloader.class, intent).create() : downloader.withIntent(intent);
                downloader.startCommand(0, 1);
            } else if (!AudioCacheService.class.getName().equals(target)) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(target);
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            deliver();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private List<String> menu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(position).createContextMenu(menu);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private void select(int position, int titleId) throws Exception {
        ContextMenu menu = new ContextMenuBuilder(screen);
        list().getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(item);
                deliver();
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(titleId) + " in " + menu(position));
    }

    private boolean offers(int position, int titleId) {
        return menu(position).contains(screen.getString(titleId));
    }

    private File cached(int position) {
        AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(position);
        return new File(app.getCacheDir(), "audio_cache/" + item.uri.substring(item.uri.lastIndexOf('/') + 1));
    }

    private void download(int position) throws Exception {
        select(position, R.string.audio_context_menu_download);
        await(() -> broadcasts.contains("DOWNLOADED"));
    }

    @Test
    public void downloadCachesTheTrack() throws Exception {
        open();
        assertFalse(offers(0, R.string.audio_context_menu_download)); // an asset tone
        assertFalse(offers(2, R.string.audio_context_menu_delete_download));

        download(2);
        assertArrayEquals(EPISODE, Files.readAllBytes(cached(2).toPath()));
        assertTrue(offers(2, R.string.audio_context_menu_delete_download));
        assertFalse(offers(2, R.string.audio_context_menu_download));
        assertTrue(offers(3, R.string.audio_context_menu_download));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackFromTheCache() throws Exception {
        open();
        select(2, R.string.audio_context_menu_download_and_play);
        await(() -> service.isPlaying());
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertEquals("Episode 1", service.getCurrentItem().title);
        assertEquals(DataSource.toDataSource(cached(2).getPath()), played.get(played.size() - 1));
        assertTrue(offers(2, R.string.audio_context_menu_pause));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        open();
        select(3, R.string.audio_context_menu_download);
        await(() -> broadcasts.contains("DOWNLOADING"));

        select(3, R.string.audio_context_menu_cancel_download);
        rest.countDown();
        await(() -> offers(3, R.string.audio_context_menu_download));
        assertFalse(broadcasts.contains("DOWNLOADED"));
        assertFalse(cached(3).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        open();
        download(2);
        assertTrue(cached(2).exists());

        select(2, R.string.audio_context_menu_delete_download);
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(cached(2).exists());
        assertTrue(offers(2, R.string.audio_context_menu_download));
    }

    @Test
    public void theCacheIndexIsSavedAndReadBackOnTheNextStart() throws Exception {
        open();
        download(2);
        await(() -> broadcasts.contains("SAVED"));
        assertTrue(app.getFileStreamPath("Audio539550_cache.dat").exists());
        controller.pause().stop().destroy();

        services();
        broadcasts.clear();
        open();
        await(() -> broadcasts.contains("LOADED"));
        assertTrue(offers(2, R.string.audio_context_menu_delete_download));
    }
}
