/*
 * Handles playlist load, expand and save requests as an IntentService, taking one intent at a time
 * on a worker thread. A LOAD reads a file header, compares the file's age with a limit and, when
 * the file is new enough, reads the playlist into the static currentPlaylist. An EXPAND builds a
 * new playlist from currentPlaylist plus string arrays taken from resources, and can save the
 * result. A SAVE writes currentPlaylist to a path. Each step stores its status in a field and in
 * SharedPreferences, so other components can poll it through the static checks, and each step
 * broadcasts its outcome. CANCEL is handled in onStartCommand, on the main thread, so it can flag
 * work already under way.
 */
package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66936_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file holding the persisted status. Its name includes the class prefix, so
     * this manager keeps a status separate from other manager classes, while the broadcast extra
     * keys are shared.
     */
    private static final String STATUS_PREFS_NAME = "com.ixvelin.aghanimachhor5.Audio66936.PlaylistManager";
    /**
     * The only key stored in that file; its value is a PlaylistStatus constant name.
     */
    private static final String LOAD_PLAYLIST_STATUS_KEY = "STATUS";

    /**
     * Static, so it outlives any one service instance and is shared across the process. LOAD and
     * EXPAND replace it, EXPAND and SAVE read it, and setCurrentPlaylist sets it from outside.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the last status given to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker writes it. broadcastError sends this value, so it has to be set
     * before any error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Refers to the store of whichever load or save ran last, letting the main-thread cancel paths
     * reach the operation in progress.
     */
    private volatile PlaylistFileStore fileStore;
    private volatile PlaylistExpander expander;
    /**
     * Set only in onStartCommand and not cleared here. After one CANCEL, every later LOAD on this
     * instance ends in CANCELLED_LOADING, and every later EXPAND with a current playlist stops
     * before building.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super names the worker thread that runs onHandleIntent.
     */
    public Audio66936_PlaylistManager() {
        super("Audio66936_PlaylistManager");
    }

    /**
     * Static, so callers need no service reference. It returns null until a LOAD or EXPAND
     * succeeds or setCurrentPlaylist supplies a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Load the playlist as stored in the file.

    private Playlist loadPlaylist(String strPath, long timeout) {
        // Returns null for a stale, missing, unreadable or cancelled file. Status tells which,
        // except after a cancelled header read, where it is left as the caller set it.
        Playlist playlist = null;
        // The field is replaced before reading, so a CANCEL that arrives now marks this store and
        // not an older one.
        fileStore = new PlaylistFileStore();
        if (fileStore != null) {
            try {
                // The time is taken before the header is read, so the age counts from the start of
                // the load.
                long now = System.currentTimeMillis();
                fileStore.readHeader(this, strPath);
                // When the store reports cancelled, neither branch runs and nothing is read;
                // onHandleIntent then detects the cancellation and reports it.
                if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
                    // Milliseconds from the file's timestamp to the start of this load. The value
                    // is negative if the timestamp lies after now.
                    long age = now - fileStore.timestamp;
                    // A timeout of zero or below disables the age check; otherwise the age must
                    // fall in [0, timeout]. With the default 86,400,000, a file stamped 3 hours
                    // earlier has age 10,800,000 and is read. A file stamped 30 hours earlier has
                    // age 108,000,000 and is STALE, like one stamped in the future.
                    if (timeout <= 0 || (age >= 0 && age <= timeout)) {
                        // If this throws, FRESH is not set and a catch below records the failure.
                        playlist = fileStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // This catch has to come before the IOException one: FileNotFoundException extends
                // IOException, and Java rejects a catch that can never be reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException ioe) {
                // Only the stack trace is logged. The caller learns of the failure through the
                // ERROR_LOADING status and the null result.
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // Get the status of the PlaylistManager.

    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returned when nothing has been stored under the key yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the file that setStatus writes, so any component with a context can read the last
        // status without a service instance. The value persists across process restarts until
        // setStatus runs again.
        SharedPreferences prefs =
                context.getSharedPreferences(Audio66936_PlaylistManager.STATUS_PREFS_NAME,
                        MODE_PRIVATE);
        if (prefs != null && prefs.contains(LOAD_PLAYLIST_STATUS_KEY)) {
            // valueOf requires an exact constant name; a stored string that matches no
            // PlaylistStatus constant throws IllegalArgumentException.
            status = PlaylistStatus.valueOf(
                    prefs.getString(LOAD_PLAYLIST_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // Manually set the current playlist.

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a caller provide the playlist that a later EXPAND or SAVE works on. A successful
        // LOAD or EXPAND replaces it.
        currentPlaylist = playlist;
    }

    // Persist the playlist in the file.

    private void savePlaylist(Playlist playlist, String strPath) {
        // A null playlist, or a null or empty path, skips the write and drops through to the
        // ERROR_SAVING broadcast below.
        if (playlist != null && strPath != null && !"".equals(strPath)) {
            // Set here too because the EXPAND path calls this method without setting SAVING first.
            setStatus(PlaylistStatus.SAVING);
            // From this point the cancel paths see the writer. onDestroy leaves it untouched while
            // the status is SAVING.
            fileStore = new PlaylistFileStore(playlist);
            if (fileStore != null) {
                try {
                    fileStore.write(this, strPath);
                    // Set before broadcasting, so a receiver that polls the status sees SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast a message that the playlist has been saved.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.ixvelin.aghanimachhor5.Audio66936.PlaylistManager.broadcast" +
                                    ".PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME", strPath);
                    sendBroadcast(broadcastIntent);
                    return; // successful, don't broadcast an error
                }
                catch (IOException ioe) {
                    // A failed write leaves the try and reaches the error path below, so the
                    // caller receives one ERROR broadcast and no SAVED one.
                    ioe.printStackTrace();
                }
            }
        }
        // Broadcast that the playlist was not saved.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The status comes first because broadcastError copies the status field into its STATUS
        // extra.
        broadcastError(strPath, null);
    }

    // Set the status of the PlaylistManager.

    private void setStatus(PlaylistStatus status) {
        // The field changes before the preferences write, so onDestroy sees the new value
        // immediately.
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(Audio66936_PlaylistManager.STATUS_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(LOAD_PLAYLIST_STATUS_KEY, status.name());
                // commit writes synchronously. setStatus only runs on the worker thread, so the
                // wait does not hold up the main thread.
                editor.commit();
            }
        }
    }

    // Broadcast an error message.

    private void broadcastError(String strPath, String playlistId) {
        // All failure paths share this action, and receivers separate the cases by the STATUS
        // extra, for example CANCELLED_EXPANDING versus ERROR_EXPANDING after an EXPAND.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.ixvelin.aghanimachhor5.Audio66936.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(
                "com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS", status.name());
        // Extras are only added when present, so receivers must allow FILENAME, PLAYLIST_ID or
        // both to be missing. An EXPAND with no current playlist sends neither.
        if (strPath != null) {
            broadcastIntent.putExtra(
                    "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME", strPath);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    "com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * This check and the two after it read the persisted status rather than the field, so they
     * work from any context.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (
                status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel a running load or expansion; a running save is left to finish.
        if (status != PlaylistStatus.SAVING) {
            // fileStore may hold a load's reader or a save's writer. Its state is overwritten
            // directly, and only while it is pending or running.
            if (fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
                // cancel the running load
                fileStore.state = TaskState.CANCELLED;
            }
        }
        // The expander, unlike the store, is cancelled whatever the status is.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        if (intent != null) {
            // An action matching none of the four below is ignored.
            action = intent.getAction();
            if ("com.ixvelin.aghanimachhor5.Audio66936.PlaylistManager.action.LOAD".
                    equals(action)) {
                // LOADING is stored before the path is checked, so a request without a path still
                // passes through LOADING before ending in ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String strPath =
                        intent.getStringExtra(
                                "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");
                // 24 * 60 * 60 * 1000 is evaluated as an int, 86,400,000, well within int range,
                // and then widened to long.
                long timeout =
                        intent.getLongExtra(
                                "com.ixvelin.aghanimachhor5.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                24 * 60 * 60 * 1000); // 1 day
                // A null or empty path never reaches the store. It ends in an error broadcast,
                // with FILENAME left out when the path is null.
                if (strPath != null && !"".equals(strPath)) {
                    Playlist playlist = loadPlaylist(strPath, timeout);
                    // Cancellation is tested first, so a playlist read just before a CANCEL
                    // arrived is thrown away and currentPlaylist keeps its old value.
                    if (cancelled || (fileStore != null && fileStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(strPath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Broadcast a "loaded" message with the pathname
                            // of the loaded playlist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.ixvelin.aghanimachhor5." +
                                            "Audio66936.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sendBroadcast, so a receiver calling
                            // getCurrentPlaylist gets the newly loaded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME",
                                    strPath);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast a "not loaded" message.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.ixvelin.aghanimachhor5." +
                                        "Audio66936.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(
                                "com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS",
                                status.name());
                        broadcastIntent.putExtra(
                                "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME", strPath);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(strPath, null);
                }
            } else if ("com.ixvelin.aghanimachhor5.Audio66936.PlaylistManager.action.EXPAND".
                    equals(action)) {
                // EXPANDING is stored before the current playlist is checked, so isExpanding
                // reports true even for a request that fails straight away.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist.
                Playlist current = currentPlaylist;
                // currentPlaylist was copied into a local above, so the build and the error
                // broadcasts all use one source playlist.
                if (current != null) {
                    // Saved for the broadcasts below, so they carry the source playlist's id even
                    // when the build fails.
                    String playlistId = current.getId();
                    // Get resource ids.
                    int trackFilesResId =
                            intent.getIntExtra(
                                    "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILES_RES_ID", 0);
                    // Each of the four ids falls back to 0 when its extra is absent. Resource id 0
                    // names no resource, and getStringArray throws Resources.NotFoundException for
                    // it, so callers must pass all four.
                    int trackTitlesResId =
                            intent.getIntExtra(
                                    "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int trackDescriptionsResId =
                            intent.getIntExtra(
                                    "com.ixvelin.aghanimachhor5.PlaylistManager." +
                                            "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                            intent.getIntExtra(
                                    "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    // Get filename to save to.
                    String strPath =
                            intent.getStringExtra(
                                    "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");
                    // Save expanded playlist?
                    boolean save = (
                            "".equals(strPath) ?
                                    false :
                                    intent.getBooleanExtra(
                                            "com.ixvelin.aghanimachhor5.PlaylistManager." +
                                                    "extra.SAVE_AFTER_EXPANDING", false)
                    );

                    // Expand.

                    Playlist playlist = null;
                    // Tested once, before the build. A CANCEL arriving during the build is caught
                    // by the expander check further down.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast error message with playlist id.
                        broadcastError(null, current.getId());
                        return;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so onStartCommand or onDestroy
                            // can cancel it while it runs.
                            expander = new PlaylistExpander(
                                    current.getId(), current.getTitle());
                            if (expander != null) {
                                String[] trackFiles = resources.getStringArray(trackFilesResId);
                                String[] trackTitles = resources.getStringArray(trackTitlesResId);
                                String[] trackDescriptions =
                                        resources.getStringArray(trackDescriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the source's tracks, description, category, image and
                                // tags into the builder, then passes the four resource arrays to
                                // addTracks; build returns the expanded playlist.
                                playlist = expander
                                        .setTracks(current.getTracks())
                                        .setDescription(current.getDescription())
                                        .setCategory(current.getCategory())
                                        .setImage(current.getImage())
                                        .setTags(current.getTags())
                                        .addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over a built playlist, so a result
                    // completed just as CANCEL arrived is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Broadcast error message with playlist id.
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is stored before the broadcast and before any save. A save then
                        // moves the status on through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Broadcast expanded message with playlist id.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.ixvelin.aghanimachhor5." +
                                            "Audio66936.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers that read
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    "com.ixvelin.aghanimachhor5." +
                                            "PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }
                        // save is forced false only for an empty path. A missing path gives null,
                        // so save can still be true, and savePlaylist then reports ERROR_SAVING.
                        if (save) {
                            // A successful expand with save sends two broadcasts:
                            // PLAYLIST_EXPANDED, then PLAYLIST_SAVED or ERROR.
                            savePlaylist(playlist, strPath);
                        }
                    } else {
                        // Reached when build returned null or no resources were available; the
                        // error carries the source id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist, so neither FILENAME nor PLAYLIST_ID goes into the error
                    // broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ixvelin.aghanimachhor5.Audio66936.PlaylistManager.action.SAVE".
                    equals(action)) {
                // SAVE always works on the static currentPlaylist; if that is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Get pathname to save to.
                String strPath =
                        intent.getStringExtra(
                                "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME"
                        );
                savePlaylist(currentPlaylist, strPath);
            } else if ("com.ixvelin.aghanimachhor5.Audio66936.PlaylistManager.action.CANCEL".
                    equals(action)) {
                // CANCEL was already handled in onStartCommand; this queued copy only passes
                // through the worker.
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
        // earlier request is still running on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.ixvelin.aghanimachhor5.Audio66936.PlaylistManager.action.CANCEL".
                    equals(action)) {
                // Being volatile, this write is seen by the worker thread at its next check.
                cancelled = true;
                // Cancel any running file operation and expansion.
                if (fileStore != null) {
                    // Marks whichever store is current, reader or writer, even in the middle of a
                    // save.
                    fileStore.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, goes on to super, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startID);
    }

}
