/*
 * Exercises the audio cache service by sending it intents and then running each IntentService it
 * starts by hand, so the test controls the order of every step. cacheService builds a created but
 * idle service. withCurrent chooses a cache file and runs the loader that choice starts. next
 * takes a started service off Robolectric's queue, and run builds and starts it. Results are
 * checked through the cache and downloader broadcasts that Broadcasts collects, through files on
 * disk, and through maps reloaded from their files. LocalServer serves the download bodies, and
 * stop destroys every service built and closes the server.
 */
package com.mivorio.dev794332.app985124;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Prefix of every cache broadcast action; the receiver below listens for it followed by
	 * DOWNLOADED, ALREADY_IN_CACHE, DELETED, SAVED and LOADED.
	 */
	private static final String A = "com.mivorio.dev794332.app985124.AudioCache.broadcast.";
	private static final String CANCELLED = "com.mivorio.dev794332.app985124.FileDownloader.broadcast.CANCELLED";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Registered as each test instance is built, so it holds every matching broadcast from the
	 * start of the test; tests clear it where they want only later ones.
	 */
	private final Broadcasts broadcasts = new Broadcasts(app, A + "DOWNLOADED", A + "ALREADY_IN_CACHE", A + "DELETED", A + "SAVED", A + "LOADED", CANCELLED);
	private final LocalServer server;
	/**
	 * Every controller cacheService built, kept so stop can destroy each one even when a test
	 * fails midway.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();

	public AudioCacheServiceTest() throws Exception
	{
		server = new LocalServer();
	}

	@Before
	public void mountStorage()
	{
		// Every test starts with storage mounted; the first test unmounts it for one call and
		// mounts it again.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void stop()
	{
		// LocalBroadcastManager outlives each test's application: no service may go on receiving.
		for (ServiceController<AudioCacheService> service : services)
			service.destroy();
		// Closed after the services are destroyed, so no running service is cut off from its
		// server.
		server.close();
	}

	private ServiceController<AudioCacheService> cacheService()
	{
		// Only created, never started: the service waits until a test sends it an intent or calls
		// one of its methods.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		return controller;
	}

	/** The intent the screens send when the cache service is not bound. */
	private Intent cacheIntent(String action, String key)
	{
		Intent intent = new Intent("com.mivorio.dev794332.app985124.AudioCache.action." + action, null, app, AudioCacheService.class);
		return intent.putExtra(FileDownloader.EXTRA_FROM_URI, key);
	}

	/** The next service of the type that was started, once the main looper delivered the broadcasts. */
	private Intent next(Class<?> type)
	{
		shadowOf(Looper.getMainLooper()).idle();
		// Started intents of other types are taken off the queue and dropped while searching, so a
		// later next cannot find them.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
			if (intent.getComponent().getClassName().equals(type.getName()))
				return intent;
		// fail throws, so the return below is never reached.
		fail("no " + type.getSimpleName() + " started");
		return null;
	}

	private <T extends IntentService> void run(Class<T> type)
	{
		// Builds a fresh instance of the type with the intent next found and delivers that intent
		// with start id 1.
		Robolectric.buildIntentService(type, next(type)).create().startCommand(0, 1);
	}

	/** A service with the given current cache file, as the screens bind it; runs the load it starts. */
	private AudioCacheService withCurrent(ServiceController<AudioCacheService> controller, String filename)
	{
		controller.get().setCurrent(filename);
		// Running the loader here means the map for the file is in place before the test goes on.
		run(AudioCacheLoader.class);
		return controller.get();
	}

	@Test
	public void downloadCachesTheFileSavesTheMapAndDeleteRemovesIt() throws Exception
	{
		byte[] body = "ID3 audio".getBytes();
		server.serve("/song.mp3", "audio/mpeg", body);
		String key = server.url("/song.mp3");
		ServiceController<AudioCacheService> controller = cacheService();
		AudioCacheService service = controller.get();

		// Without mounted storage nothing is downloaded and the service stays in the background.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// With storage unmounted, startDownload returns false and no foreground notification has
		// been posted.
		assertFalse(service.startDownload(key));
		assertNull(shadowOf(service).getLastForegroundNotification());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		withCurrent(controller, "dl.dat");
		// Starts a FileDownloader, which the next line runs to completion.
		controller.withIntent(cacheIntent("DOWNLOAD", key)).startCommand(0, 1);
		run(FileDownloader.class);
		String path = broadcasts.await(A + "DOWNLOADED").getStringExtra(FileDownloader.EXTRA_TO_PATH);
		// The file is named after the last path segment of the URL, so /song.mp3 becomes song.mp3
		// in the map's directory.
		assertEquals(new File(new AudioCacheMap(null).getDirectory(), "song.mp3").getPath(), path);
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.getItem(key).available);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(key).state);
		// The foreground ends once the only download has ended.
		assertTrue(shadowOf(service).isForegroundStopped());

		// The last download's end saves the map to its file.
		run(AudioCacheSaver.class);
		broadcasts.await(A + "SAVED");
		AudioCacheMap saved = new AudioCacheMap(null);
		// A fresh map read from dl.dat shows that the saver really wrote the entry.
		saved.load(app.getFileStreamPath("dl.dat"));
		assertEquals(path, saved.getPath(key));

		// A second DOWNLOAD of the same key starts no download; ALREADY_IN_CACHE carries the path
		// already cached.
		controller.withIntent(cacheIntent("DOWNLOAD", key)).startCommand(0, 2);
		assertEquals(path, broadcasts.await(A + "ALREADY_IN_CACHE").getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertTrue(shadowOf(service).isForegroundStopped());

		// The delete ends after the service did.
		List<Runnable> deletes = new ArrayList<>();
		// AsyncTask work is collected here instead of run, so the delete's background part can be
		// run after the service is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(deletes::add);
		controller.withIntent(cacheIntent("DELETE", key)).startCommand(0, 3);
		controller.destroy();
		deletes.forEach(Runnable::run);
		assertEquals(path, broadcasts.await(A + "DELETED").getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertFalse(new File(path).exists());
		// Looked up in the static registry by file name, because the service instance is gone.
		assertFalse(AudioCacheService.findMap("dl.dat").isCached(key));
	}

	@Test
	public void cancelOfAQueuedDownloadEndsCancelled() throws Exception
	{
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		// The server counts down started when the request arrives and holds the response until
		// release is counted down.
		server.serveHalting("/slow.mp3", started, release);
		String key = server.url("/slow.mp3");
		AudioCacheService service = withCurrent(cacheService(), "q.dat");
		// Returns true and starts a FileDownloader, whose intent is kept for the worker thread
		// below.
		assertTrue(service.startDownload(key));
		Intent download = next(FileDownloader.class);
		// A download that another component started for this cache ends: this one still holds the foreground.
		server.serve("/other.mp3", "audio/mpeg", "ID3 other".getBytes());
		// The cache file name extra tags this download for q.dat, so its end is reported to the
		// service holding that file.
		Intent other = new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, server.url("/other.mp3"))
			.putExtra(FileDownloader.EXTRA_TO_PATH, new File(app.getCacheDir(), "other.mp3").getPath())
			.putExtra("com.mivorio.dev794332.app985124.extra.AUDIO_CACHE_FILENAME", "q.dat");
		Robolectric.buildIntentService(FileDownloader.class, other).create().startCommand(0, 1);
		broadcasts.await(A + "DOWNLOADED");
		assertFalse(shadowOf(service).isForegroundStopped());
		// Cleared so that the later find for DOWNLOADED only sees broadcasts sent after this
		// point.
		broadcasts.received.clear();
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
		// Runs on its own thread so the main thread is free to deliver the cancel while the worker
		// is blocked on the server.
		Thread worker = new Thread(() -> downloader.onHandleIntent(download));
		worker.start();
		// Waits until the request has reached the server, so the cancel arrives while the download
		// is in flight.
		assertTrue(started.await(10, TimeUnit.SECONDS));

		// Its DOWNLOADING broadcast still waits on the main looper: the item is queued.
		assertEquals(CacheItem.CacheState.QUEUED, service.getItem(key).state);
		service.cancelDownload(key);
		Intent cancel = next(FileDownloader.class);
		// Delivered on the main thread with start id 2 while the worker is still blocked.
		downloader.onStartCommand(cancel, 0, 2);
		// Released only after the cancel has been delivered, so the worker resumes already
		// cancelled.
		release.countDown();
		worker.join(10000);
		// The IntentService then hands the cancel on, queued behind the download.
		downloader.onHandleIntent(cancel);
		broadcasts.await(CANCELLED);
		assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(key).state);
		// The halted download never reports completion.
		assertNull(broadcasts.find(A + "DOWNLOADED"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void theMapRoundTripsThroughItsFileAndAnotherFileIsMergedOnce() throws Exception
	{
		ServiceController<AudioCacheService> first = cacheService();
		// Set before a cache file is chosen, it goes to that file.
		first.get().setAvailable("k0", true);
		withCurrent(first, "trip.dat").setAvailable("k1", true);
		// The progress value 1234 is checked again after the map is reloaded from its file.
		first.get().setProgress("k1", 1234);
		Intent save = new Intent("com.mivorio.dev794332.app985124.AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
		// SAVE_CACHE starts an AudioCacheSaver, which runs below.
		first.withIntent(save).startCommand(0, 1);
		// A change while the save runs is saved by the next save of changes.
		Thread.sleep(5);
		first.get().setAvailable("k3", true);
		run(AudioCacheSaver.class);
		broadcasts.await(A + "SAVED");
		// With ONLY_IF_CHANGED, a save is still started because k3 changed after the last save
		// began; next consumes that saver without running it and fails if none was started.
		first.withIntent(save.putExtra("com.mivorio.dev794332.app985124.extra.ONLY_IF_CHANGED", true)).startCommand(0, 2);
		next(AudioCacheSaver.class);

		// A new process: nothing registered, the map comes back from the file.
		first.destroy();
		// Registering null drops the map held for trip.dat, so the next service must read it from
		// the file.
		AudioCacheService.registerMap("trip.dat", null);
		ServiceController<AudioCacheService> second = cacheService();
		AudioCacheService service = withCurrent(second, "trip.dat");
		// The LOADED broadcast names the file it loaded in its FILENAME extra.
		assertEquals("trip.dat", broadcasts.await(A + "LOADED").getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME"));
		assertTrue(service.isCached("k0"));
		assertTrue(service.isCached("k1"));
		assertEquals(1234, service.getItem("k1").progress);

		AudioCacheMap other = new AudioCacheMap(null);
		other.setAvailable("k2", true);
		File otherFile = app.getFileStreamPath("other.dat");
		// Written directly to the app's files area, where loadAndMerge looks it up by name.
		other.save(otherFile);
		broadcasts.received.clear();
		// Starts an AudioCacheLoader for other.dat, which the next line runs.
		service.loadAndMerge("other.dat");
		run(AudioCacheLoader.class);
		broadcasts.await(A + "LOADED");
		assertTrue(service.isCached("k1"));
		assertTrue(service.isCached("k2"));
		// Polls for up to ten seconds, idling the main looper each round, until the merged file
		// has been deleted.
		for (long end = System.currentTimeMillis() + 10000; otherFile.exists() && System.currentTimeMillis() < end; Thread.sleep(10))
			shadowOf(Looper.getMainLooper()).idle();
		assertFalse(otherFile.exists());
		// The file is gone, so a second merge of the same name starts no service.
		service.loadAndMerge("other.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception
	{
		server.serve("/b.mp3", "audio/mpeg", "ID3 b".getBytes());
		// Served as text/html, the type the download intent lists as unacceptable, so this
		// download fails.
		server.serve("/page.mp3", "text/html", "<html/>".getBytes());
		String key = server.url("/b.mp3");
		ServiceController<AudioCacheService> controller = cacheService();
		AudioCacheService service = withCurrent(controller, "b.dat");
		assertTrue(service.startDownload(server.url("/page.mp3")));
		controller.withIntent(cacheIntent("DOWNLOAD", key)).startCommand(0, 1);
		// The screen switches its cache file while the downloads, tagged b.dat, run; one fails.
		service.setCurrent("a.dat");
		run(FileDownloader.class);
		run(FileDownloader.class);
		// Records the result of the finished download in the map of its tagged file, b.dat.
		run(AudioCacheUpdater.class);
		assertEquals(key, broadcasts.await(A + "DOWNLOADED").getStringExtra(FileDownloader.EXTRA_FROM_URI));
		assertTrue(shadowOf(service).isForegroundStopped());
		// a.dat is current now, so the service does not track the key the b.dat download fetched.
		assertFalse(service.isTracked(key));
		AudioCacheMap recorded = new AudioCacheMap(null);
		recorded.load(app.getFileStreamPath("b.dat"));
		assertTrue(recorded.isCached(key));
		assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getState(key));
		// The recorded path points to a file that exists on disk.
		assertTrue(new File(recorded.getPath(key)).exists());
	}
}
