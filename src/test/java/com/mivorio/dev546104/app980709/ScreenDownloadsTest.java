package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The download jobs of the other audio screens, one grouped test each, through the row context
 * menu. Each screen's test playlist (its mcc999 arrays) expands a feed served by
 * Audio539550DownloadTest.serve into two URL tracks, rows 2 and 3.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc999-h1000dp") // tall enough for all four rows
public class ScreenDownloadsTest {
    private static final String P = "com.mivorio.dev546104.app980709.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };
    private final List<DataSource> played = new ArrayList<>();
    private final CountDownLatch rest = new CountDownLatch(1);
    private String tmpDir;
    private HttpServer server;
    private AudioService service;
    private Service manager;
    private ServiceController<FileDownloader> downloader;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private String cacheName;

    @Before
    public void setUp() {
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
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
    }

    @After
    public void tearDown() {
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        rest.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        if (server != null) {
            server.stop(0);
        }
        AudioCacheService.putCache(cacheName, null);
        // The shared cache that every screen merges in is kept in memory too: a new process has none
        AudioCacheService.putCache("audio_cache.dat", null);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /** A new player, manager and cache service, as in a new process. */
    private void services(Class<? extends Service> managerClass) throws Exception {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        manager = Robolectric.buildService(managerClass).create().get();
        for (Method method : managerClass.getDeclaredMethods()) {
            if (method.getName().equals("setCurrentPlaylist")) {
                method.setAccessible(true);
                method.invoke(null, (Playlist) null);
            }
        }
        AudioCacheService.putCache(cacheName, null);
        downloader = null;
    }

    /** The screen as its home screen row starts it, its feed expanded. */
    private void open(Class<? extends Activity> screenClass, int homeRow) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, homeRow, homeRow);
        controller = Robolectric.buildActivity(screenClass, shadowOf(home).getNextStartedActivity()).setup();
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
            } else if (manager.getClass().getName().equals(target)) {
                Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, intent);
            } else if (FileDownloader.class.getName().equals(target)) {
                // A running downloader takes the cancel of its download; one that stopped itself is gone
                downloader = downloader == null || shadowOf(downloader.get()).isStoppedBySelf()
                        ? Robolectric.buildService(FileDownloader.class, intent).create() : downloader.withIntent(intent);
                downloader.startCommand(0, 1);
            } else if (!AudioCacheService.class.getName().equals(target) && target.contains("AudioCache")) {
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

    private ContextMenu menu(int position) {
        ContextMenu menu = new ContextMenuBuilder(screen);
        list().getChildAt(position).createContextMenu(menu);
        return menu;
    }

    private boolean offers(int position, int titleId) {
        ContextMenu menu = menu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                return true;
            }
        }
        return false;
    }

    private void select(int position, int titleId) throws Exception {
        ContextMenu menu = menu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                deliver();
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(titleId));
    }

    /** The cached file of the row's track, where the cache put it. */
    private File cached(int position) {
        AudioItem item = ((PlaylistAdapter) list().getAdapter()).getItem(position);
        return new File(AudioCacheService.getCache(cacheName).getPath(item.uri));
    }

    /** Download, delete, cancel, download and play, and the cache index read back on the next start. */
    private void downloads(Class<? extends Activity> screenClass, Class<? extends Service> managerClass,
                           int homeRow, int port) throws Exception {
        String name = screenClass.getSimpleName();
        cacheName = name + "_cache.dat";
        server = Audio539550DownloadTest.serve(port, name, rest);
        services(managerClass);
        open(screenClass, homeRow);
        assertFalse(offers(0, R.string.audio_context_menu_download)); // an asset tone

        select(2, R.string.audio_context_menu_download);
        await(() -> broadcasts.contains("DOWNLOADED"));
        assertArrayEquals(Audio539550DownloadTest.EPISODE, Files.readAllBytes(cached(2).toPath()));
        File first = cached(2);
        select(2, R.string.audio_context_menu_delete_download);
        await(() -> broadcasts.contains("DELETED"));
        assertFalse(first.exists());

        broadcasts.clear();
        select(3, R.string.audio_context_menu_download);
        await(() -> broadcasts.contains("DOWNLOADING")); // its own, which the cancel can stop
        select(3, R.string.audio_context_menu_cancel_download);
        rest.countDown();
        await(() -> offers(3, R.string.audio_context_menu_download));
        assertFalse(cached(3).exists());

        broadcasts.clear();
        select(2, R.string.audio_context_menu_download_and_play);
        await(() -> service.isPlaying());
        assertTrue(broadcasts.contains("DOWNLOADED"));
        assertEquals("Episode 1", service.getCurrentItem().title);
        assertEquals(DataSource.toDataSource(cached(2).getPath()), played.get(played.size() - 1));

        await(() -> broadcasts.contains("SAVED"));
        controller.pause().stop().destroy();
        services(managerClass);
        broadcasts.clear();
        open(screenClass, homeRow);
        await(() -> broadcasts.contains("LOADED"));
        assertTrue(offers(2, R.string.audio_context_menu_delete_download));
    }

    @Test
    public void audio539557Downloads() throws Exception {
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
