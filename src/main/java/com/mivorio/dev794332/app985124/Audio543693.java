/*
 * Runs a playlist screen for an audio player. It builds or loads a Playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, skip and seek requests to a bound AudioService as
 * start intents. Service and playlist-manager results arrive asynchronously through two
 * ServiceConnections and three local broadcast receivers, so methods re-check audioService,
 * playlist and cacheService for null, and use isPlayingCurrent to tell whether the service is
 * playing this activity's list. Shuffle and repeat modes are stored in shared preferences and
 * pushed to both the local and the service playlist. A per-track context menu sets ringtones
 * through a two-step permission flow, shares text, manages cache downloads and opens a track-info
 * dialog fed by background load tasks.
 */
package com.mivorio.dev794332.app985124;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click and track-context listener. refreshList passes this activity three times
 * to the TrackListAdapter constructor, and the adapter calls back into onTrackClick and
 * onCreateTrackContextMenu with a list position.
 */
public class Audio543693 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.TrackClickListener, TrackListAdapter.TrackContextListener
{
	private static boolean debugEnabled = true;
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable delegates to
	 * it.
	 */
	private static MivorioActivity.NavigationHelper navigationHelper = new MivorioActivity.NavigationHelper();

	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Background color taken from onToolbarSwatchReady; it is updated only when that callback
	 * passes a color other than -1.
	 */
	private int toolbarColor;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable and is carried across recreation in the saved state.
	 */
	private boolean needRefresh;
	/**
	 * Null whenever the refresh item was removed or the menu is not built yet. In that case
	 * startRefreshSpinner records the request in progressPending instead.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it
	 * once refreshItem is found, and the flag is saved with the instance state.
	 */
	private boolean progressPending;
	/**
	 * When true, the next service connection or list refresh starts playback from track 0; each
	 * path that acts on it clears it.
	 */
	private boolean startPending;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Several
	 * handlers compare it with the no_track string to decide whether the title may be overwritten.
	 */
	private String statusText;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedInstance;
	/**
	 * Ringtone request (1, 2 or 3) and list position, carried across the permission and settings
	 * round trips. A value of -1 in either means no request is in progress.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * primaryTint colors the play, pause and skip buttons and the title and time texts.
	 * secondaryTint colors the shuffle and repeat indicators when their mode is off.
	 * applyThemeColor replaces both.
	 */
	private int primaryTint = 0xdfffffff;
	private int secondaryTint = 0xdfffffff;
	/**
	 * serviceBound is set on connection; bindPending is set when bindService is called. onStop
	 * unbinds when either is true, so a bind still waiting for its connection is released as well,
	 * and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	private boolean blinkVisible = false;
	/**
	 * Created on the main thread with the activity, so the Runnables posted by showTrackInfo and
	 * onPrepareDialog run there.
	 */
	private final Handler handler = new Handler();
	private AudioCacheService cacheService;
	/**
	 * Tracks the cache service connection; it is set on connect and cleared on disconnect together
	 * with cacheLoader.
	 */
	private boolean cacheBound;
	private CacheLoader cacheLoader;
	/**
	 * Background cache reconciliation; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Each flag controls both whether onCreateTrackContextMenu adds the matching entry and whether
	 * onContextItemSelected acts on it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Holds -1 until onCreate resolves a default through ColorResolver. Its label is the fallback
	 * share text when no track text can be built.
	 */
	int accentColor = -1;
	private boolean showShareItem = true;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed
	 * once, in refreshList or in onServiceConnected, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * A single Toast reused by showToast, so successive messages update the text of one toast
	 * object instead of creating new ones.
	 */
	private Toast toast = null;

	/**
	 * Vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState,
	 * restored in onCreate, reset to 0 for each new track, and reapplied after the description is
	 * laid out.
	 */
	int trackInfoScrollY;
	private int displayRotation = -1;
	/**
	 * Content view of the track-info dialog, inflated in onCreateDialog(2) and filled in
	 * onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * Texts shown by the track-info dialog; a null or empty value hides that section in
	 * onPrepareDialog. fillTrackInfo sets them, and all six are saved with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Metadata load in flight for the track-info dialog. It is cancelled when the progress dialog
	 * is cancelled or the activity is destroyed, and cleared by showTrackInfo.
	 */
	LoadTask loadTask;
	/**
	 * Item whose info is being fetched. It is saved as a Parcelable, so a recreated activity
	 * treats the fetch as still pending.
	 */
	AudioItem pendingItem;
	/**
	 * True while the track-info dialog should be on screen. The dialog's OK and cancel handlers
	 * clear it, and onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * URI of the last live stream whose metadata load returned null; isNewHtml uses it so that
	 * stream is not fetched again. Being volatile, a write from any thread is seen by the next
	 * read.
	 */
	volatile String lastBadHtml;

