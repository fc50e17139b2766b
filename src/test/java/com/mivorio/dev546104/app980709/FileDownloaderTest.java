/*
 * Runs the download service under Robolectric against a local HTTP server that sends half of a 5
 * MiB body and then stalls until the test counts down a latch. Broadcasts are recorded by the last
 * part of their action, keeping only those whose source URI is this test's. The test starts a
 * download, waits for its first progress report and sends a cancel. It then checks the order of
 * the recorded broadcasts and that no file or ".part" file is left behind. setUp must build the
 * URI before any broadcast arrives, and tearDown releases the latch so the server's handler thread
 * can finish before the server stops.
 */
package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev546104.app980709.";
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes, so each half the server writes is 2,621,440 bytes.
     */
    private static final int SIZE = 5 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this test's download: a download left running by an earlier test may still end
            if (uri.equals(intent.getStringExtra(P + "extra.FROM_URI"))) {
                // Strips the shared action prefix, so "...FileDownloader.broadcast.PROGRESS" is
                // recorded as "PROGRESS".
                broadcasts.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
            }
        }
    };
    /**
     * Count of one, released either by the test right after its cancel or by tearDown, so the
     * handler's wait ends in both cases.
     */
    private final CountDownLatch cancelSent = new CountDownLatch(1);
    private HttpServer server;
    /**
     * Set in setUp once the server's port is known; the receiver compares each broadcast against
     * it.
     */
    private String uri;

    @Before
    public void setUp() throws Exception {
        // Sends half the track, then the rest once the test has sent its cancel
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler runs on the server's own thread, so it can block on the latch while the test
        // thread keeps polling.
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Declares the full SIZE as the content length, so the client expects the whole 5 MiB
            // even though only half arrives before the pause.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                out.flush();
                // Bounded to 10 seconds, so the handler sends the rest even if the latch is never
                // counted down.
                cancelSent.await(10, TimeUnit.SECONDS);
                out.write(new byte[SIZE / 2]);
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        // The server was bound to port 0, so the port it actually got has to be read back here.
        uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.mp3";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        // Every category an intent carries must be in the filter, so adding the default category
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        cancelSent.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /**
     * Polls up to 1000 times, 10 ms apart, for about 10 seconds in all. Each pass idles the main
     * looper so that local broadcasts queued there reach the recorder, and the final assert fails
     * the test if the condition never held.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        File toFile = new File(app.getCacheDir(), "long.mp3");
        Intent request = new Intent(app, FileDownloader.class);
        request.putExtra(P + "extra.FROM_URI", uri);
        request.putExtra(P + "extra.TO_PATH", toFile.getPath());
        request.putExtra(P + "extra.OVERWRITE", false);
        request.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        // Start id 1 for the download; the cancel below uses start id 2 on the same service
        // instance.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, request)
                .create().startCommand(0, 1);
        // A progress report shows that the first half of the body has arrived and that the
        // download is now blocked waiting for the rest.
        await(() -> broadcasts.contains("PROGRESS"));

        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", uri);
        cancel.putExtra(P + "extra.TIMESTAMP", System.currentTimeMillis());
        // Delivers the cancel to the running service rather than to a new one.
        controller.withIntent(cancel).startCommand(0, 2);
        // Lets the rest of the body flow, so the download reaches its next progress report and
        // sees the cancel there.
        cancelSent.countDown();
        ShadowLooper.idleMainLooper();
        // The cancel command reports CANCELLED at once, before the download itself has stopped.
        assertEquals("CANCELLED", broadcasts.get(broadcasts.size() - 1));

        // The download's own end: it stops at its next progress report, without a file
        await(() -> broadcasts.stream().filter("CANCELLED"::equals).count() == 2);
        assertFalse(broadcasts.contains("DOWNLOADED"));
        // Exactly one progress report, so the download stopped before it could report a second.
        assertEquals(1, broadcasts.stream().filter("PROGRESS"::equals).count());
        assertFalse(toFile.exists());
        assertFalse(new File(toFile.getPath() + ".part").exists());
    }
}
