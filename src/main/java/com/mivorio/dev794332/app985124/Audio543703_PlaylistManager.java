/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time. Each stage is recorded as a PlaylistStatus, both in a field and in SharedPreferences, and
 * outcomes are announced through LocalBroadcastManager. A load reads a file with
 * Playlist.PlaylistStore, rejects it if too old, and on success puts it in the static
 * currentPlaylist; an expand feeds four string-array resources through Playlist.PlaylistExpander
 * around that playlist and can chain into a save. Cancel intents are intercepted in onStartCommand
 * on the main thread, setting volatile flags that the worker checks. The static status helpers
 * read the persisted value, so callers need no service instance.
 */
package com.mivorio.dev794332.app985124;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/*
  Loads, expands and saves playlists in the background, keeping its last status in
  SharedPreferences and reporting results through local broadcasts.
 */

public class Audio543703_PlaylistManager extends IntentService {

    /**
     * Request actions that onHandleIntent dispatches on; ACTION_CANCEL is acted on in
     * onStartCommand instead, before the intent reaches the worker queue.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev794332.app985124.Audio543703.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.mivorio.dev794332.app985124.Audio543703.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev794332.app985124.Audio543703.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev794332.app985124.Audio543703.PlaylistManager.action.SAVE";

    /**
     * Result actions sent locally, each with CATEGORY_DEFAULT; error and not-loaded results carry
     * EXTRA_STATUS so receivers can tell which stage failed.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev794332.app985124.Audio543703.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev794332.app985124.Audio543703.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev794332.app985124.Audio543703.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev794332.app985124.Audio543703.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev794332.app985124.Audio543703.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Intent extra keys; the four resource-id extras are read with a default of 0 when absent.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app985124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app985124.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app985124.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app985124.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app985124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev794332.app985124.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app985124.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app985124.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Used both as the SharedPreferences file name for the status and, with a trailing dot, as the
     * prefix shared by every action and broadcast string above.
     */
    private static final String NAME = "com.mivorio.dev794332.app985124.Audio543703.PlaylistManager";

    private static final String STATUS_PREF_KEY = "STATUS";

    /**
     * Static so a loaded or expanded playlist outlives this service instance, which IntentService
     * stops once its queue is empty; getCurrentPlaylist and setCurrentPlaylist share it with other
     * code.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return NAME + ".";
    }

    /**
     * Written by onStartCommand on the main thread and read by the worker, hence volatile; once
     * set it stays true for this instance, so later load and expand intents on it report
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can reach the running expander and store and
     * mark them cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore fileTask;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast send its
     * name, so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio543703_PlaylistManager() {
        super("Audio543703_PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist; an intent
     * without this extra gets a 24-hour limit instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio543703_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, a stale file or an exception, and a playlist only when the
     * file is fresh; the status it sets is what the caller's not-loaded broadcast reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        fileTask = new Playlist.PlaylistStore();
        Playlist playlist = null;

        if (fileTask != null) {
            try {
                // Taken before load so the file's age is measured from when the request began.
                final long start = System.currentTimeMillis();
                fileTask.load(this, filename);
                final boolean cancelled = fileTask.isCancelled();
                final boolean failed = fileTask.hasFailed();

                // A cancelled or failed store leaves the status at LOADING; the caller reports
                // cancellation or sends the not-loaded broadcast.
                if ( cancelled || failed ) {
                    // nothing to read
                } else {
                    // lastModified is set by load()
                    long age = start - fileTask.lastModified;
                    // Example: start 10,000, lastModified 4,000 gives age 6,000; with maxAgeMillis
                    // 5,000 the file is STALE. A negative age, a timestamp later than start, is
                    // also stale.
                    if ( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.readPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears of the new playlist here, before the caller stores it
                        // in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because it is a subclass; reversing the order would
                // make this branch unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; valueOf needs the stored string to match a
     * constant name exactly, which setStatus ensures by writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if ( preferences != null && preferences.contains(STATUS_PREF_KEY) ) {
            status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Sets SAVED and broadcasts the filename on success; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ( playlist != null && filename != null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);

            fileTask = new Playlist.PlaylistStore(playlist);
            if ( fileTask == null ) { return; }
            try {
                fileTask.save(this,filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Covers both the skipped-input case and a failed write.
        if ( !saved ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously, so a readStatus call made right after sees the new value;
     * blocking is acceptable since this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString(STATUS_PREF_KEY, status.name());
                editor.commit();
            }
        }
    }
    /**
     * Sends the current status with whichever of filename and playlist id are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null ) { intent.putExtra(EXTRA_FILENAME, filename); }
        if ( playlistId != null ) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These three helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper without a running instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed by every broadcast path; IntentService calls onCreate before any onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Abort an unfinished load, but let a save run to completion
        if ( status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isPending() || fileTask.isRunning()) ) {
            // The store is cancelled by writing its state directly; loadPlaylist's isCancelled
            // check then sees it.
            fileTask.state = Playlist.PlaylistStore.PlaylistFileState.CANCELLED;
        }
        if ( expander != null && (expander.isPending() || expander.isExpanding()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread with intents in arrival order; each branch sets a starting
     * status, does the work, then sets a final status and sends exactly one result broadcast for
     * its own step.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if ( intent != null ) {

            final String action = intent.getAction();

            if ( ACTION_LOAD.equals(action) ) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24L*3600*1000 is 86,400,000 ms, one day, used when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L*3600*1000);

                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // The expander test uses the field from an earlier expand on this instance, so
                    // a cancelled expand also makes a later load report CANCELLED_LOADING.
                    if ( cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ( playlist != null ) {

                        if ( playlist != null ) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // The status sent here is what loadPlaylist left, such as STALE,
                        // NOT_FOUND, ERROR_LOADING, or LOADING when the store failed.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A missing or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local so a concurrent setCurrentPlaylist cannot swap the playlist in
                // the middle of an expand.
                final Playlist pl = currentPlaylist;
                if ( pl != null ) {
                    String broadcastPlaylistId = pl.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename still passes; savePlaylist
                    // then rejects the null name and reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                                     && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;

                    // Returns with status CANCELLED_EXPANDING, skipping the build entirely.
                    if ( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    } else if ( pl != null ) {
                        Resources res = getResources();
                        if ( res != null ) {
                            this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                            if ( this.expander != null ) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // The source playlist's path settings are carried over before
                                // build so the expanded playlist keeps them.
                                expander.folder = pl.folder;
                                expander.pathPrefix = pl.pathPrefix;
                                expander.extension = pl.extension;
                                expander.pathSuffix = pl.pathSuffix;

                                // The four arrays are passed positionally: files, titles,
                                // descriptions, track types.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // cancel() may have been called from onStartCommand while addTracks was
                    // running.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, broadcastPlaylistId);
                    } else if (playlist != null) {

                        // Order here: status, AudioService, currentPlaylist, broadcast, then an
                        // optional save that moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if ( playlist != null ) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // as AudioService was told above.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when resources were unavailable or the build produced no
                        // playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, broadcastPlaylistId);
                    }
                } else {
                    // No playlist has been loaded or set yet, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ( ACTION_SAVE.equals(action) ) {

                setStatus(PlaylistStatus.SAVING);

                // savePlaylist sets SAVING again itself and handles a null currentPlaylist or
                // filename as a save error.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if ( ACTION_CANCEL.equals(action) ) {
                // Cancellation is handled in onStartCommand()
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null ) {
            String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if ( fileTask != null ) {
                    fileTask.state = Playlist.PlaylistStore.PlaylistFileState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
