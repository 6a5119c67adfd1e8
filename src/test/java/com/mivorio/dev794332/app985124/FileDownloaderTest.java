/*
 * Runs FileDownloader against a LocalServer with the intent that download builds, and checks its
 * broadcasts: DOWNLOADING, PROGRESS and DOWNLOADED for a good file, ERROR for an unacceptable type
 * or a missing source, and CANCELLED for a cancel sent while the download is blocked. Files are
 * written under the app's cache directory.
 */
package com.mivorio.dev794332.app985124;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest
{
	/**
	 * Prefix of every downloader broadcast action the receiver below listens for.
	 */
	private static final String P = "com.mivorio.dev794332.app985124.FileDownloader.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Broadcasts broadcasts = new Broadcasts(app, P + "DOWNLOADING", P + "PROGRESS", P + "DOWNLOADED", P + "ERROR", P + "CANCELLED");
	private final LocalServer server;

	public FileDownloaderTest() throws Exception
	{
		server = new LocalServer();
	}

	@After
	public void stop()
	{
		server.close();
	}

	/** The intent AudioCacheService.download builds. */
	private Intent download(String uri, File target)
	{
		Intent intent = new Intent(app, FileDownloader.class);
		intent.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
		intent.putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath());
		// The download must send this value as its Accept header, which the first test checks on
		// the server side.
		intent.putExtra("com.mivorio.dev794332.app985124.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivorio.dev794332.app985124.extra.TIMESTAMP", System.currentTimeMillis());
		// OVERWRITE false, and the list of MIME types the download must refuse, here text/html
		// only.
		intent.putExtra("com.mivorio.dev794332.app985124.extra.OVERWRITE", false);
		ArrayList<String> avoid = new ArrayList<>();
		avoid.add("text/html");
		intent.putStringArrayListExtra("com.mivorio.dev794332.app985124.extra.UNACCEPTABLE_MIME_TYPES", avoid);
		return intent;
	}

	@Test
	public void downloadsWithProgressAndSendsTheAcceptHeader() throws Exception
	{
		byte[] body = "ID3 some audio bytes".getBytes();
		String[] accept = new String[1];
		// The handler stores the Accept header it receives, so the test can check it after the
		// download ends.
		server.handle("/a.mp3", exchange -> {
			accept[0] = exchange.getRequestHeaders().getFirst("Accept");
			LocalServer.reply(exchange, "audio/mpeg", body);
		});
		File target = new File(app.getCacheDir(), "a.mp3");
		Robolectric.buildIntentService(FileDownloader.class, download(server.url("/a.mp3"), target)).create().startCommand(0, 1);

		assertEquals(target.getAbsolutePath(), broadcasts.await(P + "DOWNLOADING").getStringExtra(FileDownloader.EXTRA_TO_PATH));
		Intent done = broadcasts.await(P + "DOWNLOADED");
		// The body is 20 bytes, small enough that the first PROGRESS already reports all of it as
		// both total and progress.
		Intent progress = broadcasts.find(P + "PROGRESS");
		assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
		assertEquals(body.length, progress.getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
		assertEquals(target.getAbsolutePath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
		assertArrayEquals(body, Files.readAllBytes(target.toPath()));
		assertEquals("audio/*", accept[0]);
	}

	@Test
	public void refusesAnUnacceptableTypeAndMissingParameters()
	{
		// The content type carries a charset parameter but is still refused, and the error message
		// names text/html.
		server.serve("/page", "text/html; charset=utf-8", "<html/>".getBytes());
		File target = new File(app.getCacheDir(), "page.mp3");
		Robolectric.buildIntentService(FileDownloader.class, download(server.url("/page"), target)).create().startCommand(0, 1);
		assertTrue(broadcasts.await(P + "ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
		assertNull(broadcasts.find(P + "DOWNLOADED"));

		broadcasts.received.clear();
		// Without a source URI the downloader stops with the invalid-parameters error.
		Intent noSource = download(null, target);
		Robolectric.buildIntentService(FileDownloader.class, noSource).create().startCommand(0, 1);
		assertEquals(app.getString(R.string.error_invalid_parameters), broadcasts.await(P + "ERROR").getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void cancelOfTheRunningUriEndsCancelled() throws Exception
	{
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		server.serveHalting("/slow.mp3", started, release);
		String uri = server.url("/slow.mp3");
		// The same intent is handed to the worker thread below.
		Intent intent = download(uri, new File(app.getCacheDir(), "slow.mp3"));
		FileDownloader service = Robolectric.buildIntentService(FileDownloader.class, intent).create().get();
		// The download runs on a worker thread, as IntentService's; the cancel comes on the main one.
		Thread worker = new Thread(() -> service.onHandleIntent(intent));
		worker.start();
		assertTrue(started.await(10, TimeUnit.SECONDS));

		// The cancel names the download by its source URI.
		Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
		cancel.putExtra(FileDownloader.EXTRA_FROM_URI, uri);
		cancel.putExtra("com.mivorio.dev794332.app985124.extra.TIMESTAMP", System.currentTimeMillis());
		// Delivered with start id 2 on the main thread while the worker waits on the server.
		service.onStartCommand(cancel, 0, 2);
		// Released only after the cancel, so the worker resumes already cancelled.
		release.countDown();
		worker.join(10000);
		assertEquals(uri, broadcasts.await(P + "CANCELLED").getStringExtra(FileDownloader.EXTRA_FROM_URI));
		// A cancelled download never reports completion.
		assertNull(broadcasts.find(P + "DOWNLOADED"));
	}
}
