/*
 * Background service that writes the cache map registered under the requested file name to that
 * file in the app's private files. It runs in the foreground while working, then sends one local
 * broadcast: SAVED, CANCELLED when no map is registered, or ERROR when the write fails. The
 * broadcast carries only the file name. savingNotification is shared with AudioCacheUpdater.
 */
package com.mivorio.dev794332.app985124;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files, and answers SAVED,
 * CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater as foreground services, in its
     * "audio_cache" channel.
     */
    static Notification savingNotification(Context context) {
        // Ongoing, so it stays up while the service is in the foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start request, before super.onStartCommand queues the intent for
        // onHandleIntent.
        startForeground(R.id.audio_cache_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev794332.app985124.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String result = "com.mivorio.dev794332.app985124.AudioCacheSaver.broadcast.SAVED";
        // No map means nothing is written, so no file is created or changed.
        if (null == map) {
            result = "com.mivorio.dev794332.app985124.AudioCacheSaver.broadcast.CANCELLED";
        }
        else {
            try {
                // Overwrites the file with the map's current entries.
                map.save(getFileStreamPath(filename));
            } catch (IOException e) {
                result = "com.mivorio.dev794332.app985124.AudioCacheSaver.broadcast.ERROR";
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev794332.app985124.extra.FILENAME", filename);
        // Only FILENAME is echoed back, unlike the updater, which echoes all extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
