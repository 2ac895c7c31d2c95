/*
 * Tests the audio cache service under Robolectric against a local HTTP server that answers every
 * path with the same eight bytes as audio/mpeg. Each test drives the service through start intents
 * or direct calls, then runs the helper services it started (downloader, loader, saver, updater)
 * itself, because Robolectric only records service starts. It then waits for the local broadcasts
 * gathered by the recorder. The static cacheMaps field is cleared before a service is built, so an
 * in-memory map never carries over between tests or service instances.
 */
package com.mivorio.dev380672.app439200;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix shared by every action, broadcast and extra name the service uses; each
     * intent name in these tests is built from it.
     */
    private static final String PREFIX = "com.mivorio.dev380672.app439200.";
    /**
     * The whole response body the server sends; downloaded cache files are compared against it
     * byte for byte.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5, 6, 7, 8};

    private HttpServer server;
    private Application application;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastRecorder broadcasts;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads the chosen one back, so no
        // port is fixed in the test.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler for every path, so the file name passed to url() only serves to make cache
        // keys distinct.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        // Resets the static cacheMaps field so the service created below starts without a map left
        // behind by an earlier test in the same sandbox.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        application = RuntimeEnvironment.getApplication();
        // Listens for every AudioCache broadcast that the tests await or filter on, STATUS_CHANGE
        // included.
        broadcasts = new BroadcastRecorder(PREFIX + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR");
        // Only create() is run here; tests call onStartCommand themselves with their own start
        // ids.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // A delay of 0 closes the server at once, with no grace period for open exchanges.
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/" + name;
    }

    private Intent action(String name, String fromUri) {
        // For example, action("DELETE", key) builds the action PREFIX +
        // "AudioCache.action.DELETE", with the key in the FROM_URI extra.
        return new Intent(PREFIX + "AudioCache.action." + name).putExtra(PREFIX + "extra.FROM_URI", fromUri);
    }

    /** Runs each service that was started since the last call, as Android would; this one runs already. */
    @SuppressWarnings("unchecked")
    private List<String> runStartedServices() throws Exception {
        List<String> names = new ArrayList<>();
        Intent started;
        // getNextStartedService removes the intent it returns, so each start is run once and the
        // loop ends when the queue is empty.
        while ((started = shadowOf(application).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(started.getComponent().getClassName());
            if (type == AudioCacheService.class) {
                continue;
            }
            names.add(type.getSimpleName());
            // Each helper gets a fresh instance built with its own start intent, then create() and
            // onStartCommand with flags 0 and start id 1.
            Robolectric.buildService(type, started).create().startCommand(0, 1);
        }
        return names;
    }

    /**
     * Requires that exactly one FileDownloader is started, runs it against the local server, and
     * returns only after DOWNLOADED arrives, so the file is on disk afterwards.
     */
    private void download(String key) throws Exception {
        service.onStartCommand(action("DOWNLOAD", key), 0, 1);
        assertEquals(Arrays.asList("FileDownloader"), runStartedServices());
        broadcasts.await("DOWNLOADED");
    }

    private List<String> statesOf(String key) {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts.received) {
            // Keeps only STATUS_CHANGE broadcasts whose FILE extra is this key, in arrival order,
            // and collects their STATUS values.
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(PREFIX + "extra.FILE"))) {
                states.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return states;
    }

    @Test
    public void downloadingAUrlCachesItsFile() throws Exception {
        String key = url("song.mp3");
        download(key);

        // A single download passes through exactly these three states, in this order.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statesOf(key));
        CacheItem item = service.getItem(key);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(service.getItemPath(key));
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));

        // A second DOWNLOAD of the same key (start id 2) is answered from the cache:
        // ALREADY_IN_CACHE carries the same path, no helper is started and no foreground
        // notification is posted.
        service.onStartCommand(action("DOWNLOAD", key), 0, 2);
        assertEquals(file.getPath(), broadcasts.await("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(runStartedServices().isEmpty());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void withNoConnectionNothingIsDownloaded() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for having no connection at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // With no connection, download returns false and no FileDownloader is started.
        assertFalse(service.download(url("song.mp3"), false, false, null));
        assertFalse(runStartedServices().contains("FileDownloader"));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deletingACachedUrlDeletesItsFile() throws Exception {
        String key = url("song.mp3");
        download(key);
        String path = service.getItemPath(key);

        service.onStartCommand(action("DELETE", key), 0, 2);

        assertEquals(path, broadcasts.await("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // Deleting removes the file, but the key stays in the map as READY and unpinned.
        assertEquals(CacheItem.CacheItemState.READY, service.getItem(key).state);
        assertFalse(service.getItem(key).pinned);
    }

    @Test
    public void aSavedCacheFileLoadsIntoANewService() throws Exception {
        // Loading a file that does not exist yet still starts AudioCacheLoader; the failure only
        // shows up as an ERROR broadcast.
        service.loadCache("cache.json", false);
        assertEquals(Arrays.asList("AudioCacheLoader"), runStartedServices());
        broadcasts.await("ERROR"); // the file does not exist yet

        String key = url("song.mp3");
        // The item is built through the setters rather than a real download, so the saved values
        // are known exactly.
        service.cache.setItemFileName(key, "song.mp3");
        service.setItemProgressState(key, 40, CacheItem.CacheItemState.DOWNLOADED);
        service.setItemPinned(key, true);
        // The save intent carries no FILENAME, yet SAVED reports cache.json, the name given to
        // loadCache above.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 1);
        assertEquals(Arrays.asList("AudioCacheSaver"), runStartedServices());
        assertEquals("cache.json", broadcasts.await("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        // The first service is destroyed before a second one is made.
        controller.destroy();

        // With the static map cleared, the new service can get the item only by reading cache.json
        // from disk.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.loadCache("cache.json", false);
        runStartedServices();
        assertEquals("cache.json", broadcasts.await("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        CacheItem item = fresh.getItem(key);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertEquals(40, item.progress);
        assertTrue(item.pinned);
        assertEquals("song.mp3", fresh.getItemFileName(key));
    }

    private String nextStartedService() {
        return shadowOf(application).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void whileACacheFileIsSavedItsLoadWaitsAndNewChangesStayUnsaved() throws Exception {
        String key = url("song.mp3");
        // The QUEUED change is made before the save starts; the DOWNLOADING change below is made
        // after it has begun.
        service.setItemState(key, CacheItem.CacheItemState.QUEUED);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "cache.json"), 0, 1);
        // The saver intent is taken off the queue but not run yet, so the save stays in progress.
        Intent saver = shadowOf(application).getNextStartedService();
        // A short pause so that the next change happens at a later time than the save began.
        Thread.sleep(5);
        service.setItemState(key, CacheItem.CacheItemState.DOWNLOADING);
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "cache.json"), 0, 2);
        // peekNextStartedService leaves the queue as it is; a null result means the load request
        // started nothing while the save was pending.
        assertNull(shadowOf(application).peekNextStartedService());

        // Running the saver completes the save, and only then does the deferred load start its
        // loader.
        Robolectric.buildService(AudioCacheSaver.class, saver).create().startCommand(0, 1);
        broadcasts.await("SAVED");
        assertEquals(AudioCacheLoader.class.getName(), nextStartedService());

        // Even with ONLY_IF_CHANGED set, a saver starts, because the DOWNLOADING change came after
        // the earlier save began and is still unsaved.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.FILENAME", "cache.json")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 3);
        assertEquals(AudioCacheSaver.class.getName(), nextStartedService());
    }

    @Test
    public void aDownloadFinishingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        // first.json is the active cache file when the download is queued.
        service.loadCache("first.json", false);
        runStartedServices();
        String key = url("late.mp3");
        service.onStartCommand(action("DOWNLOAD", key), 0, 1);
        // The downloader intent is held back so that it runs only after the switch below.
        Intent downloader = shadowOf(application).getNextStartedService();

        // Switches the service to second.json while the download is still pending.
        service.loadCache("second.json", false);
        runStartedServices();
        Robolectric.buildService(FileDownloader.class, downloader).create().startCommand(0, 1);
        // Polls for up to 1000 rounds of 10 ms (about 10 s), running the main looper each time,
        // until the finished download starts some service.
        for (int i = 0; i < 1000 && shadowOf(application).peekNextStartedService() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The result of the finished download is handed to AudioCacheUpdater rather than applied
        // to the current map.
        assertEquals(Arrays.asList("AudioCacheUpdater"), runStartedServices());
        assertEquals(key, broadcasts.await("DOWNLOADED").getStringExtra(PREFIX + "extra.FROM_URI"));

        // first.json is read straight from disk to check that the item was recorded there,
        // downloaded and pinned.
        CacheItem recorded = AudioCacheMap.load(application, "first.json").getItem(key);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, recorded.state);
        assertTrue(recorded.pinned);
        // The map for second.json, now active in the service, never gets the key.
        assertFalse(service.hasItem(key));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aBoundClientReachesTheController() throws Exception {
        Intent bind = new Intent(application, AudioCacheService.class);
        // Robolectric delivers a binder only for a component registered here, so the service's own
        // onBind result is supplied.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, AudioCacheService.class), service.onBind(bind));
        final IBinder[] bound = new IBinder[1];
        application.bindService(bind, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = binder;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Running the main looper delivers onServiceConnected, which stores the binder.
        shadowOf(Looper.getMainLooper()).idle();

        // The binder hands out the service through the AudioCacheController interface, which is
        // all a bound client sees.
        AudioCacheController cache = ((ServiceBinder<AudioCacheController>) bound[0]).getService();
        String key = url("bound.mp3");
        assertTrue(cache.download(key, false, false, null));
        // Right after download returns true, the item is QUEUED; the downloader has not run yet.
        assertEquals(CacheItem.CacheItemState.QUEUED, cache.getItem(key).state);
        assertEquals(Arrays.asList("FileDownloader"), runStartedServices());
        broadcasts.await("DOWNLOADED");
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache.getItem(key).state);
    }

    @Test
    public void pastItsSizeTheMapEvictsTheLeastRecentlyUsedUnpinnedFile() throws Exception {
        final List<String> evicted = new ArrayList<>();
        // A map holding at most 2 items, whose listener records "filename success" for each
        // eviction.
        AudioCacheMap map = new AudioCacheMap(2, (filename, fullPath, success) -> evicted.add(filename + " " + success));
        // The cache directory has to exist before the files below can be written into it.
        new File(map.getCachePath()).mkdirs();
        File[] files = new File[3];
        for (int i = 0; i < 2; i++) {
            String key = "key" + i;
            map.setItemFileName(key, "file" + i);
            map.setItemState(key, CacheItem.CacheItemState.DOWNLOADED);
            files[i] = new File(map.getItemPath(key));
            Files.write(files[i].toPath(), AUDIO);
        }
        // key0 is pinned; the two reads then make key1 the least recently used and key0 the most
        // recently used.
        map.setItemPinned("key0", true);
        map.getItem("key1");
        map.getItem("key0");

        // A third key exceeds the size of 2; key1 is unpinned and least recent, so only file1 is
        // evicted, its file deleted and the listener told "file1 true".
        map.setItemState("key2", CacheItem.CacheItemState.QUEUED);

        assertEquals(Arrays.asList("file1 true"), evicted);
        assertFalse(files[1].exists());
        assertFalse(map.hasItem("key1"));
        assertTrue(files[0].exists());
        assertNotNull(map.getItem("key2"));
    }
}
