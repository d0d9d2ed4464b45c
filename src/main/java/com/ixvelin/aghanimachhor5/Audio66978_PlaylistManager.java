package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handle Playlist operations other than Playlist playing. This includes loading, expanding and
 * saving Playlists. Provide methods that notify all components of the status of tasks in progress
 * and the results of completed tasks.
 */
public class Audio66978_PlaylistManager extends IntentService {

    /**
     * Action to cancel loading, expanding or saving in progress.
     */
    private static final String ACTION_CANCEL =
            "com.ixvelin.aghanimachhor5.Audio66978.PlaylistManager.action.CANCEL";
    /**
     * Action to expand Tracks in current Playlist.
     */
    private static final String ACTION_EXPAND =
            "com.ixvelin.aghanimachhor5.Audio66978.PlaylistManager.action.EXPAND";
    /**
     * Action to load serialized Playlist from file.
     */
    private static final String ACTION_LOAD =
            "com.ixvelin.aghanimachhor5.Audio66978.PlaylistManager.action.LOAD";
    /**
     * Action to save current serialized Playlist to file.
     */
    private static final String ACTION_SAVE =
            "com.ixvelin.aghanimachhor5.Audio66978.PlaylistManager.action.SAVE";

    /**
     * Category added to every broadcast sent by this Service.
     */
    private static final String BROADCAST_CATEGORY =
            "android.intent.category.DEFAULT";
    /**
     * Description of Playlist action error. Tells how it happened (e.g., cancelled loading by id,
     * error saving by filename).
     */
    static final String BROADCAST_ERROR =
            "com.ixvelin.aghanimachhor5.Audio66978.PlaylistManager.broadcast.ERROR";
    /**
     * Expanded version of current Playlist available.
     */
    final String BROADCAST_PLAYLIST_EXPANDED =
            "com.ixvelin.aghanimachhor5.Audio66978.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Serialized Playlist loaded.
     */
    final String BROADCAST_PLAYLIST_LOADED =
            "com.ixvelin.aghanimachhor5.Audio66978.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Serialized Playlist not loaded.
     */
    final String BROADCAST_PLAYLIST_NOT_LOADED =
        "com.ixvelin.aghanimachhor5.Audio66978.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Serialized Playlist saved.
     */
    final String BROADCAST_PLAYLIST_SAVED =
            "com.ixvelin.aghanimachhor5.Audio66978.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys carry no per-service part, unlike the action, broadcast and preference names, so
     * every sender and receiver uses these same keys.
     */
    static final String EXTRA_FILENAME =
            "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS =
            "com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
            "com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read with getLongExtra, so a sender must put a long; an int put under this key is not found
     * and the one-day default applies instead.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
            "com.ixvelin.aghanimachhor5.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Resource ids of the string arrays read during expansion; any of these extras left out reads
     * as 0.
     */
    static final String EXTRA_FILES_RES_ID =
            "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
            "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.ixvelin.aghanimachhor5.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only together with a filename in EXTRA_FILENAME; see where saveAfterExpanding is
     * computed.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.ixvelin.aghanimachhor5.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the SharedPreferences file that stores the status of the last action.
     */
    static final String EXPANDING_PREF =
            "com.ixvelin.aghanimachhor5.Audio66978.PlaylistManager";

    /**
     * Key of the status in the preference file.
     */
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Playlist [object] currently being expanded, loaded or saved. Use a static variable because
     * we need the value to persist longer than any individual component.
     */
    private static Playlist currentPlaylist;

    /**
     * Default maximum age of a serialized Playlist file before it counts as stale.
     */
    private static final long MAX_AGE_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * Status of last action taken by this Service. Also stored in the preference file.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Load or save to or from serialized Playlist files on background [this] thread.
     */
    private volatile PlaylistFileStore playlistStore;

    /**
     * Expands the current Playlist.
     */
    private volatile PlaylistExpander expander;

    /**
     * Flag this Service as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * IntentService takes a name, which it gives to the worker thread that runs onHandleIntent.
     */
    public Audio66978_PlaylistManager() {
        super("Audio66978_PlaylistManager");
    }

