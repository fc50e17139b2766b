/*
 * Tests AudioCacheService under Robolectric against a local HTTP server. Each test sends a
 * DOWNLOAD, DELETE, SAVE_CACHE or LOAD_CACHE intent to the service, which starts helper services;
 * the test then runs those helpers itself. The outcome is read from the local broadcasts that a
 * recorder collects in arrival order, from files in the cache directory and from the service's
 * items. Robolectric only records the services an app starts, so runStartedServices stands in for
 * the system, and await idles the main looper so queued broadcasts reach the recorder.
 * java.io.tmpdir points at the app's cache directory during each test, and tests that use a cache
 * key clear its static in-memory cache when they finish.
 */
package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the action and extra names used in these tests.
     */
    private static final String P = "com.mivorio.dev546104.app980709.";
    private static final String FROM_URI = P + "extra.FROM_URI";
    private static final String TO_PATH = P + "extra.TO_PATH";
    /**
     * 40000 zero bytes; the tests compare only its length, against the progress extra and the size
     * of the downloaded file.
     */
    private static final byte[] TRACK = new byte[40000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * The download notification as it stood when the downloader reported DOWNLOADED, kept because
     * the service has left the foreground by the time the test checks it.
     */
    private Notification shownAtDownloaded;
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (intent.getAction().equals(P + "FileDownloader.broadcast.DOWNLOADED")) {
                // This receiver runs before the service's, so the download's notification still shows
                NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                shownAtDownloaded = shadowOf(manager).getNotification(R.id.audio_download_notification);
            }
        }
    };
    private String tmpDir;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Android points java.io.tmpdir at the app's cache directory when the process starts
        tmpDir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        // Port 0 lets the system pick a free port, which is read back into base after the server
        // starts.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Counts fetches so a test can prove that a cached track is not downloaded again.
        server.createContext("/track.mp3", exchange -> {
            fetches.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
            }
        });
        // A 200 reply with an HTML content type under an audio-looking name; the failure test
        // expects an error that names text/html.
        server.createContext("/page.mp3", exchange -> {
            byte[] page = "<html>Not here</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // The recorder takes the service's own broadcasts as well as those of FileDownloader and
        // AudioCacheLoader.
        for (String action : Arrays.asList("AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DELETED",
                "AudioCache.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED")) {
            filter.addAction(P + action);
        }
        // An intent filter matches only if it lists each category the intent carries, so
        // broadcasts sent with the default category need this line to be recorded.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
        // Restoring the property keeps the next test class from writing into this app's cache
        // directory.
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    private ServiceController<AudioCacheService> start(ServiceController<AudioCacheService> controller, String action, String extra, String value) {
        // Each action is named under the AudioCache.action prefix and addressed explicitly to the
        // service class.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(extra, value);
        return controller.withIntent(intent).startCommand(0, 1);
    }

    /** Runs the services that the service under test started, as the system would */
    private void runStartedServices() {
        Intent intent;
        // Drains the queue, including any service started while another one runs.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            // Any name that is not one of the three listed is taken to be AudioCacheUpdater.
            Class<? extends Service> type = name.endsWith("FileDownloader") ? FileDownloader.class
                    : name.endsWith("AudioCacheSaver") ? AudioCacheSaver.class
                    : name.endsWith("AudioCacheLoader") ? AudioCacheLoader.class : AudioCacheUpdater.class;
            // Each run gets a new instance built with the recorded intent, as a cold start by the
            // system would.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before the assertion fails.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            // Idling the main looper delivers queued local broadcasts, which would otherwise never
            // reach the recorder.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent received(String action) {
        // Returns the first recorded broadcast with the action, or null; each test starts with an
        // empty list.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        return null;
    }

    private File download(ServiceController<AudioCacheService> controller, String uri) throws InterruptedException {
        start(controller, "DOWNLOAD", FROM_URI, uri);
        runStartedServices();
        // Either outcome ends the wait, so a failing download returns too, and the caller checks
        // which broadcast arrived.
        await(() -> received("AudioCache.broadcast.DOWNLOADED") != null || received("AudioCache.broadcast.ERROR") != null);
        // The service computes the path for the URI whether or not a file was written, which lets
        // the failure test check that none exists.
        return new File(controller.get().getPath(uri));
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheWithBroadcastsAndNotification() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService service = controller.get();
        start(controller, "DOWNLOAD", FROM_URI, base + "/track.mp3");
        // The foreground notification is set as soon as the command returns, before any helper has
        // run.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // Peeking leaves the request queued, so download() still runs it.
        Intent request = shadowOf(app).peekNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());

        File file = download(controller, base + "/track.mp3");
        assertNotNull(received("AudioCache.broadcast.DOWNLOADING"));
        Intent progress = received("FileDownloader.broadcast.PROGRESS");
        // received returns the first PROGRESS broadcast, so the whole 40000 bytes must already be
        // reported by that first one.
        assertEquals(TRACK.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(file.getPath(), received("AudioCache.broadcast.DOWNLOADED").getStringExtra(TO_PATH));
        assertEquals(new File(app.getCacheDir(), "audio_cache"), file.getParentFile());
        assertEquals(TRACK.length, file.length());
        assertEquals("track.mp3", shownAtDownloaded.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(shadowOf(service).isForegroundStopped());
        CacheItem item = service.getItem(base + "/track.mp3");
        // A finished download is pinned and marked DOWNLOADED.
        assertTrue(item.pinned);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, item.state);
    }

    @Test
    public void downloadOfACachedTrackAnswersAlreadyInCacheWithoutFetching() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        File file = download(controller, base + "/track.mp3");
        assertEquals(1, fetches.get());

        start(controller, "DOWNLOAD", FROM_URI, base + "/track.mp3");
        await(() -> received("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertEquals(file.getPath(), received("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
        // No helper service is started for a track that is already cached.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, fetches.get());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void itemsGatheredBeforeTheFirstCacheIsChosenStayInIt() throws Exception {
        // The key names only an in-memory cache here, and it is cleared at the end so that the
        // static cache does not reach other tests.
        String key = "first_cache.dat";
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        File file = download(controller, base + "/track.mp3");
        // Choosing a cache after the download must keep the item gathered before it, with its pin
        // and its path.
        controller.get().setCurrentCache(key);
        CacheItem item = controller.get().getItem(base + "/track.mp3");
        assertTrue(item.pinned);
        assertEquals(file.getPath(), item.path);
        controller.destroy();
        AudioCacheService.putCache(key, null);
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
        String key = "test_cache.dat";
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        download(controller, base + "/track.mp3");
        start(controller, "SAVE_CACHE", P + "extra.FILENAME", key);
        Intent save = shadowOf(app).getNextStartedService();
        // The saver's onHandleIntent is called on the test thread, so the save finishes here while
        // its SAVED broadcast waits in the queue until the looper idles.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        controller.get().setState(base + "/track.mp3", CacheItem.DownloadState.READY); // before SAVED arrives
        ShadowLooper.idleMainLooper();
        assertNotNull(received("AudioCache.broadcast.SAVED"));

        // ONLY_IF_CHANGED asks for a save only when something has changed; the READY change made
        // during the save must still count, so a saver has to start again.
        Intent ifChanged = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", key).putExtra(P + "extra.ONLY_IF_CHANGED", true);
        controller.withIntent(ifChanged).startCommand(0, 2);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        controller.destroy();
        AudioCacheService.putCache(key, null);
    }

    @Test
    public void failedFetchEndsInErrorAndLeavesNoFile() throws Exception {
        // An HTTP error, and an HTML page sent in place of audio
        for (String[] failure : new String[][] {{"/missing.mp3", "404"}, {"/page.mp3", "text/html"}}) {
            // Cleared for each round, so received finds this round's ERROR and not the previous
            // one's.
            broadcasts.clear();
            ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
            File file = download(controller, base + failure[0]);
            // The message names the cause: the 404 status code or the text/html content type.
            assertTrue(received("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(failure[1]));
            assertEquals(base + failure[0], received("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
            assertNull(received("AudioCache.broadcast.DOWNLOADED"));
            assertFalse(file.exists());
            // Neither the final file nor its .part download file may remain after a failure.
            assertFalse(new File(file.getPath() + ".part").exists());
            assertEquals(CacheItem.DownloadState.ERROR, controller.get().getItem(base + failure[0]).state);
            assertTrue(shadowOf(controller.get()).isForegroundStopped());
            controller.destroy();
        }
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        File file = download(controller, base + "/track.mp3");
        assertTrue(file.exists());

        start(controller, "DELETE", FROM_URI, base + "/track.mp3");
        await(() -> received("AudioCache.broadcast.DELETED") != null);
        assertFalse(file.exists());
        // The item stays known to the service but is no longer pinned.
        assertFalse(controller.get().getItem(base + "/track.mp3").pinned);
    }

    @Test
    public void savedCacheIsLoadedBackByANewServiceInstance() throws Exception {
        String key = "test_cache.dat";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        File file = download(first, base + "/track.mp3");
        // This time the save runs through the helper services the service starts, rather than a
        // direct call.
        start(first, "SAVE_CACHE", P + "extra.FILENAME", key);
        runStartedServices();
        await(() -> received("AudioCache.broadcast.SAVED") != null);
        assertTrue(app.getFileStreamPath(key).exists());
        first.destroy();
        AudioCacheService.putCache(key, null); // as in a new process

        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        // Loading reads the saved index; it becomes the service's cache only through
        // setCurrentCache, which is called after LOADED arrives.
        start(second, "LOAD_CACHE", P + "extra.FILENAME", key);
        runStartedServices();
        await(() -> received("AudioCacheLoader.broadcast.LOADED") != null);
        second.get().setCurrentCache(key);
        CacheItem item = second.get().getItem(base + "/track.mp3");
        assertTrue(item.pinned);
        assertEquals(file.getPath(), item.path);
        assertEquals(CacheItem.DownloadState.DOWNLOADED, item.state);
        // Cleared again so that this key's cache does not stay in the static map for later tests.
        AudioCacheService.putCache(key, null);
    }
}
