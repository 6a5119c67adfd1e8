/*
 * Runs playlist jobs (load, expand, save) one at a time on the IntentService worker thread, chosen
 * by the intent action. Each step records its progress as a PlaylistStatus, both in the status
 * field and in private shared preferences, so other components can query it through the static
 * getters. Outcomes go out as local broadcasts, and a successful load or expand replaces the
 * static current playlist, which later expand and save jobs then use. Cancel intents are acted on
 * in onStartCommand on the main thread, so they can flag and interrupt the store or expander while
 * the worker is still busy.
 */
package com.mivorio.dev794332.app985124;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543698_PlaylistManager extends IntentService 
{
	/**
	 * Extra keys are this prefix plus a name such as FILENAME; it differs from the action prefix,
	 * so both sides must build keys through these constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app985124.PlaylistManager.extra.";

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander expander;

	public Audio543698_PlaylistManager()
	{
		// The name is given to the IntentService worker thread.
		super("Audio543698_PlaylistManager");
	}

	// The current playlist, set by the service and read by the rest of the app.
	private static Playlist currentPlaylist = null;
	/**
	 * Static, so it outlives each service instance; it is set only after a successful load or
	 * expand.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev794332.app985124.Audio543698.PlaylistManager.";
	}

	// Helper to create the intent for loading a playlist.
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	/**
	 * Max age 0 disables the staleness check in loadPlaylist; without this extra the handler would
	 * default to one day.
	 */
	static Intent createLoadIntent(final Context context,final String playlistFileName)
	{
		final Intent intent = new Intent(ACTION_LOAD,null,context,Audio543698_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX+"FILENAME", playlistFileName);
		intent.putExtra(EXTRA_PREFIX+"MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set only by a cancel intent and then stays true for this instance, so load and expand
	 * intents still queued behind it end as cancelled.
	 */
	private volatile boolean cancelled;

	// Properties to return the current playlist load / expansion / save status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String STATUS_PREFERENCE = "STATUS";
	/**
	 * Reads the persisted enum name, giving UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) 
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences statusPrefs = cw.getSharedPreferences("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager",Context.MODE_PRIVATE);
		if (statusPrefs != null) 
		{
			if (statusPrefs.contains(STATUS_PREFERENCE))
			{
				final String enumName = statusPrefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(enumName);
			}
		}
		return result;
	}
	/**
	 * EXPANDING counts as loading here, and isSaving also counts it as saving.
	 */
	static boolean isLoading(final ContextWrapper cw) 
	{
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(final ContextWrapper cw) 
	{
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(final ContextWrapper cw) 
	{
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}		
	
	// Load the playlist from the specified file, returning null if it is missing, stale or can't be read.
	private Playlist loadPlaylist(final String playlistFileName, final long maxAgeInMilliseconds) 
	{
		Playlist result = null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) 
		{
			try
			{
				// Taken before the load, so time spent loading does not add to the age.
				final long nowTimestamp = System.currentTimeMillis();
				playlistStore.load(this,playlistFileName);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					final long ageInMilliseconds = nowTimestamp - playlistStore.lastModified;
					// && binds tighter than ||, so a max age of zero or less accepts any age.
					if (maxAgeInMilliseconds <= 0 || ageInMilliseconds >= 0 && ageInMilliseconds <= maxAgeInMilliseconds)
					{
						result = playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the PLAYLIST_LOADED broadcast
						// is sent.
						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (final FileNotFoundException fileNotFoundException)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioException)
			{
				ioException.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(final Playlist playlist,final String fileName)
	{
		// A null or empty name fails at once; broadcastError then leaves out the FILENAME extra
		// when the name is null.
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName,null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistStore(playlist);
			if (playlistStore != null)
			{
				try 
				{
					playlistStore.save(this,fileName);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX+"FILENAME",fileName);
					broadcaster.sendBroadcast(broadcastIntent);
				} 
				catch (final IOException ioException) 
				{
					ioException.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName,null);
				}
			}	
		}
	}	
	
	/**
	 * The field is written first, then commit() writes the preference synchronously, so getStatus
	 * callers see the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences statusPrefs = getSharedPreferences("com.mivorio.dev794332.app985124.Audio543698.PlaylistManager",Context.MODE_PRIVATE);
		if (statusPrefs != null) 
		{
			final SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREFERENCE, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers must call setStatus before this.
	 */
	private void broadcastError(final String filename,final String playlistId)
	{
		// Notify broadcast receivers of errors loading/saving/expanding.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PREFIX+"STATUS",status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_PREFIX+"FILENAME",filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PREFIX+"PLAYLIST_ID",playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Must be set before any intent is handled, because every outcome is reported through it.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() 
	{
	    // A store that is saving is left alone so a write in progress is not cut off.
	    if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning()))
	    {
	    	// Try to interrupt the load request as well (on best efforts basis)
	    	playlistStore.state = Playlist.PlaylistStore.PlaylistFileState.CANCELLED;
	    }
	    
	    if (expander != null && (expander.isPending() || expander.isExpanding()))
	    {
	    	// Try to interrupt the expander (on best efforts basis)
	    	expander.cancel();
	    }
	    super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) 
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
		        final String playlistFileName = intent.getStringExtra(EXTRA_PREFIX+"FILENAME");
		        // The one-day default (86,400,000 ms) applies only when the extra is absent.
		        final long maxAge = intent.getLongExtra(EXTRA_PREFIX+"MAX_AGE_MILLISECS", 1000*60*60*24); // 1 day default
		        if (playlistFileName != null && !"".equals(playlistFileName))
		        {
			        // Attempt to load the playlist from the specified file
			        final Playlist playlist = loadPlaylist(playlistFileName,maxAge);
			        // Cancellation wins over a successful load; the loaded playlist is then
			        // discarded.
			        if (cancelled || playlistStore != null && playlistStore.isCancelled() || expander != null && expander.isCancelled()) 
			        {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(playlistFileName,null);
			    		return;
			        }
			        else if (playlist != null)
			        {
						if (playlist != null)
						{							
							// Return an intent for broadcast receivers to notify them
							// of the newly loaded playlist
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending so receivers reading getCurrentPlaylist see the
							// new playlist.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_PREFIX+"FILENAME",playlistFileName);
							broadcastIntent.putExtra(EXTRA_PREFIX+"PLAYLIST_ID",playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						return;
			        }
			        // Otherwise, we had an error loading the playlist.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PREFIX+"STATUS",status.name());
					broadcastIntent.putExtra(EXTRA_PREFIX+"FILENAME",playlistFileName);
					broadcaster.sendBroadcast(broadcastIntent);	
					// And return
					return;
		        }
				// No filename, so report a loading error.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName,null);
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist an earlier load or expand left current.
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_PREFIX+"FILES_RES_ID",0);
					final int titlesResId = intent.getIntExtra(EXTRA_PREFIX+"TITLES_RES_ID",0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX+"DESCRIPTIONS_RES_ID",0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX+"TRACK_TYPES_RES_ID",0);

					// Optionally, request the expanded playlist to be saved in the specified file
					final String fileName = intent.getStringExtra(EXTRA_PREFIX+"FILENAME");
					// A missing FILENAME is null, so it passes the empty check; with the flag set,
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_PREFIX+"SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							final Resources resources = getResources();
							if (resources != null)
							{
								// Kept in the field so onStartCommand or onDestroy can cancel it
								// mid-expansion.
								expander = new Playlist.PlaylistExpander(playlist.id,playlist.title);
								if (expander != null)
								{
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
	
									// Copy properties across
									expander.description = playlist.description;
									expander.link = playlist.link;
									expander.author = playlist.author;
									expander.imageUrl = playlist.imageUrl;
									
									// The four string arrays from the resource ids are handed to
									// the expander together.
									expandedPlaylist = expander.addTracks(files,titles,descriptions,trackTypes).build();
								}
							}
						}
					}
					
					// Checked after building, so a cancel that arrives during expansion discards
					// the result.
					if (expander != null && expander.isCancelled()) 
					{
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
			        }
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the current playlist is replaced and the
						// broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							// Return an intent for broadcast receivers to notify them
							// of the newly expanded playlist ID
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PREFIX+"PLAYLIST_ID",expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						// And optionally save it
						if (saveAfterExpanding)
						{
							// The status then goes from EXPANDED to SAVING and to SAVED or
							// ERROR_SAVING.
							savePlaylist(expandedPlaylist,fileName);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
				else
				{
					// No current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or name is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_PREFIX+"FILENAME");
				savePlaylist(playlist,fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
	    if (intent != null)
	    {
			final String action = intent.getAction();
	
			// Handle cancellations on the ui thread
			if (ACTION_CANCEL.equals(action))
	    	{
	    		cancelled = true;
				if (playlistStore != null)
				{
					// Try to interrupt the load request as well (on best efforts basis)
					playlistStore.state = Playlist.PlaylistStore.PlaylistFileState.CANCELLED;
				}
				if (expander != null)
				{
			    	// Try to interrupt the expander (on best efforts basis)
			    	expander.cancel();
				}

	    		// Stop sooner rather than later
				stopSelf();
	    	}
	    }
		// The base class queues every intent, cancel included, for onHandleIntent.
		return super.onStartCommand(intent,flags,startId);
	}
}