	// Toggles the visibility of the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				// blinkVisible starts false, so the first tick hides the time and the next shows
				// it; the flag flips after every tick.
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reconciles the cache service's records for every playlist item with the files on disk and
	 * with what the service is playing, off the main thread. The activity field must be assigned
	 * before execute, since doInBackground reads it without a check. onPostExecute redraws the
	 * list only when a record changed.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio543693 activity;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				// Both policies are read once, so the whole pass applies the same answer even if
				// they change midway.
				boolean cachingAllowed = CachePolicy.isAllowed();
				boolean prefetchAllowed = CachePolicy.isDownloadAllowed();
				if (activity.audioService != null)
				{
					// When the service plays another list, currentItem is AudioItem.empty(), and
					// the later branches test isCurrentList before relying on isCurrentItem.
					boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int total = activity.playlist.size();
					for (int i = 0; i < total; i++)
					{
						// onStop cancels the task; checking on each item ends the loop early
						// instead of finishing the whole list.
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (activity.cacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.available)
							{
								// An item marked available loses the mark when caching is
								// disallowed or its file no longer exists.
								if (!(cachingAllowed && activity.isCachedFile(cacheItem.fileName)))
								{
									activity.cacheService.setAvailable(uri, false);
									changed = true;
								}
							} else
							{
								// A finished download that is not marked available gets the mark
								// back when its file is present and caching is allowed. Otherwise
								// it is reset to NONE.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cachingAllowed && activity.isCachedFile(cacheItem.fileName))
									{
										activity.cacheService.setAvailable(uri, true);
									} else
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							// The state used below is the one on cacheItem as fetched before the
							// updates above.
							CacheItem.CacheState state = cacheItem.state;
							// A queued item starts downloading only when prefetching is allowed
							// and it is a downloadable, non-live track.
							if (prefetchAllowed && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.trackType.isLiveStream())
									activity.cacheService.startDownload(item.uri);
							} else
							{
								// A PLAYING or STREAMING mark left on a track the service is not
								// playing from this list is demoted to STOPPED.
								if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									if (!isCurrentList || !isCurrentItem)
									{
										activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
						}

						// The current item's state mirrors the service: STREAMING or PLAYING while
						// playing, PAUSED while paused. In any other service state, continue
						// leaves both the record and the changed flag alone.
						if (isCurrentList && isCurrentItem)
						{
							CacheItem.CacheState updateState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
									updateState = CacheItem.CacheState.STREAMING;
								else
									updateState = CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused())
								updateState = CacheItem.CacheState.PAUSED;
							else
								continue;
							activity.cacheService.setState(uri, updateState);
							changed = true;
						}
					}
				} else
				{
					int total = activity.playlist.size();
					for (int i = 0; i < total; i++)
					{
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
							continue;

						String uri = item.uri;
						if (activity.cacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							if (cacheItem.available)
							{
								// Nothing changed for this item, so continue skips setting
								// changed.
								if (cachingAllowed && activity.isCachedFile(cacheItem.fileName))
									continue;
								activity.cacheService.setAvailable(uri, false);
							} else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cachingAllowed && activity.isCachedFile(cacheItem.fileName))
								{
									activity.cacheService.setAvailable(uri, true);
								} else
								{
									activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null)
			{
			}
			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			// doInBackground returns a boxed boolean. A cancelled run or an unchanged pass leaves
			// the list as it is; otherwise every row is rebound.
			Boolean changed = (Boolean) o;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Returns false when the cache service is not bound or the name is null or empty, so callers
	 * treat such records as having no file.
	 */
	private boolean isCachedFile(String fileName)
	{
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Builds the share text for an item: the title, plus a parenthesised list of whichever of
	 * album, year and genre are non-empty, then the URI when shareIncludesUri allows it. Without a
	 * title the URI alone is used. The result is always wrapped in the listening_to string. For
	 * example, title Song with no album, year 1999 and genre Jazz gives Song (1999, Jazz).
	 */
	private String describeTrack(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String year = item.year;
				String genre = item.genre;

				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				boolean hasGenre = (genre != null && genre.length() > 0);

				text = title;
				// The parentheses are added only when at least one of the three parts is present;
				// a title alone stays bare.
				if (hasAlbum || hasYear || hasGenre)
				{
					text = title + " (";
					if (hasAlbum)
					{
						text += album;
						if (hasYear)
							text += ", " + year;
						if (hasGenre)
							text += ", " + genre;
					} else
					{
						if (hasYear)
						{
							text += year;
							if (hasGenre)
								text += ", " + genre;
						} else
						{
							if (hasGenre)
								text += genre;
						}
					}
					text += ")";
				}
				if (item.shareIncludesUri())
				{
					if (text.length() > 0) text += " ";
					text += item.uri;
				}
			} else
			{
				// An untitled item is described by its URI; if that is empty too, the formatted
				// string receives an empty argument.
				String url = item.uri;
				if (url != null && url.length() > 0)
					text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The ringtone type 1, 2 or 3 doubles as the permission request code. The list position is
	 * parked in pendingTrackIndex so onRequestPermissionsResult can finish the job after the
	 * system prompt.
	 */
	private void requestSoundPermission(int ringtoneType, int position)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;

		// Without the storage permission the method asks for it and returns, leaving the pending
		// fields set for onRequestPermissionsResult or for the dialog listeners that clear them on
		// refusal.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// When the system asks for a rationale, the request is made only after the user
			// accepts the explanation dialog; declining or cancelling drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio543693.this,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showChoiceDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio543693.this,
																  new String[]{
																			   Manifest.permission.WRITE_EXTERNAL_STORAGE
																		  },
																  pendingRingtoneType);
							}
							break;
							default:
							{
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else
			{
				ActivityCompat.requestPermissions(Audio543693.this,
												  new String[]{
																			   Manifest.permission.WRITE_EXTERNAL_STORAGE
																  },
												  ringtoneType);
			}
			return;
		}

		// With the permission already granted, the ringtone is set at once. A type other than 1 to
		// 3 does nothing, and the pending fields are cleared either way.
		switch (ringtoneType)
		{
			case 1:
				setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis
	 * through unchanged. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.action.LOAD", null,
								   this, Audio543693_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", "Audio543693_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from the item and an optional stream metadata result. With no
	 * result, or the shared DownloadResult.empty() instance compared by reference, only the title
	 * and description are set. Artist, album and year are always cleared, so their sections stay
	 * hidden.
	 */
	private void fillTrackInfo(AudioItem item, DownloadResult result)
	{
		if (result == null || result == DownloadResult.empty())
		{
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else
		{
			String separator = System.getProperty("line.separator");
			// The stream title is appended after a blank line: item title Radio and stream title
			// Song give Radio, two line separators, then Song.
			if (result.getStreamTitle().length() > 0)
				trackInfoTitle = item.title + separator + separator + result.getStreamTitle();
			else
				trackInfoTitle = item.title;

			// Five lines joined by the platform line separator: online status, current and unique
			// listeners, peak, maximum and bitrate.
			trackInfoShoutcast = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
				getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
				getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
				getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
				getString(R.string.metadata_bitrate, result.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Completes a track-info request. It clears the task and pending item at once, then on the
	 * main thread swaps the progress dialog for the info dialog. showingTrackInfo must be set
	 * before showDialog(2), because onPrepareDialog fills the view only when it is true.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		loadTask = null;
		pendingItem = null;
		if (handler == null)
			return;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);

				fillTrackInfo(item, result);
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);
			}
		});
	}

	/** Clears the track-info fields and the dialog's scroll position; the callbacks then fill them. */
	void resetTrackInfo()
	{
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	/** Drops a built track-info dialog, so the next showDialog(2) builds it from the current fields. */
	void refreshTrackInfo()
	{
		removeDialog(2);
	}

	/** Scrolls the track-info view to the kept position. */
	void updateTrackInfoView()
	{
		View scrollView = trackInfoView != null ? trackInfoView.findViewById(R.id.scrollview) : null;
		if (scrollView != null)
			scrollView.scrollTo(0, trackInfoScrollY);
	}

	/**
	 * Sets the shuffle indicator's drawable and tint. SEQUENTIAL shows the shuffle drawable in
	 * secondaryTint; SHUFFLE keeps the current drawable and tints it primaryTint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			boolean colorize = true;
			int color = secondaryTint;
			switch (mode)
			{
				case SEQUENTIAL:
				{
					int id = R.drawable.ic_shuffle_black_24dp;
					Drawable d = getResources().getDrawable(id);
					button.setImageDrawable(d);
					color = secondaryTint;
				}
				break;
				case SHUFFLE:
				{
					color = primaryTint;
				}
				break;
				default:
				{
					int id = R.drawable.ic_shuffle_black_24dp;
					Drawable d = getResources().getDrawable(id);
					button.setImageDrawable(d);
					button.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					colorize = false;
				}
				break;
			}
			if (colorize)
				button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to this activity's list and to the service's list, reshuffling on
	 * SHUFFLE. It then updates the icon, stores the mode under PLAYLIST_MODE and shows msg if
	 * given. Menu selections pass null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String msg)
	{
		Playlist p;
		if (playlist != null)
		{
			p = playlist;
			p.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
				p.shuffle();
		}

		// p is reset so the service's list is handled on its own, whether or not it is the same
		// object as playlist.
		p = null;
		if (audioService != null)
			p = audioService.getPlaylist();
		if (p != null)
		{
			p.shuffleMode = newMode;
			// The service's list is reshuffled unless sharesOrderWith reports that it already matches
			// this activity's freshly shuffled list.
			if (newMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist != null)
				{
					if (!p.sharesOrderWith(playlist))
						p.shuffle();
				} else
					p.shuffle();
			}
		}
		updateShuffleIcon(newMode);

		// Stored so getShuffleMode, which reads preferences first, reports the new mode.
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Sets the repeat indicator's drawable and tint. OFF shows the repeat drawable in
	 * secondaryTint, ONE_TRACK the repeat-one drawable in primaryTint, and ALL_TRACKS the repeat
	 * drawable in primaryTint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
		{
			boolean colorize = true;
			int color = secondaryTint;
			switch (mode)
			{
				case OFF:
				{
					int id = R.drawable.ic_repeat_black_24dp;
					Drawable d = getResources().getDrawable(id);
					iv.setImageDrawable(d);
					color = secondaryTint;
				}
				break;
				case ONE_TRACK:
				{
					int id = R.drawable.ic_repeat_one_black_24dp;
					Drawable d = getResources().getDrawable(id);
					iv.setImageDrawable(d);
					color = primaryTint;
				}
				break;
				case ALL_TRACKS:
				{
					int id = R.drawable.ic_repeat_black_24dp;
					Drawable d = getResources().getDrawable(id);
					iv.setImageDrawable(d);
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryTint;
				}
				break;
				default:
				{
					int id = R.drawable.ic_repeat_black_24dp;
					Drawable d = getResources().getDrawable(id);
					iv.setImageDrawable(d);
					iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
					colorize = false;
				}
				break;
			}

			if (colorize)
				iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the service and the local list, updates the icon, stores it under
	 * REPEAT_MODE for getRepeatMode, and shows msg if given.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String msg)
	{
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.repeatMode = newMode;
		updateRepeatIcon(newMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
			showToast(msg);
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the which argument. Dismissing
	 * by back or an outside touch goes to cancelListener instead.
	 */
	private void showChoiceDialog(String message,
								  DialogInterface.OnClickListener clickListener,
								  DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(
			android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
	 * is playing this activity's list. Button lookups are cached after the first successful find.
	 */
	private void updatePlayButtons(boolean isPlaying)
	{
		boolean isCurrentlyPlaying = isPlaying && isPlayingCurrent();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isCurrentlyPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isCurrentlyPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false for null. Otherwise it is true unless the value equals the URI whose load last
	 * failed; while lastBadHtml is still null, any non-null value counts as new.
	 */
	private boolean isNewHtml(String newHtml)
	{
		if (newHtml == null)
			return false;
		else
			return !newHtml.equals(lastBadHtml);
	}

	private void showToast(String msg)
	{
		if (msg == null || msg.length() == 0)
			return;
		if (toast == null)
		{
			toast = Toast.makeText(Audio543693.this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(msg);
			toast.show();
		}
	}

	/**
	 * Explains the need, then opens the system screen for this package's write-settings access
	 * with request code 50. onActivityResult continues the flow with the kept pending values.
	 * Declining or cancelling clears them.
	 */
	private void requestSettingsPermission(int ringtoneType, int position)
	{
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = position;
		String message = getString(R.string.write_settings_permission_request);
		showChoiceDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev794332.app985124"));
						startActivityForResult(intent, 50);
					}
					break;
					default:
					{
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Sets primaryTint from color, or from the toolbar theme when color is -1, keeping the
	 * previous value if no toolbar theme resolves. It derives secondaryTint from the theme, with
	 * primaryTint as its default, and repaints the player controls.
	 */
	private void applyThemeColor(int color)
	{
		if (color == -1)
		{
			int toolbarId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (toolbarId != 0)
			{
				primaryTint = ThemeUtils.getPrimaryTint(ThemeUtils.loadThemeStyle(this, toolbarId));
			}
		} else
			primaryTint = color;
		secondaryTint = primaryTint;

		int toolbarId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (toolbarId != 0)
		{
			secondaryTint = ThemeUtils.getSecondaryTint(ThemeUtils.loadThemeStyle(this, toolbarId), primaryTint);
		}

		ImageView iv;
		iv = (ImageView) findViewById(R.id.play);
		if (iv != null)
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null)
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(primaryTint);
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(primaryTint);

		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null)
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

		iv = (ImageView) findViewById(R.id.next);
		if (iv != null)
			iv.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);


		// The indicators get secondaryTint here regardless of mode; updateShuffleIcon and
		// updateRepeatIcon apply the mode tints when they next run.
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null)
			iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null)
			iv.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);


		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(primaryTint);
	}

	/**
	 * Validates before handing work to SetRingtoneService. External storage must be mounted, a
	 * playlist must exist, the position must be valid, the track must not be a live stream, and a
	 * ringtone needs a phone-capable device. Each failure shows a toast and stops.
	 */
	private void setRingtoneOfType(int position, int ringtoneType)
	{
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			// An invalid position leaves item null and ends at the could-not-get-item toast; a
			// missing playlist ends at the no-playlist toast.
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
					item = playlist.getItem(position);
			} else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}

