package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio539550's track-info, ringtone and share jobs, through the row context menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio539550TrackInfoTest {
    private static final String RINGTONE = "com.mivorio.dev546104.app980709.SetRingtoneService.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio539550 screen;
    private ActivityController<Audio539550> controller;
    private HttpServer server;

    @Before
    public void bindableService() {
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        // The screen binds the download cache too
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    /** Closes the screen, so its receivers leave the process-wide LocalBroadcastManager. */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** The screen as the home screen's first row starts it. */
    private Audio539550 open() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 0, 0);
        controller = Robolectric.buildActivity(Audio539550.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
        return screen;
    }

    /** The system's "modify system settings" grant for this app. */
    private void canWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** The row's context menu, as a long press builds it. */
    private ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    private void select(int position, int titleId) {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(titleId))) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + screen.getString(titleId));
    }

    /** Waits for the background task, then returns the track-info dialog. */
    private Dialog infoDialog() throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track-info dialog");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void rowContextMenuOffersInfoSoundsAndShare() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        open();
        List<String> titles = titles(contextMenu(1));
        assertEquals(5, titles.size());
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), titles.get(0));
        assertEquals(screen.getString(R.string.audio_context_menu_ringtone), titles.get(1));
        assertEquals(screen.getString(R.string.audio_context_menu_notification_sound), titles.get(2));
        assertEquals(screen.getString(R.string.audio_context_menu_alarm_sound), titles.get(3));
        assertEquals(screen.getString(R.string.audio_context_menu_share), titles.get(4));

        // Without a phone there is no ringtone to set
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(titles(contextMenu(1)).contains(screen.getString(R.string.audio_context_menu_ringtone)));
    }

    private static List<String> titles(ContextMenu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        // The asset's descriptor is known to the retriever by its place in the apk
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = app.getAssets().openFd("Audio539550/track_1.wav");
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        fd.close();
        open();

        select(0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        String eol = System.getProperty("line.separator");
        assertEquals("Tone A" + eol + eol + "The Tuners, 2024", text(dialog, R.id.title_text));
        assertEquals("Two seconds at 440 Hz", text(dialog, R.id.description_text));
    }

    /** A live stream at index 0 whose server's status page is served from 127.0.0.1. */
    private AtomicInteger streamServer(int status, String page) throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            fetches.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        open();
        AudioItem stream = item(0);
        stream.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        stream.type = AudioItem.TrackType.STREAM;
        return fetches;
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        streamServer(200, "<html><body>12,1,40,100,9,128,Artist - Song</body></html>");

        select(0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        String eol = System.getProperty("line.separator");
        assertEquals("Tone A" + eol + eol + "Artist - Song", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains("Listeners: 12 (9 unique)"));
        assertTrue(status, status.contains("Bitrate: 128 kbps"));
        assertTrue(status, status.contains("Status: online"));
    }

    @Test
    public void failedStatusFetchShowsTheTitleAloneAndIsNotRepeated() throws Exception {
        AtomicInteger fetches = streamServer(404, "not here");

        select(0, R.string.audio_context_menu_track_info);
        Dialog dialog = infoDialog();
        assertEquals("Tone A", text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        assertEquals(1, fetches.get());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        select(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", text(infoDialog(), R.id.title_text));
        assertEquals(1, fetches.get());
    }

    @Test
    public void settingARingtoneAsksForBothPermissionsThenSetsIt() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(false);
        open();

        select(0, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        idle();

        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent request = shadowOf(app).getNextStartedService();
        while (!SetRingtoneService.class.getName().equals(request.getComponent().getClassName())) {
            request = shadowOf(app).getNextStartedService();
        }
        List<String> answers = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, new IntentFilter(RINGTONE + "RINGTONE_SET"));
        Robolectric.buildService(SetRingtoneService.class, request).create().get().onHandleIntent(request);
        idle();

        assertEquals(1, answers.size());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertNotNull(ringtone);
        byte[] copy = readAll(app.getContentResolver().openInputStream(ringtone));
        assertArrayEquals(readAll(app.getAssets().open("Audio539550/track_1.wav")), copy);
    }

    private static byte[] readAll(InputStream in) throws Exception {
        try (InputStream input = in) {
            return input.readAllBytes();
        }
    }

    @Test
    public void ringtoneToastsWithoutStorageOrForALiveStream() {
        canWriteSettings(true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open();

        select(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        item(1).type = AudioItem.TrackType.STREAM;
        select(1, R.string.audio_context_menu_notification_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNoRingtoneService();
    }

    private void assertNoRingtoneService() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(SetRingtoneService.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void shareSendsTheTracksText() {
        open();
        select(2, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(screen.getString(R.string.listening_to, "Tone E"), share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
