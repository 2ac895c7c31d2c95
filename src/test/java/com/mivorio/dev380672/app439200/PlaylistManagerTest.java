/*
 * Exercises the playlist manager service under Robolectric by writing JSON playlists into the
 * service's file area, delivering action intents straight to onStartCommand, and checking the
 * recorded broadcasts, the reported status and the static current playlist. Every test starts with
 * the current playlist cleared, a new broadcast recorder and a newly created service. Steps that
 * expect a broadcast name already seen clear the recorder's received list first so the await
 * matches the new one.
 */
package com.mivorio.dev380672.app439200;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action and broadcast names are built from the manager's own package prefix.
     */
    private static final String PREFIX = Audio107157_PlaylistManager.getPackagePrefix();
    /**
     * Prefix for every extra key the tests read or write.
     */
    private static final String EXTRA = "com.mivorio.dev380672.app439200.PlaylistManager.extra.";
    /**
     * Playlist JSON with one track; the single %d is replaced by the saved-at time in
     * milliseconds, which decides between FRESH and STALE.
     */
    private static final String SEED = "{\"timestamp\":%d,\"id\":\"p1\",\"title\":\"Morning\","
            + "\"description\":\"Seed list\",\"imageUrl\":\"cover.png\",\"author\":\"Ann\",\"copyright\":\"(c) Ann\","
            + "\"tracks\":[{\"file\":\"intro.mp3\",\"title\":\"Intro\",\"description\":\"Hello\",\"type\":\"audio/mpeg\"}]}";

    private Audio107157_PlaylistManager service;
    private BroadcastRecorder broadcasts;
    /**
     * Incremented before each send, so start ids run 1, 2, 3 within a test.
     */
    private int startId;

    @Before
    public void setUp() {
        // The current playlist is static, so a value left by an earlier test would break the null
        // checks and the expand-without-playlist case.
        Audio107157_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = new BroadcastRecorder(PREFIX + "broadcast.", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR");
        // Only onCreate runs here; commands arrive through send rather than startService.
        service = Robolectric.buildService(Audio107157_PlaylistManager.class).create().get();
    }

    private void send(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, service, Audio107157_PlaylistManager.class);
    }

    /**
     * Writes under getFileStreamPath, the same place the tests later read saved copies from.
     */
    private void writeSeed(String fileName, long savedAt) throws Exception {
        Files.write(service.getFileStreamPath(fileName).toPath(),
                String.format(SEED, savedAt).getBytes(StandardCharsets.UTF_8));
    }

    private PlaylistStatus status() {
        return Audio107157_PlaylistManager.readStatus(service);
    }

    private Intent expandIntent() {
        // These four resource arrays supply the track that expanding adds; the expand test expects
        // it to be track2.mp3.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio107157_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio107157_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio107157_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio107157_types);
    }

    @Test
    public void loadingASavedPlaylistMakesItCurrent() throws Exception {
        writeSeed("seed.json", System.currentTimeMillis());
        // The current time makes the file fresh, so the load is reported as FRESH.
        send(Audio107157_PlaylistManager.createLoadIntent(service, "seed.json"));

        Intent loaded = broadcasts.await("PLAYLIST_LOADED");
        assertEquals("seed.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist current = Audio107157_PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", current.title);
        assertEquals("Seed list", current.description);
        assertEquals("cover.png", current.imageUrl);
        assertEquals("Ann", current.author);
        assertEquals("(c) Ann", current.copyright);
        assertEquals(1, current.tracks.size());
        assertEquals("intro.mp3", current.tracks.get(0).file);
        assertEquals("Intro", current.tracks.get(0).title);
        // Loading also hands the same instance to AudioService.playlist.
        assertSame(current, AudioService.playlist);
    }

    @Test
    public void aMissingAnEmptyAndAStaleFileAreNotLoaded() throws Exception {
        send(Audio107157_PlaylistManager.createLoadIntent(service, "missing.json"));
        Intent notLoaded = broadcasts.await("PLAYLIST_NOT_LOADED");
        assertEquals(PlaylistStatus.NOT_FOUND.name(), notLoaded.getStringExtra(EXTRA + "STATUS"));

        // An empty name is reported as an ERROR broadcast with ERROR_LOADING, not as
        // PLAYLIST_NOT_LOADED.
        send(Audio107157_PlaylistManager.createLoadIntent(service, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), broadcasts.await("ERROR").getStringExtra(EXTRA + "STATUS"));

        // Clearing here lets the next await return the stale case's broadcast, not the
        // missing-file one.
        broadcasts.received.clear();
        // Saved 2 × 86,400,000 = 172,800,000 ms (48 hours) ago, which the manager reports as
        // STALE.
        writeSeed("old.json", System.currentTimeMillis() - 2 * 86400000L);
        // The LOAD intent is built by hand with a FILENAME extra instead of through
        // createLoadIntent.
        send(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals(PlaylistStatus.STALE.name(),
                broadcasts.await("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio107157_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandingAddsATrackPerArrayEntryAndSavesTheResult() throws Exception {
        writeSeed("seed.json", System.currentTimeMillis());
        send(Audio107157_PlaylistManager.createLoadIntent(service, "seed.json"));
        broadcasts.await("PLAYLIST_LOADED");

        // With SAVE_AFTER_EXPANDING set, one command produces PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED under the given name.
        send(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));
        assertEquals("p1", broadcasts.await("PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", broadcasts.await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        Playlist expanded = Audio107157_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        assertEquals("Morning", expanded.title);
        assertEquals("Ann", expanded.author);
        // The seed track plus the one from the arrays; title and author above come from the seed.
        assertEquals(2, expanded.tracks.size());
        Playlist.Track second = expanded.tracks.get(1);
        assertEquals("track2.mp3", second.file);
        assertEquals("Track 2", second.title);
        assertEquals("The second track", second.description);
        assertEquals("audio/mpeg", second.type);

        broadcasts.received.clear();
        // Dropping the in-memory playlist makes the reload prove what was written to
        // expanded.json.
        Audio107157_PlaylistManager.setCurrentPlaylist(null);
        send(Audio107157_PlaylistManager.createLoadIntent(service, "expanded.json"));
        broadcasts.await("PLAYLIST_LOADED");
        Playlist reloaded = Audio107157_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, reloaded.tracks.size());
        assertEquals("Track 2", reloaded.tracks.get(1).title);
        assertEquals("audio/mpeg", reloaded.tracks.get(1).type);
    }

    @Test
    public void savingWritesTheCurrentPlaylist() throws Exception {
        writeSeed("seed.json", System.currentTimeMillis());
        send(Audio107157_PlaylistManager.createLoadIntent(service, "seed.json"));
        broadcasts.await("PLAYLIST_LOADED");

        send(action("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
        assertEquals("copy.json", broadcasts.await("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        // A plain substring check that the saved file holds the seed track's file name.
        assertTrue(new String(Files.readAllBytes(service.getFileStreamPath("copy.json").toPath()),
                StandardCharsets.UTF_8).contains("intro.mp3"));
    }

    @Test
    public void expandingWithoutAPlaylistAndSavingWithoutANameAreErrors() throws Exception {
        // setUp cleared the current playlist, so there is nothing to expand.
        send(expandIntent());
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), broadcasts.await("ERROR").getStringExtra(EXTRA + "STATUS"));

        writeSeed("seed.json", System.currentTimeMillis());
        send(Audio107157_PlaylistManager.createLoadIntent(service, "seed.json"));
        broadcasts.await("PLAYLIST_LOADED");
        broadcasts.received.clear();
        // SAVE with no FILENAME extra fails with ERROR_SAVING even though a playlist is loaded.
        send(action("SAVE"));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), broadcasts.await("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancellingDuringALoadEndsItCancelled() throws Exception {
        // A named pipe keeps the load waiting in the middle until the test writes the playlist.
        File pipe = service.getFileStreamPath("pipe.json");
        pipe.getParentFile().mkdirs();
        // Needs a system with mkfifo on the path; exit code 0 means the pipe exists.
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        send(Audio107157_PlaylistManager.createLoadIntent(service, "pipe.json"));
        // Polls every 10 ms, at most 500 times (about 5 s), for LOADING; the test goes on either
        // way.
        for (int i = 0; i < 500 && status() != PlaylistStatus.LOADING; i++) {
            Thread.sleep(10);
        }

        // The load is still blocked on the pipe when CANCEL arrives.
        send(action("CANCEL"));
        // Opening a FIFO for writing blocks until a reader has it open, and closing it ends the
        // reader's input.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            out.write(String.format(SEED, System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
        }

        // Although the written data is valid and fresh, the load ends as CANCELLED_LOADING.
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(),
                broadcasts.await("ERROR").getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio107157_PlaylistManager.getCurrentPlaylist());
    }
}
