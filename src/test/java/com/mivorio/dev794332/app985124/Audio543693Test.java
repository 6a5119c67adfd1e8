/*
 * Drives the Audio543693 screen in Robolectric the way a user would, and checks both what the
 * views show and the state the AudioService keeps. A LocalServer serves an M3U list and a stream
 * status page, and counts each request so tests can tell a fetch from a saved copy. The Rows
 * shadow swaps the screen's track arrays for the ones in the static rows map. Each test starts the
 * screen with launch(). After each action, a Device run or idle comes before the checks.
 */
package com.mivorio.dev794332.app985124;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The Audio543693 screen, launched as the launcher does and driven through its views and menus. */
@RunWith(RobolectricTestRunner.class)
public class Audio543693Test
{
	/**
	 * Prefix of the action and extra names the ringtone service broadcasts with; tests append
	 * RINGTONE_SET, ERROR or URI.
	 */
	private static final String RINGTONE = "com.mivorio.dev794332.app985124.SetRingtoneService.";
	/** The track arrays the screen and its manager read in place of the shipped ones, when a test asks. */
	private static final SparseArray<String[]> rows = new SparseArray<>();
	private final Device device = new Device();
	private final LocalServer server = new LocalServer();
	/**
	 * Number of requests for the M3U list; this shows whether the list was fetched or loaded from
	 * the saved file.
	 */
	private final AtomicInteger listFetches = new AtomicInteger();
	/**
	 * Number of status page requests; this shows whether a failed stream is asked again.
	 */
	private final AtomicInteger pageFetches = new AtomicInteger();
	private String list;
	/**
	 * When false, the status page answers 404, so tests can make a stream's page fail partway
	 * through.
	 */
	private boolean pageUp = true;
	private ActivityController<Audio543693> controller;
	private Audio543693 screen;

