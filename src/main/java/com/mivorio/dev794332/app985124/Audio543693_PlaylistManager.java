/*
 * Handles playlist requests that arrive as intents. LOAD reads a stored playlist file, EXPAND
 * builds a larger playlist from the current one plus four string-array resources, and SAVE writes
 * the current playlist to a file. Requests pass through onStartCommand and then run one after
 * another in onHandleIntent on the IntentService worker thread, while a CANCEL request acts at
 * once on the main thread. The two threads share the volatile loader, expander, cancelled and
 * status fields. Each status change is committed to private shared preferences so the static
 * helpers can report progress, and each outcome is announced by a local broadcast.
 */
package com.mivorio.dev794332.app985124;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543693_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance. It is replaced after a successful load or
     * expand, and read by save, expand and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the store for the latest load or save so that cancel handling and onDestroy, which run
     * on the main thread, can mark it cancelled.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL request in onStartCommand and read by onHandleIntent after loading and
     * before expanding.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    
    public Audio543693_PlaylistManager() {
        super("Audio543693_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * Builds a LOAD request for the given file. The maximum age is set to 0, which turns off the
     * age check in loadPlaylist; a LOAD intent without this extra would instead be limited to one
     * day by the default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.action.LOAD", null, context, Audio543693_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns the loaded playlist, or null when the store was cancelled or failed, the file is out
     * of the age window, or loading threw. Example: loading starts at 10,000,000 ms and the file
     * was modified at 9,000,000 ms, so age is 1,000,000. With a one-day maximum (86,400,000) it
     * passes; with a maximum of 500,000 the status becomes STALE and null is returned. When the
     * store reports cancel or failure without throwing, null is returned and the status is left
     * for the caller.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Stored in the field before load runs, so a CANCEL or onDestroy on the main thread can
        // mark this store cancelled mid-load.
        this.loader = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (this.loader != null) {
            PlaylistStatus errorStatus;
            try {
                // Taken before load, so age is measured from when loading began. A file written in
                // the future gives a negative age and counts as stale.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    final long age = currentTimeMillis - this.loader.lastModified;
                    // a positive maximum age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = this.loader.readPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                return playlist;
            }
            catch (FileNotFoundException ex) {
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only after one of the two exceptions; null is then returned.
            this.setStatus(errorStatus);
        }
        return playlist;
    }
    
    /**
     * Reads the status last committed by setStatus, so callers outside the service can see
     * progress. With no stored value it returns UNKNOWN. A stored string is turned back into a
     * constant with valueOf, which throws IllegalArgumentException if it names no constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }
    
    /**
     * Common start of every action and broadcast action string used here; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.";
    }
    
    /**
     * EXPAND and SAVE requests both act on whatever this holds when they are handled.
     */
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio543693_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast. On success the status becomes SAVED and a PLAYLIST_SAVED broadcast names the
     * file. An IOException from save falls through to the same ERROR_SAVING path as bad input.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the loader means onDestroy now checks this store, and it skips cancelling it
        // while the status is SAVING.
        this.loader = new Playlist.PlaylistStore(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            broadcast.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcast);
            return;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * Updates the field and writes the constant's name under STATUS. Because commit writes
     * synchronously, the stored value already matches when the broadcast that usually follows is
     * sent.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Sends ERROR with the current status name, so the caller must set the failing status first.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(broadcast);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio543693_PlaylistManager.currentPlaylist;
    }
    
    /**
     * These three helpers read the persisted status, not the instance field, so they work without
     * a reference to the running service.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any intent is delivered, and every broadcast
        // in this class goes through it.
        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A load still pending or running is marked cancelled. While a save is under way the store
        // is left alone, so the save is not flagged as cancelled.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistStore.PlaylistFileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isExpanding())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Called on the worker thread, one intent at a time, in the order onStartCommand queued
        // them.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME");
                // Without the extra, the age limit is one day; createLoadIntent always passes 0,
                // which disables it.
                final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist newPlaylist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before the result, so a playlist that did load is
                // dropped and CANCELLED_LOADING is reported when a cancel arrived during the load.
                // An expander from an earlier EXPAND on this instance that was cancelled also
                // counts here.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        // Set before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        Audio543693_PlaylistManager.currentPlaylist = newPlaylist;
                        broadcast.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", filename);
                        broadcast.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                    return;
                }
                // Reached when loadPlaylist returned null. The broadcast carries the status it
                // left, such as STALE or NOT_FOUND, or LOADING when the store failed without an
                // exception.
                final Intent broadcast = new Intent();
                broadcast.setAction("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory("android.intent.category.DEFAULT");
                broadcast.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.STATUS", this.status.name());
                broadcast.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME", filename);
                this.broadcaster.sendBroadcast(broadcast);
            }
            else if ("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio543693_PlaylistManager.currentPlaylist;
                if (currentPlaylist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                // Captured before expansion, so the error and cancel broadcasts below name the
                // playlist that was being expanded.
                final String playlistId = currentPlaylist.id;
                // Each resource id defaults to 0, which names no resource, so a missing extra
                // makes getStringArray throw Resources.NotFoundException.
                final int filesResId = intent.getIntExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME");
                // Example: an empty filename turns saving off. A missing filename gives null, so
                // saving stays on when the flag is true, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist playlist;
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, currentPlaylist.id);
                    return;
                }
                else if (currentPlaylist != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        // Assigned to the field before the arrays are read, so a CANCEL on the
                        // main thread can call cancel on it while tracks are added.
                        this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // The metadata of the current playlist is carried over; only the
                            // tracks come from the four arrays.
                            expander.description = currentPlaylist.description;
                            expander.author = currentPlaylist.author;
                            expander.artwork = currentPlaylist.artwork;
                            expander.category = currentPlaylist.category;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                }
                else {
                    playlist = null;
                }
                // A cancel during addTracks or build is detected here, after the result exists,
                // and the result is discarded.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist is replaced
                    // with it only afterwards.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory("android.intent.category.DEFAULT");
                        Audio543693_PlaylistManager.currentPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcaster.sendBroadcast(broadcast);
                    }
                    // Runs after the expanded broadcast, so listeners see PLAYLIST_EXPANDED before
                    // PLAYLIST_SAVED or the error from saving.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, filename);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set here and again in savePlaylist, which saves currentPlaylist as it
                // is at this moment.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio543693_PlaylistManager.currentPlaylist, intent.getStringExtra("com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.action.CANCEL".equals(action)) {
                // cancel requests are handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread, so checking for CANCEL here lets it act while
        // the worker is still busy with an earlier request, instead of waiting in the queue.
        if (intent != null && "com.mivorio.dev794332.app985124.Audio543693.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistStore.PlaylistFileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service, which leads to onDestroy cancelling any loader or
            // expander work still pending.
            this.stopSelf();
        }
        // The CANCEL intent is still passed on and queued, and it reaches onHandleIntent as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
