/*
 * Drives AudioService's playback: each action goes straight to onStartCommand, and the main looper
 * is then idled, so the STATE_CHANGED and ERROR broadcasts reach Broadcasts before the test checks
 * them. states reduces those broadcasts to the ordered list of their STATE extras, and where
 * reports the current track index or "stopped". ShadowMediaPlayer reports every source as one
 * second long, so idling past that plays a track to its end. Playlists are built from resource
 * arrays through Playlist.PlaylistExpander; the last test instead has Audio543693_PlaylistManager
 * save the playlist and load it again on demand.
 */
package com.mivorio.dev794332.app985124;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private static final String X = "com.mivorio.dev794332.app985124.extra.";
	private static final String B = "com.mivorio.dev794332.app985124.broadcast.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final Broadcasts broadcasts = new Broadcasts(app, B + "STATE_CHANGED", B + "ERROR");
	private AudioService service;

	@Before
	public void start()
	{
		// Every data source plays for one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Created only; every command reaches it through send or a direct onStartCommand call.
		service = Robolectric.buildService(AudioService.class).create().get();
	}

	/** The playlist the Audio543693 screen builds from its arrays: three asset tracks. */
	private Playlist playlist()
	{
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		// Set before fromResources, which builds the playlist with this key.
		expander.cacheKey = "Audio543693/playlist_985124_794332_543693";
		return expander.fromResources(app, R.array.Audio543693_track_files, R.array.Audio543693_track_titles,
			R.array.Audio543693_track_descriptions, R.array.Audio543693_track_types).build();
	}

	private void send(String action, int track)
	{
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative track leaves out TRACK_INDEX, as for pause, stop, next and previous.
		if (track >= 0)
			intent.putExtra(X + "TRACK_INDEX", track);
		service.onStartCommand(intent, 0, 1);
		// Idling lets preparation, playback and the broadcasts they send finish before the caller
		// looks at the state.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<String> states()
	{
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts.received)
		{
			if (intent.getAction().equals(B + "STATE_CHANGED"))
				states.add(intent.getStringExtra(X + "STATE"));
		}
		return states;
	}

	/** The current track, or "stopped". */
	private String where()
	{
		return service.isStopped() ? "stopped" : String.valueOf(service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void playsPausesResumesAndStops()
	{
		service.setPlaylist(playlist());
		send(service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		// The title comes from the resource arrays for track 1.
		assertEquals("Noon Tone", service.getNowPlayingText());
		// The 1000 ms that the media info provider reports.
		assertEquals(1000, service.getDuration());
		send(service.getPauseAction(), -1);
		send(service.getPlayAction(), 1);
		send(service.getStopAction(), -1);
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states());
	}

	@Test
	public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode()
	{
		Playlist playlist = playlist();
		service.setPlaylist(playlist);
		// Each row gives the mode, the track after NEXT from the last track 2, the track after
		// PREVIOUS from the first track 0, and the track after track 2 plays out. For example,
		// ALL_TRACKS wraps NEXT from 2 to 0 and PREVIOUS from 0 to 2, while ONE_TRACK replays 2 at
		// its end.
		String[][] expected = {{"OFF", "stopped", "0", "stopped"}, {"ALL_TRACKS", "0", "2", "0"}, {"ONE_TRACK", "0", "2", "2"}};
		for (String[] mode : expected)
		{
			service.setRepeatMode(Playlist.RepeatMode.valueOf(mode[0]));
			send(service.getPlayAction(), 2);
			send(service.getNextAction(), -1);
			String afterNext = where();
			send(service.getPlayAction(), 0);
			send(service.getPreviousAction(), -1);
			String afterPrevious = where();
			send(service.getPlayAction(), 2);
			// 1500 ms is past the 1000 ms duration, so track 2 completes and the repeat mode picks
			// what follows.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			assertEquals(Arrays.asList(mode), Arrays.asList(mode[0], afterNext, afterPrevious, where()));
		}
	}

	@Test
	public void aTrackThatCannotBeOpenedGivesAnError()
	{
		// Built from a cache key and title, with one asset entry whose file the assets lack.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio543693/broken", "Broken");
		service.setPlaylist(expander.addTracks(new String[]{"missing.ogg"}, new String[]{"Missing"}, new String[]{""},
			new String[]{"asset"}).build());
		send(service.getPlayAction(), 0);
		assertEquals(app.getString(R.string.audio_error_cannot_play, "Missing"),
			broadcasts.await(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
		// Only Stopped is broadcast: the track never reaches Preparing or Playing.
		assertEquals(Arrays.asList("Stopped"), states());
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItThroughItsManagerThenPlays()
	{
		// The screen's playlist, saved by its manager.
		Playlist saved = playlist();
		// The playlist the SAVE intent below writes to the named file.
		Audio543693_PlaylistManager.setCurrentPlaylist(saved);
		Intent save = new Intent("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.action.SAVE", null, app,
			Audio543693_PlaylistManager.class);
		save.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", "Audio543693_playlist.json");
		Robolectric.buildIntentService(Audio543693_PlaylistManager.class, save).create().startCommand(0, 1);
		// Cleared so that the play cannot find the playlist in memory and must load it from the
		// file.
		Audio543693_PlaylistManager.setCurrentPlaylist(null);

		// The PLAY a screen has the cache service send once a download is done.
		Intent load = Audio543693_PlaylistManager.createLoadIntent(app, "Audio543693_playlist.json");
		Intent play = new Intent("com.mivorio.dev794332.app985124.audio.action.PLAY", null, app, AudioService.class);
		play.putExtra(X + "TRACK_INDEX", 2);
		play.putExtra(X + "PLAYLIST_ID", saved.id);
		// The service has no playlist with this id, so it sends this PendingIntent; the intent
		// that starts is read back below.
		play.putExtra(X + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(play, 0, 1);
		Intent sent = shadowOf(app).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());

		// Running the manager loads the saved playlist, and the main looper then lets the pending
		// play go ahead.
		Robolectric.buildIntentService(Audio543693_PlaylistManager.class, sent).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(saved.id, service.getPlaylist().id);
		// The title of track index 2, the index the PLAY asked for.
		assertEquals("Evening Tone", service.getCurrentItem().title);
	}
}
