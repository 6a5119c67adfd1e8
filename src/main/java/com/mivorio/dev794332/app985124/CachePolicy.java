/*
 * Checks the external storage state and, for downloads, its usable space against a fixed minimum.
 */
package com.mivorio.dev794332.app985124;

import android.os.Environment;

/**
 * When the audio cache may be used: its storage must be mounted, and downloads ahead of playback
 * also need room left on it.
 */
public final class CachePolicy {
    /** Free space a prefetch must leave on the cache's storage. */
    static final long MIN_FREE_BYTES = 64L * 1024 * 1024;

    private CachePolicy() {
    }

    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isDownloadAllowed() {
        // Needs at least 64 × 1024 × 1024 = 67,108,864 usable bytes on the external storage root,
        // and never passes while storage is unmounted.
        return isAllowed() && Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_FREE_BYTES;
    }
}
