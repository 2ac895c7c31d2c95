package com.mivorio.dev380672.app439200;

/**
 * The record of one audio file in the cache.
 */
class CacheItem {

    enum CacheItemState { QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    CacheItemState state = CacheItemState.READY;
    int progress;
    boolean pinned;
    /** The file's name in the cache directory, or null before one is given. */
    String fileName;

    static CacheItem empty() {
        return new CacheItem();
    }
}
