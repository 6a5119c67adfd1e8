/*
 * Holds one MediaPlayer for the playlist's current track and drives it from the actions in
 * onStartCommand. PLAY prepares or resumes, NEXT and PREVIOUS move the playlist and replay, PAUSE
 * and STOP change state, and START only repeats the state. Every change of state, track, title,
 * position or error goes to the screens as a local broadcast and is mirrored into the playlist. A
 * PLAY for a playlist it does not hold keeps the id and index pending, sends the carried
 * PendingIntent, and plays once a manager's report, moved to the main thread, supplies that
 * playlist.
 */
package com.mivorio.dev794332.app985124;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the current track of its playlist with a MediaPlayer: asset tracks from the playlist's
 * folder, remote files and live streams from their uri. The screens bind to it, send it the
 * actions below and follow it through local broadcasts. A PLAY naming a playlist it does not hold
 * sends the PLAYLIST_LOAD_INTENT it carries and plays once a manager reports that playlist.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
	/**
	 * Preparing lasts from prepareAsync until onPrepared; Paused is reached only from Playing.
	 */
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	private static final String ACTION = "com.mivorio.dev794332.app985124.audio.action.";
	private static final String EXTRA = "com.mivorio.dev794332.app985124.extra.";
	private static final String BROADCAST = "com.mivorio.dev794332.app985124.broadcast.";
	static final String ACTION_START = ACTION + "START";
	static final String ACTION_PLAY = ACTION + "PLAY";
	static final String ACTION_PAUSE = ACTION + "PAUSE";
	static final String ACTION_STOP = ACTION + "STOP";
	static final String ACTION_NEXT = ACTION + "NEXT";
	static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";
	static final String EXTRA_TRACK_INDEX = EXTRA + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA + "PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA + "PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = EXTRA + "TITLE";
	static final String EXTRA_STATE = EXTRA + "STATE";
	static final String EXTRA_SEEK_POSITION = EXTRA + "SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = EXTRA + "NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = BROADCAST + "STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = BROADCAST + "POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST + "NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = BROADCAST + "TRACK_CHANGED";
	static final String BROADCAST_ERROR = BROADCAST + "ERROR";

	/** The running service, which the managers' reports reach. */
	private static volatile AudioService instance;

	/** Where the next track that is prepared starts, in milliseconds. */
	int startPosition;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * The track loaded into player; it is null once the player is released, which is how playTrack
	 * tells a resume from a new track.
	 */
	private AudioItem playingItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	/**
	 * Taken from the last intent that carried EXTRA_PLAYER_TYPE and echoed in every state
	 * broadcast.
	 */
	private int playerType;
	/** A PLAY waiting for its playlist plays when it arrives, unless a screen turns this off first. */
	private boolean continuePlayback;
	/**
	 * Set by awaitPlaylist and cleared when that playlist arrives, on stop, or when the load
	 * intent cannot be sent.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcaster;

	/** A manager loaded playlist; called on its worker thread. */
	static void onPlaylistLoaded(Playlist playlist)
	{
		takeOver(playlist);
	}

	/** A manager expanded playlist; called on its worker thread. */
	static void onPlaylistExpanded(Playlist playlist)
	{
		takeOver(playlist);
	}

	private static void takeOver(final Playlist loaded)
	{
		// Runs on the main thread, where the actions also run, and reads instance only then, so a
		// report after onDestroy is dropped.
		new Handler(Looper.getMainLooper()).post(() -> {
			AudioService service = instance;
			if (service != null && loaded != null)
				service.adopt(loaded);
		});
	}

	/** Takes the playlist a PLAY waits for, or a new copy of the one it holds while stopped. */
	private void adopt(Playlist loaded)
	{
		// Example: a PLAY for id "b" while holding "a" leaves pendingPlaylistId "b"; a loaded "b"
		// lands here and plays pendingTrackIndex.
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId))
		{
			pendingPlaylistId = null;
			playlist = loaded;
			if (continuePlayback)
				playTrack(pendingTrackIndex);
			// Cleared either way, so a repeated report of this playlist does not start play again.
			continuePlayback = false;
		} else if (state == PlaybackState.Stopped && loaded.isSameAs(playlist))
			playlist = loaded;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			// Defaults to the value held, so an intent without the extra keeps the last player
			// type.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			String action = intent.getAction();
			// Unknown actions are ignored; NEXT and PREVIOUS replay the new current track when the
			// playlist moved, and stop the service when it did not or when there is no playlist.
			if (ACTION_PLAY.equals(action))
				play(intent);
			else if (ACTION_PAUSE.equals(action))
				pause();
			else if (ACTION_STOP.equals(action))
				stop();
			else if (ACTION_NEXT.equals(action))
				advance(playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL));
			else if (ACTION_PREVIOUS.equals(action))
				// Before the first track under repeat OFF, the current track starts again.
				advance(playlist != null && (playlist.previous() || playlist.getCurrentItem() != null));
			else if (ACTION_START.equals(action))
				broadcastState();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	private void play(Intent intent)
	{
		// An absent index arrives as -1 and is left to playTrack's index check.
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// Waits only when the intent names a playlist other than the one held; without an id the
		// held playlist is used.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)))
			awaitPlaylist(playlistId, index, intent);
		else
			playTrack(index);
	}

	private void awaitPlaylist(String playlistId, int index, Intent intent)
	{
		// The pending values are set before the send, so a report that follows finds them.
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		continuePlayback = true;
		String title = intent.getStringExtra(EXTRA_TITLE);
		if (title != null)
			setNowPlayingText(title);
		PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		try
		{
			// A missing load intent is handled like one that was cancelled.
			if (load == null)
				throw new PendingIntent.CanceledException("No PLAYLIST_LOAD_INTENT");
			load.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			pendingPlaylistId = null;
			error(getString(R.string.audio_error_playlist_unavailable));
		}
	}

	/** Plays the track at index, or resumes it when it is the one paused; a bad index plays the first. */
	private void playTrack(int index)
	{
		// With no tracks the state is left as it is and only an error is broadcast.
		if (playlist == null || playlist.size() == 0)
		{
			error(getString(R.string.audio_error_no_track));
			return;
		}
		if (!playlist.isValidIndex(index))
			index = 0;
		// Resumes only a paused player holding the same uri and type; any other case, a paused
		// different track included, prepares anew.
		if (state == PlaybackState.Paused && AudioItem.isSameItem(playingItem, playlist.getItem(index)))
		{
			playlist.setCurrentIndex(index);
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		playCurrent();
	}

	private void playCurrent()
	{
		AudioItem item = playlist.getCurrentItem();
		// Released before playingItem is set, because releasePlayer clears playingItem.
		releasePlayer();
		playingItem = item;
		// A null or empty title shows the uri instead.
		setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()));
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
			.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (item.isAsset())
			{
				// The descriptor is closed once setDataSource returns; the player keeps its own
				// reference to the data.
				try (AssetFileDescriptor fd = getAssets().openFd(playlist.getAssetPath(item)))
				{
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else
				player.setDataSource(this, Uri.parse(item.uri));
			// Set before prepareAsync, so the screens see Preparing before onPrepared can report
			// Playing.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		}
		catch (IOException | RuntimeException e)
		{
			// Reached on openFd and setDataSource failures and on the runtime exceptions
			// MediaPlayer throws for bad state or arguments.
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Callbacks from a player already replaced or released are ignored.
		if (mp != player)
			return;
		if (startPosition > 0)
			mp.seekTo(startPosition);
		startPosition = 0;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// A finished track moves the playlist with reason COMPLETED; when it does not move,
		// playback stops.
		if (mp == player)
			advance(playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED));
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		if (mp == player)
			fail();
		// True marks the error handled, so MediaPlayer does not go on to call onCompletion.
		return true;
	}

	private void advance(boolean moved)
	{
		if (moved)
			playCurrent();
		else
			stop();
	}

	private void pause()
	{
		// Ignored unless Playing, so a pause while Preparing or Paused does nothing.
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		// Clearing the pending id keeps a playlist that arrives later from starting play.
		pendingPlaylistId = null;
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Ends the started state; the service lives on while screens stay bound.
		stopSelf();
	}

	/** Stops, then tells the screens the track could not be played. */
	private void fail()
	{
		String track = nowPlayingText;
		stop();
		error(getString(R.string.audio_error_cannot_play, track));
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		playingItem = null;
	}

	private void setState(PlaybackState newState)
	{
		state = newState;
		// Mirrored into the playlist so holders of it can read the state without the service.
		if (playlist != null)
			playlist.playbackState = newState;
		broadcastState();
	}

	private void broadcastState()
	{
		broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void setNowPlayingText(String text)
	{
		nowPlayingText = text;
		broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void error(String message)
	{
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent)
	{
		// A receiver's IntentFilter must list CATEGORY_DEFAULT, because a filter matches only when
		// it holds every category of the intent.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	String getPlayAction()
	{
		return ACTION_PLAY;
	}

	String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	String getStopAction()
	{
		return ACTION_STOP;
	}

	String getNextAction()
	{
		return ACTION_NEXT;
	}

	String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	Playlist getPlaylist()
	{
		return playlist;
	}

	void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
	}

	/** The track playing, paused or preparing; else the playlist's current one. */
	AudioItem getCurrentItem()
	{
		// playingItem is null only while no player is loaded.
		if (playingItem != null)
			return playingItem;
		return playlist != null ? playlist.getCurrentItem() : null;
	}

	PlaybackState getState()
	{
		return state;
	}

	boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	boolean isPrepared()
	{
		// Only in these states does the player hold a prepared track that can give a duration and
		// a position.
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** Playing from the network rather than from the app's assets. */
	boolean isStreaming()
	{
		return playingItem != null && !playingItem.isAsset();
	}

	String getNowPlayingText()
	{
		return nowPlayingText;
	}

	/** In milliseconds; -1 until prepared. */
	int getDuration()
	{
		return isPrepared() ? player.getDuration() : -1;
	}

	int getCurrentPosition()
	{
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Before the track is prepared, the position is where it will start. */
	void seekTo(int position)
	{
		// Example: seekTo(30000) while Preparing stores 30000, onPrepared seeks there, and no
		// position broadcast is sent.
		if (!isPrepared())
		{
			startPosition = position;
			return;
		}
		player.seekTo(position);
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, position));
	}

	void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	void setContinuePlayback(boolean continuePlayback)
	{
		// False before the awaited playlist arrives makes adopt take the playlist without playing
		// it.
		this.continuePlayback = continuePlayback;
	}
}
