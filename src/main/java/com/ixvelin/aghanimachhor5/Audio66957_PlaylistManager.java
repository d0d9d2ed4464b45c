/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records a PlaylistStatus both in
 * the status field and in private shared preferences, so other components can poll it through
 * readStatus and the helpers built on it. Each request reports its outcome as a broadcast named
 * under ACTION_NS. The loaded or expanded playlist is kept in the static currentPlaylist, which
 * EXPAND reads as its base and SAVE writes out. CANCEL is handled in onStartCommand on the main
 * thread, by setting flags that the worker checks after a load or an expansion returns.
 */
package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 This class retrieves or stores a playlist if the service is launched with action "LOAD" or
 "SAVE" respectively. If it is launched with the action "EXPAND" then the current playlist is
 expanded in memory from the string-array resources whose ids are passed with the intent, and
 optionally saved afterwards.
 */
public class Audio66957_PlaylistManager extends IntentService {

    /**
     * Keys for the int extras of an EXPAND intent; each holds the id of a string-array resource
     * read with Resources.getStringArray.
     */
    public static final String FILES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * This prefix builds every extra key below.
     */
    public static final String EXTRAS_PREFIX = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.";
    public static final String STATUS_EXTRA = EXTRAS_PREFIX + "STATUS";
    public static final String FILENAME_EXTRA = EXTRAS_PREFIX + "FILENAME";
    public static final String PLAYLIST_ID_EXTRA = EXTRAS_PREFIX + "PLAYLIST_ID";
    public static final String MAX_AGE_MILLISECS_EXTRA = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
    public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the last status under STATUS_PREF;
     * readStatus opens it through any ContextWrapper in the app.
     */
    private static final String PREFS = "com.ixvelin.aghanimachhor5.Audio66957.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";
    /**
     * Namespace for the action strings below and for every broadcast action this service sends,
     * such as ACTION_NS + ".broadcast.ERROR".
     */
    private static final String ACTION_NS = "com.ixvelin.aghanimachhor5.Audio66957.PlaylistManager";
    public static final String ACTION_SAVE = ACTION_NS + ".action.SAVE";
    public static final String ACTION_LOAD = ACTION_NS + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_NS + ".action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_NS + ".action.CANCEL";

