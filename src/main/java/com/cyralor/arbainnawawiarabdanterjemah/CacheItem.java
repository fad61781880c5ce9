package com.cyralor.arbainnawawiarabdanterjemah;

public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean pinned;

    /** The item for a key the cache lacks. */
    public static CacheItem empty() {
        return new CacheItem();
    } // static CacheItem empty()
} // class CacheItem