	public Audio543693Test() throws Exception
	{
		// Serves whatever list holds when the request comes in, so appending to list changes what
		// a refresh downloads.
		server.handle("/radio.m3u", exchange -> {
			listFetches.incrementAndGet();
			LocalServer.reply(exchange, "audio/x-mpegurl", list.getBytes());
		});
		server.handle("/7.html", exchange -> {
			pageFetches.incrementAndGet();
			if (pageUp)
				LocalServer.reply(exchange, "text/html", "<html><body>5,1,9,100,7,128,Now On Air</body></html>".getBytes());
			else
				exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		// The live entry has an absolute URL and duration -1. The episode's path is relative, and
		// the share test shows it resolves against the list URL to server.url("/ep1.mp3").
		list = "#EXTM3U\n#EXTINF:-1,Live Radio\n" + server.url("/live") + "\n#EXTINF:95,Episode One\nep1.mp3\n";
	}

	@After
	public void stop()
	{
		server.close();
		rows.clear();
	}

	@Test
	public void opensWithItsTracksAndPlaysTheTappedOne()
	{
		launch();
		assertEquals("Audio 543693", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
		assertEquals(Arrays.asList("Morning Tone|A one-second sine tone at 440 Hz.", "Noon Tone|A one-second sine tone at 523 Hz.",
			"Evening Tone|A one-second sine tone at 330 Hz."), rows());

		tap(row(1));
		// The tones last ten seconds: the total reads 0:10 and the seek bar maximum is 10000 ms.
		assertEquals(Arrays.asList("Noon Tone", "0:00", "0:10"), player());
		assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());
		// Moving the main looper clock ahead three seconds moves the elapsed time to 0:03 and the
		// seek bar progress to 3000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("0:03", player().get(1));
		assertEquals(3, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress() / 1000);

		// Paused, the time blinks every half second and play is offered again.
		tap(R.id.pause);
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertFalse(shown(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(shown(R.id.time_current));
		tap(R.id.play);
		assertTrue(shown(R.id.pause) && shown(R.id.time_current));
		assertEquals("0:03", player().get(1));

		// Starting from Noon Tone, next goes to Evening Tone, and two prevs go back to Morning
		// Tone.
		tap(R.id.next);
		assertEquals("Evening Tone", player().get(0));
		tap(R.id.prev);
		tap(R.id.prev);
		assertEquals("Morning Tone", player().get(0));
		tap(R.id.stop);
		// Stop clears the title and resets the elapsed time, but the total stays at 0:10.
		assertEquals(Arrays.asList("", "0:00", "0:10"), player());
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
	}

	@Test
	public void keepsShuffleAndRepeatFromButtonsAndMenuOverARestart() throws Exception
	{
		launch();
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		// A single tap on repeat turns it on for the current track, and the indicator then shows
		// the repeat-one drawable.
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
		menu().performIdentifierAction(R.id.repeat_mode_all, 0);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.service(AudioService.class).getRepeatMode());

		// The activity is destroyed and the services are ended, so shuffle and repeat can only
		// come back from state that was persisted.
		controller.pause().stop().destroy();
		device.endServices();
		launch();
		assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
		AudioService service = device.service(AudioService.class);
		assertEquals(Arrays.asList(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS), Arrays.asList(service.getShuffleMode(), service.getRepeatMode()));
		// When a mode is active, its indicator has the same tint as the play button.
		assertEquals(Arrays.asList(tint(R.id.play), tint(R.id.play)), Arrays.asList(tint(R.id.indicator_shuffle), tint(R.id.indicator_repeat)));
		// Next follows a shuffled order of all the tracks that starts at the tapped one.
		tap(row(0));
		tap(R.id.next);
		Playlist playing = service.getPlaylist();
		JSONArray order = playing.toJson().getJSONArray("order");
		assertEquals(playing.size(), order.length());
		// The order covers every track. It starts at index 0, the tapped row, and the next entry
		// is the track next moved to.
		assertEquals(Arrays.asList(0, playing.getCurrentIndex()), Arrays.asList(order.getInt(0), order.getInt(1)));
		assertEquals(playing.getCurrentItem().title, player().get(0));

		menu().performIdentifierAction(R.id.shuffle_mode_off, 0);
		// With repeat set to all tracks from the menu, one tap on the indicator turns repeat off.
		tap(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu().findItem(R.id.repeat_mode_off).isChecked());
		// The tint both indicators use when their modes are off.
		ColorFilter inactive = new PorterDuffColorFilter(0x42FFFFFF, PorterDuff.Mode.SRC_IN);
		assertEquals(Arrays.asList(inactive, inactive), Arrays.asList(tint(R.id.indicator_shuffle), tint(R.id.indicator_repeat)));
	}

	@Test
	@Config(shadows = Rows.class)
	public void expandsSavesReloadsAndRefreshesItsList()
	{
		expandable();
		launch();
		List<String> expanded = Arrays.asList("Morning Tone|A tone.", "Live Radio|A radio list.", "Episode One|A radio list.");
		// The M3U row expands into its two entries, and each entry keeps the list row's
		// description.
		assertEquals(expanded, rows());
		assertTrue(screen.getFileStreamPath("Audio543693_playlist.json").exists());
		assertEquals(1, listFetches.get());

		// Reopened within the day, the saved list is loaded, not fetched again.
		controller.pause().stop().destroy();
		launch();
		assertEquals(expanded, rows());
		assertEquals(1, listFetches.get());

		// A third entry is appended, so only a real refresh can make a fourth row appear; the
		// fetch count rising to 2 shows that it was downloaded.
		list += "#EXTINF:60,Episode Two\nep2.mp3\n";
		menu().performIdentifierAction(R.id.refresh, 0);
		device.run();
		assertEquals("Episode Two|A radio list.", rows().get(3));
		assertEquals(2, listFetches.get());

		menu().performIdentifierAction(R.id.goto_current_track, 0);
		// Before any row has been tapped, no track is current.
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
		tap(row(1));
		menu().performIdentifierAction(R.id.share, 0);
		// A stream's share text ends with its URL.
		assertEquals("Listening to Live Radio " + server.url("/live"), shared());
		// Group 4 of a row's context menu shares that row even when it is not the one playing: row
		// 2 is Episode One.
		select(2, 4);
		assertEquals("Listening to Episode One " + server.url("/ep1.mp3"), shared());
	}

	@Test
	@Config(shadows = Rows.class)
	public void showsTrackInfoOfAnAssetAndOfALiveStreamAndKeepsItOverARecreation() throws Exception
	{
		expandable();
		launch();
		tap(row(0));
		// Recreated while the info loads, the screen prepares the dialog again before its playlist is back.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		select(0, 6);
		ShadowPausedAsyncTask.overrideExecutor(null);
		controller.recreate();
		screen = controller.get();
		awaitInfo();
		// The asset has no metadata, so only its title and description are shown; the artist and
		// stream lines are hidden and read as null.
		assertEquals(Arrays.asList("Morning Tone", null, null, "A tone."), info());

		// A second recreation with the dialog already open must bring the same content back, and
		// the player must still show the tapped track.
		controller.recreate();
		device.run();
		screen = controller.get();
		assertEquals(Arrays.asList("Morning Tone", null, null, "A tone."), info());
		assertEquals("Morning Tone", player().get(0));

		select(1, 6);
		awaitInfo();
		// The status page title is added to the stream's title after a blank line, and the figures
		// come from the page fields.
		assertEquals(Arrays.asList("Live Radio\n\nNow On Air", null, "The stream is online\nListeners: 5 (7 unique)\n"
			+ "Peak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbit/s", "A radio list."), info());
		// A stream whose page failed is not asked again.
		pageUp = false;
		select(1, 6);
		awaitInfo();
		assertEquals(Arrays.asList("Live Radio", null, null, "A radio list."), info());
		// This third request for the same stream reaches the server no more, so the count stays at
		// the 2 fetches made before.
		select(1, 6);
		device.run();
		assertEquals(Arrays.asList("Live Radio", null, null, "A radio list."), info());
		assertEquals(2, pageFetches.get());
	}

	@Test
	@Config(shadows = Rows.class)
	public void setsRingtoneNotificationAndAlarmSoundsAfterAskingForTheRights() throws Exception
	{
		expandable();
		launch();
		Broadcasts broadcasts = new Broadcasts(screen, RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
		AppOpsManager ops = screen.getSystemService(AppOpsManager.class);
		// Denying WRITE_SETTINGS makes the screen send the user to the system settings page before
		// anything is set.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		// Group 1 sets the row as the ringtone; the dialog it opens has to be confirmed first.
		select(0, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Settings returns with the right now granted, which leads to a request for external
		// storage write permission.
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
		shadowOf(device.app).grantPermissions(storage.requestedPermissions);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		device.run();
		Intent set = broadcasts.await(RINGTONE + "RINGTONE_SET");
		assertEquals(set.getStringExtra(RINGTONE + "URI"), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE).toString());
		// The ringtone URI has to give back exactly the bytes of the Morning Tone asset.
		try (InputStream in = screen.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)))
		{
			assertArrayEquals(screen.getAssets().open("Audio543693/morning.ogg").readAllBytes(), in.readAllBytes());
		}

		// Group 2 sets the notification sound and group 3 the alarm sound.
		select(0, 2);
		select(0, 3);
		device.run();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

		// Row 1 is a live stream, so setting it as the alarm is refused with a toast.
		select(1, 3);
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// Without a phone, the ringtone group 1 is left out of the menu and the other groups stay
		// in order.
		assertEquals(Arrays.asList(6, 2, 3, 4), groups(contextMenu(0)));
		ContextMenuBuilder stale = new ContextMenuBuilder(screen);
		// An item built by hand still carries group 1, like a menu that was built before the phone
		// type changed; the screen must refuse it.
		screen.onContextItemSelected(stale.add(1, 0, 0, "Set as ringtone"));
		assertEquals("This device has no phone, so it has no ringtone to set", ShadowToast.getTextOfLatestToast());
		device.run();
		// The three broadcasts are ringtone, notification and alarm; the refused requests add
		// none, and no error is broadcast.
		assertEquals(3, broadcasts.received.size());
		assertNull(broadcasts.find(RINGTONE + "ERROR"));
	}

	@Test
	public void trackInfoCallbacksShowTheInfoOrTheFailure()
	{
		launch();
		AudioItem item = new AudioItem(server.url("/live"), "Live Radio", "A radio list.", AudioItem.Type.STREAM);
		// Online flag 0 makes the text read offline, and the empty last field leaves the title as
		// the item's own.
		new Audio543693StatusPageListener(screen, item).onDownloadResult(DownloadListener.parse("<body>5,0,9,100,7,128,</body>"));
		Device.idle();
		assertEquals(Arrays.asList("Live Radio", null, "The stream is offline\nListeners: 5 (7 unique)\n"
			+ "Peak listeners: 9\nMaximum listeners: 100\nBitrate: 128 kbit/s", "A radio list."), info());
		Audio543693StatusPageListener failed = new Audio543693StatusPageListener(screen, item);
		// As the assertions show, after failures one and two lastBadHtml holds the first URL, and
		// after a third it holds the third.
		failed.onLoadError("http://one/", -1);
		failed.onLoadError("http://two/", -2);
		assertEquals("http://one/", screen.lastBadHtml);
		failed.onLoadError("http://three/", -3);
		assertEquals("http://three/", screen.lastBadHtml);

		AudioItem asset = new AudioItem("noon.ogg", "Noon Tone", "A tone.", AudioItem.Type.ASSET);
		// Artist, album and year fill their fields; genre is not among the fields checked.
		new Audio543693TrackInfoCallback(screen, asset).onTrackInfo(new TrackInfo("Ann", "Hits", "1999", "Pop"));
		assertEquals(Arrays.asList("Noon Tone", "Ann|Hits|1999", null, "A tone."), info());
		// A null result leaves the artist line hidden, so only the title and description show.
		new Audio543693TrackInfoCallback(screen, asset).onTrackInfo(null);
		assertEquals(Arrays.asList("Noon Tone", null, null, "A tone."), info());
		new Audio543693NoMetadataFallback(screen, item).run();
		assertEquals(Arrays.asList("Live Radio", null, null, "A radio list."), info());

		// Dialog id 3 is the progress dialog, which the failure toast runnable has to dismiss
		// before showing a long toast.
		screen.showDialog(3);
		Dialog progress = ShadowDialog.getLatestDialog();
		new Audio543693InfoFailedToast(screen).run();
		assertFalse(progress.isShowing());
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	/** Shipped rows stand in: a tone and an M3U list with a live stream and an episode. */
	private void expandable()
	{
		// The four arrays run in parallel by row. Row 1 is the M3U list on the local server, and
		// its type m3u is what makes the screen expand it.
		rows.put(R.array.Audio543693_track_files, new String[]{"morning.ogg", server.url("/radio.m3u")});
		rows.put(R.array.Audio543693_track_titles, new String[]{"Morning Tone", "Radio"});
		rows.put(R.array.Audio543693_track_descriptions, new String[]{"A tone.", "A radio list."});
		rows.put(R.array.Audio543693_track_types, new String[]{"asset", "m3u"});
	}

	private void launch()
	{
		// Launched with MAIN and LAUNCHER, as the home screen starts the activity.
		controller = device.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(device.app, Audio543693.class));
		screen = controller.get();
	}

	private RecyclerView list()
	{
		return screen.findViewById(R.id.recycler);
	}

	private View row(int position)
	{
		// The layout manager only returns rows that are laid out; for others it returns null, so
		// rows() scrolls to each one first.
		return list().getLayoutManager().findViewByPosition(position);
	}

	/** Each row's title and description. */
	private List<String> rows()
	{
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list().getAdapter().getItemCount(); i++)
		{
			list().scrollToPosition(i);
			// Idling lets the scroll lay out the row before it is read.
			Device.idle();
			texts.add(((TextView) row(i).findViewById(R.id.row_title)).getText() + "|" + ((TextView) row(i).findViewById(R.id.row_description)).getText());
		}
		return texts;
	}

	/** The player bar's title, current time and total time. */
	private List<String> player()
	{
		return Arrays.asList(text(screen.findViewById(R.id.track_title)), text(screen.findViewById(R.id.time_current)),
			text(screen.findViewById(R.id.time_total)));
	}

	private static String text(View view)
	{
		// A view that is hidden or missing reads as null, so assertions can name hidden fields
		// directly.
		return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	private ColorFilter tint(int id)
	{
		return ((ImageView) screen.findViewById(id)).getColorFilter();
	}

	private boolean shown(int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(int id)
	{
		tap(screen.findViewById(id));
	}

	private void tap(View view)
	{
		// performClick returns true only when a listener handled the click, so a dead button fails
		// the test here.
		assertTrue(view.performClick());
		device.run();
	}

	private Menu menu()
	{
		// Invalidating and idling rebuilds the toolbar menu, so checked items show the modes as
		// they are now.
		screen.supportInvalidateOptionsMenu();
		Device.idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private ContextMenuBuilder contextMenu(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		return menu;
	}

	private static List<Integer> groups(Menu menu)
	{
		List<Integer> groups = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			groups.add(menu.getItem(i).getGroupId());
		return groups;
	}

	/** Picks the entry of a group in a row's context menu. */
	private void select(int position, int group)
	{
		ContextMenuBuilder menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group)
				assertTrue(screen.onContextItemSelected(item));
		}
		Device.idle();
	}

	private String shared()
	{
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Waits for the load the progress dialog started, then for the info dialog. */
	private void awaitInfo() throws Exception
	{
		LoadTask task = screen.loadTask;
		// The task field is read before waiting; when it is null, nothing is left to wait for
		// except the run.
		if (task != null)
			task.get(10, TimeUnit.SECONDS);
		device.run();
	}

	/** The info dialog's title, artist|album|year, stream figures and description; null where hidden. */
	private List<String> info()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		String artist = text(dialog.findViewById(R.id.artist_text));
		// Artist, album and year are joined into one entry, and the entry is null when the artist
		// line is hidden.
		return Arrays.asList(text(dialog.findViewById(R.id.title_text)),
			artist == null ? null : artist + "|" + text(dialog.findViewById(R.id.album_text)) + "|" + text(dialog.findViewById(R.id.year_text)),
			text(dialog.findViewById(R.id.shoutcast_text)), text(dialog.findViewById(R.id.description_text)));
	}

	/** Resources that give the rows above in place of the shipped arrays. */
	@Implements(Resources.class)
	public static class Rows extends ShadowResources
	{
		@RealObject
		private Resources real;

		@Implementation
		protected String[] getStringArray(int id)
		{
			String[] array = rows.get(id);
			// Rows the test did not override go to the real Resources method through a Direct
			// reflector, which avoids calling this shadow again.
			return array != null ? array : reflector(Shipped.class, real).getStringArray(id);
		}

		@ForType(Resources.class)
		interface Shipped
		{
			@Direct
			String[] getStringArray(int id);
		}
	}
}
