package com.ixvelin.aghanimachhor5;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * The CacheStore behind AudioCacheService: one CacheItem for each uri. It travels whole to
 * AudioCacheSaver and back from AudioCacheLoader, as a Parcelable extra.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        @SuppressWarnings("unchecked")
        public AudioCacheMap createFromParcel(Parcel in) {
            return new AudioCacheMap((LinkedHashMap<String, CacheItem>) in.readSerializable());
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    final LinkedHashMap<String, CacheItem> items;
    /**
     * The map is made before the service has a Context. Android points java.io.tmpdir at the
     * app's cache directory when the app starts, so the files go there.
     */
    private final String cacheDirectory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    private CacheListener listener;

    public AudioCacheMap() {
        this(new LinkedHashMap<String, CacheItem>());
    }

    AudioCacheMap(LinkedHashMap<String, CacheItem> items) {
        this.items = items;
    }

    private CacheItem item(String uri) {
        CacheItem item = this.items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            this.items.put(uri, item);
        }
        return item;
    }

    @Override
    public boolean isKnown(String uri) {
        return this.items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    /**
     * Returns the uri whose key or file is the given name, or "" when none is.
     */
    @Override
    public String getUri(String filename) {
        for (CacheItem item : this.items.values()) {
            if (item.uri.equals(filename) || item.path.equals(filename)) {
                return item.uri;
            }
        }
        return "";
    }

    @Override
    public DownloadStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getCacheDirectory() {
        return this.cacheDirectory;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = this.items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int percentDownloaded) {
        item(uri).progress = percentDownloaded;
    }

    @Override
    public void setProgressStatus(String uri, int percentDownloaded, DownloadStatus progressStatus) {
        setProgress(uri, percentDownloaded);
        setStatus(uri, progressStatus);
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    /**
     * The same uri always gets the same file name in the cache directory.
     */
    @Override
    public String createPath(String uri) {
        return new File(this.cacheDirectory, Integer.toHexString(uri.hashCode())).getPath();
    }

    @Override
    public void setDownloaded(String uri, boolean value) {
        item(uri).downloaded = value;
    }

    /**
     * An unknown uri becomes known. Only a real change is told to the listener.
     */
    @Override
    public void setStatus(String uri, DownloadStatus status) {
        CacheItem item = item(uri);
        if (item.status != status) {
            item.status = status;
            if (this.listener != null) {
                this.listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.items);
    }
}
