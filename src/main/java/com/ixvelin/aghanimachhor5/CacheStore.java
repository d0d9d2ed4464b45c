/*
 * Reads and writes the cache state of each uri. AudioCacheMap implements it over a map of
 * CacheItems: its setters create the entry for an unknown uri, while its getters fall back to an
 * empty item and add nothing.
 */
package com.ixvelin.aghanimachhor5;

/**
 * A cache of downloaded audio files, keyed by the uri each was fetched from.
 */
public interface CacheStore {
    boolean isKnown(String uri);

    boolean isCached(String uri);

    String getPath(String uri);

    String getUri(String filename);

    DownloadStatus getStatus(String uri);

    String getCacheDirectory();

    CacheItem getItem(String uri);

    void setListener(CacheListener listener);

    void setProgress(String uri, int percentDownloaded);

    void setProgressStatus(String uri, int percentDownloaded, DownloadStatus progressStatus);

    void setPath(String uri, String path);

    String createPath(String uri);

    void setDownloaded(String uri, boolean value);

    void setStatus(String uri, DownloadStatus status);
}
