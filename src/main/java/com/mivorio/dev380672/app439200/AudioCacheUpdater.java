/*
 * Handles only the SET_DOWNLOADED action: it finds the audio cache map for the given file, marks
 * the downloaded key in it and saves it, then broadcasts the outcome with the key, path and
 * autoplay extras so a receiver can go on to play the file. It runs in the foreground with the
 * saver's notification while it works.
 */
package com.mivorio.dev380672.app439200;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (extra.KEY at extra.PATH) in the audio cache file that it was
 * started for (extra.AUDIO_CACHE_FILENAME), saves that file, and reports SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.mivorio.dev380672.app439200.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        String path = intent.getStringExtra(PREFIX + "extra.PATH");
        String result = "ERROR";
        try {
            // The map registered in memory comes first; otherwise the file is read, and a missing
            // file starts an empty map of the default size. Any other read or save failure falls
            // to the outer catch and leaves result as ERROR.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            // Only the last path segment is stored, since getItemPath joins it with
            // getCachePath(). Pinning keeps evictBeyondSize from removing the record later, and
            // the DOWNLOADED state, set last, makes isItemCached true and notifies any status
            // listener.
            map.setItemFileName(key, new File(path).getName());
            map.setItemPinned(key, true);
            map.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent response = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(PREFIX + "extra.KEY", key);
        response.putExtra(PREFIX + "extra.PATH", path);
        response.putExtra(PREFIX + "extra.AUTOPLAY", intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false));
        if (intent.hasExtra(PREFIX + "extra.AUTOPLAY_INTENT")) {
            response.putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra(PREFIX + "extra.AUTOPLAY_INTENT"));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
