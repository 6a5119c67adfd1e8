/*
 * Tests DownloadListener as an AsyncTask: load executes it on a stream URL, waits for the
 * background work, then idles the main looper so the callback runs. statusPage serves a fake
 * status page at /7.html from a LocalServer.
 */
package com.mivorio.dev794332.app985124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** The live-stream status fetch behind the track-info dialog, run as the screens run it. */
@RunWith(RobolectricTestRunner.class)
public class DownloadListenerTest
{
	/** Executes the task on a stream URL and delivers its result on the main looper. */
	private static Object load(String streamUrl) throws Exception
	{
		// Starts as a marker string, so a callback that never ran can be told apart from one that
		// delivered null.
		Object[] delivered = {"nothing delivered"};
		DownloadListener task = new DownloadListener(result -> delivered[0] = result);
		task.execute(streamUrl);
		// Waits up to ten seconds for the background work; the result then reaches the callback
		// only when the looper is idled.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return delivered[0];
	}

	private static LocalServer statusPage(String body) throws Exception
	{
		return new LocalServer().serve("/7.html", "text/html", body.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void parsesTheStatusPageOfTheStreamsServer() throws Exception
	{
		// Comma-separated fields: 12 current, 1 online, 40 peak, 100 max, 9 unique listeners and
		// 128 bitrate. The remainder, commas included, is the title.
		try (LocalServer server = statusPage("<html><body>12,1,40,100,9,128,Band - Song, live</body></html>"))
		{
			// The page exists only at /7.html, so the task requests that path on the stream's
			// host, whatever the stream's own path.
			DownloadResult result = (DownloadResult) load(server.url("/stream/live.mp3"));
			assertEquals(12, result.currentListeners);
			assertEquals(1, result.online);
			assertEquals(40, result.peakListeners);
			assertEquals(100, result.maxListeners);
			assertEquals(9, result.uniqueListeners);
			assertEquals(128, result.bitrate);
			assertEquals("Band - Song, live", result.getStreamTitle());
		}
	}

	@Test
	public void aMissingOrUnreadablePageGivesNull() throws Exception
	{
		try (LocalServer missing = new LocalServer(); LocalServer unreadable = statusPage("<html><body>offline</body></html>"))
		{
			// One server serves no page, and the other serves a page without the comma fields;
			// both give a null result.
			assertNull(load(missing.url("/stream")));
			assertNull(load(unreadable.url("/stream")));
		}
	}
}
