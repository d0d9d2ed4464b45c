/*
 * Runs playlist jobs that arrive as intents, one at a time on a worker thread. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the in-memory playlist with extra tracks from
 * string-array resources, SAVE writes that playlist to a file, and CANCEL stops the work in
 * progress. The playlist is kept in a static field so one job can hand it to the next, for example
 * LOAD, then EXPAND, then SAVE. Each step records its status in a field and in private
 * SharedPreferences, where the static helpers poll it, and each outcome is announced by a
 * broadcast whose action names the result.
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

public class Audio66841_PlaylistManager extends IntentService {
    /**
     * Store for the current read or write. It is volatile because onStartCommand and onDestroy run
     * on the main thread and mark it cancelled while the worker thread is using it.
     */
    private volatile PlaylistFileStore storage;
    /**
     * Builder for the current EXPAND job, which the main thread can also cancel.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand; the worker checks it after a load and before
     * an expansion.
     */
    private volatile boolean cancelled;
    /**
     * Last status set. broadcastError copies its name into the ERROR broadcast, so setStatus has
     * to run before each broadcastError call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist passed between jobs: LOAD and EXPAND replace it only on success, and EXPAND and
     * SAVE read it. It is static, so it outlives this IntentService instance, which stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    public Audio66841_PlaylistManager() {
        super("Audio66841_PlaylistManager");
    }

    @SuppressWarnings("unused")
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads filename into a new store and returns the playlist. It returns null when the file is
     * missing, unreadable, cancelled or older than maxAge, and leaves the reason in status. Age is
     * measured from the clock reading taken before the read, so a slow read does not add to it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        storage = new PlaylistFileStore();
        if( storage != null ) {
            try {
                long now = System.currentTimeMillis();

                storage.readFromFile(this, filename);

                // A read that failed without throwing gives ERROR_LOADING. A cancelled read sets
                // no status here, for the caller to report. Either way null is returned.
                if( !storage.isCancelled() && !storage.hasFailed() ) {
                    long age = now - storage.timestamp;

                    // A maxAge of zero or less turns the age check off, and a timestamp later than
                    // now gives a negative age that counts as stale. Example: with maxAge 86400000
                    // and a file stamped 90000000 ms before now, age is 90000000, which exceeds
                    // maxAge, so the result is STALE and null.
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
                // This catch precedes the IOException one because FileNotFoundException is its
                // subclass; Java rejects the reverse order as unreachable, and a missing file is
                // reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the status last persisted by setStatus, so any component with a ContextWrapper can
     * follow progress; it gives UNKNOWN when nothing is stored yet. The stored text is an enum
     * name written by setStatus, which valueOf turns back into the constant.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager",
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
        Audio66841_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Writes playlist to filename and broadcasts PLAYLIST_SAVED with the file name. A null
     * playlist, a null or empty name, or an IOException gives ERROR_SAVING instead. It sets SAVING
     * itself because the EXPAND path arrives here with status EXPANDED.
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
                i.setAction("com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
     * Updates the field and persists the enum name under STATUS. commit() writes synchronously on
     * the worker thread, so a getStatus call made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences("com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager",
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
     * Sends the ERROR broadcast with the current status name and with whichever of filename and
     * playlistId is non-null; receivers tell failures apart by that status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction("com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager.broadcast.ERROR");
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
     * This check and the two below it read the persisted status, not the field, so callers need
     * only a ContextWrapper and no reference to the running service.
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
     * Marks a pending or running store cancelled unless the status is SAVING, so a store used for
     * writing keeps its state. A pending or running expander is cancelled in either case.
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
        // Intents reach this method one at a time on the worker thread, in the order they were
        // started.
        if( intent != null ) {
            String action = intent.getAction();
            if( "com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 86400000 ms, which is 24 hours.
                long maxAge = intent.getLongExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                if( filename == null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // The cancel flag, a cancelled store or a cancelled expander each turn the
                    // outcome into CANCELLED_LOADING, even if a playlist was read.
                    if( cancelled ||
                            (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled()) )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if( playlist == null ){
                        Intent i = new Intent();
                        i.setAction("com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(i);
                    } else {
                        if( playlist != null ) {
                            Intent i = new Intent();
                            i.setAction("com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;

                            i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }
                    }
                }
            } else if( "com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager.action.EXPAND".equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expands the playlist left by an earlier LOAD or EXPAND, or set through
                // setCurrentPlaylist. If there is none, ERROR_EXPANDING is broadcast without an
                // id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if( playlist != null ) {
                    playlistId = playlist.getId();

                    // Each resource id falls back to 0 when its extra is absent.
                    int filesResId = intent.getIntExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename still reads the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // A CANCEL seen before building returns at once with CANCELLED_EXPANDING and
                    // the playlist id, and currentPlaylist is left as it was.
                    if( cancelled ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        playlist = null;
                        return;
                    } else if( playlist != null ) {
                        Resources resources = getResources();
                        if( resources != null ) {
                            // Seeds the expander with the current playlist's id, title,
                            // description, image URL, creation time and tracks, then passes it the
                            // four resource arrays; build() returns the new playlist.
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

                    // Cancellation is tested before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING and not ERROR_EXPANDING.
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
                            i.setAction("com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replaced only on success, so a failed or cancelled expansion leaves
                            // the previous playlist in place.
                            currentPlaylist = playlist;

                            i.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
                            sendBroadcast(i);
                        }

                        // Saving runs in the same job after PLAYLIST_EXPANDED is sent, so
                        // receivers get that broadcast first and then PLAYLIST_SAVED or ERROR.
                        if( saveAfterExpanding ) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if( "com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager.action.SAVE".equals( action) ) {
                // SAVE writes whatever currentPlaylist holds; if it holds nothing, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
            } else if( "com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread for each started intent, before the intent is queued. A CANCEL sets
     * the flag, marks the active store cancelled, cancels the expander and calls stopSelf();
     * onHandleIntent does nothing for CANCEL.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {

        // Cancellation is handled here because onHandleIntent() runs queued on the worker thread
        if( intent != null ) {
            if( "com.ixvelin.aghanimachhor5.Audio66841.PlaylistManager.action.CANCEL".equals( intent.getAction()) ) {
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
        // The call to super queues the intent for onHandleIntent, and this includes CANCEL
        // intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
