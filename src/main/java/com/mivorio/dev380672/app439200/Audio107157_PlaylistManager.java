/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is tracked as a PlaylistStatus that is kept
 * in memory and also written to shared preferences, so other components can poll it through the
 * static helpers. The static currentPlaylist is the hand-off between jobs: a successful load or
 * expand sets it, expand uses it as its seed, and save writes it out. Expand and save therefore
 * need an earlier load or a setCurrentPlaylist call. A cancel intent is acted on at once on the
 * main thread by flagging the fields that the worker checks.
 */
package com.mivorio.dev380672.app439200;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio107157_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev380672.app439200.Audio107157.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev380672.app439200.Audio107157.PlaylistManager";
    /**
     * Extra keys use their own prefix, which lacks the Audio107157 segment, so they differ from
     * the action and broadcast names built from PACKAGE.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev380672.app439200.PlaylistManager.";
    private static final String ACTION_LOAD = PACKAGE + "action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE + "action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE + "action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = PACKAGE + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PACKAGE + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PACKAGE + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * One day. It is used only when the load intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it is shared with every other component in the process and outlives any single
     * service instance.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand runs on the main thread and writes them
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistCache playlistCache;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Nothing here sets this back to false, so once a cancel arrives, every later check on this
     * instance sees it as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public static String getPackagePrefix() {
        return PACKAGE;
    }

    public Audio107157_PlaylistManager() {
        super("Audio107157_PlaylistManager");

    }

    /**
     * The status is kept both in memory and in shared preferences, so the static helpers can read
     * it from other components through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        // commit writes synchronously, so the new status can be read through readStatus as soon as
        // this returns.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These predicates read the persisted status rather than the in-memory field, so they work
     * from any component without an instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A cache that is being used for a save is left running while the status is SAVING.
        // Otherwise a pending or running cache or expander is marked cancelled as the service goes
        // away.
        if (status != PlaylistStatus.SAVING && playlistCache != null && (playlistCache.state == Playlist.PlaylistCache.CacheState.PENDING || playlistCache.state == Playlist.PlaylistCache.CacheState.RUNNING)) {
            playlistCache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
        }

        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING || expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // The cancel is handled here, before queuing, because onHandleIntent runs jobs one
            // after another and would only reach a cancel after the current job had finished.
            if (ACTION_CANCEL.equals(action)) {
                // NOTE: Don't put this on the queue -- handle it immediately

                cancelled = true;

                if (playlistCache != null) {
                    playlistCache.state = Playlist.PlaylistCache.CacheState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf ends the service once the queue drains, and onDestroy then cancels
                // whatever is still pending.
                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass and queued, and onHandleIntent
        // ignores it when it arrives.
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio107157_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
        // this intent is accepted however old it is. DEFAULT_MAX_AGE applies only when the extra
        // is absent.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);

                // A null or empty file name fails before any cache is created. The error broadcast
                // then carries ERROR_LOADING.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked first, so a playlist that loaded just before a
                    // cancel arrived is discarded and not published.
                    if (cancelled || (playlistCache != null && playlistCache.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING. Receivers use it to tell these cases apart.
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra(EXTRA_STATUS, status.name());
                        response.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(response);
                    } else {
                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_LOADED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        response.putExtra(EXTRA_FILENAME, fileName);
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(response);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken once into a local, so a concurrent setCurrentPlaylist cannot change the
                // seed partway through the expansion.
                Playlist seedPlaylist = currentPlaylist;
                if (seedPlaylist != null) {
                    String id = seedPlaylist.id;
                    Playlist playlist = null;
                    // The four array resource ids must be supplied in the intent; 0 is only the
                    // default when an extra is missing.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a file name other than the
                    // empty string. savePlaylist also rejects a null name.
                    final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seedPlaylist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander is stored in the field so that a cancel on the main
                            // thread can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
                            String[] files = res.getStringArray(filesResId);

                            String[] titles = res.getStringArray(titlesResId);
                            String[] descr = res.getStringArray(descrResId);
                            String[] types = res.getStringArray(typesResId);

                            expander.description = seedPlaylist.description;
                            expander.imageUrl = seedPlaylist.imageUrl;
                            expander.author = seedPlaylist.author;
                            expander.copyright = seedPlaylist.copyright;

                            playlist = expander.expand(files, titles, descr, types).getPlaylist();
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else  {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before any broadcast
                        // receiver is.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent response = new Intent();
                        response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(response);
                        // When saving follows, the status goes from EXPANDED to SAVING, then ends
                        // at SAVED or ERROR_SAVING, and a second broadcast follows the expanded
                        // one.
                        if (saveAfter) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // This saves whatever the static playlist holds at the moment. If it is null,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String fileName, final long maxAge) {
        Playlist output = null;

        // A fresh cache is created for each load. It is stored in the field so that onStartCommand
        // and onDestroy can cancel it.
        playlistCache = new Playlist.PlaylistCache();

        try {
            // The time is read before the load, so load time does not count toward the playlist's
            // age.
            long now = System.currentTimeMillis();

            playlistCache.load(this, fileName);
            if (!playlistCache.isCancelled() && playlistCache.state != Playlist.PlaylistCache.CacheState.FAILED) {
                long age = now - playlistCache.timestamp;
                // For example, with the one-day default of 86,400,000 ms and a file saved 25 hours
                // ago, the age is 90,000,000, which is more than the limit, so the result is
                // STALE. A timestamp in the future gives a negative age and is also treated as
                // stale.
                if (maxAge > 0 && (age < 0 || age > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    output = new Playlist(playlistCache, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is notified only for a fresh playlist. A stale or failed load
                    // returns null, and the status set here decides what the caller broadcasts.
                    AudioService.onPlaylistLoaded(output);
                }
            } else if (playlistCache.state == Playlist.PlaylistCache.CacheState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnf) {
            // A missing file is reported as NOT_FOUND, which is kept separate from other I/O
            // errors. The FileNotFoundException catch must stay before the IOException catch
            // because it is the subclass.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return output;
    }
    private void savePlaylist(final Playlist playlistToSave, final String fileName) {
        // The method starts pessimistic: a null playlist, a null or empty name, or an IOException
        // all leave error set to true, which produces ERROR_SAVING and an error broadcast.
        boolean error = true;

        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a new cache replaces any cache left over from a load.
            // Because the status is SAVING, onDestroy will not cancel this cache.
            playlistCache = new Playlist.PlaylistCache(playlistToSave);
            try {
                playlistCache.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                error = false;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent response = new Intent();
        response.setAction(BROADCAST_PLAYLIST_SAVED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(response);
    }

    private void broadcastError(final String fileName, final String playlistId) {
        Intent response = new Intent();
        response.setAction(BROADCAST_ERROR);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name is always sent, so receivers can tell a cancellation from a
        // failure and know which step failed. The file name and playlist id are added only when
        // they are known.
        response.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            response.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            response.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(response);
    }
}
