package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService to handle expansion and loading of custom playlists.
 *
 * Background processing capability allows for:
 *
 * 1. Asynchronous I/O and expansion tasks;
 *
 * 2. Holding "loaded" (persisted) and "expanded" (in-memory) versions of playlist available to
 *    other components via the static <code>getCurrentPlaylist()</code> accessor.
 *
 * 3. Retaining state despite changes in GUI component visibility and orientation.
 *
 */
public class Audio66822_PlaylistManager extends IntentService {
    // Intent actions supported by PlaylistManager
    protected static final String ACTION_CANCEL = "com.ixvelin.aghanimachhor5.Audio66822.PlaylistManager.action.CANCEL";
    protected static final String ACTION_LOAD = "com.ixvelin.aghanimachhor5.Audio66822.PlaylistManager.action.LOAD";
    protected static final String ACTION_EXPAND = "com.ixvelin.aghanimachhor5.Audio66822.PlaylistManager.action.EXPAND";
    protected static final String ACTION_SAVE = "com.ixvelin.aghanimachhor5.Audio66822.PlaylistManager.action.SAVE";

    // Broadcasts sent by PlaylistManager
    protected static final String BROADCAST_ERROR = "com.ixvelin.aghanimachhor5.Audio66822.PlaylistManager.broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvelin.aghanimachhor5.Audio66822.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_LOADED = "com.ixvelin.aghanimachhor5.Audio66822.PlaylistManager.broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvelin.aghanimachhor5.Audio66822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = "com.ixvelin.aghanimachhor5.Audio66822.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Common extras supported by PlaylistManager
    protected static final String EXTRA_FILENAME = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS";

    // Expansion extras supported by PlaylistManager
    // Res extras are a simple way to refer to the different types of resources a playlist requires
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_FILES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Preferences used in the service to retain state between invocations
    private static final String PREFERENCES_NAME = "com.ixvelin.aghanimachhor5.Audio66822.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // The default maximum age of a cached playlist (one day)
    private static final long DEFAULT_TIMEOUT = 86400000L;

    // Used to indicate a user-requested cancellation across threads
    private volatile boolean cancelled = false;

    // The cache we *may* use to load/store the playlist using files on the device's filesystem
    private volatile PlaylistFileStore cache;

    // The last PlaylistExpander we used, if any--retained so we can cancel it if requested
    private volatile PlaylistExpander expander;

    // The playlist currently held in memory, shared with other components
    private static Playlist currentPlaylist;

    // The last recorded status value
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A no-argument constructor to conform to Android requirements.
     */
    public Audio66822_PlaylistManager() {
        // IntentService uses this name for its single worker thread, so intents are handled one at
        // a time, in the order they arrive.
        super("Audio66822_PlaylistManager");
    }

