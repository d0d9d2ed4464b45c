/*
 * Runs playlist work on an IntentService worker thread, handling each queued intent in turn as one
 * of three jobs: a load from a file, an expansion of the current playlist with tracks from
 * string-array resources, or a save of it. Every outcome is reported as a broadcast. Each step
 * writes a PlaylistStatus to a field and to private shared preferences, so other components can
 * poll it through the static readStatus helpers. The playlist that load and expand produce lives
 * in a static field, which expand and save read later, so a load must come before an expand or
 * save. Cancel intents are caught in onStartCommand on the main thread, which sets a volatile flag
 * and cancels the file store and expander the worker is using.
 */
package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Async playlist file load, expand and save.
 * 
 * When the playlist is saved, a broadcast with the
 * BROADCAST_PLAYLIST_SAVED action is sent.
 */
public class Audio66929_PlaylistManager extends IntentService {
    /**
     * The extra keys carry no class number, so they are the same strings in both managers. The
     * action, broadcast and preference names below do include the number, which keeps each
     * manager's traffic and status separate.
     */
    public static final String EXTRA_FILES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS ="com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID ="com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID";
    public static final String ACTION_LOAD="com.ixvelin.aghanimachhor5.Audio66929.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND="com.ixvelin.aghanimachhor5.Audio66929.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE="com.ixvelin.aghanimachhor5.Audio66929.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL ="com.ixvelin.aghanimachhor5.Audio66929.PlaylistManager.action.CANCEL";
    
