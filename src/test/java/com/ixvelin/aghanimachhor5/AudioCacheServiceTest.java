/*
 * Drives AudioCacheService through its start intents: registering its receivers, saving and
 * loading the cache to named files, switching files with requestLoad, writing back on destroy, and
 * the binder and listener path. Items are seeded straight onto the running instance with
 * setStatus, setPath and setDownloaded. Every start goes through AppHost and runs until idle, so a
 * save or load and its SAVED, LOADED or ERROR broadcast have finished before the asserts.
 */
package com.ixvelin.aghanimachhor5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * The service, its receivers, saving, loading, switching and binding.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.ixvelin.aghanimachhor5.AudioCache.action.";
    private static final String BROADCAST = "com.ixvelin.aghanimachhor5.AudioCache.broadcast.";
    private static final String FILENAME = "com.ixvelin.aghanimachhor5.extra.FILENAME";

    private final AppHost host = new AppHost();

    /**
     * Because AppHost keeps one instance per class, this returns the same service on each call
     * within a test.
     */
    private AudioCacheService start(String action, String filename) {
        Intent intent = new Intent(ACTION + action).setClass(this.host.app, AudioCacheService.class);
        if (filename != null) {
            intent.putExtra(FILENAME, filename);
        }
        AudioCacheService service = this.host.<AudioCacheService>start(intent).get();
        this.host.runUntilIdle();
        return service;
    }

    @Test
    public void startRegistersTheThreeReceivers() {
        start("START", null);
        for (String action : new String[]{"FileDownloader.broadcast.DOWNLOADED", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheLoader.broadcast.LOADED"}) {
            // Each of the three broadcast actions, sent with the default category, must match
            // exactly one registered receiver.
            Intent intent = new Intent("com.ixvelin.aghanimachhor5." + action).addCategory(Intent.CATEGORY_DEFAULT);
            assertEquals(action, 1, shadowOf(this.host.app).getReceiversForIntent(intent).size());
        }
    }

    @Test
    public void saveThenLoadGivesBackTheItems() {
        AudioCacheService service = start("START", null);
        service.setStatus("http://a/1.mp3", DownloadStatus.DOWNLOADED);
        service.setPath("http://a/1.mp3", "/cache/1");
        service.setDownloaded("http://a/1.mp3", true);
        service.setStatus("http://a/2.mp3", DownloadStatus.ERROR);
        start("SAVE_CACHE", "two.dat");
        assertEquals("two.dat", this.host.last(BROADCAST + "SAVED").getStringExtra(FILENAME));

        // These changes after the save must be undone by loading it: afterwards 1.mp3 is cached
        // again with its path and reverse lookup, 2.mp3 keeps ERROR but is not cached, and 3.mp3
        // is unknown, so a load replaces the items rather than merging them.
        service.setDownloaded("http://a/1.mp3", false);
        service.setStatus("http://a/3.mp3", DownloadStatus.QUEUED);
        start("LOAD_CACHE", "two.dat");
        assertEquals("two.dat", this.host.last(BROADCAST + "LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached("http://a/1.mp3"));
        assertEquals("/cache/1", service.getPath("http://a/1.mp3"));
        assertEquals("http://a/1.mp3", service.getUri("/cache/1"));
        assertEquals(DownloadStatus.ERROR, service.getStatus("http://a/2.mp3"));
        assertFalse(service.isCached("http://a/2.mp3"));
        assertFalse(service.isKnown("http://a/3.mp3"));
    }

    @Test
    public void requestLoadSavesTheCurrentCacheThenLoadsTheOther() {
        AudioCacheService service = start("START", null);
        service.setStatus("http://b", DownloadStatus.READY);
        start("SAVE_CACHE", "b.dat");
        service.setStatus("http://a", DownloadStatus.READY);
        start("SAVE_CACHE", "a.dat");
        start("LOAD_CACHE", "a.dat");
        service.setStatus("http://a/new", DownloadStatus.QUEUED);

        service.requestLoad("b.dat");
        this.host.runUntilIdle();
        assertTrue(service.isKnown("http://b"));
        assertFalse(service.isKnown("http://a"));
        List<String> actions = this.host.actions();
        assertTrue(actions.lastIndexOf(BROADCAST + "SAVED") < actions.lastIndexOf(BROADCAST + "LOADED"));

        service.requestLoad("a.dat");
        this.host.runUntilIdle();
        assertTrue(service.isKnown("http://a/new"));
    }

    @Test
    public void destroyWritesTheCacheBackToItsFile() {
        start("START", null);
        // A second start with no FILENAME reaches the same instance; the load on the next lines
        // names the file that destroy is expected to write back to.
        ServiceController<AudioCacheService> controller = this.host.start(AudioCacheService.class, ACTION + "SAVE_CACHE");
        this.host.runUntilIdle();
        start("LOAD_CACHE", "com.ixvelin.aghanimachhor5_cache.dat");
        controller.get().setStatus("http://late", DownloadStatus.READY);
        controller.destroy();
        this.host.runUntilIdle();

        // A fresh AppHost builds a fresh service, since the first host's map still holds the
        // destroyed instance; loading with no filename must find the item added just before
        // destroy.
        AudioCacheService next = new AppHost().<AudioCacheService>start(new Intent(ACTION + "LOAD_CACHE")
                .setClass(this.host.app, AudioCacheService.class)).get();
        this.host.runUntilIdle();
        assertTrue(next.isKnown("http://late"));
    }

    @Test
    public void boundClientAsksTheServiceAndHearsStatusChanges() {
        start("START", null);
        // Starting again returns the running instance, and its binder's getService must hand back
        // that same object.
        AudioCacheService service = ((ServiceBinder) this.host.start(AudioCacheService.class, ACTION + "START").get()
                .onBind(new Intent())).getService();
        List<String> heard = new ArrayList<>();
        service.setListener((uri, status) -> heard.add(uri + " " + status));

        service.setStatus("http://x", DownloadStatus.QUEUED);
        // The listener is called inside setStatus, before any looper runs, while the STATUS_CHANGE
        // broadcast only arrives after runUntilIdle.
        assertEquals("[http://x QUEUED]", heard.toString());
        this.host.runUntilIdle();
        assertEquals("QUEUED", this.host.last(BROADCAST + "STATUS_CHANGE").getStringExtra("com.ixvelin.aghanimachhor5.extra.STATUS"));
        assertTrue(service.isKnown("http://x"));
        assertEquals(DownloadStatus.QUEUED, service.getItem("http://x").getStatus());
        // An unknown URI gives an item with status NONE, not null.
        assertEquals(DownloadStatus.NONE, service.getItem("http://y").getStatus());
        assertTrue(service.createPath("http://x").startsWith(service.getCacheDirectory()));

        start("SAVE_CACHE", "bound.dat");
        start("LOAD_CACHE", "bound.dat");
        // The listener set before a save and a load of the cache must still be called afterwards.
        service.setStatus("http://x", DownloadStatus.ERROR);
        assertEquals("[http://x QUEUED, http://x ERROR]", heard.toString());
    }

    @Test
    public void loadOfAMissingFileGivesErrorAndKeepsTheCache() {
        AudioCacheService service = start("START", null);
        service.setStatus("http://kept", DownloadStatus.READY);
        start("LOAD_CACHE", "missing.dat");
        // A missing file must give an ERROR with an empty FILE extra, no LOADED, and the current
        // items left as they were.
        assertEquals("", this.host.last(BROADCAST + "ERROR").getStringExtra("com.ixvelin.aghanimachhor5.extra.FILE"));
        assertNull(this.host.last(BROADCAST + "LOADED"));
        assertTrue(service.isKnown("http://kept"));
    }
}
