package com.ixvelin.aghanimachhor5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handles AudioCacheSaver results, acting only on those for the service's savingFile. Saved,
 * cancelled and error all clear the save state and then start any load queued by requestLoad, so a
 * failed save never blocks that load.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService audiocacheservice)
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
                    service.loadCache(service.pendingLoadFile);
                    // loadCache clears a matching pendingLoadFile only when it starts a load. This
                    // clear also covers a request it ignored because that file was already
                    // loading.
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
