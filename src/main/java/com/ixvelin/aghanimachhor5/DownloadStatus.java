package com.ixvelin.aghanimachhor5;

/**
 * The download state of one cached uri. It travels in broadcasts as name(), so readers get it back
 * with valueOf.
 */
public enum DownloadStatus {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
}