			if (item != null)
			{
				if (item.trackType.isLiveStream())
				{
					Toast.makeText(this,
								   getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								   Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								   Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev794332.app985124.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.mivorio.dev794332.app985124.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev794332.app985124.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
							   Toast.LENGTH_LONG).show();
			}
		} else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Starts the given track. It sets the local current index, hands this list to the service and
	 * sends a play intent with the index. Nothing is sent unless the adapter returns an item and
	 * audioService is set. recyclerView must already exist, since it is used unchecked.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
		{
			TrackListAdapter trackAdapter = (TrackListAdapter) adapter;
			item = (AudioItem) trackAdapter.getItem(position);
		}
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;

			audioService.setContinuePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev794332.app985124.extra.TRACK_INDEX", position);

			startService(intent);

			// Clearing titleView makes updatePlayerState treat the title as unset and rewrite it
			// from the service's now-playing text.
			titleView = null;
			// audioService can still be set while unbound, since onStop clears serviceBound but
			// keeps the reference. A bind is then made, and onServiceConnected refreshes the
			// player state.
			if (!serviceBound)
			{
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else
				updatePlayerState();
		}
	}

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder is a LocalBinder holding a reference to the service. audioService is null
			// if that reference is empty, which the checks below allow for.
			audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
			serviceBound = true;
			updatePlayerState();
			if (audioService != null && isPlayingCurrent() &&
				audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				Playlist oldList = audioService.getPlaylist();
				// An empty service list adopts this activity's list. An equal list makes this
				// activity adopt the service's instance, so both share one object and the adapter
				// shows it. A different, non-empty list is left in the service.
				if (oldList == null || oldList.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					audioService.setContinuePlayback(false);
				} else if (playlist.isSameAs(oldList))
				{
					playlist = oldList;
					audioService.startPosition = 0;

					audioService.setContinuePlayback(false);

					TrackListAdapter adapter =
						(TrackListAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(oldList);
				}

				// A track requested by the intent wins over startPending; both are one-shot and
				// are cleared after use.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;

					startPending = false;
				} else if (startPending)
				{
					playTrack(0);
					startPending = false;
				}
			}
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};

	/**
	 * Gives CacheSyncTask and the download context actions direct access to the cache service.
	 * While it is not connected, those actions send intents to AudioCacheService or are skipped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.loadAndMerge("audio_cache.dat");
			cacheService.setCurrent("Audio543693_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheLoader = null;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev794332.app985124.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			} else if ("com.mivorio.dev794332.app985124.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers pass only the three constants.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int id;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(id);
	}

	/**
	 * Reacts to the audio service's local broadcasts, but only while the service is playing this
	 * activity's list; otherwise every broadcast is ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingCurrent())
				return;
			if ("com.mivorio.dev794332.app985124.broadcast.STATE_CHANGED".equals(action))
			{
				String value = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.STATE");

				// The STATE extra must name a PlaybackState constant, since Enum.valueOf throws
				// for a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(value))
				{
					case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
					}
					break;
					// Stopped resets the position and buttons, and blanks the title unless it
					// already shows the no_track text.
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
					}
					break;
					case Playing:
					{
						updatePlayerState();
						updatePlayButtons(true);
						stopBlink();
					}
					break;
					case Paused:
						updatePlayButtons(false);
						if (blinker != null)
							blinker.start();
						break;
				}
				// Rows are rebound after every state change so the per-track indicators follow
				// playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app985124.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are dropped until updatePlayerState has found the seek bar.
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev794332.app985124.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev794332.app985124.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While the service is stopped, a
				// non-empty text is replaced by an empty title, unless the title currently reads
				// no_track or was never set.
				if (nowPlaying == null || nowPlaying.length() == 0)
					nowPlaying = getString(R.string.no_track);
				else
				{
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev794332.app985124.broadcast.TRACK_CHANGED".equals(action))
			{
			} else if ("com.mivorio.dev794332.app985124.broadcast.ERROR".equals(action))
			{
				String extra = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.ERROR_MESSAGE");
				if (extra != null)
				{
					setTrackTitle(extra);
				}
			}
		}
	}

	/**
	 * Gives newList to the service and sets its startPosition to 0. If the service had a list that
	 * neither matches this activity's list nor is the same list as newList, the service keeps it
	 * and the method returns without changes.
	 */
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null)
			{
				Playlist.checkState();
				// When the service's list is the same list as newList but does not match this one,
				// the current index carries over. It comes from the service's list when that index
				// still points at the service's current item; otherwise newList is searched by
				// item, then by URI. An index of -1 is not applied.
				if (!oldList.matches(playlist))
				{
					if (!oldList.isSameAs(newList))
						return;
					int position = oldList.getCurrentIndex();
					if (position == -1 ||
						!AudioItem.isSameItem(oldList.getItem(position), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							position = newList.indexOf(item);
							if (position == -1)
								position = newList.indexOfUri(item.uri);
						} else
							position = -1;
					}
					if (newList.isValidIndex(position))
						newList.setCurrentIndex(position);
				}
				// newList takes the service's playback state whenever the service already had a
				// list and the sync was not abandoned above.
				newList.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// isCurrentPlaylist is computed before playlist is replaced, so it compares the
				// service's list with the old list; a service with no list counts as current.
				boolean isCurrentPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Modes stored in preferences override those carried by the loaded list.
				Playlist p = Audio543693_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded list is saved back through the manager. The expanded branch below
					// does not save, because expandPlaylist asks the manager to save after
					// expanding.
					savePlaylist();
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updatePlayerState();
					if (audioService != null && isPlayingCurrent() &&
						audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// With no saved playlist to load, the list is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio543693_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				stopRefreshSpinner();
			} else if ("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			} else if ("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// Enum.valueOf throws for an unknown status name. Only ERROR_EXPANDING changes
					// the screen, by stopping the spinner that expandPlaylist started.
					PlaylistStatus state = PlaylistStatus.valueOf(status);
					switch (state)
					{
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Updates the seek bar and elapsed time once a second, rescheduling itself only while the
	 * service is playing, so pausing or stopping ends the loop. A position of -1 shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int playPos = audioService.getCurrentPosition();
					if (playPos != -1)
					{
						seekBar.setProgress(playPos);
						String text = TimeFormat.format(playPos);
						setCurrentTimeText(text);
					} else
					{
						seekBar.setProgress(playPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Request code 50 comes from requestSettingsPermission. If write-settings access is now
	 * granted and a request is pending, the flow continues with the storage permission step;
	 * otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings())
				{
					if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
					{
						requestSoundPermission(pendingRingtoneType, pendingTrackIndex);
					}
				} else
				{
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (v == null)
			return;
		int id = v.getId();
		// Play resends this activity's list and asks for its current index, or index 0 when there
		// is no list.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev794332.app985124.extra.TRACK_INDEX", index);
				intent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev)
		{
			// When the service is playing this list it moves to the previous track. Otherwise only
			// the local current index moves and the list redraws, without starting playback.
			// isPlayingCurrent being true guarantees audioService is set.
			if (isPlayingCurrent())
			{
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next)
		{
			if (isPlayingCurrent())
			{
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else
			{
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				} else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode.
			Playlist.ShuffleMode newMode;
			Playlist.ShuffleMode oldMode = getShuffleMode();
			String message;
			if (oldMode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				newMode = Playlist.ShuffleMode.SHUFFLE;
				message = getString(R.string.audio_shuffle_is_on);
			} else
			{
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				message = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(newMode, message);
		} else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode newMode;
			Playlist.RepeatMode oldMode = getRepeatMode();
			String message;
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
			// toast.
			switch (oldMode)
			{
				case OFF:
				{
					newMode = Playlist.RepeatMode.ONE_TRACK;
					message = getString(R.string.repeating_current_song);
				}
				break;
				case ONE_TRACK:
				{
					newMode = Playlist.RepeatMode.ALL_TRACKS;
					message = getString(R.string.repeating_all_songs);
				}
				break;
				case ALL_TRACKS:
				{
					newMode = Playlist.RepeatMode.OFF;
					message = getString(R.string.repeat_is_off);
				}
				break;
				default:
					return;
			}
			setRepeatMode(newMode, message);
		}
	}

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrack(position);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current list, scrolls back to
	 * the row saved by savePlaylistState, then handles a pending auto-play. Auto-play runs only
	 * when the service is stopped, or paused on another list, and autoPlayTrack is cleared either
	 * way. Without a playlist or service, both requests stay pending for onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			int itemLayout =
				R.layout.audio_list_row_audio543693;
			TrackListAdapter adapter = new TrackListAdapter(this, this, this, playlist, itemLayout);
			recyclerView.setAdapter(adapter);
		} else
		{
			TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// Reads the activity's own getPreferences file, a different store from getPrefs.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else if (startPending)
			{
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					playTrack(0);
			} else
				return;
			startPending = false;
		}
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes. The scroll row and playback
	 * state go to the activity's getPreferences file instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev794332.app985124.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Reads the stored name, defaulting to OFF; Enum.valueOf throws if the stored value is not a
	 * RepeatMode name. The playlist and service fallbacks are used only when no preferences object
	 * is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		else
			mode = null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup for the shuffle mode under PLAYLIST_MODE, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode;
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		else
			mode = null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * True only when the service is set, a list exists, and the service's list is the same list as
	 * this one. The receiver, the skip buttons and updatePlayerState rely on it.
	 */
	private boolean isPlayingCurrent()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules it out.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The menu item id carries the track position and the group id carries the action, as set in
	 * onCreateTrackContextMenu. An id of -1 is not a track entry.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int position = itemId;
		int groupId = item.getGroupId();
		// Track info
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId)
		{
			case 1:
			{
				if (ringtoneMenuEnabled)
				{
					// With write-settings access already granted, the flow goes straight to the
					// storage permission; otherwise the settings screen comes first.
					if (canWriteSettings())
						requestSoundPermission(1, position);
					else
						requestSettingsPermission(1, position);
					return true;
				}
			}
			break;
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
						requestSoundPermission(2, position);
					else
						requestSettingsPermission(2, position);
					return true;
				}
			}
			break;
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
						requestSoundPermission(3, position);
					else
						requestSettingsPermission(3, position);
					return true;
				}
			}
			break;
			case 4:
			{
				if (shareMenuEnabled)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String shareText = describeTrack(audioItem);
							// Falls back to the accent color's label, as the toolbar share action
							// does.
							if (shareText.length() == 0)
							{
								String colorName =
									ColorResolver.getLabel(this, accentColor);
								shareText = getString(R.string.listening_to, colorName);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
						}
					} else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
			}
			break;
			// Queues a download that starts playback when done. The cache service receives a
			// PendingIntent for the play action, which itself carries a second PendingIntent that
			// reloads the saved playlist. Each PendingIntent gets its own IdGenerator request
			// code, so it does not match an earlier PendingIntent built for the same intent.
			case 11:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						int requestCode = IdGenerator.next();
						Playlist p = playlist;
						String title = audioItem.title;
						Intent intent =
							new Intent("com.mivorio.dev794332.app985124.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev794332.app985124.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYER_TYPE", 0);
						if (p != null)
						{
							intent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYLIST_ID", p.id);
						}
						intent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYLIST_MANAGER_PREFIX",
										Audio543693_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							intent.putExtra("com.mivorio.dev794332.app985124.extra.TITLE", title);
						Intent loadPlaylistIntent = Audio543693_PlaylistManager.createLoadIntent(this, "Audio543693_playlist.json");
						PendingIntent loadPlaylistPi = PendingIntent.getService(this, IdGenerator.next(),
							loadPlaylistIntent, 0);
						intent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPi);
						PendingIntent pi =
							PendingIntent.getService(this, requestCode, intent, 0);
						if (pi != null)
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, pi);
							} else
							{
								// Without a bound cache service, the request goes to
								// AudioCacheService as an intent with the same URI and auto-play
								// PendingIntent.
								Intent cacheIntent = new Intent("com.mivorio.dev794332.app985124.AudioCache.action.DOWNLOAD",
																null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY_INTENT", pi);
								startService(cacheIntent);
							}
						} else
						{
							// A null PendingIntent shows an error and reports the item as handled.
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										   Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
			}
			break;
			// Downloads without auto-play, through the bound service or an intent.
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.startDownload(audioItem.uri);
						} else
						{
							Intent intent = new Intent("com.mivorio.dev794332.app985124.AudioCache.action.DOWNLOAD",
													   null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
						cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
			case 14:
			case 15:
			{
				playTrack(position);
			}
			break;
			// Pause, and stop in the next group, act only when the chosen row is the service's
			// current track in this list. Both first reset startPosition and disable continued
			// playback.
			case 16:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent)
					{
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent)
					{
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
			}
			break;
			// Restarts a track from zero. The current track is sought to 0 and its stored progress
			// reset; any other track only has its stored progress reset, which needs the cache
			// service.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean handled = false;
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isCurrent)
					{
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getTrackKey(position), 0);
						handled = true;
					} else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getTrackKey(position), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;
			// Deletes the downloaded file through the bound service or an AudioCacheService
			// intent.
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteDownload(audioItem.uri);
						} else
						{
							Intent intent = new Intent("com.mivorio.dev794332.app985124.AudioCache.action.DELETE",
													   null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
			}
			break;
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Every known group ends here as handled, including when its feature flag is off.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio543693_activity_title);

		// Inflates the player controls into the stub. NO_ID as the inflated id lets the inflated
		// root keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The layout must contain R.id.recycler, since it is used without a null check here and in
		// playTrack.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = ColorResolver.defaultColor(this);

		boolean trackInfoPending;
		// Restores the track-info and menu state; an in-flight fetch counts as pending track info.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else
			trackInfoPending = false;

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		startPending = false;

		// If the playlist manager is already loading or expanding, its broadcast will deliver the
		// list. Otherwise an expandable list is loaded from the saved file, and a fixed one is
		// built straight from the resource arrays.
		if (!Audio543693_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio543693_track_types,
													   R.array.Audio543693_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;
				// Reload a cached playlist only when it is less than a day old
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			} else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.cacheKey = "Audio543693/playlist_985124_794332_543693";
				Playlist.PlaylistExpander loaded = expander.fromResources(this,
					R.array.Audio543693_track_files,
					R.array.Audio543693_track_titles,
					R.array.Audio543693_track_descriptions,
					R.array.Audio543693_track_types);
				loaded.source = Playlist.PlaylistSource.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClass = getClass().getName();
				// The fixed list is built with the stored modes and shown at once.
				playlist = loaded.build();
				refreshList();
			}
		} else
		{
			// On first creation the expandable flags are recomputed; after recreation the restored
			// values stay.
			if (savedInstanceState == null)
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio543693_track_types,
																		R.array.Audio543693_track_files);
			if (Audio543693_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		applyThemeColor(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is pinned to the action bar with its icon, or removed.
		if (showShareItem)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else
			menu.removeItem(R.id.share);
		// The refresh item stays only when needRefresh is set. A spinner request made earlier is
		// replayed now that the item exists.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				startRefreshSpinner();
			}
		} else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdsManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio543693_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;
		switch (item.getItemId())
		{
			// Always shows the no_current_track toast.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
			}
			break;
			case R.id.refresh:
			{
				// Saves the scroll row and playback state before re-expanding.
				savePlaylistState();
				expandPlaylist();

				consumed = true;
			}
			break;
			// consumed stays false for the shuffle items, so super.onOptionsItemSelected also
			// receives them.
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
			}
			break;
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
			}
			break;

			// The repeat items need a playlist; without one they fall through to super.
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					consumed = true;
				}
				break;
			case R.id.share:
			{
				String shareText = "";
				// A prepared service supplies the now-playing text, skipped when it equals
				// no_track, plus the current item's URI when allowed; otherwise the local current
				// track is described. Empty text falls back to the accent color label.
				if (audioService != null && audioService.isPrepared())
				{
					String content = audioService.getNowPlayingText();
					if (content != null && content.length() > 0)
						if (!content.equals(getString(R.string.no_track)))
							shareText = getString(R.string.listening_to, content);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.shareIncludesUri())
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += currentItem.uri;
					}
				} else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						shareText = describeTrack(audioItem);
					}
				}
				if (shareText.length() == 0)
				{
					String colorName = ColorResolver.getLabel(this, accentColor);
					shareText = getString(R.string.listening_to, colorName);
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				consumed = true;
			}
			break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			}
			// Stop counts as handled even without a service.
			consumed = true;
			break;
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the scroll row and playback state each time the screen leaves the foreground.
		savePlaylistState();
		retainedInstance = false;
	}

	/**
	 * Stores the first fully visible row, or 0 when none, and, when a list exists, its playback
	 * state name and current index in the activity's preferences. refreshList reads the row back.
	 */
	private void savePlaylistState()
	{
		if (layoutManager == null)
			return;
		int first = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (first == RecyclerView.NO_POSITION)
			first = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", first);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the ringtone type passed by requestSoundPermission, and
		// pendingTrackIndex holds the list position. Pending state is cleared whatever the
		// outcome.
		switch (requestCode)
		{
			case 1:
			{
				// Only the first result is read, since each request asks for a single permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the dialog view only while it is shown; otherwise no
		// offset is saved and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes each time the menu is prepared.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					id = R.id.shuffle_mode_off;
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode)
				{
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int tintColor)
	{
		// A color of -1 leaves the controls' background unchanged. The tint is applied either way,
		// and -1 there makes applyThemeColor use the theme.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
			if (audioControls != null)
				audioControls.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(tintColor);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed: an EXPANDED status re-expands from resources, and a
		// SAVED status reloads the file.
		if (playlistExpandable)
		{
			AdsManager.reset();
			PlaylistStatus state = Audio543693_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Seeds the manager with a list built from the expander settings, then asks it to fill the
	 * list from the resource arrays and save afterwards. The spinner runs until PLAYLIST_EXPANDED
	 * or an ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.action.EXPAND", null,
								   getApplicationContext(), Audio543693_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.cacheKey = "Audio543693/playlist_985124_794332_543693";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();
		Audio543693_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio543693_track_files);
		intent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio543693_track_titles);
		intent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio543693_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio543693_track_types);
		intent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", "Audio543693_playlist.json");
		intent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds once per start, unless a bind is already held or pending.
		if (!serviceBound && !bindPending)
		{
			bindPending = true;
			Intent startIntent = new Intent("com.mivorio.dev794332.app985124.audio.action.START", null, this,
											AudioService.class);
			startIntent.putExtra("com.mivorio.dev794332.app985124.extra.PLAYER_TYPE", 0);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if not already held; onStop unregisters and clears all
		// three.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app985124.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev794332.app985124.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev794332.app985124.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev794332.app985124.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev794332.app985124.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app985124.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev794332.app985124.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Until onServiceConnected runs, this uses whatever audioService reference is held, which
		// is null on the first start and so shows the no-track state.
		updatePlayerState();
	}

	/**
	 * Hands the current list to Audio543693_PlaylistManager and asks it to save under the playlist
	 * file name; onStop and the load handler call this.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.action.SAVE", null,
								   this, Audio543693_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", "Audio543693_playlist.json");
		Audio543693_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// Saving is skipped while the manager is already saving or expanding.
			if (!Audio543693_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinding pairs with the bind in onStart. The audioService reference is kept here and
		// cleared in onDestroy.
		if (serviceBound || bindPending)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so the next use looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshSpinner();
	}

	/**
	 * Without a refresh item, the request is remembered in progressPending for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else
		{
			progressPending = true;
		}
	}

	private void stopRefreshSpinner()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * Redraws the player from the service. With no service, or a service playing another list, the
	 * controls reset to a disabled no-track state. Otherwise the seek bar spans the duration, the
	 * title is refreshed if unset or no_track, the times are shown (-1 becomes 0:00), and the
	 * progress loop starts while playing.
	 */
	private void updatePlayerState()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null)
			return;

		boolean currentTrack = true;
		if (audioService != null)
			currentTrack = isPlayingCurrent();
		if (audioService == null || currentTrack == false)
		{
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		} else
		{
			seekBar.setEnabled(true);
			if (!audioService.isPrepared())
			{
				seekBar.setProgress(0);
			} else
			{
				seekBar.setMax(audioService.getDuration());
				if (titleView == null || statusText == null ||
					statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getCurrentPosition();
				String currentTimeText = "0:00";
				if (position != -1)
				{
					seekBar.setProgress(position);
					currentTimeText = TimeFormat.format(position);
				} else
					seekBar.setProgress(0);
				setCurrentTimeText(currentTimeText);

				int trackDuration = audioService.getDuration();
				String totalTimeText = "0:00";
				if (trackDuration != -1)
					totalTimeText = TimeFormat.format(trackDuration);
				setTotalTimeText(totalTimeText);

				if (audioService.isPlaying())
					seekBar.postDelayed(progressRunnable, 1000);
			}
			// A user drag seeks the service only when it plays this list; the time label follows
			// the drag in any case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isPlayingCurrent())
						{
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormat.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * Acts only once the time view has been found, and leaves it visible after stopping the blink.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String message)
	{
		// statusText is stored even when the view is missing, so it survives recreation.
		statusText = message;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
			titleView.setText(message);
	}

	/**
	 * Each entry uses the group id for the action and the position as item id, which
	 * onContextItemSelected decodes. Invalid positions add nothing, and the ringtone entry also
	 * needs a phone-capable device.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu theMenu, int position)
	{
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;
		AudioItem item = playlist.getItem(position);
		if (item != null)
		{
			theMenu.setHeaderTitle(item.title);
			theMenu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
		} else
			theMenu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneMenuEnabled && hasPhone())
			theMenu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
		if (notificationMenuEnabled)
			theMenu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
		if (alarmMenuEnabled)
			theMenu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
		if (shareMenuEnabled)
		{
			theMenu.add(4, position, 0,
						R.string.audio_context_menu_share);
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void onDestroy()
	{
		// Cancels a pending metadata load and drops the service reference before the activity goes
		// away.
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Track info
			case 2:
			{
				// Inflated without a parent and kept in trackInfoView for onPrepareDialog,
				// updateTrackInfoView and onSaveInstanceState.
				trackInfoView = LayoutInflater.from(Audio543693.this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this);
				builder = builder.setView(trackInfoView);
				// OK and cancel both clear showingTrackInfo, so a later recreation does not reopen
				// the dialog.
				DialogInterface.OnClickListener clickListener =
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					};
				builder = builder.setPositiveButton(android.R.string.ok, clickListener);
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					};
				builder = builder.setOnCancelListener(cancelListener);
				return builder.create();
			}
			// Getting track info
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(Audio543693.this);
				String title = getString(R.string.getting_track_info);
				progress.setMessage(title);
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the load and removes the dialog, so it is
				// rebuilt next time.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (loadTask != null)
						{
							loadTask.cancel(true);
							loadTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Fills the view only while showingTrackInfo is set. Each section is shown when
				// its text is non-empty and hidden, together with its heading and divider,
				// otherwise.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						// Falls back to track_has_no_title when no title was stored.
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							title = trackInfoTitle;
						titleTextView.setText(title);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistTextView != null)
						{
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistTextView != null)
						{
							artistTextView.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumTextView != null)
						{
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumTextView != null)
						{
							albumTextView.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearTextView != null)
						{
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearTextView != null)
						{
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else
					{
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastTextView != null)
						{
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descHeading = trackInfoView.findViewById(R.id.description_heading);
					View descLine = trackInfoView.findViewById(R.id.description_line);
					TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descHeading != null)
							descHeading.setVisibility(View.VISIBLE);
						if (descLine != null)
							descLine.setVisibility(View.VISIBLE);
						if (descTextView != null)
						{
							descTextView.setText(trackInfoDescription);
							descTextView.setVisibility(View.VISIBLE);
							final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the saved offset applies after the description is laid
								// out.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else
					{
						if (descHeading != null)
							descHeading.setVisibility(View.GONE);
						if (descLine != null)
							descLine.setVisibility(View.GONE);
						if (descTextView != null)
						{
							descTextView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
			case 3:
			{
				// Chooses a loader by track type: live streams fetch stream metadata, assets read
				// file metadata, and other tracks go through ItemStateTask. For non-live tracks
				// the result is ignored, and the dialog shows only the item fields.
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					if (item.trackType.isLiveStream())
					{
						String html = item.uri;
						// A URI whose last fetch returned null is not fetched again and shows only
						// the item fields; a new null result records the URI.
						if (isNewHtml(html))
						{
							LoadTask.Listener listener = new LoadTask.Listener()
							{
								@Override
								public void onLoadFinished(Object result)
								{
									if (result == null)
										lastBadHtml = item.uri;
									Audio543693.this.showTrackInfo(item, (DownloadResult) result);
								}
							};
							DownloadListener task = new DownloadListener(listener);
							loadTask = task;
							task.execute(new String[]{html});
						} else
							showTrackInfo(item, DownloadResult.empty());
						break;
					}
					LoadTask.Listener listener = new LoadTask.Listener()
					{
						@Override
						public void onLoadFinished(Object result)
						{
							Audio543693.this.showTrackInfo(item, DownloadResult.empty());
						}
					};
					if (item.isAsset())
					{
						AssetMetadataTask task = new AssetMetadataTask(listener);
						loadTask = task;
						try
						{
							String uri = item.uri;
							String name = uri;
							// Asset names are relative to the playlist's folder when it has one:
							// folder music and URI a.mp3 give music/a.mp3.
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
								name = folder + "/" + name;
							AssetFileDescriptor assetFd = getAssets().openFd(name);
							task.execute(new AssetFileDescriptor[]{assetFd});
						} catch (IOException e)
						{
							e.printStackTrace();

							loadTask = null;
							pendingItem = null;
							if (handler == null)
								break;
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Audio543693.this.showTrackInfo(item, DownloadResult.empty());
								}
							});
						}
					} else
					{
						ItemStateTask task = new ItemStateTask(listener);
						loadTask = task;
						task.execute(new String[]{item.uri});
					}
				} else
				{
					if (handler == null)
						break;
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	@Override
	protected void setContentView()
	{
		// Uses the audio_main layout, which must provide the views looked up in onCreate.
		setContentView(R.layout.audio_main);
	}
}