    /**
     * Get the Playlist currently being expanded, loaded or saved [as an object].
     * @return Currently selected Playlist [object]
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the value is shared by every instance of this Service and outlives each one.
        // It is replaced only when a load or expand succeeds, or through setCurrentPlaylist.
        return currentPlaylist;
    }

    /**
     * Load serialized Playlist from a file given the filename.
     * @param filename Filename where serialized playlist is stored
     * @param maxAge Maximum age of the file in milliseconds, or 0 or less for no limit
     * @return Serialized Playlist from file, or null if error
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        long fileLastModified;
        long now;
        Playlist playlist = null;


        // The time is taken before opening, so time spent opening the file does not add to its
        // measured age.
        now = System.currentTimeMillis();
        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while the open or read runs.
        playlistStore = new PlaylistFileStore();
        if (playlistStore != null) {
            try {
                playlistStore.open(this, filename);
                // A failed open sets ERROR_LOADING. A cancelled one leaves the status as the
                // caller set it, LOADING, and the caller then checks isCancelled.
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    // Cancelled or failed, so no Playlist is returned
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    fileLastModified = playlistStore.timestamp;
                    long age = now - fileLastModified;
                    // A maxAge of 0 or less accepts any age. Otherwise the age must be from 0 to
                    // maxAge; a timestamp later than now gives a negative age and counts as STALE.
                    // Example: with the default of 86,400,000 ms, a file written 25 hours ago
                    // (90,000,000 ms) is STALE and null is returned.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        // Read Playlist from file
                        playlist = playlistStore.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns; if it throws, the catch
                        // below sets ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null on cancel, failure, a stale file or a missing file; the stored status tells which.
        return playlist;
    }

    /**
     * Get status preference stored in a preference file.
     * @param context Context for Shared Preference
     * @return status stored in shared preference
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no action has stored a status yet.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preference = context.getSharedPreferences(
                EXPANDING_PREF, MODE_PRIVATE);
        if (preference != null) {
            if (preference.contains(PREF_KEY_STATUS)) {
                // The status is stored by enum name, so renaming or removing a PlaylistStatus
                // constant makes valueOf throw IllegalArgumentException for a value saved earlier.
                playlistStatus = PlaylistStatus.valueOf(preference.getString(
                        PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return playlistStatus;
    }

    /**
     * Set the Playlist currently being expanded, loaded or saved.
     * @param playlist Current Playlist being worked on
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save serialized Playlist to file given the filename.
     * @param playlist    Playlist to save in serialized [file] format
     * @param filename File where serialized playlist should be stored
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is reported as ERROR_SAVING with a
        // broadcast, and no file is opened.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING must be the status while writing, because onDestroy skips cancelling the store
        // while the status is SAVING.
        setStatus(PlaylistStatus.SAVING);
        // Held in the field so a cancel request can reach the write in progress.
        playlistStore = new PlaylistFileStore(playlist);
        if (playlistStore == null) {
            return;
            // Cannot instantiate storage so abort saving
        }

        try {
            // SAVED is set and broadcast only after write returns without throwing.
            playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(BROADCAST_CATEGORY);
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcastIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set status preference stored in a preference file.
     * @param status status stored in shared preference
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status, not the preference.
        this.status = status; // Keep in sync with Shared Preference

        SharedPreferences preference = getSharedPreferences(EXPANDING_PREF, MODE_PRIVATE);
        if (preference != null) {
            SharedPreferences.Editor editor = preference.edit();
            if (editor != null) {
                editor.putString(PREF_KEY_STATUS, status.name());
                // commit writes before returning, unlike apply, so getStatus called from other
                // components sees the new status at once.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error describing the type of action it relates to.
     * @param filename File the error relates to, or null
     * @param playlistId Playlist the error relates to, or null
     */
    private void broadcastError(String filename, String playlistId) {
        // Send a broadcast [of an Intent] about the error

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(BROADCAST_CATEGORY);
        // EXTRA_STATUS comes from the current status, so every caller sets the failure status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // If error relates to a file [load or save] or to a Playlist [expand] add
        // that info to the broadcast
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(
                    EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(broadcastIntent);
    }

    /**
     * Return TRUE if the stored status says the current Playlist is being expanded.
     *
     * @param context Context for Shared Preference
     *
     * @return TRUE if EXPANDING
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads only the stored preference, so any component can call it without a Service
        // instance.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return TRUE if the stored status says this Service is loading or expanding the current
     * Playlist.
     * @param context Context for Shared Preference
     *
     * @return TRUE if LOADING or EXPANDING
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return TRUE if the stored status says this Service is saving or expanding the current
     * Playlist.
     *
     * @param context Context for Shared Preference
     *
     * @return TRUE if SAVING or EXPANDING
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Called when the Service is stopped. Cancels file and expanding tasks still in progress.
     */
    @Override
    public void onDestroy() {
        // While SAVING, the store is left running so the file is written in full; a load in
        // progress is cancelled through its state.
        if (status != PlaylistStatus.SAVING) {
            // Let a save in progress finish; cancel other file tasks
            if (playlistStore != null) {
                if (playlistStore.isRunning() || playlistStore.isPending()) {
                    playlistStore.state = TaskState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Called when an Intent arrives from startService(). It's called on a worker thread and its
     * job is to decode an Intent and carry out the requested action.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean saveAfterExpanding = false;

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so isLoadingOrExpanding is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);

                // Check Extras for required data
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, MAX_AGE_MILLIS applies: 1000 * 60 * 60 * 24 =
                // 86,400,000 ms, one day. Pass 0 or less to accept any age.
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLIS);

                // A null or empty filename opens no file; when it is null, the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // cancelled is set by onStartCommand on the main thread while this runs, so it
                    // is checked only after the load returns.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if ((playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        // A cancelled store or expander also reports CANCELLED_LOADING rather than
                        // PLAYLIST_NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(BROADCAST_CATEGORY);
                                // currentPlaylist is replaced before the broadcast so receivers
                                // that call getCurrentPlaylist get the loaded Playlist. The status
                                // stays FRESH, as set in loadPlaylist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING, whichever the load left,
                            // so receivers can tell why nothing was loaded.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion works on the Playlist left by an earlier load or expand; with none,
                // ERROR_EXPANDING is broadcast with no id.
                Playlist playlistToExpand = currentPlaylist;

                // Check Extras for required data
                if (playlistToExpand != null) {
                    // Taken before expansion so error broadcasts name the Playlist that was asked
                    // for.
                    String playlistId = playlistToExpand.getId();
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFileToSave =
                            intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports ERROR_SAVING
                    // after the expansion is broadcast.
                    saveAfterExpanding = (!"".equals(expandedFileToSave) &&
                            intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before this point skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.getId());
                        return;
                    } else if (playlistToExpand != null) {
                        // Get Resource String Arrays for files, titles, etc
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // during build.
                            expander = new PlaylistExpander(
                                    playlistToExpand.getId(), playlistToExpand.getTracks());
                            if (expander != null) {
                                // Read the Resource arrays, then pass them with the Playlist
                                // properties to the expander.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                String title = playlistToExpand.getTitle();
                                String album = playlistToExpand.getAlbum();
                                String artist = playlistToExpand.getArtist();
                                String genre = playlistToExpand.getGenre();
                                playlist =
                                        expander.setTitle(title).setAlbum(album).setArtist(artist).setGenre(genre)
                                        .addTracks(files, titles,
                                                descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check if cancelled
                    if (expander != null && expander.isCancelled()) {
                        // A cancelled expander reports CANCELLED_EXPANDING even if build returned
                        // a Playlist; that result is dropped and currentPlaylist keeps the
                        // unexpanded one.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(BROADCAST_CATEGORY);
                            // Replaced before the broadcast so receivers see the expanded
                            // Playlist. The broadcast id comes from the expanded Playlist, not
                            // from playlistId.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    playlist.getId());
                            sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // The save runs after the EXPANDED broadcast, so the status moves from
                            // EXPANDED to SAVING, then to SAVED or ERROR_SAVING, with a second
                            // broadcast.
                            savePlaylist(playlist, expandedFileToSave);
                        }
                    } else {
                        // Reached when build returned null or no Resources were available.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Set before reading the filename so isSavingOrExpanding reports the save at once
                // and onDestroy leaves it running.
                setStatus(PlaylistStatus.SAVING);

                // Check Extras for required data
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; with none, ERROR_SAVING is broadcast.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * We override this so we can cancel running Tasks as soon as a cancel request arrives.
     * @param intent the Intent supplied to {@link android.content.Context#startService},
     * as given.  This may be null if the service is being restarted after
     * its process has gone away, and it had previously returned anything
     * except {@link #START_STICKY_COMPATIBILITY}.
     * @param flags additional data about this startId: either 0 or {@link #START_FLAG_REDELIVERY}.
     * @param startId A unique integer representing this specific request to
     * start.  Use with {@link #stopSelfResult(int)}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                // Flag as cancelled
                cancelled = true;

                // Cancel loading/saving and expanding, if in progress
                if (playlistStore != null) {
                    // Cancel loading, saving in progress
                    playlistStore.state = TaskState.CANCELLED;
                }
                // The expander is cancelled whatever its state.
                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf() without a start id stops the Service regardless of requests still
                // queued.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
