/*
 * Declares the calls a bound client makes on the audio cache: starting or queuing a download of a
 * URL, deleting an item, and reading or changing an item's file name, size, status and pin, all by
 * key.
 */
package com.cyralor.arbainnawawiarabdanterjemah;

import android.app.PendingIntent;

/** The audio cache's public calls, as AudioCacheService answers them to its bound clients. */
public interface AudioCacheControl {
    boolean download(final String url, final boolean overwrite,
                     final boolean autoplay, final PendingIntent autoplayIntent);
    boolean enqueueDownload(final String url);
    boolean deleteItem(final String key);
    void setItemSize(final String key, final int size);
    /**
     * Takes the size before the status, as AudioCacheMap.setItemStatusAndSize applies them.
     */
    void setItemStatusAndSize(final String key, final int size, final CacheItem.CacheStatus status);
    void setItemStatus(final String key, final CacheItem.CacheStatus status);
    void setItemPinned(final String key, final boolean pinned);
    CacheItem getItem(final String key);
    boolean containsItem(final String key);
    boolean isCached(final String key);
    String getItemPath(final String key);
    String getItemFilename(final String key);
    String getCacheDirectory();
} // interface AudioCacheControl
