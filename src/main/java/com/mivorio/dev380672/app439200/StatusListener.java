package com.mivorio.dev380672.app439200;

/**
 * Told of each change of a cache item's state.
 */
interface StatusListener {
    void onItemStateChanged(String key, CacheItem.CacheItemState state);
}
