package com.mivorio.dev546104.app980709;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio539571's jobs, each through the screen as the home screen starts it. */
@RunWith(RobolectricTestRunner.class)
public class Audio539571Test {

	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Audio539571_PlaylistManager manager;
	private HttpServer server;
	/** Service intents for other services than the player and the manager. */
	private final List<Intent> otherServices = new ArrayList<>();
	/** Entries of the test feed; the status line of the live stream's server. */
	private int feedEntries = 2;
	private String statusLine = "12,1,40,100,9,128,Artist - Song";
	private final AtomicInteger statusFetches = new AtomicInteger();

	@Before
	public void bindableService() {
		// Each tone plays for 3 seconds and is prepared at once.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service.onBind(null));
		// The screen binds the download cache too
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class),
				Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
		manager = Robolectric.buildService(Audio539571_PlaylistManager.class).create().get();
		Audio539571_PlaylistManager.setCurrentPlaylist(null);
	}

	/** The screens opened: stopped after each test, as their receivers live on in the shared broadcast manager. */
	private final List<ActivityController<Audio539571>> opened = new ArrayList<>();

	@After
	public void stopScreensAndServer() {
		for (ActivityController<Audio539571> controller : opened) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		if (server != null) {
			server.stop(0);
		}
	}

	/** Serves the mcc999 arrays' feed and the live stream's status page (/7.html) on the loopback address. */
	private void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 45571), 0);
		server.createContext("/", exchange -> {
			String body;
			if (exchange.getRequestURI().getPath().equals("/Audio539571/feed.xml")) {
				StringBuilder rss = new StringBuilder("<rss><channel>");
				for (int i = 1; i <= feedEntries; i++) {
					rss.append("<item><title>Episode ").append(i)
							.append("</title><enclosure url=\"http://127.0.0.1:45571/ep").append(i).append(".wav\"/></item>");
				}
				body = rss.append("</channel></rss>").toString();
			} else {
				statusFetches.incrementAndGet();
				body = "<html><body>" + statusLine + "</body></html>";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	/** The screen as the home screen's row for it starts it. */
	private ActivityController<Audio539571> open() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((ListView) home.findViewById(R.id.home_list)).performItemClick(null, 3, 3);
		Intent intent = shadowOf(home).getNextStartedActivity();
		ActivityController<Audio539571> controller = Robolectric.buildActivity(Audio539571.class, intent).setup();
		opened.add(controller);
		deliver();
		return controller;
	}

	/** Hands each started service intent to its service (the manager's as its worker would), then runs the looper. */
	private void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String target = intent.getComponent().getClassName();
			if (AudioService.class.getName().equals(target)) {
				service.onStartCommand(intent, 0, 1);
			} else if (Audio539571_PlaylistManager.class.getName().equals(target)) {
				try {
					Method handle = Audio539571_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(manager, intent);
				} catch (ReflectiveOperationException ex) {
					throw new AssertionError(ex);
				}
			} else if (!target.contains(".AudioCache")) {
				// the download cache's own services are left out
				otherServices.add(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(Audio539571 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static RecyclerView list(Audio539571 screen) {
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	/** The row at the position, the list laid out first (as the next frame would). */
	private static View row(Audio539571 screen, int position) {
		RecyclerView list = list(screen);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 1600);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String rowTitle(Audio539571 screen, int position) {
		return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
	}

	private void tapRow(Audio539571 screen, int position) {
		row(screen, position).performClick();
		deliver();
	}

	private void tap(Audio539571 screen, int id) {
		screen.findViewById(id).performClick();
		deliver();
	}

	private void menu(Audio539571 screen, int id) {
		shadowOf(screen).clickMenuItem(id);
		deliver();
	}

	private static int shownDrawable(Audio539571 screen, int id) {
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Long-presses a row: the context menu the row builds, as the window would build it. */
	private static ContextMenu contextMenu(Audio539571 screen, int position) throws Exception {
		ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
				.getConstructor(Context.class).newInstance(screen);
		row(screen, position).createContextMenu(menu);
		return menu;
	}

	/** Picks the entry of the row's context menu with that title. */
	private void pick(Audio539571 screen, int position, int titleId) throws Exception {
		ContextMenu menu = contextMenu(screen, position);
		for (int i = 0; i < menu.size(); i++) {
			if (screen.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
				screen.onContextItemSelected(menu.getItem(i));
				deliver();
				return;
			}
		}
		throw new AssertionError("No entry " + screen.getString(titleId));
	}

	@Test
	public void showsItsPlaylistAndTappingARowPlaysThatTrack() {
		Audio539571 screen = open().get();
		assertEquals(3, list(screen).getAdapter().getItemCount());
		assertEquals("Tone G", rowTitle(screen, 0));
		assertEquals("Tone D", rowTitle(screen, 2));
		assertEquals("No track", text(screen, R.id.track_title));

		tapRow(screen, 1);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Tone B", service.getCurrentItem().title);
		assertEquals("Tone B", text(screen, R.id.track_title));
		assertEquals("0:03", text(screen, R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_now_playing).getVisibility());
	}

	@Test
	public void pausePlayNextPreviousAndSeek() {
		Audio539571 screen = open().get();
		tapRow(screen, 0);
		tap(screen, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		tap(screen, R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
		assertEquals("Tone G", service.getCurrentItem().title);

		tap(screen, R.id.next);
		assertEquals("Tone B", service.getCurrentItem().title);
		assertEquals("Tone B", text(screen, R.id.track_title));
		tap(screen, R.id.prev);
		assertEquals("Tone G", service.getCurrentItem().title);

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		deliver();
		assertEquals(2000, service.getCurrentPosition());
		assertEquals("0:02", text(screen, R.id.time_current));
	}

	@Test
	public void shuffleTogglesAndRepeatCyclesWithTheirIndicators() {
		Audio539571 screen = open().get();
		tapRow(screen, 0);
		tap(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		tap(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		Playlist.RepeatMode[] cycle = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
		int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
		for (int i = 0; i < cycle.length; i++) {
			tap(screen, R.id.indicator_repeat);
			assertEquals(cycle[i], service.getRepeatMode());
			assertEquals(icons[i], shownDrawable(screen, R.id.indicator_repeat));
		}
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuSharesSetsModesAndStops() {
		Audio539571 screen = open().get();
		tapRow(screen, 2);
		menu(screen, R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Tone D", share.getStringExtra(Intent.EXTRA_TEXT));

		menu(screen, R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		menu(screen, R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		menu(screen, R.id.repeat_mode_off);
		menu(screen, R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());

		menu(screen, R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals("0:00", text(screen, R.id.time_current));
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void refreshExpandsTheFeedAgainAndThePlaylistIsSavedAndLoadedThroughItsManager() throws Exception {
		serve();
		ActivityController<Audio539571> first = open();
		Audio539571 screen = first.get();
		// The feed's two entries in its place; the expanded list is saved by the manager.
		assertEquals(4, list(screen).getAdapter().getItemCount());
		assertEquals("Episode 2", rowTitle(screen, 3));
		assertTrue(app.getFileStreamPath("Audio539571_playlist.json").exists());

		feedEntries = 3;
		Menu menu = new PopupMenu(screen, null).getMenu();
		screen.onCreateOptionsMenu(menu);
		MenuItem refresh = menu.findItem(R.id.refresh);
		screen.onOptionsItemSelected(refresh);
		assertNotNull(MenuItemCompat.getActionView(refresh));
		deliver();
		assertEquals(5, list(screen).getAdapter().getItemCount());
		assertNull(MenuItemCompat.getActionView(refresh));

		tapRow(screen, 3);
		first.pause().stop().destroy();
		deliver();
		server.stop(0);
		server = null;

		bindableService(); // a new service and manager, as in a new process: the saved list comes back
		Audio539571 second = open().get();
		assertEquals(5, list(second).getAdapter().getItemCount());
		assertEquals("Episode 3", rowTitle(second, 4));
		assertEquals(View.VISIBLE, row(second, 3).findViewById(R.id.row_now_playing).getVisibility());
	}

	/** Waits for the screen's info task, then returns the texts of the shown track-info dialog and closes it. */
	private static String[] shownInfo(Audio539571 screen, int... ids) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			boolean done = screen.pendingTask == null;
			// The task's result posts the dialog's update: one more turn of the looper shows it.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (done && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				String[] texts = new String[ids.length];
				for (int j = 0; j < ids.length; j++) {
					texts[j] = ((TextView) dialog.findViewById(ids[j])).getText().toString();
				}
				// Robolectric prepares a managed dialog only when it creates it (Android does on each
				// show): the closed dialog is removed so that the next one is prepared afresh.
				dialog.dismiss();
				screen.removeDialog(2);
				return texts;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no track-info dialog");
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void trackInfoOfAnAssetAndOfALiveStreamWhoseBadStatusPageIsNotAskedAgain() throws Exception {
		serve();
		Audio539571 screen = open().get();
		pick(screen, 0, R.string.audio_context_menu_track_info);
		assertArrayEquals(new String[] {"Tone G", "One second at 392 Hz"}, shownInfo(screen, R.id.title_text, R.id.description_text));

		pick(screen, 1, R.string.audio_context_menu_track_info);
		String[] info = shownInfo(screen, R.id.title_text, R.id.shoutcast_text);
		assertEquals("Live\n\nArtist - Song", info[0]);
		assertTrue(info[1], info[1].startsWith("Status: online\nListeners: 12 (9 unique)"));

		// A page that is no status page is remembered: the stream's page is not fetched again.
		statusLine = "not a status page";
		pick(screen, 1, R.string.audio_context_menu_track_info);
		assertEquals("Live", shownInfo(screen, R.id.title_text)[0]);
		pick(screen, 1, R.string.audio_context_menu_track_info);
		assertEquals("Live", shownInfo(screen, R.id.title_text)[0]);
		assertEquals(2, statusFetches.get());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void rowMenuSetsRingtoneNotificationAndAlarmSoundsButNotFromALiveStreamAndShares() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		serve();
		Audio539571 screen = open().get();
		int[][] entries = {{R.string.audio_context_menu_ringtone, RingtoneManager.TYPE_RINGTONE},
				{R.string.audio_context_menu_notification_sound, RingtoneManager.TYPE_NOTIFICATION},
				{R.string.audio_context_menu_alarm_sound, RingtoneManager.TYPE_ALARM}};
		for (int[] entry : entries) {
			pick(screen, 0, entry[0]);
			Intent set = otherServices.remove(0);
			assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
			assertEquals(entry[1], set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
			AudioItem item = set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
			assertEquals("Audio539571/track_1.wav", item.uri);
		}
		pick(screen, 1, R.string.audio_context_menu_alarm_sound);
		assertTrue(otherServices.isEmpty());
		assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

		pick(screen, 1, R.string.audio_context_menu_share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Live http://127.0.0.1:45571/Audio539571/live", share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
