package com.ixvelin.aghanimachhor5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheLoader results. Only results for the service's loadingFile are acted on, and
 * every outcome clears the loading state.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService audiocacheservice)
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
                // The loaded file becomes the save target for a later requestLoad or onDestroy.
                service.pendingSaveFile = filename;
                // The loaded map replaces the service's cache outright, and the previous cache is
                // not saved here.
                service.cache = (AudioCacheMap)intent.getParcelableExtra("com.ixvelin.aghanimachhor5.extra.AUDIO_CACHE");
                if (filename.equals(service.pendingLoadFile))
                {
                    service.pendingLoadFile = "";
                }
                // The new map reports through a CacheLoadCallback bound to this receiver.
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
