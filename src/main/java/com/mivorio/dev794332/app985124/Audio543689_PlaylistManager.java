/*
 * Loads, expands and saves a playlist as an IntentService, so each request runs on a worker
 * thread, one after another. The current playlist lives in a static field that other classes read
 * through package-level accessors. Each step writes a PlaylistStatus to SharedPreferences, so the
 * static isLoading, isSaving and readStatus helpers can report progress from any context. Results
 * go out as LocalBroadcastManager broadcasts and, for loads and expansions, through AudioService
 * callbacks. A cancel request is caught in onStartCommand on the main thread and flags the store
 * or expander that is working at that moment.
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

public class Audio543689_PlaylistManager extends IntentService {
    public static final String ACTION_CANCEL_TASK = "com.mivorio.dev794332.app985124.Audio543689.PlaylistManager.action.CANCEL";
    public static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev794332.app985124.Audio543689.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev794332.app985124.Audio543689.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev794332.app985124.Audio543689.PlaylistManager.action.SAVE";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app985124.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app985124.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app985124.PlaylistManager.extra.FILES_RES_ID";
    /**
     * This extra is private, so it is set only by createLoadIntent here, which passes 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app985124.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app985124.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app985124.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev794332.app985124.PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app985124.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app985124.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String PREFS_FILENAME = "com.mivorio.dev794332.app985124.Audio543689.PlaylistManager";
    public static final String PREFS_KEY_STATUS = "STATUS";
    /**
     * This field is static, so it is shared by every instance and outlives each service run within
     * the process. It is replaced after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing resets it within an instance.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each expansion or load/save, and kept afterwards. Later cancellation checks
     * therefore still see the last one.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore fileLoader;
    /**
     * In-memory copy of the last status written by setStatus. broadcastError reads it to fill in
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio543689_PlaylistManager() {
        super("Audio543689_PlaylistManager");
    }

    /**
     * All four ACTION_ constants and the broadcast actions begin with this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev794332.app985124.Audio543689.PlaylistManager.";
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancel or
     * failure leaves the status at LOADING, as set by the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.fileLoader = new Playlist.PlaylistStore();
        if (this.fileLoader != null) {
            try {
                // The time is taken before loading, so the age is measured against the start of
                // the request.
                long now = System.currentTimeMillis();
                this.fileLoader.load(this, filename);
                if (!this.fileLoader.isCancelled() && !this.fileLoader.hasFailed()) {
                    long diff = now - this.fileLoader.lastModified;
                    // A maxAge of 0 or less accepts any age. A negative difference (modification
                    // time in the future) counts as stale. Example: with a one-day limit of
                    // 86,400,000 ms, a file two hours old (7,200,000 ms) is FRESH.
                    if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
                        playlist = this.fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Only
     * IOException is caught; other exceptions propagate.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The new store replaces fileLoader, so a cancel arriving now targets the save. onDestroy,
        // however, leaves the store alone while the status is SAVING.
        this.fileLoader = new Playlist.PlaylistStore(playlist);
        if (this.fileLoader != null) {
            try {
                this.fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev794332.app985124.Audio543689.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcaster.sendBroadcast(intent);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_KEY_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so callers set the error status first.
     * Filename and ID extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev794332.app985124.Audio543689.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this, so it must exist before any intent is handled.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is pending or running is marked cancelled, except during a save. Any active
        // expander is cancelled.
        if (this.status != PlaylistStatus.SAVING && this.fileLoader != null && (this.fileLoader.isPending() || this.fileLoader.isRunning())) {
            this.fileLoader.state = Playlist.PlaylistStore.PlaylistFileState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isExpanding() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is written even for requests rejected just below.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default (86,400,000 ms, which fits in an int) applies only when the
                // extra is missing. createLoadIntent always sets it to 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // The report is a cancel even when a playlist was read, if the flag is set, the
                // store was cancelled, or an expander left from an earlier expansion was
                // cancelled.
                if (this.cancelled || ((this.fileLoader != null && this.fileLoader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist == null) {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev794332.app985124.Audio543689.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcaster.sendBroadcast(notLoadedIntent);
                } else if (newPlaylist != null) {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev794332.app985124.Audio543689.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The playlist is stored before the broadcast, so receivers can read it
                    // through getCurrentPlaylist.
                    currentPlaylist = newPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    this.broadcaster.sendBroadcast(loadedIntent);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                Playlist expandedPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The playlist is snapshotted once, so the whole expansion works from one base.
                Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    String playlistId = basePlaylist.id;
                    // Callers must pass all four array resource IDs; the 0 default names no
                    // resource.
                    int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, because only the empty string is
                    // excluded. With the flag set, savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the base playlist's id and title and copies
                            // its other metadata. The tracks from the four arrays are added to it
                            // before build.
                            this.expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
                            if (this.expander != null) {
                                String[] filesArray = resources.getStringArray(filesArrayId);
                                String[] titlesArray = resources.getStringArray(titlesArrayId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
                                this.expander.subtitle = basePlaylist.subtitle;
                                this.expander.summary = basePlaylist.summary;
                                this.expander.imageUrl = basePlaylist.imageUrl;
                                this.expander.category = basePlaylist.category;
                                expandedPlaylist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // If the expander was cancelled during the expansion, the result is dropped
                    // and reported as CANCELLED_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist == null) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced by it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.mivorio.dev794332.app985124.Audio543689.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            // The expanded playlist becomes current before the broadcast, and it
                            // is also the playlist that is saved next.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcaster.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, saveFilename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Reached only when there was no current playlist, so the error carries neither a
                // filename nor an ID.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // savePlaylist writes SAVING again unless it rejects its input.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL_TASK.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service callbacks run on the main thread before the intent is queued, so the cancel
        // reaches the work in progress at once. The cancel intent still goes to super, and its
        // queued copy does nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL_TASK.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileLoader != null) {
                this.fileLoader.state = Playlist.PlaylistStore.PlaylistFileState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isExpanding(ContextWrapper prefsContext) {
        // True only while an expansion has written its status and not yet finished.
        return readStatus(prefsContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both isLoading and isSaving count EXPANDING, because an expansion may end in a save.
     */
    static boolean isLoading(ContextWrapper prefsContext) {
        PlaylistStatus status = readStatus(prefsContext);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper prefsContext) {
        PlaylistStatus status = readStatus(prefsContext);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A missing key gives UNKNOWN. A stored value that is not a PlaylistStatus name makes
     * Enum.valueOf throw, though setStatus writes only name().
     */
    static PlaylistStatus readStatus(ContextWrapper prefsContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = prefsContext.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_KEY_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The age limit of 0 turns off the freshness check, so any existing file is loaded.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio543689_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
}
