/*
 * Background service that loads one cache file into a fresh AudioCacheMap. On success it registers
 * the map with AudioCacheService under the file name, then always sends one local broadcast naming
 * the outcome. The broadcast carries the file name and echoes the request's MERGE_AND_DELETE flag
 * back to the receiver.
 */
package com.mivorio.dev794332.app985124;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new map registered under that name,
 * and answers LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME");
        String result = "com.mivorio.dev794332.app985124.AudioCacheLoader.broadcast.LOADED";
        // A new map with no delete listener, so loading never triggers delete callbacks.
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // getFileStreamPath resolves the name inside the app's private files directory.
            map.load(getFileStreamPath(filename));
            // Reached only when load succeeds, so a failed load never replaces a registered map.
            AudioCacheService.registerMap(filename, map);
        } catch (FileNotFoundException e) {
            result = "com.mivorio.dev794332.app985124.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "com.mivorio.dev794332.app985124.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app985124.extra.FILENAME", filename);
        // Echoed from the request, defaulting to false when the request lacks it.
        broadcast.putExtra("com.mivorio.dev794332.app985124.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev794332.app985124.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
