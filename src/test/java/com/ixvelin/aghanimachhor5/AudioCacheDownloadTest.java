/*
 * Drives AudioCacheService's download, cache check, cancel and delete actions against an
 * HttpServer of the test's own, bound to a free loopback port and started before each test
 * together with one service instance. Each action goes in as a start intent, and AppHost then runs
 * every thread until idle, so the asserts see the finished state. The server records the Accept
 * header of every request, so the size of that list counts the fetches that really reached it.
 * Status broadcasts are read back from the Robolectric application in the order they were sent.
 */
package com.ixvelin.aghanimachhor5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Downloads through FileDownloader from a server of the test's own on 127.0.0.1, cancelling and
 * deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest {
    /**
     * Actions and broadcasts are these prefixes plus a suffix such as DOWNLOAD or STATUS_CHANGE;
     * extras are EXTRA plus a key such as FROM_URI.
     */
    private static final String ACTION = "com.ixvelin.aghanimachhor5.AudioCache.action.";
    private static final String BROADCAST = "com.ixvelin.aghanimachhor5.AudioCache.broadcast.";
    private static final String EXTRA = "com.ixvelin.aghanimachhor5.extra.";

    private final AppHost host = new AppHost();
    /**
     * Synchronized because the server handler adds to it on the pool's threads while the test
     * thread reads it.
     */
    private final List<String> accepts = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws IOException {
        // Port 0 lets the system pick any free port; uri() reads back the port actually bound.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool adds threads as needed, so the slow response holding one thread does not
        // block other requests.
        this.server.setExecutor(Executors.newCachedThreadPool());
        this.server.createContext("/", this::serve);
        this.server.start();
        // AppHost keeps one instance per service class, so every later start in a test reaches
        // this same object.
        this.service = this.host.start(AudioCacheService.class, ACTION + "START").get();
    }

    @After
    public void stopServer() {
        this.server.stop(0);
    }

    /**
     * Every path gets an answer: /slow.mp3 streams a thousand bytes ten milliseconds apart, about
     * ten seconds in all; any other path gets the short body "sound of <path>", typed as HTML when
     * the path ends in .html and as audio otherwise.
     */
    private void serve(HttpExchange exchange) throws IOException {
        this.accepts.add(exchange.getRequestHeaders().getFirst("Accept"));
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/slow.mp3")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // A length of 0 makes HttpServer send a chunked body of unknown length, so the
                // client receives each byte as it is flushed.
                exchange.sendResponseHeaders(200, 0);
                for (int i = 0; i < 1000; i++) {
                    out.write(i);
                    out.flush();
                    Thread.sleep(10);
                }
                return;
            }
            // For /one.mp3 the body is the UTF-8 bytes of "sound of /one.mp3", which
            // downloadPutsEachFileOnDisk compares with the file on disk.
            byte[] body = ("sound of " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            out.write(body);
        } catch (InterruptedException | IOException e) {
            // The client went away, as a cancelled download does.
        }
    }

    private String uri(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    /**
     * Sends one action with the URI, the overwrite flag and autoplay on, then drains every thread,
     * so the download or delete has ended before the caller's next line.
     */
    private void run(String action, String uri, boolean overwrite) {
        this.host.start(new Intent(ACTION + action).setClass(this.host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "OVERWRITE", overwrite).putExtra(EXTRA + "AUTOPLAY", true));
        this.host.runUntilIdle();
    }

    private List<String> statusChanges() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : this.host.broadcasts()) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void downloadPutsEachFileOnDisk() throws IOException {
        // Two downloads in turn; each is expected to pass QUEUED, DOWNLOADING, DOWNLOADED, and the
        // last DOWNLOADED broadcast must name the second URI, its path and the autoplay flag.
        run("DOWNLOAD", uri("/one.mp3"), false);
        run("DOWNLOAD", uri("/two.mp3"), false);
        for (String name : new String[]{"/one.mp3", "/two.mp3"}) {
            assertTrue(this.service.isCached(uri(name)));
            assertArrayEquals(("sound of " + name).getBytes(StandardCharsets.UTF_8),
                    Files.readAllBytes(new File(this.service.getPath(uri(name))).toPath()));
        }
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED, QUEUED, DOWNLOADING, DOWNLOADED]", statusChanges().toString());
        Intent downloaded = this.host.last(BROADCAST + "DOWNLOADED");
        assertEquals(uri("/two.mp3"), downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(this.service.getPath(uri("/two.mp3")), downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertEquals(uri("/two.mp3"), this.host.last(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("[audio/*, audio/*]", this.accepts.toString());
    }

    @Test
    public void aCachedUriIsFetchedAgainOnlyWhenForcedOrGoneFromDisk() {
        run("DOWNLOAD", uri("/one.mp3"), false);
        // The second plain request is answered from the cache: ALREADY_IN_CACHE, status READY, and
        // still just one request seen by the server.
        run("DOWNLOAD", uri("/one.mp3"), false);
        assertEquals(uri("/one.mp3"), this.host.last(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(DownloadStatus.READY, this.service.getStatus(uri("/one.mp3")));
        assertEquals(1, this.accepts.size());

        // Overwrite forces a fetch even though the file is there, and removing the file makes a
        // plain request fetch again, so the request count goes 1, 2, 3.
        run("DOWNLOAD", uri("/one.mp3"), true);
        assertEquals(2, this.accepts.size());
        new File(this.service.getPath(uri("/one.mp3"))).delete();
        run("DOWNLOAD", uri("/one.mp3"), false);
        assertEquals(3, this.accepts.size());
        assertTrue(new File(this.service.getPath(uri("/one.mp3"))).exists());
    }

    @Test
    public void anHtmlResponseEndsInError() {
        // The HTML content type must be refused: status ERROR, a FILE extra that contains the
        // type, no file kept and no DOWNLOADED broadcast.
        run("DOWNLOAD", uri("/page.html"), false);
        assertEquals(DownloadStatus.ERROR, this.service.getStatus(uri("/page.html")));
        assertTrue(this.host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertFalse(new File(this.service.getPath(uri("/page.html"))).exists());
        assertNull(this.host.last(BROADCAST + "DOWNLOADED"));
    }

    @Test
    public void cancelDownloadStopsTheDownloadAndLeavesNoFile() throws InterruptedException {
        String slow = uri("/slow.mp3");
        // Started without running until idle, since draining now would wait for the whole slow
        // body before cancel could be called.
        this.host.start(new Intent(ACTION + "DOWNLOAD").setClass(this.host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", slow));
        // runUntil turns only the main thread and lets the download worker run at its own pace, so
        // the cancel below lands while bytes are still arriving.
        this.host.runUntil(() -> this.service.getStatus(slow) == DownloadStatus.DOWNLOADING);
        this.service.cancelDownload(slow);
        this.host.runUntilIdle();
        assertEquals(DownloadStatus.CANCELLED, this.service.getStatus(slow));
        assertFalse(new File(this.service.getPath(slow)).exists());
        // Neither the final path nor the same path with ".part" may remain after a cancel.
        assertFalse(new File(this.service.getPath(slow) + ".part").exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        run("DOWNLOAD", uri("/one.mp3"), false);
        String path = this.service.getPath(uri("/one.mp3"));
        // After a completed download, DELETE must remove the file, clear the cached flag and
        // broadcast DELETED with the URI and the old path.
        run("DELETE", uri("/one.mp3"), false);
        assertFalse(new File(path).exists());
        assertFalse(this.service.isCached(uri("/one.mp3")));
        Intent deleted = this.host.last(BROADCAST + "DELETED");
        assertEquals(uri("/one.mp3"), deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aFileThatCannotBeDeletedGivesAnErrorNamingIt() {
        // File.delete fails on a folder that still holds a file; the URI is registered with
        // setPath and setDownloaded, so no fetch is needed, and the delete must broadcast ERROR
        // naming the folder and keep the entry cached.
        File folder = new File(this.service.getCacheDirectory(), "undeletable");
        new File(folder, "inside").mkdirs();
        this.service.setPath("http://x/folder", folder.getPath());
        this.service.setDownloaded("http://x/folder", true);
        run("DELETE", "http://x/folder", false);
        assertEquals(folder.getPath(), this.host.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(this.service.isCached("http://x/folder"));
        assertNull(this.host.last(BROADCAST + "DELETED"));
    }

    @Test
    public void withoutANetworkNothingIsDownloadedOrDeleted() {
        // With no active network both calls must return false, and no service start may have been
        // queued.
        shadowOf((ConnectivityManager) this.host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(this.service.downloadFile(uri("/one.mp3"), false, false));
        assertFalse(this.service.deleteCachedFile(uri("/one.mp3")));
        assertNull(shadowOf(this.host.app).getNextStartedService());
    }
}
