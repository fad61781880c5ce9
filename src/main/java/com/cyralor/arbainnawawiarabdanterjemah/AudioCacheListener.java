/*
 * Receives each status change of a cached item, keyed by URL.
 */
package com.cyralor.arbainnawawiarabdanterjemah;

public interface AudioCacheListener {
    /**
     * AudioCacheMap.setItemStatus calls this outside its lock, after storing the status.
     */
    void onStatusChanged(final String key, final CacheItem.CacheStatus status);
} // interface AudioCacheListener