    /**
     * Static, so it outlives a single service instance; apart from setCurrentPlaylist, only a
     * successful LOAD or EXPAND replaces it, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile PlaylistFileStore fileStore;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; nothing in this class clears it, so it stays set for the life
     * of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast take their STATUS_EXTRA from here.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio66957_PlaylistManager() {
        super("Audio66957_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns null when the store is cancelled or failed, or the file is missing, stale or
     * unreadable; a non-null result always comes with FRESH. A failed store sets ERROR_LOADING; a
     * cancelled one sets no status here, so LOADING remains.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Kept in the field rather than a local, so onStartCommand and onDestroy can mark the
        // store CANCELLED while the load runs.
        fileStore = new PlaylistFileStore();
        if (fileStore != null) {
            try  {
                // Taken before loading, so the age below is measured from the moment the request
                // started.
                final long now = System.currentTimeMillis();
                fileStore.load(this, filename); // also checks that file exists
                if (fileStore.isCancelled() || fileStore.hasFailed()) {
                    if (fileStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                final long ageInMillis = now - fileStore.timestamp;
                // A maxAge of 0 or less turns the check off; otherwise a timestamp in the future
                // or older than maxAge is STALE. Example: now 1,000,000, timestamp 900,000, maxAge
                // 50,000 gives age 100,000 > 50,000, so STALE and null is returned.
                if (maxAge > 0L && (ageInMillis < 0L || ageInMillis > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = fileStore.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException fNFEx) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iOEx) {
                iOEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_PREF)) {
                playlistStatus = PlaylistStatus.valueOf(prefs.getString(
                        STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * before any file store is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(PlaylistStatus.SAVING);
        }
        fileStore = new PlaylistFileStore(playlist);
        if (fileStore == null) {
            return;
        }
        try {
                    // Only a save that returns without IOException reaches SAVED and the
                    // PLAYLIST_SAVED broadcast; the return skips the error steps after the catch.
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_NS +
                            ".broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EXTRA,
                            filename);
                    sendBroadcast(intent);
                    return;
        } catch (IOException iOEx) {
                    iOEx.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus first; the filename and
     * playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_NS +
                ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistID != null) {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistID);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers compare the persisted status rather than the status field, so they work from
     * any component without a service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A load or expansion still running or pending at destruction is cancelled, but the file store
     * is left alone while status is SAVING.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (fileStore != null) {
                if (fileStore.isRunning() || fileStore.isPending()) {
                    fileStore.state = TaskState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // Without the extra, a playlist older than 86,400,000 ms (24 hours) counts as stale.
            final long maxAge = intent.getLongExtra(
                    MAX_AGE_MILLISECS_EXTRA,
                    86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null here means stale, missing, unreadable, failed or cancelled, with the reason
            // left in status.
            final Playlist playlist = loadPlaylist(filename, maxAge);
            // A CANCEL seen through the flag or the cancelled store, or a cancelled expander of
            // this instance, turns the result into CANCELLED_LOADING even when a playlist was
            // read.
            if (!cancelled && (fileStore == null || !fileStore.isCancelled()) &&
                    (expander == null || !expander.isCancelled())) {
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent intentLoaded = new Intent();
                        intentLoaded.setAction(ACTION_NS +
                                ".broadcast.PLAYLIST_LOADED");
                        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentLoaded.putExtra(FILENAME_EXTRA, filename);
                        sendBroadcast(intentLoaded);
                    }
                } else {
                    // The status extra is what loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    final Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(ACTION_NS + ".broadcast.PLAYLIST_NOT_LOADED");
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNotLoaded.putExtra(STATUS_EXTRA, status.name());
                    intentNotLoaded.putExtra(FILENAME_EXTRA, filename);
                    sendBroadcast(intentNotLoaded);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Builds a new playlist from currentPlaylist plus four string arrays and replaces
            // currentPlaylist with it on success.
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist basePlaylist = currentPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            boolean error = false;
            Playlist playlist = null;
            final String basePlaylistId = basePlaylist.getId();
            // All four resource ids must be supplied, since a missing extra defaults to 0 and
            // getStringArray throws Resources.NotFoundException for an id that names no
            // string-array resource.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            // "".equals(filename) is false for null, so a null filename with SAVE_AFTER_EXPANDING
            // set still reaches savePlaylist, which reports ERROR_SAVING; an empty filename never
            // saves.
            final boolean saveAfterExpanding =
                (!"".equals(filename)?
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA,
                                           false) : false);
            // A cancel received before the expansion starts ends with CANCELLED_EXPANDING and
            // leaves currentPlaylist unchanged.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, basePlaylist.getId());
                return;
            } else if (basePlaylist == null) {
                // playlist will be null
            } else {
                final Resources resources = getResources();
                if (resources != null) {
                    // Kept in the field so a CANCEL arriving during build can call cancel on it.
                    expander = new PlaylistExpander(basePlaylist.getId(),
                                                    basePlaylist.getSource());
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // Copies items, title, description and timestamp from the base, then adds
                        // the resource arrays; a null result is reported as ERROR_EXPANDING below.
                        playlist = expander.withItems(basePlaylist.getItems()).withTitle(basePlaylist.getTitle()).
                                withDescription(basePlaylist.getDescription()).withTimestamp(basePlaylist.getTimestamp()).withResources(files, titles,
                                        descriptions, trackTypes).build();
                    }
                }

            }
            // A cancel during build is detected only after it returns; error then keeps the result
            // from becoming currentPlaylist.
            if (expander != null) {
                if (expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    error = true;
                }
            }
            if (!error) {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        final Intent intentExpanded = new Intent();
                        intentExpanded.setAction(ACTION_NS +
                                ".broadcast.PLAYLIST_EXPANDED");
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intentExpanded.putExtra(PLAYLIST_ID_EXTRA,
                                                playlist.getId());
                        sendBroadcast(intentExpanded);
                    }
                    // Saving starts only after the PLAYLIST_EXPANDED broadcast, so status moves
                    // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist turns a null currentPlaylist into ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(FILENAME_EXTRA);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // taken care of in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
     * onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileStore != null) {
                    fileStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf stops the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued through super, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
