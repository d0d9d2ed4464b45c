package com.ixvelin.aghanimachhor5;

/**
 * The listener of the service's first cache: each status change goes out as an AudioCache
 * STATUS_CHANGE broadcast and on to the listener a bound client gave.
 */
public class CacheSaveCallback implements CacheListener {
    final AudioCacheService service;

    public CacheSaveCallback(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, DownloadStatus status) {
        this.service.broadcastStatusChange(uri, status);
        if (this.service.listener != null) {
            this.service.listener.onStatusChanged(uri, status);
        }
    }
}
