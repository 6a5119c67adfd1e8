/*
 * Checks the Audio543698 screen through Robolectric: its list, player buttons, menus, track info
 * dialogs and the setting of ringtone, notification and alarm sounds. Each test gets a screen that
 * was built, set up and then run once by the Device. Tests act through clicks, options menu items
 * and context menu groups, and read the views, toasts, broadcasts and the shared AudioService.
 * Track info loads off the main thread, so until() polls the main looper. Two local servers serve
 * stream status pages: one answers and one fails.
 */
package com.mivorio.dev794332.app985124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio543698Test
{
	private final Device device = new Device();
	/**
	 * The field initialisers and the instance block below run in textual order, so device and
	 * screen exist before the first device.run().
	 */
	private ActivityController<Audio543698> controller = Robolectric.buildActivity(Audio543698.class).setup();
	private Audio543698 screen = controller.get();

	{
		device.run();
	}

	private RecyclerView list()
	{
		return (RecyclerView) screen.findViewById(R.id.recycler);
	}

	private View row(int position)
	{
		// The view holder is null for a row that is not laid out; both rows of this playlist fit
		// on the screen.
		return list().findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String text(int id)
	{
		// Searching from the decor view also finds views outside the content, such as the player
		// bar's title.
		return text(screen.getWindow().getDecorView(), id);
	}

	private boolean shown(int id)
	{
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void tap(int id)
	{
		screen.findViewById(id).performClick();
		device.run();
	}

	private void menu(int id)
	{
		// Clicks the options menu item with this id even when the prepared menu would not show it.
		shadowOf(screen).clickMenuItem(id);
		device.run();
	}

	/** The row's context menu, as a long press builds it. */
	private Menu contextMenu(int position)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(screen);
		row(position).createContextMenu(menu);
		return menu;
	}

	/** Picks the entry of a row's context menu whose group is the action. */
	private void context(int position, int group)
	{
		Menu menu = contextMenu(position);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				screen.onContextItemSelected(menu.getItem(i));
		device.run();
	}

	/** Runs the main looper until done, while a track-info task works in the background. */
	private static void until(BooleanSupplier done) throws InterruptedException
	{
		// The check runs first and the loop then sleeps 5 ms. The test fails once ten seconds have
		// passed, and each pass idles the main looper so that results posted there get delivered.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5))
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Device.idle();
		}
	}

	@Test
	@Config(qualifiers = "w320dp")
	public void opensWithItsPlaylistListed()
	{
		assertEquals(2, list().getAdapter().getItemCount());
		assertEquals("Chime", text(row(0), R.id.row_title));
		assertEquals("A soft square wave at 220 Hz.", text(row(1), R.id.row_description));
		assertEquals("No track", text(R.id.track_title));

		// Each visible button of the player row lies on the phone's screen, at least 48dp wide, its picture whole.
		ViewGroup buttons = (ViewGroup) screen.findViewById(R.id.play).getParent();
		int[] at = new int[2];
		float density = screen.getResources().getDisplayMetrics().density;
		int shown = 0;
		for (int i = 0; i < buttons.getChildCount(); i++)
		{
			View button = buttons.getChildAt(i);
			if (button.getVisibility() != View.VISIBLE)
				continue;
			shown++;
			button.getLocationOnScreen(at);
			// At w320dp the screen is 320 × density pixels wide; at density 2 every visible button
			// must fit within 640 px and be at least 96 px wide.
			assertTrue(button.getId() + " at " + at[0], at[0] >= 0 && at[0] + button.getWidth() <= 320 * density);
			assertTrue(button.getId() + " " + button.getWidth() + "px wide", button.getWidth() >= 48 * density);
			int drawn = ((ImageView) button).getDrawable().getIntrinsicWidth();
			assertTrue(button.getId() + " draws " + drawn + "px in " + button.getWidth(), drawn <= button.getWidth());
		}
		// Six buttons are visible at once.
		assertEquals(6, shown);
	}

	@Test
	public void tappingARowPlaysIt()
	{
		row(0).performClick();
		device.run();
		assertEquals("Chime", text(R.id.track_title));
		assertEquals("0:10", text(R.id.time_total));
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		assertEquals(10000, seekBar.getMax());
		assertTrue(shown(R.id.pause) && !shown(R.id.play));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		// Moving the clock ahead 2000 ms shows 0:02 and a progress of 2000 ms on the 10000 ms bar.
		assertEquals("0:02", text(R.id.time_current));
		assertEquals(2, seekBar.getProgress() / 1000);

		tap(R.id.pause);
		assertTrue(shown(R.id.play) && !shown(R.id.pause));
		assertFalse(shown(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown(R.id.time_current));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(shown(R.id.time_current));

		tap(R.id.next);
		assertEquals("Pulse", text(R.id.track_title));
		// Next while paused starts the next track playing, so pause is offered again and the time
		// stops blinking.
		assertTrue(shown(R.id.pause) && shown(R.id.time_current));
		tap(R.id.prev);
		assertEquals("Chime", text(R.id.track_title));
		menu(R.id.stop);
		assertEquals("", text(R.id.track_title));
		assertTrue(shown(R.id.play));
		assertEquals(AudioService.PlaybackState.Stopped, device.service(AudioService.class).getState());
	}

	/** The options menu as the toolbar shows it, prepared. */
	private Menu optionsMenu()
	{
		// A PopupMenu supplies an empty Menu. The screen fills it and then prepares it, so checked
		// states match what the toolbar would show.
		Menu menu = new PopupMenu(screen, list()).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		return menu;
	}

	private ColorFilter tint(int id)
	{
		return ((ImageView) screen.findViewById(id)).getColorFilter();
	}

	@Test
	public void shuffleAndRepeatAreKeptAcrossARestart() throws Exception
	{
		tap(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, device.service(AudioService.class).getShuffleMode());
		tap(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.service(AudioService.class).getRepeatMode());

		controller.pause().stop().destroy();
		device.endServices();
		controller = Robolectric.buildActivity(Audio543698.class).setup();
		screen = controller.get();
		device.run();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertEquals(tint(R.id.play), tint(R.id.indicator_shuffle));
		assertEquals(tint(R.id.play), tint(R.id.indicator_repeat));
		// Next follows a shuffled order of both tracks that starts at the tapped one.
		row(1).performClick();
		tap(R.id.next);
		// After row 1 is tapped, the order begins at 1 and next moves to 0, which is Chime.
		assertEquals("[1,0]", device.service(AudioService.class).getPlaylist().toJson().getJSONArray("order").toString());
		assertEquals("Chime", text(R.id.track_title));

		menu(R.id.shuffle_mode_off);
		assertFalse(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, device.service(AudioService.class).getShuffleMode());
		// With shuffle off, the shuffle indicator has the inactive tint.
		assertEquals(new PorterDuffColorFilter(0x42FFFFFF, PorterDuff.Mode.SRC_IN), tint(R.id.indicator_shuffle));
	}

	@Test
	public void refreshGoToCurrentAndShare()
	{
		// The asset rows need no expanding, so the menu offers no refresh; its action expands them again.
		assertNull(optionsMenu().findItem(R.id.refresh));
		Broadcasts broadcasts = new Broadcasts(screen, Audio543698_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		menu(R.id.refresh);
		// Waiting for the expanded broadcast means the rows and the saved file can be checked only
		// after the manager has finished.
		broadcasts.await(Audio543698_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		device.run();
		assertEquals("Pulse", text(row(1), R.id.row_title));
		assertTrue(screen.getFileStreamPath("Audio543698_playlist.json").exists());

		menu(R.id.goto_current_track);
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());

		row(1).performClick();
		device.run();
		menu(R.id.share);
		Intent shared = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		// Asset tracks are shared by title alone, without a URL.
		assertEquals("Listening to Pulse", shared.getStringExtra(Intent.EXTRA_TEXT));
		context(0, 4);
		assertEquals("Listening to Chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Asks a row for its track info and waits for the info dialog. */
	private View trackInfo(int position) throws InterruptedException
	{
		// The flag is reset first, so until() waits for this request's dialog and not an earlier
		// one.
		screen.showingTrackInfo = false;
		context(position, 6);
		until(() -> screen.showingTrackInfo);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return screen.trackInfoView;
	}

	@Test
	public void showsTrackInfoOfAnAssetTrackAcrossARecreation() throws InterruptedException
	{
		row(0).performClick();
		device.run();
		View info = trackInfo(0);
		assertEquals("Chime", text(info, R.id.title_text));
		assertEquals("A fading sine chime at 660 Hz.", text(info, R.id.description_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());

		controller.recreate();
		screen = controller.get();
		device.run();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Chime", text(screen.trackInfoView, R.id.title_text));
		assertEquals("Chime", text(R.id.track_title));

		// Recreated while the info loads and the playlist manager is busy, the screen prepares the
		// dialog again before it has a playlist.
		ShadowPausedAsyncTask.overrideExecutor(task -> { });
		screen.showingTrackInfo = false;
		context(1, 6);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// The manager's saved status is set to LOADING before the recreation; the info asked for
		// below is for row 1, Pulse.
		screen.getSharedPreferences("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager", Context.MODE_PRIVATE)
			.edit().putString("STATUS", "LOADING").commit();
		controller.recreate();
		screen = controller.get();
		until(() -> screen.showingTrackInfo);
		assertEquals("Pulse", text(screen.trackInfoView, R.id.title_text));
	}

	/** Adds a live stream row to the screen's playlist, which the service shares. */
	private int addStream(String url, String title)
	{
		Playlist playlist = device.service(AudioService.class).getPlaylist();
		// The item is added to the service's playlist in place and the adapter is told, so the new
		// row appears without expanding the list.
		playlist.items.add(new AudioItem(url, title, "", AudioItem.Type.STREAM));
		list().getAdapter().notifyDataSetChanged();
		device.run();
		return playlist.size() - 1;
	}

	@Test
	public void showsTrackInfoOfALiveStreamFromItsStatusPage() throws Exception
	{
		int[] failures = new int[1];
		try (LocalServer good = new LocalServer(); LocalServer bad = new LocalServer())
		{
			// As in the info dialog, these fields give 3 listeners and 4 unique, and the title
			// Night Air.
			good.serve("/7.html", "text/html", "<html><body>3,1,5,100,4,128,Night Air</body></html>".getBytes("UTF-8"));
			bad.handle("/7.html", exchange -> {
				failures[0]++;
				// Each request to the failing page is counted and answered with 500.
				exchange.sendResponseHeaders(500, -1);
				exchange.close();
			});
			View info = trackInfo(addStream(good.url("/live"), "Radio"));
			assertEquals("Radio\n\nNight Air", text(info, R.id.title_text));
			assertTrue(text(info, R.id.shoutcast_text).contains("Listeners: 3 (4 unique)"));

			int row = addStream(bad.url("/live"), "Quiet");
			assertEquals("Quiet", text(trackInfo(row), R.id.title_text));
			assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.shoutcast_text).getVisibility());
			// A second request for the same failed stream must not reach the server, so failures
			// stays at 1.
			trackInfo(row);
			assertEquals(1, failures[0]);
		}
	}

	/** Confirms the dialog the screen shows last. */
	private void confirm()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		device.run();
	}

	/** The system settings page's switch that lets the app write the settings. */
	private void allowWritingSettings(boolean allowed)
	{
		// MODE_ERRORED denies writing settings and MODE_ALLOWED grants it, as the system settings
		// switch would.
		shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
			Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void setsTracksAsRingtoneNotificationAndAlarm()
	{
		// External storage is marked as mounted before the ringtone service writes the sound out.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Broadcasts broadcasts = new Broadcasts(screen, SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
		allowWritingSettings(false);
		context(0, 1);
		confirm();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		allowWritingSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		// The storage permission request uses request code 1, and the result below is sent back
		// with that same code.
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		device.run();
		Intent set = broadcasts.await(SetRingtoneService.BROADCAST_RINGTONE_SET);
		assertEquals(set.getStringExtra(SetRingtoneService.EXTRA_URI),
			String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE)));

		// Pulse becomes the notification sound and Chime the alarm, so together with the ringtone
		// there are three RINGTONE_SET broadcasts, in this order.
		context(1, 2);
		context(0, 3);
		assertEquals(3, broadcasts.received.size());
		assertNull(broadcasts.find(SetRingtoneService.BROADCAST_ERROR));
		assertEquals(broadcasts.received.get(1).getStringExtra(SetRingtoneService.EXTRA_URI),
			String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION)));
		assertEquals(broadcasts.received.get(2).getStringExtra(SetRingtoneService.EXTRA_URI),
			String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM)));

		// A stream row added to the playlist is refused as the notification sound, and a toast
		// names the reason.
		context(addStream("http://127.0.0.1:9/live", "Radio"), 2);
		assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

		shadowOf((TelephonyManager) screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		Menu menu = contextMenu(0);
		for (int i = 0; i < menu.size(); i++)
			assertTrue(menu.getItem(i).getGroupId() != 1);
		// A hand-made group 1 item stands for a menu built earlier; the screen must still refuse
		// it with the no-phone toast.
		screen.onContextItemSelected(new ContextMenuBuilder(screen).add(1, 0, 0, "Ringtone"));
		assertEquals("This device has no phone, so it has no ringtone to set", ShadowToast.getTextOfLatestToast());
	}
}
