/*
 * Tests the download service against a local server. Paths under /files/ return a 300 KiB body,
 * and any path ending in .html returns the same body typed text/html. Paths under /slow/ return 3
 * MiB but stall after the first KiB until a latch is released, and every other path gets a 404.
 * Tests call onStartCommand directly, wait for FileDownloader broadcasts through the recorder, and
 * then check the file on disk, the request count, the error text or the cancel behaviour.
 */
package com.mivorio.dev380672.app439200;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

    static final String PREFIX = "com.mivorio.dev380672.app439200.";
    /**
     * Prefix of every FileDownloader broadcast action, for example BROADCAST + "PROGRESS".
     */
    static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";

    private HttpServer server;
    /**
     * Counts every request the server receives, so a test can prove that no request was made.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds /slow/ responses after their first KiB; tearDown releases it so no handler thread
     * stays blocked after a test.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * 300 KiB, many times the 1 KiB the handler sends before its first flush.
     */
    private final byte[] body = new byte[300 * 1024];
    private BroadcastRecorder broadcasts;
    private FileDownloader service;
    private File dir;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(body, (byte) 7);
        // A first byte that differs from the rest means a copy shifted by even one byte will not
        // compare equal.
        body[0] = 1;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith(".html")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            } else if (!path.startsWith("/files/") && !path.startsWith("/slow/")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // For /slow/ the body is 3 MiB of zeros; for example, after its first KiB the
            // remaining 3 MiB − 1 KiB waits on the latch.
            byte[] data = path.startsWith("/slow/") ? new byte[3 * 1024 * 1024] : body;
            exchange.sendResponseHeaders(200, data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sending and flushing the first KiB lets the client report progress while the
                // rest of the response is held back.
                out.write(data, 0, 1024);
                out.flush();
                if (path.startsWith("/slow/")) {
                    // Waits at most 10 s, so a test that never releases the latch cannot block the
                    // handler forever.
                    releaseSlow.await(10, TimeUnit.SECONDS);
                }
                out.write(data, 1024, data.length - 1024);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // The app's files directory serves as the download target.
        dir = RuntimeEnvironment.getApplication().getFilesDir();

        broadcasts = new BroadcastRecorder(BROADCAST, "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR");
        service = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        // The latch is released before the server stops, so handlers waiting at await finish
        // instead of hanging.
        releaseSlow.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static Intent download(String fromUri, String toPath) {
        // The intent has no action; as these tests show, the service treats such an intent as a
        // download request.
        return new Intent().putExtra(PREFIX + "extra.FROM_URI", fromUri).putExtra(PREFIX + "extra.TO_PATH", toPath);
    }

    @Test
    public void downloadsAServedFileWithProgressAndNamesItFromTheUrlForADirectory() throws Exception {
        File target = new File(dir, "first.bin");
        // Here TO_PATH names a file, which the service writes to directly.
        service.onStartCommand(download(url("/files/data.bin"), target.getPath()), 0, 1);

        Intent downloaded = broadcasts.await("DOWNLOADED");
        // Index of the last broadcast: DOWNLOADED comes last, and the PROGRESS just before it
        // reports both totals as body.length (307200).
        int last = broadcasts.received.size() - 1;
        assertEquals("DOWNLOADING", broadcasts.actions().get(0));
        assertEquals("PROGRESS", broadcasts.actions().get(last - 1));
        assertEquals(body.length, broadcasts.received.get(last - 1).getLongExtra(PREFIX + "extra.TOTAL_BYTES", 0));
        assertEquals(body.length, broadcasts.received.get(last - 1).getLongExtra(PREFIX + "extra.PROGRESS_BYTES", 0));
        assertEquals("DOWNLOADED", broadcasts.actions().get(last));
        assertEquals(target.getAbsolutePath(), downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));

        broadcasts.received.clear();
        // Here TO_PATH is a directory, so the file is named from the last URL segment, which gives
        // second.bin inside dir.
        service.onStartCommand(download(url("/files/second.bin"), dir.getPath()), 0, 2);
        File named = new File(dir, "second.bin");
        assertEquals(named.getAbsolutePath(), broadcasts.await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(body, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void anExistingFileIsKeptWithoutARequestWhenNotOverwriting() throws Exception {
        File target = new File(dir, "kept.bin");
        Files.write(target.toPath(), new byte[] {42});
        // With OVERWRITE false and the target already present, the service reports DOWNLOADED
        // without a request and leaves the one-byte file as it was.
        service.onStartCommand(download(url("/files/data.bin"), target.getPath())
                .putExtra(PREFIX + "extra.OVERWRITE", false), 0, 1);

        assertEquals(target.getAbsolutePath(), broadcasts.await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(0, requests.get());
        assertArrayEquals(new byte[] {42}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void missingParametersAFailedStatusAndAnUnacceptableTypeAreErrors() throws Exception {
        // An intent with no FROM_URI fails with the invalid-parameters message from resources.
        service.onStartCommand(new Intent().putExtra(PREFIX + "extra.TO_PATH", dir.getPath()), 0, 1);
        assertEquals(service.getString(R.string.error_invalid_parameters),
                broadcasts.await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));

        broadcasts.received.clear();
        // /missing.bin matches neither served prefix, so the 404 status ends up in the error
        // message.
        service.onStartCommand(download(url("/missing.bin"), new File(dir, "missing.bin").getPath()), 0, 2);
        assertTrue(broadcasts.await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("404"));

        broadcasts.received.clear();
        Intent page = download(url("/files/page.html"), new File(dir, "page.html").getPath());
        // The server types this page text/html, which is on the unacceptable list, so the error
        // names the type and the download never reports DOWNLOADED.
        page.putStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<>(Arrays.asList("text/html")));
        service.onStartCommand(page, 0, 3);
        assertTrue(broadcasts.await("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(broadcasts.actions().contains("DOWNLOADED"));
    }

    @Test
    public void cancellingTheRunningUriStopsTheDownloadAndTheQueueGoesOn() throws Exception {
        String uri = url("/slow/big.bin");
        // The slow download runs first, and a second download is queued behind it.
        service.onStartCommand(download(uri, new File(dir, "big.bin").getPath()), 0, 1);
        File queued = new File(dir, "queued.bin");
        service.onStartCommand(download(url("/files/queued.bin"), queued.getPath()), 0, 2);
        // Waiting for PROGRESS guarantees the slow download is in flight before it is cancelled.
        broadcasts.await("PROGRESS");

        service.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL")
                .putExtra(PREFIX + "extra.FROM_URI", uri), 0, 3);
        // Cancelling only the running URI does not stop the service, because queued work remains.
        assertFalse(shadowOf(service).isStoppedBySelf());
        releaseSlow.countDown();

        assertEquals(uri, broadcasts.await("CANCELLED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertEquals(queued.getAbsolutePath(), broadcasts.await("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        broadcasts.await("ERROR"); // the queued cancel intent itself, which has no TO_PATH
        // Only the queued file is reported DOWNLOADED; the cancelled download never is.
        assertEquals(1, Collections.frequency(broadcasts.actions(), "DOWNLOADED"));
    }

    @Test
    public void aCancelWithNoExtrasCancelsTheRunningDownloadAndStopsTheService() throws Exception {
        String uri = url("/slow/big.bin");
        service.onStartCommand(download(uri, new File(dir, "big.bin").getPath()), 0, 1);
        broadcasts.await("PROGRESS");

        // A CANCEL with no extras stops the service at once, as well as the running download.
        service.onStartCommand(new Intent(PREFIX + "FileDownloader.action.CANCEL"), 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        releaseSlow.countDown();

        assertEquals(uri, broadcasts.await("CANCELLED").getStringExtra(PREFIX + "extra.FROM_URI"));
    }
}
