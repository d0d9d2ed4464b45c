package com.ixvelin.aghanimachhor5;

/**
 * Hears the status changes of a CacheStore's uris.
 */
public interface CacheListener {
    void onStatusChanged(String uri, DownloadStatus status);
}
