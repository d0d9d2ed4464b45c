/*
 * An Android service that fronts a cache of downloaded audio files. It forwards the CacheStore
 * queries and updates to an inner store (cache) and returns neutral defaults when that store is
 * null. Downloads, cache saves and cache loads are handed to the FileDownloader, AudioCacheSaver
 * and AudioCacheLoader services through startService intents. Their results come back as
 * broadcasts to three nested receivers registered in onCreate, which update statuses and
 * re-broadcast under AudioCache action names. The fields savingFile, loadingFile, pendingSaveFile
 * and pendingLoadFile track the save and load in flight and chain a save before a deferred load.
 * onDestroy unregisters the receivers and starts a final save before dropping the store.
 */
package com.ixvelin.aghanimachhor5;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {
    /**
     * Starts as a fresh AudioCacheMap. The loader receiver replaces it with the loaded map, and
     * onDestroy sets it to null, which is why every delegating method checks for null.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Name of the file the current cache was loaded from, set by the loader receiver on LOADED.
     * requestLoad and onDestroy use it as the save target, and empty means there is nothing to
     * save back.
     */
    String pendingSaveFile = "";
    /**
     * A load deferred until the running save ends. The saver receiver starts it on SAVED,
     * CANCELLED or ERROR alike.
     */
    String pendingLoadFile = "";
    boolean saving;
    /**
     * The saver receiver acts only on a result whose FILENAME equals this value, and saveCache
     * skips a second request for the same name while it is set.
     */
    String savingFile;
    boolean loading;
    /**
     * The loader receiver acts only on a result whose FILENAME equals this value, and loadCache
     * skips a second request for the same name while it is set.
     */
    String loadingFile;
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set by setListener and kept on the service. The store's own listener is set separately in
     * onCreate and by the loader receiver.
     */
    CacheListener listener;

    /**
     * Each CacheStore method below forwards to cache. When cache is null, as after onDestroy,
     * getters return false, an empty string, DownloadStatus.NONE or CacheItem.empty(), and setters
     * do nothing.
     */
    @Override
    public final boolean isKnown(String filename) {
        boolean result = false;
        if (this.cache != null) {
            result = this.cache.isKnown(filename);
        }
        return result;
    }

    @Override
    public final boolean isCached(String filename) {
        boolean result = false;
        if (this.cache != null) {
            result = this.cache.isCached(filename);
        }
        return result;
    }

    @Override
    public final String getPath(String filename) {
        String path = "";
        if (this.cache != null) {
            path = this.cache.getPath(filename);
        }
        return path;
    }

    @Override
    public final String getUri(String filename) {
        String uri = "";
        if (this.cache != null) {
            uri = this.cache.getUri(filename);
        }
        return uri;
    }

    @Override
    public final DownloadStatus getStatus(String filename) {
        DownloadStatus downloadStatus = DownloadStatus.NONE;
        if (this.cache != null) {
            downloadStatus = this.cache.getStatus(filename);
        }
        return downloadStatus;
    }

    @Override
    public final String getCacheDirectory() {
        String directory = "";
        if (this.cache != null) {
            directory = this.cache.getCacheDirectory();
        }
        return directory;
    }

    @Override
    public final CacheItem getItem(String filename) {
        CacheItem item = CacheItem.empty();
        if (this.cache != null) {
            item = this.cache.getItem(filename);
        }
        return item;
    }

    /**
     * Unlike the other CacheStore methods, this one does not forward to cache.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String uriFilename, int percentDownloaded) {
        if (this.cache != null) {
            this.cache.setProgress(uriFilename, percentDownloaded);
        }
    }

    @Override
    public final void setProgressStatus(String uriFilename, int percentDownloaded, DownloadStatus progressStatus) {
        if (this.cache != null) {
            this.cache.setProgressStatus(uriFilename, percentDownloaded, progressStatus);
        }
    }

    @Override
    public final void setPath(String uriFilename, String path) {
        if (this.cache != null) {
            this.cache.setPath(uriFilename, path);
        }
    }

    @Override
    public final String createPath(String filename) {
        String path = "";
        if (this.cache != null) {
            path = this.cache.createPath(filename);
        }
        return path;
    }

    @Override
    public final void setDownloaded(String uriFilename, boolean value) {
        if (this.cache != null) {
            this.cache.setDownloaded(uriFilename, value);
        }
    }

    @Override
    public final void setStatus(String uriFilename, DownloadStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(uriFilename, status);
        }
    }

    /**
     * Every broadcast helper adds the DEFAULT category. A receiver's IntentFilter must list that
     * category for the intent to match, as the filters in onCreate do for their own actions.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixvelin.aghanimachhor5.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as the other error helpers, with an empty FILE extra and no
     * message, for failures not tied to one file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixvelin.aghanimachhor5.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.ixvelin.aghanimachhor5.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.FILE", file);
        sendBroadcast(intent);
    }

    /**
     * The status is sent as the enum's name, so a receiver can turn it back into a DownloadStatus
     * with valueOf.
     */
    final void broadcastStatusChange(String file, DownloadStatus downloadStatus) {
        Intent intent = new Intent();
        intent.setAction("com.ixvelin.aghanimachhor5.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.STATUS", downloadStatus.name());
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixvelin.aghanimachhor5.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI", uri);
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    /**
     * AUTOPLAY carries the flag from the downloadFile request, which returns through the
     * downloader's DOWNLOADED broadcast.
     */
    final void broadcastDownloaded(String uri, String path, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.ixvelin.aghanimachhor5.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI", uri);
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.TO_PATH", path);
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixvelin.aghanimachhor5.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI", uri);
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.TO_PATH", path);
        sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixvelin.aghanimachhor5.AudioCache.broadcast.SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixvelin.aghanimachhor5.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixvelin.aghanimachhor5.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.ixvelin.aghanimachhor5.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Skips an empty name, a null store, or a file already being loaded. A different name starts
     * another load and overwrites loadingFile, so only that newer file's result will match in the
     * loader receiver.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixvelin.aghanimachhor5.extra.FILENAME", filename);
            this.loading = true;
            this.loadingFile = filename;
            startService(intent);
            // Clearing the deferred load here stops the saver receiver from starting the same load
            // again when the save ends.
            if (filename.equals(this.pendingLoadFile)) {
                this.pendingLoadFile = "";
            }
        }
    }

    // A different cache file is saved first; the requested one is loaded once the save finishes.
    public final void requestLoad(String filename) {
        // Example: after loading "a.dat", pendingSaveFile is "a.dat". Then requestLoad("b.dat")
        // stores "b.dat" as pendingLoadFile and saves a.dat, and the saver receiver calls
        // loadCache("b.dat") once that save reports back. With nothing to save, the load starts at
        // once.
        if (filename != null && filename.length() > 0) {
            if (this.pendingSaveFile == null || this.pendingSaveFile.length() == 0) {
                loadCache(filename);
            } else if (filename.equals(this.pendingSaveFile)) {
                this.pendingLoadFile = "";
            } else {
                this.pendingLoadFile = filename;
                saveCache(this.pendingSaveFile);
            }
        }
    }

    /**
     * Returns false for a null store, an empty URI, or no network. True means a download was
     * queued or an ALREADY_IN_CACHE broadcast was sent, not that the file arrived.
     */
    public final boolean downloadFile(String uri, boolean force, boolean autoPlay) {
        boolean result = true;
        if (this.cache == null || uri == null || uri.length() <= 0) {
            result = false;
        } else if (force || !this.cache.isCached(uri)) {
            if (NetworkUtil.isAvailable()) {
                // QUEUED is set before the downloader starts. FileDownloaderReceiver later moves
                // the status to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                this.cache.setStatus(uri, DownloadStatus.QUEUED);
                // The directory is created so the target path exists. The createPath result is
                // stored first, so getPath returns the same value that is sent as TO_PATH.
                new File(this.cache.getCacheDirectory()).mkdirs();
                this.cache.setPath(uri, this.cache.createPath(uri));
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI", uri);
                intent.putExtra("com.ixvelin.aghanimachhor5.extra.TO_PATH", this.cache.getPath(uri));
                intent.putExtra("com.ixvelin.aghanimachhor5.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixvelin.aghanimachhor5.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.ixvelin.aghanimachhor5.extra.OVERWRITE", force);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixvelin.aghanimachhor5.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
            } else {
                result = false;
            }
        } else {
            // The store says the file is cached, but the disk is checked too. Only when the file
            // exists is the status set to READY and ALREADY_IN_CACHE broadcast instead of starting
            // a download.
            String path = this.cache.getPath(uri);
            if (new File(path).exists()) {
                this.cache.setStatus(uri, DownloadStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.ixvelin.aghanimachhor5.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI", uri);
                intent.putExtra("com.ixvelin.aghanimachhor5.extra.TO_PATH", path);
                intent.putExtra("com.ixvelin.aghanimachhor5.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
            } else {
                // The store lists the file but it is gone from disk, so it is fetched again.
                // OVERWRITE is false because there is no file to overwrite.
                if (NetworkUtil.isAvailable()) {
                    this.cache.setStatus(uri, DownloadStatus.QUEUED);
                    new File(this.cache.getCacheDirectory()).mkdirs();
                    this.cache.setPath(uri, this.cache.createPath(uri));
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI", uri);
                    intent.putExtra("com.ixvelin.aghanimachhor5.extra.TO_PATH", this.cache.getPath(uri));
                    intent.putExtra("com.ixvelin.aghanimachhor5.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.ixvelin.aghanimachhor5.extra.AUTOPLAY", autoPlay);
                    intent.putExtra("com.ixvelin.aghanimachhor5.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.ixvelin.aghanimachhor5.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Acts only while the status is DOWNLOADING, so a QUEUED entry is not cancelled here. The
     * downloader's later CANCELLED broadcast is what changes the stored status.
     */
    public final void cancelDownload(String uri) {
        if (this.cache != null && uri != null && uri.length() > 0) {
            DownloadStatus status = this.cache.getStatus(uri);
            if (status == DownloadStatus.DOWNLOADING) {
                Intent intent = new Intent("com.ixvelin.aghanimachhor5.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    /**
     * Replaces a null or EMPTY store and attaches CacheSaveCallback. Each receiver is registered
     * only when its field is null, so a repeated call does not register it twice.
     */
    @Override
    public void onCreate() {
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
        this.cache.setListener(new CacheSaveCallback(this));
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                registerAppReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixvelin.aghanimachhor5.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixvelin.aghanimachhor5.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixvelin.aghanimachhor5.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                registerAppReceiver(this.saverReceiver, intentFilter);
                this.saving = false;
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixvelin.aghanimachhor5.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixvelin.aghanimachhor5.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixvelin.aghanimachhor5.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerAppReceiver(this.loaderReceiver, intentFilter);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    /**
     * On API 33 and later, RECEIVER_NOT_EXPORTED limits these receivers to broadcasts from this
     * app. Older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * START_NOT_STICKY keeps the system from restarting the service with a null intent after
     * killing it. START and SET_ITEM only bring the service up, and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixvelin.aghanimachhor5.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        // Both SAVE_CACHE and LOAD_CACHE fall back to the same default cache file name when
        // FILENAME is missing or empty.
        String stringExtra;
        if (action.equals("com.ixvelin.aghanimachhor5.AudioCache.action.SAVE_CACHE")) {
            stringExtra = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FILENAME");
            if (stringExtra == null || stringExtra.length() == 0) {
                stringExtra = "com.ixvelin.aghanimachhor5_cache.dat";
            }
            saveCache(stringExtra);
            return START_NOT_STICKY;
        } else if (action.equals("com.ixvelin.aghanimachhor5.AudioCache.action.LOAD_CACHE")) {
            stringExtra = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FILENAME");
            if (stringExtra == null || stringExtra.length() == 0) {
                stringExtra = "com.ixvelin.aghanimachhor5_cache.dat";
            }
            loadCache(stringExtra);
            return START_NOT_STICKY;
        } else if (action.equals("com.ixvelin.aghanimachhor5.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            // OVERWRITE and AUTOPLAY default to false when absent. The boolean result of
            // downloadFile is not passed back to the sender.
            if (action.equals("com.ixvelin.aghanimachhor5.AudioCache.action.DOWNLOAD")) {
                stringExtra = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI");
                downloadFile(stringExtra, intent.getBooleanExtra("com.ixvelin.aghanimachhor5.extra.OVERWRITE", false), intent.getBooleanExtra("com.ixvelin.aghanimachhor5.extra.AUTOPLAY", false));
                return START_NOT_STICKY;
            } else if (!action.equals("com.ixvelin.aghanimachhor5.AudioCache.action.DELETE")) {
                return START_NOT_STICKY;
            } else {
                stringExtra = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI");
                deleteCachedFile(stringExtra);
                return START_NOT_STICKY;
            }
        }
    }

    /**
     * The receivers are unregistered and the saving and loading flags reset before the final save.
     * Because savingFile is now empty, saveCache will not skip pendingSaveFile. The save must run
     * before cache is nulled, since saveCache needs a non-null store.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }
        saveCache(this.pendingSaveFile);
        if (this.cache != null) {
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    /**
     * Skips an empty name, a null store, or a save of the same file already running. The store is
     * cast to AudioCacheMap to travel as an extra, and the saver's reply is matched against
     * savingFile by FILENAME.
     */
    private void saveCache(String filename) {
        if (filename != null && filename.length() > 0 && this.cache != null && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.ixvelin.aghanimachhor5.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
            intent.putExtra("com.ixvelin.aghanimachhor5.extra.FILENAME", filename);
            this.saving = true;
            this.savingFile = filename;
            startService(intent);
        }
    }

    /**
     * Returns false for a null store, an empty name, no network, or an uncached file. Otherwise it
     * returns true, including when the stored path is empty and nothing is done.
     */
    public final boolean deleteCachedFile(String filename) {
        boolean result = true;
        if (this.cache == null || filename == null || filename.length() <= 0 || !NetworkUtil.isAvailable() || !this.cache.isCached(filename)) {
            result = false;
        } else {
            String path = this.cache.getPath(filename);
            if (path != null && path.length() > 0) {
                // An existing file is deleted through DeleteTask, with DeleteCallback handling the
                // outcome. If the file is already gone, the entry is reset to not downloaded and
                // READY.
                if (new File(path).exists()) {
                    new DeleteTask(new DeleteCallback(this, filename, path)).execute(new String[]{path});
                } else {
                    this.cache.setDownloaded(filename, false);
                    this.cache.setStatus(filename, DownloadStatus.READY);
                }
            }
        }
        return result;
    }

    /**
     * Maps FileDownloader broadcasts onto the store's statuses and re-broadcasts some of them
     * under AudioCache actions. Any URI the store does not know is ignored.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService audiocacheservice)
        {
            super();
            service = audiocacheservice;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String uri;
            if ("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                uri = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.isKnown(uri))
                {
                    String toPath = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.TO_PATH");
                    service.cache.setStatus(uri, DownloadStatus.DOWNLOADING);
                    // The TO_PATH in the re-broadcast comes from the downloader's intent, not from
                    // the store.
                    service.broadcastDownloading(uri, toPath);
                }
            }
            if ("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                uri = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.isKnown(uri))
                {
                    String toPath = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.TO_PATH");
                    // Records the file as downloaded, sets DOWNLOADED, and then passes the
                    // downloader's AUTOPLAY flag back out with the path.
                    service.cache.setDownloaded(uri, true);
                    service.cache.setStatus(uri, DownloadStatus.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.ixvelin.aghanimachhor5.extra.AUTOPLAY", false);
                    service.broadcastDownloaded(uri, toPath, autoPlay);
                }
            } else
            if ("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                uri = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.isKnown(uri))
                {
                    // A cancellation only updates the status and sends no AudioCache broadcast.
                    service.cache.setStatus(uri, DownloadStatus.CANCELLED);
                }
            } else
            if ("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.ERROR".equals(action))
            {
                uri = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && service.cache.isKnown(uri))
                {
                    service.cache.setStatus(uri, DownloadStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.ERROR_MESSAGE");
                    // A non-empty message is sent as the FILE extra through broadcastFileError.
                    // Otherwise broadcastError sends an empty FILE.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        service.broadcastFileError(errorMessage);
                    } else
                    {
                        service.broadcastError();
                    }
                }
            }
        }
    }

    /**
     * A result whose FILENAME differs from savingFile, such as one from an earlier save, is
     * dropped. SAVED, CANCELLED and ERROR all clear the saving state and start any deferred load,
     * so a failed save does not block that load.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService audiocacheservice)
        {
            super();
            service = audiocacheservice;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename;
            if ("com.ixvelin.aghanimachhor5.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile))
                {
                    service.broadcastSaved(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
                    {
                        // loadCache clears pendingLoadFile only when it starts a load. Clearing it
                        // here also drops a deferred load that loadCache skipped because the same
                        // file was already loading.
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = "";
                    }
                }
            } else
            if ("com.ixvelin.aghanimachhor5.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile))
                {
                    service.broadcastCancelled(filename);
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
                    {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = "";
                    }
                }
            } else
            if ("com.ixvelin.aghanimachhor5.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FILENAME");
                if (filename != null && filename.equals(service.savingFile))
                {
                    service.broadcastError();
                    service.saving = false;
                    service.savingFile = "";
                    if (service.pendingLoadFile != null && service.pendingLoadFile.length() > 0)
                    {
                        service.loadCache(service.pendingLoadFile);
                        service.pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * On LOADED, the map parcelled by the loader replaces the store, and its file becomes
     * pendingSaveFile, so the next requestLoad or onDestroy saves back to that file.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService audiocacheservice)
        {
            super();
            service = audiocacheservice;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename;
            if ("com.ixvelin.aghanimachhor5.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile))
                {
                    service.pendingSaveFile = filename;
                    service.cache = intent.getParcelableExtra("com.ixvelin.aghanimachhor5.extra.AUDIO_CACHE");
                    if (filename.equals(service.pendingLoadFile))
                    {
                        service.pendingLoadFile = "";
                    }
                    // The loaded map gets CacheLoadCallback, while the store created in onCreate
                    // gets CacheSaveCallback.
                    service.cache.setListener(new CacheLoadCallback(this));
                    service.broadcastLoaded(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else
            if ("com.ixvelin.aghanimachhor5.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile))
                {
                    // Cancel and error only clear the loading state, leaving the previous store
                    // and pendingSaveFile in place.
                    service.broadcastCancelled(filename);
                    service.loading = false;
                    service.loadingFile = "";
                }
            } else
            if ("com.ixvelin.aghanimachhor5.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FILENAME");
                if (filename != null && filename.equals(service.loadingFile))
                {
                    service.broadcastError();
                    service.loading = false;
                    service.loadingFile = "";
                }
            }
        }
    }
}
