/*
 * Builds each screen's track-info callbacks against a running activity and checks what they put on
 * screen. Audio543689 and Audio543703 show one text dialog, while Audio543698 fills separate
 * fields of trackInfoView. The same item, info and download result feed all three, so the expected
 * strings differ only where the screens do, such as the genre Audio543689 shows where Audio543703
 * shows the year.
 */
package com.mivorio.dev794332.app985124;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The track-info callbacks of the screens, each made as its screen makes it. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoCallbacksTest
{
	private final AudioItem item = new AudioItem("http://127.0.0.1:9/live", "Song", "About it", AudioItem.Type.STREAM);
	private final TrackInfo info = new TrackInfo("Artist", "Album", "1999", "Genre");
	/**
	 * The expected "Listeners: 3 (4 unique)" uses the first and fifth arguments, and "Night Air"
	 * is shown under the title.
	 */
	private final DownloadResult result = new DownloadResult(3, 1, 5, 100, 4, 128, "Night Air");

	/**
	 * Opens dialog 3 first so the test can see the callback remove it; the callback must then show
	 * a long toast with the fixed failure text.
	 */
	private static void assertFailureToast(Activity activity, Runnable callback)
	{
		activity.showDialog(3);
		callback.run();
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	/** Starts a small screen as its manifest entry lets the app start it. */
	private static <A extends Activity> A start(Class<A> type)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
		// Fails early if the manifest has no entry for the screen, instead of starting it only
		// through the builder.
		assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The text of the info dialog the small screens show last. */
	private static String shownInfo()
	{
		// Reads the dialog shown last, so each call checks the newest text and not the text of an
		// earlier callback.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) shadowOf((AlertDialog) dialog).getView()).getText().toString();
	}

	@Test
	public void audio543698()
	{
		new Device();
		Audio543698 screen = Robolectric.buildActivity(Audio543698.class).setup().get();
		// Error code -2 leaves lastBadHtml untouched; -1 and -3 record the given string.
		new Audio543698StatusPageListener(screen, item).onLoadError("a", -2);
		assertNull(screen.lastBadHtml);
		new Audio543698StatusPageListener(screen, item).onLoadError("b", -1);
		assertEquals("b", screen.lastBadHtml);
		new Audio543698StatusPageListener(screen, item).onLoadError("c", -3);
		assertEquals("c", screen.lastBadHtml);
		new Audio543698StatusPageListener(screen, item).onDownloadResult(result);
		Device.idle();
		assertEquals("Song\n\nNight Air", field(screen, R.id.title_text));
		assertTrue(field(screen, R.id.shoutcast_text).contains("Listeners: 3 (4 unique)"));

		new Audio543698TrackInfoCallback(screen, item).onTrackInfo(info);
		assertEquals("Song", field(screen, R.id.title_text));
		assertEquals("Artist", field(screen, R.id.artist_text));
		assertEquals("1999", field(screen, R.id.year_text));
		assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.shoutcast_text).getVisibility());
		// Null info hides the artist field and still shows the item's own description.
		new Audio543698TrackInfoCallback(screen, item).onTrackInfo(null);
		assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.artist_text).getVisibility());
		assertEquals("About it", field(screen, R.id.description_text));

		new Audio543698TrackInfoCallback(screen, item).onTrackInfo(info);
		// The fallback, run after real info, resets the dialog to title and description and hides
		// album.
		new Audio543698NoMetadataFallback(screen, item).run();
		assertEquals("Song", field(screen, R.id.title_text));
		assertEquals(View.GONE, screen.trackInfoView.findViewById(R.id.album_text).getVisibility());
		assertEquals("About it", field(screen, R.id.description_text));

		assertFailureToast(screen, new Audio543698InfoFailedToast(screen));
	}

	/**
	 * Checks that the dialog is still showing and the field visible, so a hidden field fails the
	 * test instead of giving back stale text.
	 */
	private static String field(Audio543698 screen, int id)
	{
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		TextView view = (TextView) screen.trackInfoView.findViewById(id);
		assertEquals(View.VISIBLE, view.getVisibility());
		return view.getText().toString();
	}

	@Test
	public void audio543689()
	{
		Audio543689 screen = start(Audio543689.class);
		new Audio543689.StatusPageListener(screen, item).onLoadError("a", -2);
		assertNull(screen.lastDownloadUrl);
		new Audio543689.StatusPageListener(screen, item).onLoadError("b", -1);
		assertEquals("b", screen.lastDownloadUrl);
		new Audio543689.StatusPageListener(screen, item).onLoadError("c", -3);
		assertEquals("c", screen.lastDownloadUrl);
		new Audio543689.StatusPageListener(screen, item).onDownloadResult(result);
		assertTrue(shownInfo().startsWith("Song\n\nNight Air\n\nThe stream is online"));

		new Audio543689.TrackInfoCallback(screen, item).onTrackInfo(info);
		// Parts are joined with blank lines in this order: title, artist, album, genre, then the
		// item description; this screen leaves out the year.
		assertEquals("Song\n\nArtist\n\nAlbum\n\nGenre\n\nAbout it", shownInfo());
		new Audio543689.TrackInfoCallback(screen, item).onTrackInfo(null);
		assertEquals("Song\n\nAbout it", shownInfo());
		new Audio543689.TrackInfoCallback(screen, item).onTrackInfo(info);
		new Audio543689.NoMetadataFallback(screen, item).run();
		assertEquals("Song\n\nAbout it", shownInfo());

		assertFailureToast(screen, new Audio543689.InfoFailedToast(screen));
	}

	@Test
	public void audio543703()
	{
		Audio543703 screen = start(Audio543703.class);
		new Audio543703.StatusPageListener(screen, item).onLoadError("a", -2);
		assertNull(screen.lastBadHtml);
		new Audio543703.StatusPageListener(screen, item).onLoadError("b", -1);
		assertEquals("b", screen.lastBadHtml);
		new Audio543703.StatusPageListener(screen, item).onLoadError("c", -3);
		assertEquals("c", screen.lastBadHtml);
		new Audio543703.StatusPageListener(screen, item).onDownloadResult(result);
		assertTrue(shownInfo().startsWith("Song\n\nNight Air\n\nThe stream is online"));

		new Audio543703.TrackInfoCallback(screen, item).onTrackInfo(info);
		// Same order as Audio543689 but with the year in place of the genre.
		assertEquals("Song\n\nArtist\n\nAlbum\n\n1999\n\nAbout it", shownInfo());
		new Audio543703.TrackInfoCallback(screen, item).onTrackInfo(null);
		assertEquals("Song\n\nAbout it", shownInfo());
		new Audio543703.TrackInfoCallback(screen, item).onTrackInfo(info);
		new Audio543703.NoMetadataFallback(screen, item).run();
		assertEquals("Song\n\nAbout it", shownInfo());

		assertFailureToast(screen, new Audio543703.InfoFailedToast(screen));
	}
}
