package com.ixvelin.aghanimachhor5;

import android.os.Binder;

/**
 * What a client bound to AudioCacheService gets: the service itself.
 */
public class ServiceBinder extends Binder {
    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return this.service;
    }
}
