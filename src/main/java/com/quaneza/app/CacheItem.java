package com.quaneza.app;

/**
 * One audio file in the cache: its local file name, download status, progress and kept flag.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String fileName = "";
    public Status status = Status.READY;
    public int progress;
    /**
     * True while the item's file is kept in the cache.
     */
    public boolean kept;

    /**
     * @return a new item with no file, as returned for a URI that the cache does not know
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