    /**
     * Static, so every component sees the same playlist, whether it was set by LOAD, by EXPAND or
     * by setCurrentPlaylist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Load a playlist from the cache if it is newer than a certain age. A maxAgeMillisecs of 0 or less
     * indicates the cached playlist should be loaded regardless of its age. A negative cached age
     * counts as stale.
     *
     * @param filename        the name of the cached playlist file
     * @param maxAgeMillisecs the maximum accepted age of the cached playlist
     * @return the loaded playlist, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field rather than a local so that onStartCommand and onDestroy can reach
        // the running load and mark it cancelled.
        cache = new PlaylistFileStore();
        if (cache != null) {
            try {
                // Time is taken before loading, so time spent reading the file does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();

                // FileNotFoundException must stay caught before IOException because it is a
                // subclass; it maps to NOT_FOUND rather than ERROR_LOADING.
                cache.load(this, filename);
                // A failed load sets ERROR_LOADING; a cancelled one sets no status here, and the
                // caller reports it. Either way null is returned.
                if (!cache.isCancelled() && !cache.hasFailed()) {
                    long cachedPlaylistAge = now - cache.timestamp;
                    // With the one-day default of 86400000 ms, a file stamped exactly 86400000 ms
                    // before now is still FRESH, and one stamped a millisecond earlier is STALE. A
                    // timestamp in the future gives a negative age, which is STALE unless
                    // maxAgeMillisecs is 0 or less.
                    if ((maxAgeMillisecs <= 0) ||
                            ((cachedPlaylistAge >= 0) && (cachedPlaylistAge <= maxAgeMillisecs))) {
                        playlist = cache.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if (cache.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Any ContextWrapper opens the same preferences file, so an activity can read the status
        // this service last wrote. The stored string must be a PlaylistStatus constant name or
        // valueOf throws IllegalArgumentException.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save a playlist to the cache file and broadcast the result.
     *
     * @param playlist the playlist to save
     * @param filename the name of the cache file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name ends in ERROR_SAVING. A null name is then left
        // out of the error broadcast.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced so onDestroy can see this save; onDestroy leaves the store
            // alone while status is SAVING.
            cache = new PlaylistFileStore(playlist);
            if (cache != null)
                try {
                    cache.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
        }
    }

    /**
     * Update in-memory flags indicating status and persist variables such as status to SharedPreferences
     * so they are available across Activity states and Service invocations
     *
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        // Status must be set before broadcastError, which copies the current status into
        // EXTRA_STATUS.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so the new status is in the preferences file before
                // the broadcast that follows, and readers calling readStatus see it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * Ascertains whether Playlist expansion is underway using shared preferences. Does not depend
     * on a PlaylistManager instance
     *
     * @param contextWrapper A subclass of ContextWrapper from which preferences can be accessed
     * @return A boolean indicating whether an expansion is underway
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The status is persisted until the next setStatus, so this reflects the last value
        // written, even after the service has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Evaluates loading status using shared preferences. Does not depend on a PlaylistManager instance.
     *
     * @param contextWrapper A subclass of ContextWrapper from which preferences can be accessed
     * @return A boolean indicating whether loading or expansion are underway
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Evaluates saving status using shared preferences. Does not depend on a PlaylistManager instance.
     *
     * @param contextWrapper A subclass of ContextWrapper from which preferences can be accessed
     * @return A boolean indicating whether saving or expansion are underway
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed, so the file can
        // finish writing; a load or expansion is.
        if ((status != PlaylistStatus.SAVING) && (cache != null) && (cache.isPending() || cache.isRunning()))
            cache.state = TaskState.CANCELLED;
        if ((expander != null) && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (Audio66822_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Written first so the static is*() checks report the work before the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(Audio66822_PlaylistManager.EXTRA_FILENAME);
                // Falls back to the default maximum age if the caller gives none
                long maxAgeMillisecs = intent.getLongExtra(Audio66822_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Audio66822_PlaylistManager.DEFAULT_TIMEOUT);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // CANCEL is handled on the main thread in onStartCommand while this runs on
                    // the worker thread. The volatile flags are read here, after the load, so a
                    // cancel that arrived during loading wins over its result.
                    if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Make the file load result available
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio66822_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static playlist is set before the broadcast, so receivers
                            // calling getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;

                            broadcast.putExtra(Audio66822_PlaylistManager.EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else { // Loading failed
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio66822_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason for the failure: NOT_FOUND, STALE or ERROR_LOADING.
                        broadcast.putExtra(Audio66822_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio66822_PlaylistManager.EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (Audio66822_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever playlist is already in memory, from an earlier LOAD
                // or from setCurrentPlaylist.
                Playlist playlistToExpand = Audio66822_PlaylistManager.currentPlaylist;
                String playlistId = null;

                Playlist playlist = null;
                boolean saveAfterExpanding = false;
                String filename = null;

                // Expansion needs a playlist in memory
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.getId();

                    // All four resource extras are needed. They default to 0, which is not a valid
                    // resource id, so getStringArray throws Resources.NotFoundException for any
                    // that are missing.
                    int filesResId = intent.getIntExtra(Audio66822_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(Audio66822_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(Audio66822_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(Audio66822_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

                    // The invoking activity may instruct the service to save the expanded Playlist after
                    // expansion by specifying a filename
                    filename = intent.getStringExtra(Audio66822_PlaylistManager.EXTRA_FILENAME);
                    // A null filename is not equal to "", so only the boolean decides here;
                    // savePlaylist then reports ERROR_SAVING for the null name.
                    saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(Audio66822_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // Kept in a field so CANCEL and onDestroy can stop this expansion.
                            expander = new PlaylistExpander(playlistToExpand.getId(), playlistToExpand.getName());

                            if (expander != null) {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);

                                playlist = expander.withTracks(playlistToExpand.getTracks()).withCategory(playlistToExpand.getCategory()).withDescription(playlistToExpand.getDescription()).
                                        withAttributes(playlistToExpand.getAttributes()).withResources(files, titles, descriptions, trackTypes).expand();

                            }
                        }
                    }

                    // A cancel during expansion takes precedence over any playlist it returned.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            // Make the expanded playlist available
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio66822_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The in-memory playlist is replaced by the expanded one before the
                            // broadcast, so a later SAVE writes the expanded version.
                            Audio66822_PlaylistManager.currentPlaylist = playlist;

                            broadcast.putExtra(Audio66822_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(broadcast);
                        }

                        // Saving runs after the EXPANDED broadcast, so status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else { // Expanding failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no playlist in memory, the error broadcast carries neither a filename
                    // nor a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Audio66822_PlaylistManager.ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // SAVE writes whatever playlist is currently held; it does not load or expand
                // anything first.
                Playlist playlistToSave = Audio66822_PlaylistManager.currentPlaylist;
                String filename = intent.getStringExtra(Audio66822_PlaylistManager.EXTRA_FILENAME);

                savePlaylist(playlistToSave, filename);
            } else if (Audio66822_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the intent being handled. The flag is not reset, so later
        // intents handled by this instance also see it as set.
        if (intent != null && Audio66822_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (cache != null)
                cache.state = TaskState.CANCELLED;
            if (expander != null)
                expander.cancel();

            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; when it reaches onHandleIntent, nothing
        // is done with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
