package com.mivorio.dev380672.app439200;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can do with it: download and delete items, and read or change
 * their records.
 */
interface AudioCacheController {

    void setItemProgress(String key, int progress);

    void setItemProgressState(String key, int progress, CacheItem.CacheItemState state);

    void setItemState(String key, CacheItem.CacheItemState state);

    void setItemPinned(String key, boolean pinned);

    boolean queueDownload(String key);

    boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent whenDownloaded);

    boolean deleteItem(String key);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemFileName(String key);

    String getCachePath();
}
