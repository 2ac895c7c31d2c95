/*
 * Keeps an in-memory audio cache map, downloads items into it, and saves and reloads it through
 * separate saver, loader and updater services, as a bound and started Android service. Requests
 * come in through onStartCommand or the AudioCacheController methods. Downloads go out as intents
 * to FileDownloader, and their progress and results come back as local broadcasts. The inner
 * receivers handle those broadcasts and update item state, the foreground notification and the
 * activeDownloads counter. Save and load pass maps by filename through the static cacheMaps
 * registry, while savingFilename, loadingFilename and pendingLoad order save and load requests.
 * Each change is re-announced to other in-process components as a local broadcast, and when the
 * last tracked download ends, unsaved changes are saved and the service leaves the foreground.
 */
package com.mivorio.dev380672.app439200;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Counts downloads that put the service in the foreground. showForegroundNotification adds
     * one, and each receiver that sees a tracked download end takes one away, clamped at zero.
     * Reaching zero triggers saveIfChanged and stopForeground.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * Time of the most recent item state change or applied load. hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Time the running save started. It is copied into lastSaveTime only when the saver reports
     * SAVED for that same file.
     */
    private long saveStartTime;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys with a download in flight. The set is set back to null rather than left empty when its
     * last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file the loader is working on, or "" when idle. Loader results for any other
     * name are ignored, and startLoading skips a second request for this name.
     */
    private String loadingFilename;
    /**
     * Name of the file the saver is working on, or "" when idle. Saver results for any other name
     * are ignored, and startSaving skips a second save of this name.
     */
    private String savingFilename;
    /**
     * A load that was asked for while that same file was being saved. The saver receiver starts it
     * once the save finishes, fails or is cancelled.
     */
    private String pendingLoad = "";
    /**
     * Static registry of maps by filename, shared by every instance of the service. Save and load
     * intents carry only a filename, so the map itself is handed over through this registry. It is
     * created on the first put.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the live map belongs to. It is sent along with each download so
     * results can be matched back to it, and it is the default target for SAVE_CACHE and
     * LOAD_CACHE when no filename is given.
     */
    String currentKey = "";
    LocalBroadcastManager broadcastManager;

    /**
     * AudioCacheMap calls this when it removes an item's file. It broadcasts DELETED if the file
     * went away, otherwise an error that names the full path.
     */
    private AudioCacheMap.EvictionListener evictionListener = (filename, fullPath, success) -> {
        if (success)
            broadcastDeleted(filename, fullPath);
        else
            broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, fullPath));
    };

    /**
     * Built during construction so a map exists before onCreate runs. onCreate replaces it only if
     * it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);

    /**
     * Receives FileDownloader broadcasts. isCurrent is true when the download was started for the
     * cache file that is still loaded. A result changes the live map only for the current file or
     * for a key the map already holds.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = fileName != null && fileName.equals(currentKey);
            if ("com.mivorio.dev380672.app439200.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.TO_PATH");
                    cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADING);
                    // The key may already be pending from download(). The set ignores the
                    // duplicate, and adding it here also covers downloads this service did not
                    // start, so their end still releases a slot.
                    addPendingDownload(key);
                    broadcastDownloading(key, toPath);
                }
            }
            if ("com.mivorio.dev380672.app439200.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cache.hasItem(key)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.TO_PATH");
                        cache.setItemPinned(key, true);
                        cache.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
                        // The autoplay PendingIntent is fired as soon as the file lands. A
                        // cancelled PendingIntent is ignored and does not stop the rest of the
                        // handling.
                        if (intent.getBooleanExtra("com.mivorio.dev380672.app439200.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev380672.app439200.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // no-op
                                }
                            }
                        }
                        // This must be computed before the key is removed from pendingDownloads
                        // below. Otherwise isPending would return false and the foreground slot
                        // would never be released.
                        boolean needUpdate = isCurrent || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, toPath);
                        if (needUpdate) {
                            // Example: two downloads started gives activeDownloads 2. The first
                            // DOWNLOADED brings it to 1 and the service stays in the foreground.
                            // The second brings it to 0, so changes are saved and the notification
                            // removed. The clamp keeps an unmatched result from driving the count
                            // below zero.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // When the download was started for a different cache file than the one now
                    // loaded, the result is forwarded to AudioCacheUpdater with SET_DOWNLOADED so
                    // that file can record it. If the live map also holds the key, both this block
                    // and the one above run for the same broadcast.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                                key != null && !key.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev380672.app439200.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras, including the autoplay ones, are
                            // copied across. The cache filename, key and path are then also set
                            // under the names the updater request uses.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev380672.app439200.extra.AUDIO_CACHE_FILENAME", fileName);
                            updaterIntent.putExtra("com.mivorio.dev380672.app439200.extra.KEY", key);
                            updaterIntent.putExtra("com.mivorio.dev380672.app439200.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            // PROGRESS rebuilds the single download notification in place. It uses the same id
            // passed to startForeground, so it replaces the foreground notification rather than
            // adding a new one.
            if ("com.mivorio.dev380672.app439200.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    long pos = intent.getLongExtra("com.mivorio.dev380672.app439200.extra.PROGRESS_BYTES", 0);
                    long len = intent.getLongExtra("com.mivorio.dev380672.app439200.extra.TOTAL_BYTES", 0);
                    String title = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.TO_PATH");
                    if (title != null) {
                        // The notification text is the last path segment. For example,
                        // "/cache/audio/a1.mp3" gives "a1.mp3". A path with no '/' falls back to
                        // the last '\', a name with neither stays whole, and a null path gives "".
                        int sep = title.lastIndexOf('/');
                        if (sep < 0)
                            sep = title.lastIndexOf('\\');
                        if (sep >= 0)
                            title = title.substring(sep + 1);
                    }
                    else
                        title = "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) len, (int) pos, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev380672.app439200.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    // The state is recorded for any known key, but the foreground slot is released
                    // only when the download is current or tracked as pending.
                    cache.setItemState(key, CacheItem.CacheItemState.CANCELLED);
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.mivorio.dev380672.app439200.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || cache.hasItem(key))) {
                    cache.setItemState(key, CacheItem.CacheItemState.ERROR);
                    // The downloader's message is passed on when there is one; otherwise a plain
                    // error broadcast with an empty FILE is sent.
                    String alert = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.ERROR_MESSAGE");
                    if (alert != null && alert.length() > 0)
                        broadcastErrorMessage(alert);
                    else
                        broadcastError();
                    if (isCurrent || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver results. Each result is ignored unless it names the file currently
     * being saved, so late results from an earlier save change nothing. Every accepted outcome
     * clears savingFilename and starts any load that startLoading deferred.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev380672.app439200.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is set only on success, to when that save started, so changes
                    // made while it ran stay unsaved. A cancelled or failed save leaves
                    // hasUnsavedChanges true, so the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // savingFilename must be cleared before startLoading runs. The deferred load
                    // is for this same file, and startLoading would defer it again while the file
                    // is still recorded as being saved.
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev380672.app439200.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            } else if ("com.mivorio.dev380672.app439200.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoad != null && pendingLoad.length() > 0) {
                        startLoading(pendingLoad);
                        pendingLoad = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. With MERGE_AND_DELETE, a loaded file other than the
     * current one is merged into the live cache and then removed. Without it, only a load of the
     * current file is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev380672.app439200.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev380672.app439200.extra.MERGE_AND_DELETE", false)) {
                        boolean success = false;
                        // Merging the current file into itself is skipped, so a merge request
                        // naming currentKey broadcasts nothing.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentKey)) {
                            // The loaded map is looked up in cacheMaps under its filename. If no
                            // map is registered there, nothing changes and no LOADED is sent.
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                // initializeCache folds the live map into the loaded one, makes
                                // the loaded map live and registers it under currentKey.
                                initializeCache(cache);
                                success = true;
                                File file = getFileStreamPath(filename);
                                String fullPath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The source file is deleted on a background task, and its
                                    // result is not used.
                                    FileDeleteTask task = new FileDeleteTask(success1 -> {
                                        // result is not used
                                    });
                                    task.execute(fullPath);
                                }
                                // The source is recorded as not found so isNotFound reports it
                                // from now on. Its registry entry is dropped because its contents
                                // now live under currentKey.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 &&
                                        cacheMaps != null)
                                    cacheMaps.remove(filename);
                            }
                        }
                        if (success) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentKey)) {
                        // With merge true, loadCache takes the map registered under filename and
                        // folds the current live map into it when they are different objects.
                        loadCache(filename, true);
                        if (filename.equals(pendingLoad))
                            pendingLoad = "";
                        // Stamping the change time makes hasUnsavedChanges true, so the next
                        // saveIfChanged writes the merged result back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev380672.app439200.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev380672.app439200.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FILENAME");
                // For a merge source, a missing file is only recorded as not found; no error is
                // broadcast.
                if (intent.getBooleanExtra("com.mivorio.dev380672.app439200.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev380672.app439200.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FILENAME");
                // Errors for a merge source are not reported, and loadingFilename is left as it
                // was.
                if (!intent.getBooleanExtra("com.mivorio.dev380672.app439200.extra.MERGE_AND_DELETE", false) &&
                        filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results for downloads that finished while a different cache file
     * was loaded.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev380672.app439200.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.PATH");
                    if (intent.getBooleanExtra("com.mivorio.dev380672.app439200.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev380672.app439200.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // no-op
                            }
                        }
                    }
                    // A key still tracked as pending releases its foreground slot the same way the
                    // downloader receiver does. Any other key only has DOWNLOADED re-announced.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev380672.app439200.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev380672.app439200.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // This is the callback method that will be invoked for each item that
    // changes its state.
    private StatusListener itemListener = (key, state) -> {
        // Each state change stamps lastChangeTime, so hasUnsavedChanges stays true until a save
        // that started after this moment completes. The change is then broadcast and passed to the
        // external statusListener when one is set.
        lastChangeTime = System.currentTimeMillis();
        broadcastStateChanged(key, state);
        if (this.statusListener != null)
            this.statusListener.onItemStateChanged(key, state);
    };

    /**
     * Capacity given to every new AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The binder wraps this instance so bound clients can call the controller methods directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the notification channel, makes sure a live map exists, and registers the four
     * receivers on the in-process LocalBroadcastManager.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // let's register for broadcasts from FileDownloader
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // in getNotificationBuilder. The channel uses low importance, shows no badge, lights or
        // vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
        // Attaching itemListener here routes every item state change through the broadcast and
        // save tracking.
        cache.statusListener = itemListener;
        // Each receiver is registered only while its field is null, and onDestroy sets the field
        // back to null. This means one registration per instance.
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev380672.app439200.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev380672.app439200.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev380672.app439200.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mivorio.dev380672.app439200.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev380672.app439200.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev380672.app439200.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev380672.app439200.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev380672.app439200.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, intentFilter);
            // An empty name means no save is in progress, so the first startSaving is not skipped.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev380672.app439200.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev380672.app439200.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mivorio.dev380672.app439200.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev380672.app439200.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev380672.app439200.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev380672.app439200.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev380672.app439200.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Unregisters the receivers, saves any unsaved changes, and detaches the map's listeners.
     */
    @Override
    public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so startSaving is not skipped because a save is
            // still recorded as running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The receivers are already gone, so this instance never hears the outcome of this last
        // save.
        saveIfChanged();
        if (cache != null) {
            // The map may stay reachable through the static cacheMaps. Detaching the listeners
            // stops it from calling back into the destroyed service.
            cache.statusListener = null;
            cache.evictionListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Saves under currentKey. startSaving ignores the call while currentKey is empty or a save of
     * that name is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentKey, cache);
        }
    }

    /**
     * Example: a save starts at 100 and an item changes at 150. When SAVED arrives, lastSaveTime
     * becomes 100, and 150 > 100 still reports unsaved changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * A request to load the file already being loaded is ignored. An empty or null filename is
     * also ignored. A load of the file being saved waits in pendingLoad until that save ends.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            if (filename.equals(savingFilename)) {
                pendingLoad = filename;
                return;
            }
            // loadingFilename is set before the loader starts so its result broadcast can be
            // matched. A deferred request for the same file is then cleared.
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev380672.app439200.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(pendingLoad))
                pendingLoad = "";
        }
    }

    /**
     * Ignores an empty name, a null map, or a file already being saved.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is published under the filename before the saver starts, because the intent
            // carries only the name.
            AudioCacheService.putCacheMap(filename, map);
            saverIntent.putExtra("com.mivorio.dev380672.app439200.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Built once and reused. Each caller sets the content text on the shared builder before
     * building, so every notification carries the latest text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each call must be matched by exactly one decrement in a receiver. It shares its notification
     * id with the PROGRESS updates.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Reads the not-found flag stored by markNotFound under "notfound_" plus the filename. An
     * empty name gives false, and filename must not be null because length() is called on it.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean retVal = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                retVal = prefs.getBoolean("notfound_".concat(filename), false);
        }
        return retVal;
    }

    /**
     * apply() writes the flag asynchronously. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_".concat(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Passing a null map removes the entry, and a null or empty filename changes nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cache != null)
                cacheMaps.put(filename, cache);
            else
                cacheMaps.remove(filename);
        }
    }

    public static AudioCacheMap getCacheMap(String filename) {
        return filename != null && filename.length() > 0 && cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    /**
     * The merged map is registered under currentKey, not under the filename it was loaded from.
     */
    private void initializeCache(AudioCacheMap cache) {
        if (cache != null) {
            cache.evictionListener = evictionListener;
            cache.statusListener = itemListener;
            if (cache != this.cache && this.cache != null)
                cache.mergeFrom(this.cache);
            this.cache = cache;
            putCacheMap(currentKey, this.cache);
        }
    }

    /**
     * If no map is registered for filename, an empty one is created, registered and filled by a
     * background load. Otherwise the registered map becomes live, after the current one is merged
     * in when merge is true. Either way filename becomes currentKey.
     */
    final void loadCache(String filename, boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            // must initialize the new cache
            this.cache = new AudioCacheMap(getDefaultCacheSize(), evictionListener);
            this.cache.statusListener = itemListener;
            putCacheMap(filename, this.cache);
            startLoading(filename);
        } else {
            // need to replace listener, and merge in changes from current cache
            cache.evictionListener = evictionListener;
            cache.statusListener = itemListener;
            if (merge && this.cache != null && cache != this.cache)
                cache.mergeFrom(this.cache);
            this.cache = cache;
        }
        currentKey = filename;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START_NOT_STICKY means the system does not recreate the
     * service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev380672.app439200.AudioCache.action.START")) {
            // no-op
        } else if (action.equals("com.mivorio.dev380672.app439200.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
                filename = currentKey;
            // With ONLY_IF_CHANGED, the save runs only when hasUnsavedChanges is true. Without it,
            // the save always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev380672.app439200.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(filename);
        } else if (action.equals("com.mivorio.dev380672.app439200.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0)
                filename = currentKey;
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev380672.app439200.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev380672.app439200.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev380672.app439200.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev380672.app439200.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev380672.app439200.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.mivorio.dev380672.app439200.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.mivorio.dev380672.app439200.extra.FROM_URI");
            deleteItem(key);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind for later binds.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    // Cache operations

    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    @Override
    public final void setItemProgress(String key, int progress) {
        if (cache != null)
            cache.setItemProgress(key, progress);
    }

    @Override
    public final void setItemProgressState(String key, int progress, CacheItem.CacheItemState state) {
        if (cache != null)
            cache.setItemProgressState(key, progress, state);
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheItemState state) {
        if (cache != null)
            cache.setItemState(key, state);
    }

    /**
     * Optional external listener. itemListener forwards each state change to it after
     * broadcasting.
     */
    private StatusListener statusListener;

    @Override
    public final void setItemPinned(String key, boolean pinned) {
        if (cache != null)
            cache.setItemPinned(key, pinned);
    }

    @Override
    public final boolean queueDownload(String key) {
        return download(key, false, false, null);
    }

    /**
     * Returns true when the item is already pending, already on disk, or a download was started.
     * Returns false when the key is null or empty, the cache is null, or there is no connectivity.
     */
    @Override
    public final boolean download(String key, boolean overwrite, boolean autoPlay, PendingIntent whenDownloaded) {
        // A repeated request for a pending key starts no second download and does not raise
        // activeDownloads.
        if (isPending(key))
            return true;
        if (cache != null && key != null && key.length() > 0) {
            // Unless overwrite is set, an item whose file still exists is marked READY and
            // announced as ALREADY_IN_CACHE. If the cache entry exists but the file is gone, the
            // item is downloaded again.
            if (!overwrite && cache.isItemCached(key)) {
                String toPath = cache.getItemPath(key);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setItemState(key, CacheItem.CacheItemState.READY);
                    broadcastAlreadyCached(key, toPath);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Enters the foreground and counts this download before the downloader starts. Its
                // end is matched by one decrement in a receiver.
                showForegroundNotification(notification);
                cache.setItemState(key, CacheItem.CacheItemState.QUEUED);
                File baseDir = new File(cache.getCachePath());
                baseDir.mkdirs();
                String filename = cache.generateFileName(key);
                cache.setItemFileName(key, filename);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.mivorio.dev380672.app439200.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.mivorio.dev380672.app439200.extra.TO_PATH", cache.getItemPath(key));
                downloaderIntent.putExtra("com.mivorio.dev380672.app439200.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.mivorio.dev380672.app439200.extra.AUTOPLAY", autoPlay);
                // The current cache filename travels with the download so the receiver can tell
                // whether the result still belongs to the loaded cache.
                downloaderIntent.putExtra("com.mivorio.dev380672.app439200.extra.AUDIO_CACHE_FILENAME", currentKey);
                downloaderIntent.putExtra("com.mivorio.dev380672.app439200.extra.TIMESTAMP", System.currentTimeMillis());
                if (whenDownloaded != null)
                    downloaderIntent.putExtra("com.mivorio.dev380672.app439200.extra.AUTOPLAY_INTENT", whenDownloaded);
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the already-cached shortcut above is skipped.
                downloaderIntent.putExtra("com.mivorio.dev380672.app439200.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.mivorio.dev380672.app439200.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloaderIntent);
                addPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Works only when connectivity is available and the key is cached. Deleting an existing file
     * runs on a background task that unpins the item, marks it READY and broadcasts DELETED on
     * success. A missing file is unpinned and marked READY at once, without a broadcast.
     */
    @Override
    public final boolean deleteItem(String key) {
        if (cache != null && key != null && key.length() > 0 && ConnectivityChecker.isAvailable()) {
            if (cache.isItemCached(key)) {
                final String path = cache.getItemPath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(success -> {
                            if (success) {
                                cache.setItemPinned(key, false);
                                cache.setItemState(key, CacheItem.CacheItemState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        });
                        task.execute(path);
                    } else {
                        cache.setItemPinned(key, false);
                        cache.setItemState(key, CacheItem.CacheItemState.READY);
                    }
                }
                // Returns true for any cached key, even when its path is empty and nothing was
                // done.
                return true;
            }
        }
        return false;
    }

    /**
     * These getters fall back to empty values once onDestroy has set cache to null.
     */
    @Override
    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String key) {
        if (cache != null)
            return cache.hasItem(key);
        return false;
    }

    @Override
    public final boolean isItemCached(String key) {
        if (cache != null)
            return cache.isItemCached(key);
        return false;
    }

    @Override
    public final String getItemPath(String key) {
        if (cache != null)
            return cache.getItemPath(key);
        return "";
    }

    @Override
    public final String getItemFileName(String key) {
        if (cache != null)
            return cache.getItemFileName(key);
        return "";
    }

    @Override
    public final String getCachePath() {
        if (cache != null)
            return cache.getCachePath();
        return "";
    }

    // Broadcasts

    private void broadcastStateChanged(String filename, CacheItem.CacheItemState status) {
        // Sends the state as its enum name, so receivers must compare strings.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app439200.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev380672.app439200.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app439200.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app439200.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app439200.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // A generic error carries an empty FILE extra.
        intent.putExtra("com.mivorio.dev380672.app439200.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastErrorMessage(String alert) {
        // This variant puts the message text in the FILE extra and sets no ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app439200.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.FILE", alert);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String alert) {
        // This variant puts the message in ERROR_MESSAGE and the key in FILE.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app439200.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.ERROR_MESSAGE", alert);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app439200.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app439200.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app439200.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app439200.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev380672.app439200.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev380672.app439200.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
}
