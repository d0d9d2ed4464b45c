package com.ixvelin.aghanimachhor5;

/**
 * The listener of a loaded cache, which reports to the service of the receiver that loaded it.
 */
public class CacheLoadCallback extends CacheSaveCallback {
    public CacheLoadCallback(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
