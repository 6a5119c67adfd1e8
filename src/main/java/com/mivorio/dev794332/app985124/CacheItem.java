/*
 * Holds one cache entry's mutable fields, which default to NONE, unavailable and an empty file
 * name.
 */
package com.mivorio.dev794332.app985124;

/**
 * One cache entry: its state, whether its file is available, the file's name under the cache
 * directory and the saved playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean available;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        // A new instance on each call, so changing one never touches another.
        return new CacheItem();
    }
}
