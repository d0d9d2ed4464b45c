/*
 * Processes playlist jobs that are started as intents and run in sequence on one worker thread.
 * LOAD reads a playlist file and rejects it if too old, EXPAND builds a new playlist from the
 * current one plus tracks from string-array resources, SAVE writes the current playlist out, and
 * CANCEL halts running work. A static field carries the playlist from one job to the next. Every
 * status change is kept in a field and in private SharedPreferences that the static helpers read,
 * and every result goes out as a broadcast. Action and preference names use this class's own
 * prefix, while extra keys use a shared one.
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

public class Audio66846_PlaylistManager extends IntentService {
    /**
     * Store for the current read or write. It is volatile because the main thread, in
     * onStartCommand and onDestroy, marks it cancelled while the worker uses it.
     */
    private volatile PlaylistFileStore storage;
    /**
     * Builder for the running EXPAND job, which can be cancelled from the main thread.
     */
    private volatile PlaylistExpander expander;
    /**
     * Raised only by a CANCEL intent in onStartCommand and read by the worker after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Most recent status. broadcastError sends its name, so every failure path calls setStatus
     * first.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist shared across jobs: LOAD and EXPAND set it only when they succeed, and EXPAND and
     * SAVE read it. Being static, it survives the service stopping after its queue drains.
     */
    private static Playlist currentPlaylist;

    public Audio66846_PlaylistManager() {
        super("Audio66846_PlaylistManager");
    }

    @SuppressWarnings("unused")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads filename into a new store and returns the playlist. It returns null on a missing,
     * unreadable, cancelled or too-old file, with the cause left in status. The time is read
     * before the file, so read duration does not count toward age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        storage = new PlaylistFileStore();
        if( storage != null ) {
            try {
                long now = System.currentTimeMillis();

                storage.readFromFile(this, filename);

                // A read that failed without throwing sets ERROR_LOADING; a cancelled one leaves
                // the status for the caller to set. Both return null.
                if( !storage.isCancelled() && !storage.hasFailed() ) {
                    long age = now - storage.timestamp;

                    // A maxAge of zero or below disables the check, and a timestamp in the future
                    // gives a negative age that is treated as stale. Example: with maxAge 86400000
                    // and a stamp 100000000 ms old, age 100000000 is greater than maxAge, giving
                    // STALE and null.
                    if( maxAge > 0 && (age < 0 || age > maxAge) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if( storage.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so its catch has to come first to
                // compile; a missing file is therefore reported as NOT_FOUND, not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Gives the status last written by setStatus, readable from any ContextWrapper, or UNKNOWN if
     * none is stored. setStatus stores enum names, so valueOf maps the text back to a constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager",
                Context.MODE_PRIVATE);
        if( prefs != null ) {
            if( prefs.contains("STATUS") ) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        status.name()));
            }
        }

        return status;
    }

    @SuppressWarnings("unused")
    static void setCurrentPlaylist(Playlist playlist) {
        Audio66846_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves playlist under filename and broadcasts PLAYLIST_SAVED with that name. A null playlist,
     * a null or empty name, or a failed write broadcasts ERROR_SAVING instead. It sets SAVING
     * itself because EXPAND calls it while the status is EXPANDED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if( playlist == null || filename == null || "".equals(filename) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            storage = new PlaylistFileStore(playlist);
            if( storage == null ) {
                return;
            }

            try {
                storage.writeToFile(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent i = new Intent();
                i.setAction("com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Sets the field and writes the enum name under STATUS. commit() is synchronous, so getStatus
     * sees the change as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager",
                Context.MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("STATUS",
                        status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts ERROR with the current status name plus the file name or playlist id when given;
     * the status is what tells receivers which failure happened.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS", status.name());
        if( filename != null ) {
            i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME", filename);
        }
        if( playlistId != null ) {
            i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID",
                    playlistId);
        }
        sendBroadcast(i);
    }

    /**
     * The three is* checks use the persisted status, so a caller needs only a ContextWrapper and
     * not the service instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A pending or running store is marked cancelled only when the status is not SAVING, so a
     * store used for writing keeps its state. A pending or running expander is always cancelled.
     */
    @Override
    public void onDestroy() {
        if( status != PlaylistStatus.SAVING ) {
            if( storage != null ) {
                if( storage.isPending() || storage.isRunning() ) {
                    storage.state = TaskState.CANCELLED;
                }
            }
        }
        if( expander != null ) {
            if( expander.isPending() || expander.isRunning() ) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only one intent is handled at a time here, on the worker thread, in the order the
        // intents were started.
        if( intent != null ) {
            String action = intent.getAction();
            if( "com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the age limit is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the flag, a cancelled store or a cancelled expander makes the result
                    // CANCELLED_LOADING, even after a successful read.
                    if( cancelled ||
                            (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if( playlist == null ){
                        Intent i = new Intent();
                        i.setAction("com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries why nothing loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    } else {
                        if( playlist != null ) {
                            Intent i = new Intent();
                            i.setAction("com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before sending, so receivers that call getCurrentPlaylist get
                            // this playlist.
                            currentPlaylist = playlist;

                            i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                }
            } else if( "com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager.action.EXPAND".equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on the playlist from a prior LOAD or EXPAND, or one given through
                // setCurrentPlaylist. With none, ERROR_EXPANDING is sent without an id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if( playlist != null ) {
                    playlistId = playlist.getId();

                    // Resource ids default to 0 when their extras are missing.
                    int filesResId = intent.getIntExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");
                    // An empty filename means no save follows. A null filename still reads the
                    // flag, and savePlaylist then broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // When a CANCEL came first, this returns with CANCELLED_EXPANDING and the
                    // playlist id, and currentPlaylist is not changed.
                    if( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if( playlist != null ) {
                        Resources resources = getResources();
                        if( resources != null ) {
                            // The expander gets the current playlist's id, title, description,
                            // image URL, creation time and tracks, then the four resource arrays;
                            // build() yields the new playlist.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());

                            if( expander != null ) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlist = expander
                                        .withDescription(playlist.getDescription())
                                        .withImageUrl(playlist.getImageUrl())
                                        .withCreatedAt(playlist.getCreatedAt())
                                        .withTracks(playlist.getTracks())
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // Cancellation is checked ahead of a null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if( expander != null && expander.isCancelled() ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if( playlist == null ) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);

                        if( playlist != null ) {
                            Intent i = new Intent();
                            i.setAction("com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced only on success; on failure or cancel the earlier playlist
                            // stays.
                            currentPlaylist = playlist;

                            i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(i);
                        }

                        // The save happens in this same job after PLAYLIST_EXPANDED is sent, so
                        // receivers see that first and then PLAYLIST_SAVED or ERROR.
                        if( saveAfterExpanding ) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if( "com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager.action.SAVE".equals( action) ) {
                // Saves whatever currentPlaylist holds; a null playlist leads to ERROR_SAVING in
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if( "com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread for every started intent, ahead of queueing. For CANCEL it raises
     * the flag, marks the store cancelled, cancels the expander and calls stopSelf();
     * onHandleIntent leaves CANCEL unhandled.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // Cancellation is handled here because onHandleIntent() runs queued on the worker thread
        if( intent != null ) {
            if( "com.ixvelin.aghanimachhor5.Audio66846.PlaylistManager.action.CANCEL".equals( intent.getAction()) ) {
                cancelled = true;
                if( storage != null ) {
                    storage.state = TaskState.CANCELLED;
                }
                if( expander != null ) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The call to super queues the intent for onHandleIntent, including CANCEL intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
