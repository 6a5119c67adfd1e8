package com.mivorio.dev794332.app985124;

/**
 * Receives the result of deleting a cache file that was merged into the current one. The outcome
 * is not reported anywhere.
 */
final class MergeDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String path;

    MergeDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean success) {
        // Nothing to do once the merged cache file is deleted
    }
}
