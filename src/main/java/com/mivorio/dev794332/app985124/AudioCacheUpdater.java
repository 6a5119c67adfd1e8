/*
 * Background service that records one finished download in a cache file. It prefers the map
 * already registered under the file name; otherwise it loads the file into a new map, or starts
 * empty when the file is missing, and registers that map. It then sets the key's path,
 * availability and DOWNLOADED state, saves the whole map back, and runs in the foreground while
 * working.
 */
package com.mivorio.dev794332.app985124;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded to PATH in the cache file AUDIO_CACHE_FILENAME: in the
 * map registered under that name, else in the file's entries, and saves the file. It answers SAVED
 * or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev794332.app985124.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions return here with no broadcast at all.
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.KEY");
        String result = "com.mivorio.dev794332.app985124.AudioCacheUpdater.broadcast.SAVED";
        try {
            // Using the registered map keeps in-memory entries that the file may not have yet.
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (null == map) {
                map = new AudioCacheMap(null);
                try {
                    map.load(getFileStreamPath(filename));
                } catch (FileNotFoundException e) {
                    // The download starts this cache file
                }
                // Registered even when the file was missing, so later lookups share this map.
                AudioCacheService.registerMap(filename, map);
            }
            // Stores only the file name of PATH, in the map's cache directory.
            map.setPath(key, intent.getStringExtra("com.mivorio.dev794332.app985124.extra.PATH"));
            map.setAvailable(key, true);
            // setAvailable and setState notify only on change; a newly created map has no status
            // listener.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // Writes the whole map, so all its entries, not just this key, go to the file.
            map.save(getFileStreamPath(filename));
        } catch (IOException e) {
            // Reached when load fails for a reason other than a missing file, in which case no map
            // is registered, or when save fails.
            result = "com.mivorio.dev794332.app985124.AudioCacheUpdater.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes every request extra, including the cache file name, so receivers see KEY, PATH
        // and the autoplay extras.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
