package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the download tests share beside the screens' harness: the cache's broadcasts recorded, the
 * played sources, the download services run as the system would, a screen's test feed served at its
 * fixed port, and the row context menu's entries offered and chosen.
 */
class DownloadHarness extends ScreenHarness {
    private static final String P = "com.mivorio.dev546104.app980709.";
    /**
     * Zero bytes; ep1 sends it once, ep2 twice around the latch.
     */
    static final byte[] EPISODE = new byte[30000];

    final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the action's last part, so tests check names like "DOWNLOADED" or
            // "CANCELLED".
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    final List<DataSource> played = new ArrayList<>();
    /** Episode 2 sends half its file, then waits for this. */
    final CountDownLatch rest = new CountDownLatch(1);
    private String tmpDir;
    private HttpServer server;
    private ServiceController<FileDownloader> downloader;
    /** The screen's own cache index. */
    String cacheName;
    Activity screen;

    void setUp() {
        // Android points java.io.tmpdir (the cache's directory) at the app's cache directory
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // The downloader's own ends: a cancel is answered at once, and again when the download stops
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    void tearDown() {
        closeScreens();
        // Releases an ep2 handler still waiting, so its thread does not sit out the 10-second
        // wait.
        rest.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // A test that never called serve has no server.
        if (server != null) {
            server.stop(0);
        }
        AudioCacheService.putCache(cacheName, null);
        // The shared cache that every screen merges in is kept in memory too: a new process has none
        AudioCacheService.putCache("audio_cache.dat", null);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /**
     * Serves the screen's test feed at its fixed port: two entries, ep1.wav at once, ep2.wav in two
     * halves around the latch.
     */
    void serve(int port, String screenName) throws Exception {
        server = serve(port, "/" + screenName + "/feed.xml", exchange -> reply(exchange, 200, feed(port, 2)));
        server.createContext("/ep1.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, EPISODE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(EPISODE);
            }
        });
        server.createContext("/ep2.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // Declares twice what is sent before the latch, so the download stays unfinished until
            // rest is counted down.
            exchange.sendResponseHeaders(200, 2 * EPISODE.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(EPISODE);
                out.flush();
                // After 10 seconds the second half is sent anyway.
                rest.await(10, TimeUnit.SECONDS);
                out.write(EPISODE);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
    }

    /** A new player, manager and cache service, as in a new process, with no playlist and no cache index in memory. */
    @Override
    void newProcess(Class<? extends Service> managerClass) {
        super.newProcess(managerClass);
        // Records every source a player is given and reports each as 3000 ms long with no
        // preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 0);
        });
        // Each manager class declares its own static setter, so it is found by name and called
        // with no receiver.
        for (Method method : managerClass.getDeclaredMethods()) {
            if (method.getName().equals("setCurrentPlaylist")) {
                method.setAccessible(true);
                try {
                    // The cast makes null one Playlist argument rather than a null varargs array.
                    method.invoke(null, (Playlist) null);
                } catch (ReflectiveOperationException ex) {
                    throw new AssertionError(ex);
                }
            }
        }
        AudioCacheService.putCache(cacheName, null);
        // Dropped so the next FileDownloader start builds a new instance.
        downloader = null;
    }

    /** The screen as its home screen row starts it, its feed expanded. */
    void openFromHome(Class<? extends Activity> screenClass, int homeRow) throws Exception {
        screen = open(screenClass, fromHome(homeRow)).get();
        // Waits for all 4 rows to be laid out, since offers and select reach rows by child
        // position.
        await(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 4 && list().getChildCount() == 4);
    }

    RecyclerView list() {
        return list(screen);
    }

    /** Runs the downloader (a running one takes the cancel of its download) and the cache's other services. */
    @Override
    void startOther(Intent intent) {
        String target = intent.getComponent().getClassName();
        if (FileDownloader.class.getName().equals(target)) {
            // A running downloader takes the cancel of its download; one that stopped itself is gone
            downloader = downloader == null || shadowOf(downloader.get()).isStoppedBySelf()
                    ? Robolectric.buildService(FileDownloader.class, intent).create() : downloader.withIntent(intent);
            downloader.startCommand(0, 1);
        } else if (!AudioCacheService.class.getName().equals(target) && target.contains("AudioCache")) {
            Class<? extends Service> type;
            try {
                type = Class.forName(target).asSubclass(Service.class);
            } catch (ClassNotFoundException ex) {
                throw new AssertionError(ex);
            }
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        } else {
            super.startOther(intent);
        }
    }

    void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // deliver() hands on what is pending before each check.
            deliver();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Compares against the title text in the screen's own resources.
     */
    boolean offers(int position, int titleId) {
        ContextMenu menu = contextMenu(screen, list().getChildAt(position));
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                return true;
            }
        }
        return false;
    }

    void select(int position, int titleId) {
        chooseFromRowMenu(screen, list().getChildAt(position), titleId);
        deliver();
    }
}
