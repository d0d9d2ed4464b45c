/*
 * Runs one set of tests against each of eighteen IntentService playlist managers, each found by
 * class name from its number, calling their static methods by reflection. Each test starts from a
 * current playlist of one track, sends action intents through AppHost and checks the last
 * broadcast, its STATUS extra and the status kept in the manager's preferences. The cancel tests
 * block the worker looper on a latch so that a LOAD or EXPAND and then a CANCEL queue together
 * before it is released.
 */
package com.ixvelin.aghanimachhor5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Load, expand, save, cancel and the status readers, in each of the eighteen playlist managers.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.";

    /**
     * The name pattern labels each run "Audio" plus its number.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<>();
        for (String number : new String[]{"66822", "66828", "66841", "66846", "66847", "66850", "66860", "66890", "66929",
                "66931", "66934", "66936", "66954", "66956", "66957", "66963", "66964", "66978"}) {
            managers.add(new Object[]{number});
        }
        return managers;
    }

    private final String number;
    private final Class<? extends IntentService> manager;
    private final AppHost host = new AppHost();

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String number) throws ClassNotFoundException {
        this.number = number;
        // The class name is "com.ixvelin.aghanimachhor5.Audio" plus the number plus
        // "_PlaylistManager"; a missing class fails the run in its constructor.
        this.manager = (Class<? extends IntentService>) Class.forName("com.ixvelin.aghanimachhor5.Audio" + number + "_PlaylistManager");
    }

    @Before
    public void startWithOneTrack() {
        // One track: file first.mp3, title First, description "the first", type voice; the
        // playlist has id mix, name "Evening mix", description calm and the tag night.
        setCurrent(new PlaylistExpander("mix", "Evening mix").withDescription("calm").setTags(Collections.singletonList("night"))
                .addTracks(new String[]{"first.mp3"}, new String[]{"First"}, new String[]{"the first"}, new String[]{"voice"}).build());
    }

    /**
     * The method name is a regular expression, so status() accepts either readStatus or getStatus;
     * the first declared method with that name and argument count is invoked with a null receiver,
     * so overloads with equal counts are not told apart.
     */
    private Object call(String method, Object... args) {
        for (Method m : this.manager.getDeclaredMethods()) {
            if (m.getName().matches(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no " + method);
    }

    private void setCurrent(Playlist playlist) {
        // A null Playlist is passed as one argument rather than as the varargs array, so
        // setCurrentPlaylist still matches on one parameter.
        call("setCurrentPlaylist", playlist);
    }

    private Playlist current() {
        return (Playlist) call("getCurrentPlaylist");
    }

    private PlaylistStatus status() {
        return (PlaylistStatus) call("readStatus|getStatus", this.host.app);
    }

    private Intent intent(String action) {
        return new Intent("com.ixvelin.aghanimachhor5.Audio" + this.number + ".PlaylistManager.action." + action)
                .setClass(this.host.app, this.manager);
    }

    /**
     * Returns the last broadcast the application has sent so far, from this or any earlier action,
     * or null when none.
     */
    private Intent run(Intent intent) {
        this.host.start(intent);
        this.host.runUntilIdle();
        List<Intent> broadcasts = this.host.broadcasts();
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private String broadcast(String name) {
        return "com.ixvelin.aghanimachhor5.Audio" + this.number + ".PlaylistManager.broadcast." + name;
    }

    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(playlist.getId() + " " + playlist.getName() + ":");
        for (Playlist.Track track : playlist.getTracks()) {
            text.append(' ').append(Arrays.asList(track.getFile(), track.getTitle(), track.getDescription(), track.getType()));
        }
        return text.toString();
    }

    @Test
    public void expandAddsTheAppsTracksAndSavesWhenAsked() {
        // Two tracks from the resource arrays must be appended after first.mp3, with
        // PLAYLIST_EXPANDED naming mix; SAVE_AFTER_EXPANDING makes PLAYLIST_SAVED the last
        // broadcast and SAVED the stored status.
        Intent expanded = run(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.pls").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("mix", this.host.last(broadcast("PLAYLIST_EXPANDED")).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("mix Evening mix: [first.mp3, First, the first, voice] [track_1.mp3, Track 1, The first track, music]"
                + " [track_2.mp3, Track 2, The second track, music]", describe(current()));
        assertEquals(broadcast("PLAYLIST_SAVED"), expanded.getAction());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void saveThenLoadGivesBackThePlaylist() {
        String saved = describe(current());
        assertEquals(broadcast("PLAYLIST_SAVED"), run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.pls")).getAction());
        setCurrent(null);
        // With the current playlist cleared, loading saved.pls must give back the same tracks and
        // description and leave status FRESH.
        Intent loaded = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.pls"));
        assertEquals(broadcast("PLAYLIST_LOADED"), loaded.getAction());
        assertEquals("saved.pls", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(saved, describe(current()));
        assertEquals("calm", current().getDescription());
        assertEquals(PlaylistStatus.FRESH, status());
    }

    @Test
    public void loadOfAMissingOldOrUnreadableFileIsNotLoaded() throws Exception {
        Intent missing = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.pls"));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.pls"));
        // The file is at least 20 ms old when loaded with a 5 ms maximum age, so STALE is
        // expected.
        Thread.sleep(20);
        Intent stale = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.pls").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L));
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        // A file with arbitrary text under the name the load reads; the test expects
        // ERROR_LOADING.
        try (OutputStream out = this.host.app.openFileOutput("bad.pls", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        Intent unreadable = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.pls"));
        assertEquals("ERROR_LOADING", unreadable.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void anEmptyFilenameOrNoPlaylistIsAnError() {
        // An empty filename is an ERROR for both load and save, and with no current playlist a
        // save, or an expand without resource extras, must fail as well.
        Intent load = run(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(broadcast("ERROR"), load.getAction());
        assertEquals("ERROR_LOADING", load.getStringExtra(EXTRA + "STATUS"));
        Intent save = run(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));
        setCurrent(null);
        assertEquals("ERROR_SAVING", run(intent("SAVE").putExtra(EXTRA + "FILENAME", "none.pls")).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_EXPANDING", run(intent("EXPAND")).getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * Blocks the manager's worker until the latch is counted down, so intents queue behind it.
     */
    private CountDownLatch holdWorker() {
        CountDownLatch hold = new CountDownLatch(1);
        // The start here only yields the running instance and its mServiceLooper; the posted
        // runnable holds the worker until countDown, so intents started afterwards queue behind
        // it.
        Looper worker = ReflectionHelpers.getField(this.host.start(new Intent().setClass(this.host.app, this.manager)).get(), "mServiceLooper");
        new Handler(worker).post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        return hold;
    }

    @Test
    public void cancelEndsALoadInFlight() throws InterruptedException {
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.pls"));
        setCurrent(null);
        CountDownLatch hold = holdWorker();
        this.host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "saved.pls"));
        this.host.start(intent("CANCEL"));
        // Both LOAD and CANCEL are queued before the worker is released; the expected result is an
        // ERROR with CANCELLED_LOADING, no PLAYLIST_LOADED and the current playlist still null.
        hold.countDown();
        this.host.runUntilIdle();
        Intent cancelled = this.host.last(broadcast("ERROR"));
        assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
        assertNull(this.host.last(broadcast("PLAYLIST_LOADED")));
        assertNull(current());
    }

    @Test
    public void cancelEndsAnExpansionInFlightWithOneError() {
        String before = describe(current());
        CountDownLatch hold = holdWorker();
        this.host.start(intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
        this.host.start(intent("CANCEL"));
        hold.countDown();
        this.host.runUntilIdle();
        // The ERROR must be the only broadcast of the whole test, so a cancelled expansion sends
        // no PLAYLIST_EXPANDED, and the playlist keeps its one track.
        assertEquals(Collections.singletonList(broadcast("ERROR")), this.host.actions());
        assertEquals("CANCELLED_EXPANDING", this.host.last(broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(before, describe(current()));
    }

    @Test
    public void statusReadersReportTheLastStatus() {
        ContextWrapper app = this.host.app;
        // The status is the enum's name under the key STATUS in preferences named after the
        // manager; commit writes it before the reads below.
        String prefs = "com.ixvelin.aghanimachhor5.Audio" + this.number + ".PlaylistManager";
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // Expected readings: LOADING gives isExpanding false, isLoadingOrExpanding true,
        // isSavingOrExpanding false; EXPANDING gives true for all three; SAVING gives false,
        // false, true.
        for (PlaylistStatus last : new PlaylistStatus[]{PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING}) {
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", last.name()).commit();
            assertEquals(last, status());
            assertEquals(last == PlaylistStatus.EXPANDING, call("isExpanding", app));
            assertEquals(last != PlaylistStatus.SAVING, call("isLoadingOrExpanding", app));
            assertEquals(last != PlaylistStatus.LOADING, call("isSavingOrExpanding", app));
        }
        // A finished save leaves SAVED, which counts as neither saving nor expanding.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "saved.pls"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertFalse((Boolean) call("isSavingOrExpanding", app));
    }
}
