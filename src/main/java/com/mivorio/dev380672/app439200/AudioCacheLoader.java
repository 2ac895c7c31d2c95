/*
 * Runs each load request on the IntentService worker thread, one at a time: it parses the named
 * file through AudioCacheMap.load, registers the result with AudioCacheService, and answers with a
 * local broadcast whose action ends in the outcome.
 */
package com.mivorio.dev380672.app439200;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache file from the app's files dir, registers its map with AudioCacheService
 * under the file's name, and reports LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String PREFIX = "com.mivorio.dev380672.app439200.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent response = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(PREFIX + "extra.FILENAME", filename);
        // MERGE_AND_DELETE is copied only when the request had it, so a receiver can tell an
        // absent flag from false.
        if (intent.hasExtra(PREFIX + "extra.MERGE_AND_DELETE")) {
            response.putExtra(PREFIX + "extra.MERGE_AND_DELETE",
                    intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(response);
    }
}
