/*
 * Runs every test once for each screen's playlist manager, sending it the action intents and
 * extras a screen sends and checking the broadcasts it sends back. Each parameter row pairs a
 * manager class with a subclass whose getResources reads from the static rows map first. That lets
 * EXPAND take track arrays built in the test, including URLs of the per-test LocalServer. The
 * managers' current playlist is static state, set and read by reflection, and tests clear it
 * before LOAD so the result must come from the saved file.
 */
package com.mivorio.dev794332.app985124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.content.res.Resources;
import android.util.SparseArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The jobs of the four playlist managers, each started with the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest
{
	/**
	 * Prefix of every extra key; it is the same for all four screens, while actions and broadcasts
	 * use the per-screen prefix.
	 */
	private static final String X = "com.mivorio.dev794332.app985124.PlaylistManager.extra.";
	private static final String FILE = "test_playlist.json";
	private static final long DAY = 86400000L;
	/** The rows the managers read in place of the Audio543693 track arrays. */
	private static final SparseArray<String[]> rows = new SparseArray<>();

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers()
	{
		return Arrays.asList(new Object[][]{
			{"Audio543689", Audio543689_PlaylistManager.class, M89.class},
			{"Audio543693", Audio543693_PlaylistManager.class, M93.class},
			{"Audio543698", Audio543698_PlaylistManager.class, M98.class},
			{"Audio543703", Audio543703_PlaylistManager.class, M03.class}});
	}

	private final Class<? extends IntentService> manager;
	private final Class<? extends IntentService> withRows;
	/**
	 * Per-screen prefix ending in a dot; action and broadcast names are built from it, and without
	 * the dot it also names the shared-preferences file.
	 */
	private final String prefix;
	private final Application app = RuntimeEnvironment.getApplication();
	private final Broadcasts broadcasts;
	private final LocalServer server = new LocalServer();

	public PlaylistManagersTest(String screen, Class<? extends IntentService> manager, Class<? extends IntentService> withRows) throws Exception
	{
		this.manager = manager;
		this.withRows = withRows;
		prefix = "com.mivorio.dev794332.app985124." + screen + ".PlaylistManager.";
		broadcasts = new Broadcasts(app, at("PLAYLIST_LOADED"), at("PLAYLIST_NOT_LOADED"), at("PLAYLIST_EXPANDED"), at("PLAYLIST_SAVED"), at("ERROR"));
	}

	@After
	public void stop()
	{
		server.close();
	}

	@Test
	public void loadsFreshFilesAndReportsStaleAndMissingOnes() throws Exception
	{
		// Saved as a screen saves: its playlist becomes the manager's current one first.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.cacheKey = "Audio543693/saved";
		Playlist saved = expander.fromResources(app, R.array.Audio543693_track_files, R.array.Audio543693_track_titles,
			R.array.Audio543693_track_descriptions, R.array.Audio543693_track_types).build();
		setCurrent(saved);
		run(manager, intent("SAVE"));
		await("PLAYLIST_SAVED");
		// Clearing the current playlist makes the following LOAD take its result from the file
		// rather than from memory.
		setCurrent(null);

		run(manager, intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", DAY));
		assertEquals(saved.id, await("PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
		// LOAD records the status it found under STATUS in the preferences file named by the
		// prefix without its trailing dot.
		assertEquals("FRESH", app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
		Playlist loaded = current();
		assertEquals(3, loaded.size());
		assertEquals("Audio543693/noon.ogg", loaded.getAssetPath(loaded.getItem(1)));

		File file = app.getFileStreamPath(FILE);
		// Backdating the file two days makes it older than the one-day MAX_AGE, so the same LOAD
		// now reports STALE.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY));
		run(manager, intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", DAY));
		assertEquals("STALE", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

		// Clearing the received broadcasts keeps the earlier STALE PLAYLIST_NOT_LOADED from
		// answering the next await.
		broadcasts.received.clear();
		assertTrue(file.delete());
		run(manager, intent("LOAD"));
		assertEquals("NOT_FOUND", await("PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
	}

	@Test
	public void expandsTheRowsUnfoldingAnM3uListThenLoadsWhatItSaved() throws Exception
	{
		String live = server.url("/live");
		// The list has a live entry with duration -1 and an absolute URL, and an episode with a
		// relative path, which is expected to resolve against the list's URL to /lists/ep1.mp3.
		server.serve("/lists/radio.m3u", "audio/x-mpegurl",
			("#EXTM3U\n#EXTINF:-1,Live Radio\n" + live + "\n#EXTINF:95,Episode One\nep1.mp3\n").getBytes());
		// One asset row and one m3u row: the m3u row unfolds into its two entries, so the expanded
		// playlist holds 3 items.
		setRows(new String[]{"morning.ogg", server.url("/lists/radio.m3u")}, new String[]{"asset", "m3u"});
		Playlist base = base();
		setCurrent(base);
		// The audio service holds the screen's playlist: the expanded one takes its place there.
		ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
		audio.get().setPlaylist(base);
		// withRows reads the rows map; SAVE_AFTER_EXPANDING makes the expansion also write FILE,
		// hence the PLAYLIST_SAVED awaited next.
		run(withRows, expand());
		assertEquals(base.id, await("PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
		await("PLAYLIST_SAVED");
		assertEquals(3, audio.get().getPlaylist().size());
		audio.destroy();

		setCurrent(null);
		run(manager, intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 0L));
		await("PLAYLIST_LOADED");
		Playlist loaded = current();
		assertEquals(3, loaded.size());
		assertEquals("Audio543693/morning.ogg", loaded.getAssetPath(loaded.getItem(0)));
		AudioItem stream = loaded.getItem(1);
		AudioItem episode = loaded.getItem(2);
		// Entry titles come from the #EXTINF lines, not from the row's title, and the -1 entry is
		// typed STREAM while the episode is REMOTE.
		assertEquals(Arrays.asList(live, "Live Radio", "STREAM"), Arrays.asList(stream.uri, stream.title, stream.trackType.name()));
		assertEquals(Arrays.asList(server.url("/lists/ep1.mp3"), "Episode One", "REMOTE"),
			Arrays.asList(episode.uri, episode.title, episode.trackType.name()));
	}

	@Test
	public void cancelStopsAnExpansionWhileTheListIsFetched() throws Exception
	{
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// This handler keeps the request open until release counts down, and counts down asked
		// once the manager has started fetching the list.
		server.handle("/slow.m3u", exchange -> {
			asked.countDown();
			try
			{
				release.await(10, TimeUnit.SECONDS);
				LocalServer.reply(exchange, "audio/x-mpegurl", "a.mp3\n".getBytes());
			}
			catch (Exception ignored)
			{
			}
		});
		setRows(new String[]{server.url("/slow.m3u")}, new String[]{"m3u"});
		setCurrent(base());
		Intent expand = expand();
		// The service is built from withRows so its resources hold the slow row, but
		// onHandleIntent is looked up on manager because getDeclaredMethod only sees methods a
		// class itself declares.
		IntentService service = Robolectric.buildIntentService(withRows, expand).create().get();
		Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		// The job runs on a worker thread, as IntentService's; the cancel comes on the main one.
		Thread worker = new Thread(() -> {
			try
			{
				handle.invoke(service, expand);
			}
			catch (ReflectiveOperationException e)
			{
				throw new AssertionError(e);
			}
		});
		worker.start();
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		// The cancel arrives through onStartCommand with start id 2 on this thread while the
		// worker is still blocked in the fetch.
		service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 2);
		// Releasing the response lets the worker return from the fetch and meet the cancel; join
		// waits at most 10 seconds.
		release.countDown();
		worker.join(10000);
		assertEquals("CANCELLED_EXPANDING", await("ERROR").getStringExtra(X + "STATUS"));
		assertNull(broadcasts.find(at("PLAYLIST_EXPANDED")));
	}

	private String at(String broadcast)
	{
		return prefix + "broadcast." + broadcast;
	}

	private Intent await(String broadcast)
	{
		return broadcasts.await(at(broadcast));
	}

	private Intent intent(String action)
	{
		return new Intent(prefix + "action." + action, null, app, manager).putExtra(X + "FILENAME", FILE);
	}

	/** The EXPAND a screen sends, naming its track arrays. */
	private Intent expand()
	{
		return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio543693_track_files)
			.putExtra(X + "TITLES_RES_ID", R.array.Audio543693_track_titles)
			.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio543693_track_descriptions)
			.putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio543693_track_types)
			.putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	/** The empty playlist a screen hands its manager before EXPAND. */
	private Playlist base()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.cacheKey = "Audio543693/playlist_test";
		return expander.build();
	}

	private static void run(Class<? extends IntentService> service, Intent intent)
	{
		Robolectric.buildIntentService(service, intent).create().startCommand(0, 1);
	}

	private void setCurrent(Playlist playlist) throws Exception
	{
		// The method is static, so invoke gets a null receiver; the current playlist belongs to
		// the manager class, not to one service instance.
		manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
	}

	private Playlist current() throws Exception
	{
		return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	private static void setRows(String[] files, String[] types)
	{
		// All four arrays are replaced on each call, since rows is static and keeps its values
		// between tests.
		rows.put(R.array.Audio543693_track_files, files);
		rows.put(R.array.Audio543693_track_types, types);
		rows.put(R.array.Audio543693_track_titles, new String[]{"Morning Tone", "Radio"});
		rows.put(R.array.Audio543693_track_descriptions, new String[]{"A tone.", "A radio list."});
	}

	static Resources withRows(Resources real)
	{
		return new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration())
		{
			@Override
			public String[] getStringArray(int id)
			{
				// super.getStringArray runs before the lookup even when the map has a row, so
				// every id put in the map must also exist in the real resources or the call
				// throws.
				return rows.get(id, super.getStringArray(id));
			}
		};
	}

	/**
	 * Public static so the runner can instantiate it as a service; the only change is the
	 * resources it returns.
	 */
	public static class M89 extends Audio543689_PlaylistManager
	{
		@Override
		public Resources getResources()
		{
			return withRows(super.getResources());
		}
	}

	public static class M93 extends Audio543693_PlaylistManager
	{
		@Override
		public Resources getResources()
		{
			return withRows(super.getResources());
		}
	}

	public static class M98 extends Audio543698_PlaylistManager
	{
		@Override
		public Resources getResources()
		{
			return withRows(super.getResources());
		}
	}

	public static class M03 extends Audio543703_PlaylistManager
	{
		@Override
		public Resources getResources()
		{
			return withRows(super.getResources());
		}
	}
}