    public static final String BROADCAST_ERROR ="com.ixvelin.aghanimachhor5.Audio66929.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.ixvelin.aghanimachhor5.Audio66929.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvelin.aghanimachhor5.Audio66929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvelin.aghanimachhor5.Audio66929.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.ixvelin.aghanimachhor5.Audio66929.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Preference file that holds the last status under STATUS_KEY. It outlives the service, so
     * readStatus returns the last value written by any run.
     */
    private static final String PREFS_NAME = "com.ixvelin.aghanimachhor5.Audio66929.PlaylistManager"; 
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24*60*60*1000 = 86,400,000 ms, well inside int range; this is the default maximum cache age
     * when a load intent gives none.
     */
    private static final long MILLISECS_IN_DAY = 24*60*60*1000;
    /**
     * Volatile because the worker thread writes these fields while onDestroy and onStartCommand
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFileStore cache;
    private volatile PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Shared by every instance in the process; it is set after a successful load or expand, and
     * read by expand and save.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public Audio66929_PlaylistManager() {
        super("Audio66929_PlaylistManager");
    }
    
    /**
     * Load a playlist from a file.
     * @param sourceFileName playlist source file name.
     * @param cacheMaxAgeMillis the maximum age of the cached file in millisecs.
     * Older files will result in the status PlaylistStatus.STALE and the
     * playlist result being null.
     * @return the loaded playlist or null if the load did not succeed.
     */
    private Playlist loadPlaylist(
            String sourceFileName,
            long cacheMaxAgeMillis) {
        Playlist retval = null;
        cache = new PlaylistFileStore();
        
        if (cache != null) {
            try {
                long now =  System.currentTimeMillis();
                long cacheAgeMillis;
                cache.read(this, sourceFileName);
                // A read that reports failure sets ERROR_LOADING; one that reports cancelled
                // sets no status, for the caller to set. Either way null is returned.
                if (!cache.isCancelled() && !cache.isFailed()) {
                    // The age is the time taken before the read minus the timestamp the read
                    // stored in the file store.
                    cacheAgeMillis = now - cache.timestamp;
                    // A limit of zero or less accepts any age. With the default 86,400,000 and a
                    // file written an hour ago, the age is 3,600,000, so the playlist is built and
                    // the status is FRESH. A file 25 hours old gives STALE and null, and so does
                    // one stamped in the future, whose age is negative.
                    if (cacheMaxAgeMillis <=0 ||
                           (cacheAgeMillis >= 0 &&
                            cacheAgeMillis <= cacheMaxAgeMillis)) {
                        retval = cache.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }  
                } else if (cache.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is told apart from other read errors, so the not-loaded broadcast
                // can carry NOT_FOUND instead of ERROR_LOADING.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return retval;
    }
    
    /**
     * Save a playlist.
     * Sends a broadcast intent for the action BROADCAST_PLAYLIST_SAVED
     * on success, or an error broadcast otherwise.
     * @param fileName save file name.
     */
    private void savePlaylist(Playlist playlist,
                                 String fileName) { 
        // A null playlist, or a null or empty name, skips straight to ERROR_SAVING and an error
        // broadcast carrying the name given.
        if (playlist != null &&
            fileName != null &&
            !"".equals(fileName)) {
            // SAVING is set here as well as by the save action, so a save chained after an
            // expansion also shows SAVING, and onDestroy then leaves the file store running.
            setStatus(PlaylistStatus.SAVING);
            
            cache = new PlaylistFileStore(playlist);
            if (cache == null) {
                return;
            }
            try { 
                // On success the early return skips the error lines below; an IOException from the
                // write falls through to them instead.
                cache.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The error status is set before broadcastError, which copies the current status into the
        // intent.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    /**
     * The field is set first and then persisted. Because commit writes before returning, a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(STATUS_KEY, status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. A stored string must be a PlaylistStatus
     * constant name, since valueOf throws IllegalArgumentException for any other.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                                                                   PREFS_NAME,
                                                                   MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            retval = PlaylistStatus.valueOf(prefs.getString(  STATUS_KEY,
                                                              PlaylistStatus.UNKNOWN.name() 
                                                              ));
        }
        return retval;
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent bIntent = new Intent();
        bIntent.setAction(BROADCAST_ERROR);
        bIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the error status before calling; the file name
        // and playlist id are added only when they are not null.
        bIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bIntent.putExtra(EXTRA_FILENAME , filename);
        }
        if (playlistId != null) {
            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(bIntent);            
        
    }
    
    /**
     * These query the persisted status, so any component with a context can call them without a
     * reference to the running service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // While a save is in progress the file store is left alone so the write can finish;
        // otherwise a pending or running store is marked cancelled. The expander is cancelled in
        // either case if it is pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (cache != null && (cache.isPending() || cache.isRunning())) {
                cache.state = TaskState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: sets LOADING, reads the file, then sends a loaded, not-loaded or error
            // broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; a caller can pass zero or less to accept
                // a cache of any age.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MILLISECS_IN_DAY); 
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result, and a playlist already read is dropped.
                    // Any of three sources gives CANCELLED_LOADING: the flag from onStartCommand,
                    // a cancelled file store, or a cancelled expander left from an earlier expand.
                    if (cancelled ||
                            (cache != null && cache.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent bIntent = new Intent();
                                bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so a receiver calling getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(playlist);
                                bIntent.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(bIntent);            
                            }
                        } else {
                            // The status carried here is whatever loadPlaylist left: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            bIntent.putExtra(EXTRA_STATUS, status.name());
                            bIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(bIntent);            
                        }
                    }
                } else {
                    // A null or empty file name never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expand path: it needs a playlist from an earlier load or expand; with none it
                // ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio66929_PlaylistManager.
                                                  getCurrentPlaylist();  
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.getId();
                    // Resource ids of the four string arrays that supply the new tracks; each
                    // defaults to 0 when its extra is absent.
                    int filePathsResId = 
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionResId = 
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeResId = 
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filenameAfterExpand = intent.
                            getStringExtra(
                                    EXTRA_FILENAME);
                    // Saving after expansion needs the boolean extra set to true and a file name
                    // other than empty. The same EXTRA_FILENAME key names the save target.
                    boolean saveAfterExpand = !"".equals(filenameAfterExpand);
                    saveAfterExpand = saveAfterExpand && intent.
                            getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, 
                                    false);
                    // A cancel that arrived before this point ends the expansion at once with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else {
                        if (playlist != null) {
                            Resources r = getResources();
                            if (r != null) {
                                // Builds a new playlist with the same id and name. It keeps the
                                // old tracks, creation time, position and shuffle flag, then
                                // appends the tracks read from the four arrays.
                                expander = new PlaylistExpander(playlist.getId(),
                                                                playlist.getName());
                                if (expander != null) {
                                    String[] filePaths = r.
                                            getStringArray(filePathsResId);
                                    String[] titles = r.
                                            getStringArray(titleResId);
                                    String[] descriptions = r.
                                            getStringArray(descriptionResId);
                                    String[] trackTypes = r.
                                            getStringArray(typeResId);
                                    playlist = expander.
                                            setTracks(playlist.getTracks()).
                                            setCreationTime(playlist.getCreationTime()).
                                            setPosition(playlist.getPosition()).
                                            setShuffled(playlist.isShuffled()).
                                            addTracks(filePaths, titles, descriptions, trackTypes).
                                            build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // This is checked before success, so an expander cancelled during build
                    // reports CANCELLED_EXPANDING even if build returned a playlist, and the
                    // current playlist stays unchanged.
                    if (expander != null && expander.isCancelled()) {
                            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // EXPANDED is broadcast first. An optional save then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                        this.setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent bIntent = new Intent();
                            bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            bIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.getId());
                            sendBroadcast(bIntent);            
                        }
                        if (saveAfterExpand) {
                            //save will set the new status
                            this.savePlaylist(playlist, filenameAfterExpand);
                        }
                    } else {
                        // Reached when the resources or the expander yield no playlist; the id
                        // recorded before expansion goes into the error broadcast.
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist the static field holds; savePlaylist reports an error if
                // there is none.
                setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(getCurrentPlaylist(),
                                  intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it. A cancel
     * therefore reaches the work in progress instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears the flag, so it also applies to any later load or
                // expand this instance handles.
                this.cancelled = true;
                if (cache != null) {
                    cache.state = TaskState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, after which onDestroy runs its own cancellation checks. The
                // cancel intent still goes to super, and if onHandleIntent receives it, that
                // method does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Package-level setter for the shared playlist; this class calls it after a successful load or
     * expand, just before the matching broadcast.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio66929_PlaylistManager.currentPlaylist = currentPlaylist;
    }
}
