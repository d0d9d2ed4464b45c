package com.ixvelin.aghanimachhor5;

import java.io.Serializable;

/**
 * One cached uri: where its file is, how far its download got and whether the file is whole.
 */
public class CacheItem implements Serializable {
    private static final long serialVersionUID = 1L;

    final String uri;
    String path = "";
    DownloadStatus status = DownloadStatus.NONE;
    boolean downloaded;
    int progress;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * The item of a uri the cache does not know.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

    public final String getUri() {
        return this.uri;
    }

    public final String getPath() {
        return this.path;
    }

    public final DownloadStatus getStatus() {
        return this.status;
    }

    public final boolean isDownloaded() {
        return this.downloaded;
    }

    public final int getProgress() {
        return this.progress;
    }
}
