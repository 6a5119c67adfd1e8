/*
 * Keeps a map of audio cache entries for the current cache file, starts downloads, saves and loads
 * through separate services, and reports every outcome as a local broadcast. Requests arrive
 * through onStartCommand or direct calls. Results come back as broadcasts to four inner receivers,
 * which update the current map, a static registry of maps keyed by file name, and a pending-key
 * set with a counter that keeps the service in the foreground while downloads run. Status changes
 * bump lastChangeTime. When the last download ends, or the service is destroyed, the map is saved
 * if it changed since the last successful save. onCreate must run first, because it sets up the
 * broadcast manager, the notification channel and the receivers that every later step depends on.
 */
package com.mivorio.dev794332.app985124;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only one save and one load are tracked at a time, through currentSaveFile and currentLoadFile.
 * Any result whose file name does not match the tracked one is ignored.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * A null or empty file name is ignored. A null map removes the entry, which also keeps nulls
     * out of the ConcurrentHashMap, since it rejects them. The registry itself is created on the
     * first registration.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (null != cacheMaps) {
                if (null != map) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unknown name, and before anything has been
     * registered.
     */
    public static AudioCacheMap findMap(String filename) {
        if (null != filename && filename.length() > 0 && null != cacheMaps) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Static, so maps registered here outlive a single service instance. They are shared with code
     * that looks maps up by file name through findMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * currentFile is the name that cacheMap belongs to and is empty until a file is chosen. When
     * pendingLoadFile is non-empty, a save that finishes, is cancelled or fails starts a load of
     * that file.
     */
    private String currentFile = "";
    private String pendingLoadFile = "";
    /**
     * Name of the save in flight, or empty or null when none is running. startSave refuses a
     * second save of the same name while this matches it.
     */
    private String currentSaveFile;
    /**
     * Name of the load in flight. startLoad refuses the same name again, and the CANCELLED and
     * ERROR results of a plain load are honoured only when they match it.
     */
    private String currentLoadFile;

    /**
     * Keys whose download is counted in activeDownloads. The set is set back to null whenever it
     * becomes empty, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads holding the foreground notification. Whenever it drops to zero or below,
     * it is clamped to 0, the map is saved if dirty, and the service leaves the foreground.
     */
    private int activeDownloads;
    private long lastChangeTime;
    /**
     * lastChangeTime and lastSaveTime are wall-clock milliseconds compared by isDirty. Both start
     * at 0, so a fresh service with no changes is not dirty.
     */
    private long lastSaveTime;
    /** When the save in flight was started. */
    private long saveStartTime;

    /**
     * Maps report the outcome of their own deletes here. Success becomes a DELETED broadcast, and
     * failure becomes an ERROR broadcast whose message is built from the file path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of the current file. The field initializer and onCreate create it, switchFile and a
     * merge-mode load replace it, and onDestroy sets it to null, which is why the public accessors
     * below check for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Every entry state change marks the cache dirty by updating lastChangeTime, broadcasts
     * STATUS_CHANGE with the enum's name, and is forwarded to externalListener when that is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChanged(key, state.name());
            if (null != externalListener) {
                externalListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * notificationBuilder is created once by getNotificationBuilder and reused, so progress
     * updates rewrite the same builder.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * A downloader event concerns this service when its cache file name equals currentFile, or
     * when its key is already an entry of cacheMap. Otherwise most actions ignore it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each download carries the cache file that was current when download() started it.
            // Comparing that name with currentFile tells whether the file has changed since.
            String cacheFilename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;
            if (null != cacheFilename && cacheFilename.equals(currentFile)) {
                isCurrentFile = true;
            }
            if ("com.mivorio.dev794332.app985124.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FROM_URI");
                // Marked pending and counted here as well, so downloads started elsewhere for this
                // cache are released when they finish.
                if (null != key && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    String filePath = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.TO_PATH");
                    cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // download() already counts and marks the keys it starts. Checking isPending
                    // first stops the same key being counted twice.
                    if (!isPending(key)) {
                        activeDownloads++;
                    }
                    addPending(key);
                    broadcastDownloading(key, filePath);
                }
            }
            if ("com.mivorio.dev794332.app985124.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FROM_URI");
                if (null != key && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String filePath = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.TO_PATH");
                        // The entry is marked available before its state changes. A listener
                        // reacting to DOWNLOADED therefore already sees the file as present.
                        cacheMap.setAvailable(key, true);
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay PendingIntent is forwarded from the download request. A
                        // cancelled one is skipped and does not affect the rest of the handling.
                        if (intent.getBooleanExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY", false)) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY_INTENT");
                            if (null != autoPlayIntent) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is gone, nothing to play
                                }
                            }
                        }
                        // For the current file the counter is decremented even when the key is not
                        // in the pending set. For example, with activeDownloads at 0 it goes to -1
                        // and is clamped back to 0, and the save check and stopForeground still
                        // run.
                        boolean wasPending = false;
                        if (isCurrentFile || isPending(key)) {
                            wasPending = true;
                        }
                        // The key is removed and an empty set is dropped to null, so isPending
                        // keeps short-circuiting on null.
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        if (wasPending) {
                            activeDownloads--;
                            // This runs only for the last counted download. The map is saved if
                            // dirty before stopForeground(true) removes the download notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the key was found in cacheMap above. A download tagged
                    // with an earlier file therefore updates both the current map and the file it
                    // was tagged with.
                    if (!isCurrentFile) {
                        // Downloaded for another cache file, let the updater record it there
                        String cachePath = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.TO_PATH");
                        // The updater gets the original extras plus the file, key and path. It is
                        // not started if any of these three is null or empty.
                        if (null != cacheFilename && !cacheFilename.isEmpty() && null != key && !key.isEmpty() && null != cachePath && !cachePath.isEmpty()) {
                            Intent updIntent = new Intent("com.mivorio.dev794332.app985124.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (null != intent) {
                                updIntent.putExtras(intent.getExtras());
                            }
                            updIntent.putExtra("com.mivorio.dev794332.app985124.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updIntent.putExtra("com.mivorio.dev794332.app985124.extra.KEY", key);
                            updIntent.putExtra("com.mivorio.dev794332.app985124.extra.PATH", cachePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                        }
                    }
                }
            }
            // A progress event only refreshes the shared notification. Neither the map nor the
            // counters change.
            if ("com.mivorio.dev794332.app985124.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FROM_URI");
                if (null != key && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    long progress = intent.getLongExtra("com.mivorio.dev794332.app985124.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev794332.app985124.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.TO_PATH");
                    String toName = "";
                    // Only the file name part of the target path is shown. For example,
                    // "/data/cache/a/b.mp3" becomes "b.mp3" and "C:\x\y.ogg" becomes "y.ogg", and
                    // a path with no separator is shown whole.
                    if (null != toPath) {
                        toName = toPath;
                        int slashIndex = toName.lastIndexOf('/');
                        if (slashIndex < 0) {
                            slashIndex = toName.lastIndexOf('\\');
                        }
                        if (slashIndex >= 0) {
                            toName = toName.substring(slashIndex + 1);
                        }
                    }
                    final Notification notification = getNotificationBuilder().setContentText(toName)
                            .setProgress((int) total, (int)progress, false).build();
                    // The notification id matches the one passed to startForeground in download(),
                    // so this updates the foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev794332.app985124.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FROM_URI");
                // A pending download tagged with an earlier cache file still releases its slot; the
                // current map is marked only for its own keys.
                if (null != key && key.length() > 0 && (isCurrentFile || cacheMap.contains(key) || isPending(key))) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);
                    }
                    // The release is the same as for DOWNLOADED, except that no DOWNLOADED
                    // broadcast is sent and the entry, if it belongs to the current map, is left
                    // CANCELLED.
                    boolean wasPending = false;
                    if (isCurrentFile || isPending(key)) {
                        wasPending = true;
                    }
                    if (wasPending) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev794332.app985124.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FROM_URI");
                // As for CANCELLED, a pending key of an earlier cache file is released too.
                if (null != key && key.length() > 0 && (isCurrentFile || cacheMap.contains(key) || isPending(key))) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);
                    }
                    // A non-empty message from the downloader is passed on. Otherwise a generic
                    // error broadcast with an empty FILE extra is sent.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.ERROR_MESSAGE");
                    if (null != errorMessage && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean wasPending = false;
                    if (isCurrentFile || isPending(key)) {
                        wasPending = true;
                    }
                    if (wasPending) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    /**
     * Only a result for currentSaveFile is acted on, and results for any other name are dropped.
     * Each of the three outcomes frees the save slot and then starts the deferred load, if there
     * is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app985124.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME");
                if (null != filename && filename.equals(currentSaveFile)) {
                    // Only a successful save advances lastSaveTime and clears the dirty state. It
                    // takes the time the save started, so changes made while it ran stay dirty.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // The slot is cleared before startLoad, so a save requested later for the same
                    // file can start again.
                    currentSaveFile = "";
                    if (null != pendingLoadFile && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime unchanged. The cache stays dirty, and the next
            // saveIfChanged writes it again.
            if ("com.mivorio.dev794332.app985124.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME");
                if (null != filename && filename.equals(currentSaveFile)) {
                    broadcastCancelled(filename);
                    currentSaveFile = "";
                    if (null != pendingLoadFile && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            if ("com.mivorio.dev794332.app985124.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME");
                if (null != filename && filename.equals(currentSaveFile)) {
                    broadcastError();
                    currentSaveFile = "";
                    if (null != pendingLoadFile && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }

    }

    /**
     * A load result comes in two modes. A plain load replaces the current file's map. A
     * merge-and-delete load folds another file's map into the current one and then removes that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app985124.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME");
                if (null != filename && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app985124.extra.MERGE_AND_DELETE", false);
                    // In merge mode the map loaded for the other file is taken from the registry.
                    // It takes over this service's listeners, absorbs the current map's entries,
                    // becomes cacheMap, and is re-registered under currentFile. Its source file is
                    // then deleted, marked as not found, and dropped from the registry.
                    if (mergeAndDelete) {
                        boolean merged = false;
                        // A merge result for the current file itself is ignored, and no LOADED
                        // broadcast is sent for it.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap loadedMap = findMap(filename);
                            if (null != loadedMap) {
                                loadedMap.deleteListener = deleteListener;
                                loadedMap.statusListener = statusListener;
                                if (loadedMap != cacheMap && null != cacheMap) {
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                                // When currentFile is empty this registration is ignored. The
                                // merged map is then held only in cacheMap.
                                registerMap(currentFile, cacheMap);
                                // The merged cache file is no longer needed
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs asynchronously, and its callback takes no
                                    // action on either outcome.
                                    FileDeleteTask task = new FileDeleteTask(new MergeDeleteCallback(AudioCacheService.this, path));
                                    task.execute(path);
                                }
                                // Marking the file as not found makes loadAndMerge skip it from
                                // now on, even if the delete above fails.
                                markNotFound(AudioCacheService.this, filename);
                                AudioCacheService.registerMap(filename, null);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // The merged entries make the cache dirty, so the next saveIfChanged
                            // writes the combined map under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain load is applied only when it is for the file that is current
                        // now. switchFile with merge set adopts the registered map and folds in
                        // entries recorded since. Because currentLoadFile is cleared only
                        // afterwards, a switchFile that finds no registered map cannot start a
                        // second load of the same name.
                        if (filename.equals(currentFile)) {
                            switchFile(filename, true);
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            // Loading counts as a change. The loaded state is later written back
                            // by the next saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            currentLoadFile = "";
                        }
                    }
                }
            }
            if ("com.mivorio.dev794332.app985124.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME");
                if (null != filename && filename.equals(currentLoadFile)) {
                    broadcastCancelled(filename);
                    currentLoadFile = "";
                }
            }
            // Errors of merge-mode loads are dropped, and neither the current map nor the load
            // slot changes.
            if ("com.mivorio.dev794332.app985124.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app985124.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (null != filename && filename.equals(currentLoadFile)) {
                        broadcastError();
                        currentLoadFile = "";
                    }
                }
            }
            if ("com.mivorio.dev794332.app985124.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev794332.app985124.extra.MERGE_AND_DELETE", false);
                // A merge file that is missing is marked as not found, so loadAndMerge does not
                // request it again. A null or empty name is ignored by markNotFound.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    // A missing file for a plain load is reported as a generic error, and the load
                    // slot is freed.
                    if (null != filename && filename.equals(currentLoadFile)) {
                        broadcastError();
                        currentLoadFile = "";
                    }
                }
            }
        }

    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into cache files other than
     * the current one. These results never touch cacheMap. Only keys still in the pending set
     * release a foreground slot.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app985124.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.KEY");
                if (null != key && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.PATH");
                    // Autoplay is fired here too, because a download whose file changed meanwhile
                    // reaches this receiver instead of the DOWNLOADED branch of
                    // FileDownloaderReceiver.
                    if (intent.getBooleanExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY_INTENT");
                        if (null != autoPlayIntent) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is gone, nothing to play
                            }
                        }
                    }
                    boolean wasPending = false;
                    if (isPending(key)) {
                        wasPending = true;
                    }
                    // DOWNLOADED is broadcast in both branches. The pending branch also frees the
                    // slot and may save and leave the foreground.
                    if (wasPending) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled or failed update only releases a pending key. No broadcast is sent for
            // either.
            if ("com.mivorio.dev794332.app985124.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.KEY");
                if (null != key && key.length() > 0) {
                    boolean wasPending = false;
                    if (isPending(key)) {
                        wasPending = true;
                    }
                    if (wasPending) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev794332.app985124.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.KEY");
                if (null != key && key.length() > 0) {
                    boolean wasPending = false;
                    if (isPending(key)) {
                        wasPending = true;
                    }
                    if (wasPending) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each receiver field is null until onCreate registers it and again after onDestroy
     * unregisters it. That is how both methods know whether there is anything to do.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private CacheLoader.StatusListener externalListener;

    /**
     * broadcastManager is set in onCreate. Every broadcast method below and every receiver
     * registration uses it.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Each bind returns a new LocalBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /** Called by the system when the service is first created. */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On Android O and later the "audio_cache" channel must exist before the builder's
        // notifications can be shown. It is low importance, hidden on the lock screen, with no
        // badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies the map already. It is replaced only if it is
        // missing or is the shared EMPTY_MAP.
        if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app985124.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev794332.app985124.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev794332.app985124.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev794332.app985124.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app985124.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app985124.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app985124.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app985124.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is in flight yet, so the slot starts empty.
                currentSaveFile = "";
            }
        }
        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app985124.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev794332.app985124.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev794332.app985124.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app985124.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                currentLoadFile = "";
            }
        }
        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app985124.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev794332.app985124.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev794332.app985124.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent's action, and unknown actions are ignored. START_NOT_STICKY tells
     * Android not to recreate the service by itself after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev794332.app985124.AudioCache.action.START")) {
            // Starting the service is all this action does
        }
        else if (action.equals("com.mivorio.dev794332.app985124.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME");
            // With no file name the current file is used. If both are empty, startSave ignores the
            // request.
            if ((null == filename || filename.length() == 0) && null != currentFile && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev794332.app985124.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set the cache is written only when dirty. Without it the cache
            // is written even if unchanged, unless a save of the same file is already in flight.
            if (!onlyIfChanged || isDirty()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.mivorio.dev794332.app985124.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME");
            // The same fallback to the current file applies to loads. startLoad then drops a
            // repeat of a load already running.
            if ((null == filename || filename.length() == 0) && null != currentFile && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoad(filename);
        }
        else if (action.equals("com.mivorio.dev794332.app985124.AudioCache.action.SET_ITEM")) {
            // Ignored
        }
        else if (action.equals("com.mivorio.dev794332.app985124.AudioCache.action.DOWNLOAD")) {
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev794332.app985124.extra.OVERWRITE", false);
            String key = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FROM_URI");
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY_INTENT");
            // The result of download() is not reported back to the sender. The sender learns the
            // outcome only from the broadcasts that follow.
            download(key, overwrite, autoPlay, autoPlayIntent);
        }
        else if (action.equals("com.mivorio.dev794332.app985124.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FROM_URI");
            // deleteDownload's return value is dropped in the same way.
            deleteDownload(key);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /** Called by the system to notify a Service that it is no longer used and is being removed. */
    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast can change the state being torn
        // down below.
        if (null != downloaderReceiver) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            currentSaveFile = "";
        }
        if (null != loaderReceiver) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            currentLoadFile = "";
        }
        if (null != updaterReceiver) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // This must run before cacheMap is cleared, because startSave needs the map to register it
        // and send the save request.
        saveIfChanged();
        // The maps can stay in the static registry after the service dies, so their callbacks into
        // this instance are detached.
        if (null != cacheMaps) {
            for (AudioCacheMap map : cacheMaps.values()) {
                map.statusListener = null;
                map.deleteListener = null;
            }
        }
        if (null != cacheMap) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * filename must not be null, and an empty name does nothing. For example, switching from "a"
     * to "b" registers and saves the map under "a", then adopts "b"'s registered map or starts a
     * fresh one and loads "b". When no file was current yet, the entries gathered so far are
     * merged into "b" and nothing is saved.
     */
    public final void setCurrent(String filename) {
        if (filename.length() > 0) {
            if (null != cacheMap) {
                if (filename.equals(currentFile)) {
                    return;
                }
                if (null != currentFile && currentFile.length() > 0) {
                    registerMap(currentFile, cacheMap);
                }
                else {
                    switchFile(filename, true);
                    return;
                }
                saveCache(currentFile);
            }
            // This line runs only when cacheMap is null, or after the outgoing file has been
            // saved. The new file starts without the old entries.
            switchFile(filename, false);
        }
    }

    /**
     * An unregistered file gets a fresh empty map, or with merge set keeps the current one,
     * registered at once, and a load is started. A registered map takes over this service's
     * listeners, and with merge set it absorbs the outgoing map's entries.
     */
    private void switchFile(String filename, boolean merge) {
        // The new map gets deleteListener from its constructor and statusListener set below. A
        // registered map has both set explicitly.
        AudioCacheMap loadedMap = findMap(filename);
        if (null == loadedMap) {
            if (!merge || null == cacheMap) {
                cacheMap = new AudioCacheMap(deleteListener);
            }
            cacheMap.statusListener = statusListener;
            // With merge set and no registered map, the kept map is registered under the new name
            // as well. It may therefore appear in the registry under more than one file name.
            registerMap(filename, cacheMap);
            startLoad(filename);
        }
        else {
            loadedMap.deleteListener = deleteListener;
            loadedMap.statusListener = statusListener;
            if (merge) {
                if (null != cacheMap && loadedMap != cacheMap) {
                    loadedMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = loadedMap;
        }
        // currentFile changes only after the map is chosen. Downloads that were tagged with the
        // old name are then routed to AudioCacheUpdater.
        currentFile = filename;
    }

    /**
     * Always writes under currentFile. With currentFile empty, startSave ignores the request.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSave(currentFile, cacheMap);
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (null == filename || filename.length() <= 0) {
            return;
        }
        // The flag lives in the private "AudioCacheService" preferences as "notfound_" plus the
        // file name, and loadAndMerge reads it. apply() writes it asynchronously.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    private void startSave(String filename, AudioCacheMap map) {
        // The saver intent carries only the file name, so the map is registered under that name
        // first. A repeat request for the same name while its save runs is dropped, and the
        // changes stay dirty for the next attempt.
        if (null != filename && filename.length() > 0 && null != map && !filename.equals(currentSaveFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.mivorio.dev794332.app985124.extra.FILENAME", filename);
            currentSaveFile = filename;
            // Recording the start time here lets the SAVED handler advance lastSaveTime to the
            // moment the save began.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * For example, a change at 1000 with lastSaveTime 0 is dirty. A save starts at 1200 and
     * another change comes at 1300. After SAVED, lastSaveTime is 1200, so 1300 > 1200 keeps the
     * cache dirty. Without the second change, 1000 > 1200 would be false and the cache would be
     * clean.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Ongoing, and alerting only once, so the frequent progress updates neither sound again
        // nor can be swiped away while downloads run.
        if (notificationBuilder == null) {
            //Create default notification
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Loads the given cache file to merge it into the current one, unless it was marked as not found
     * @param filename Cache file name
     */
    public final void loadAndMerge(String filename) {
        // filename must not be null. A name that was marked as not found is skipped, as is the
        // current file, which is never merged into itself.
        if (filename.length() > 0) {
            boolean needsUpdate = true;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (null != prefs) {
                    needsUpdate = !prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (needsUpdate) {
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev794332.app985124.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev794332.app985124.extra.MERGE_AND_DELETE", true);
                    // The result arrives at AudioCacheLoaderReceiver with MERGE_AND_DELETE set,
                    // which selects the merge branch there.
                    startService(intent);
                }
            }
        }
    }

    /**
     * Save cache to file
     * @param filename File name
     */
    private void saveCache(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * The set is created again on demand, because releasing the last key sets it to null.
     */
    private void addPending(String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both a missing set and a null key, so callers need no checks of their own.
     */
    final boolean isPending(String key) {
        return null != pendingDownloads && null != key && pendingDownloads.contains(key);
    }

    final void startLoad(String filename) {
        // Starting a load of another name overwrites currentLoadFile. After that, CANCELLED and
        // ERROR results for the earlier name no longer match and are ignored.
        if (null != filename && filename.length() > 0 && !filename.equals(currentLoadFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev794332.app985124.extra.FILENAME", filename);
            currentLoadFile = filename;
            startService(intent);
            // A deferred load of this file is now running, so it is cleared to keep a finishing
            // save from starting it again.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }

    /**
     * Start manual download
     * @param key Download key (usually URL)
     * @return True if the download was queued, is already running or the file is already in cache
     */
    public final boolean startDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or newly
     * started. Returns false when there is no map, the key is null or empty, or CachePolicy
     * refuses.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(key)) {
            // Avoid dup downloads
            return true;
        }
        // Built up front with empty text. It is used only if a download actually starts.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        if (null != cacheMap) {
            if (null != key && key.length() > 0) {
                // An entry that is cached but whose file has gone missing falls through and is
                // downloaded again. overwrite forces a download even when the file exists.
                if (!overwrite && cacheMap.isCached(key)) {
                    String filePath = cacheMap.getPath(key);
                    if (new File(filePath).exists()) {
                        // File is already cached, so just broadcast cached event
                        cacheMap.setState(key, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(key, filePath);
                        return true;
                    }
                }
                // When the policy refuses, the method returns false without touching the map, the
                // counter or the foreground state.
                if (CachePolicy.isAllowed()) {
                    cacheMap.setState(key, CacheItem.CacheState.QUEUED);
                    // Start download
                    File dir = new File(cacheMap.getDirectory());
                    // mkdirs returns false for a directory that already exists. Its result is not
                    // checked.
                    dir.mkdirs();
                    // The generated path is stored before the intent is built, so getPath below
                    // returns the new path.
                    String cachePath = cacheMap.generatePath(key);
                    cacheMap.setPath(key, cachePath);
                    Intent downloadIntent = new Intent(this, FileDownloader.class);
                    downloadIntent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", key);
                    downloadIntent.putExtra("com.mivorio.dev794332.app985124.extra.TO_PATH", cacheMap.getPath(key));
                    downloadIntent.putExtra("com.mivorio.dev794332.app985124.extra.ACCEPT_HEADER", "audio/*");
                    downloadIntent.putExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY", autoplay);
                    // This tag is how FileDownloaderReceiver later decides between updating the
                    // current map and handing the result to AudioCacheUpdater.
                    downloadIntent.putExtra("com.mivorio.dev794332.app985124.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloadIntent.putExtra("com.mivorio.dev794332.app985124.extra.TIMESTAMP", System.currentTimeMillis());
                    if (null != autoplayIntent) {
                        downloadIntent.putExtra("com.mivorio.dev794332.app985124.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    downloadIntent.putExtra("com.mivorio.dev794332.app985124.extra.OVERWRITE", overwrite);
                    ArrayList<String> avoid = new ArrayList<>();
                    avoid.add("text/html");
                    downloadIntent.putStringArrayListExtra("com.mivorio.dev794332.app985124.extra.UNACCEPTABLE_MIME_TYPES", avoid);
                    // Only a started download holds the service in the foreground, since nothing
                    // releases it after the cache and policy checks above.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(downloadIntent);
                    // The key is added after the counter. The DOWNLOADING event that follows then
                    // sees it as pending and does not count it again.
                    addPending(key);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries send a CANCEL request. Entry state and the counter change
     * only when a CANCELLED broadcast comes back to FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (null != cacheMap) {
            if (null != key && key.length() > 0) {
                CacheItem.CacheState state = cacheMap.getState(key);
                if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev794332.app985124.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev794332.app985124.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev794332.app985124.extra.AUDIO_CACHE_FILENAME", currentFile);
                    startService(intent);
                }
            }
        }
    }

    public final boolean deleteDownload(String key) {
        // Returns false without doing anything when there is no map, no key, a refused policy, or
        // no cached entry.
        if (null == cacheMap || null == key || key.length() <= 0 || !CachePolicy.isAllowed() || !cacheMap.isCached(key)) {
            return false;
        }
        String path = cacheMap.getPath(key);
        // An entry with a null or empty path returns true with nothing changed.
        if (null != path && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // The callback may come after onDestroy dropped cacheMap, so it keeps this map.
                final AudioCacheMap map = cacheMap;
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            map.setAvailable(key, false);
                            map.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
                return true;
            }
            // The file is already gone, so the entry is reset at once. Unlike the asynchronous
            // path, no DELETED broadcast is sent.
            cacheMap.setAvailable(key, false);
            cacheMap.setState(key, CacheItem.CacheState.READY);
        }
        return true;
    }

    /**
     * Once onDestroy has cleared the map, callers get CacheItem.empty() instead of null.
     */
    public final CacheItem getItem(String key) {
        if (null != cacheMap) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * These setters do nothing once cacheMap is null, so calls after onDestroy are silently lost.
     */
    public final void setProgress(String key, int progress) {
        if (null != cacheMap) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (null != cacheMap) {
            cacheMap.setState(key, state);
        }
    }

    public final void setAvailable(String key, boolean available) {
        if (null != cacheMap) {
            cacheMap.setAvailable(key, available);
        }
    }

    /**
     * Like the getters below, it answers false or an empty string when there is no map.
     */
    public final boolean isTracked(String key) {
        if (null != cacheMap) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (null != cacheMap) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (null != cacheMap) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getFilePath(String fileName) {
        if (null != cacheMap) {
            return cacheMap.getFilePath(fileName);
        }
        return "";
    }

    /**
     * All broadcasts are local through LocalBroadcastManager and carry CATEGORY_DEFAULT, matching
     * the category that the filters in onCreate use.
     */
    final void broadcastDownloading(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev794332.app985124.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", key);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev794332.app985124.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", key);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastAlreadyInCache(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev794332.app985124.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", key);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev794332.app985124.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * The key travels in the FILE extra and the state as its enum name in STATUS.
     */
    final void broadcastStatusChanged(String key, String status) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev794332.app985124.AudioCache.broadcast.STATUS_CHANGE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.STATUS", status);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.FILE", key);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev794332.app985124.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev794332.app985124.AudioCache.broadcast.SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev794332.app985124.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.FROM_URI", key);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * This variant puts the message in the FILE extra, not ERROR_MESSAGE. Listeners of ERROR must
     * look at both extras depending on which variant sent it.
     */
    final void broadcastError(String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev794332.app985124.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.FILE", message);
        broadcastManager.sendBroadcast(localIntent);
    }

    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev794332.app985124.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.FILE", "");
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * This variant is the one that fills both extras: the entry's key in FILE and the text in
     * ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev794332.app985124.AudioCache.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.ERROR_MESSAGE", message);
        localIntent.putExtra("com.mivorio.dev794332.app985124.extra.FILE", file);
        broadcastManager.sendBroadcast(localIntent);
    }
}
