/*
 * Declares the callback that reports a cache entry's new state by its key.
 */
package com.mivorio.dev794332.app985124;

/**
 * Holder of a cache map whose item status changes can be followed.
 */
public interface CacheLoader {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
