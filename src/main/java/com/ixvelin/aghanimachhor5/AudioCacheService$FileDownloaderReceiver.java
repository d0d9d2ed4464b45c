package com.ixvelin.aghanimachhor5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Turns FileDownloader broadcasts into cache status changes. Broadcasts without a uri, or for a
 * uri the cache does not know, are ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService audiocacheservice)
    {
        super();
        service = audiocacheservice;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        String uri;
        if ("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            uri = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.isKnown(uri))
            {
                String toPath = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.TO_PATH");
                service.cache.setStatus(uri, DownloadStatus.DOWNLOADING);
                service.broadcastDownloading(uri, toPath);
            }
        }
        // This chain is separate from the DOWNLOADING check above. The actions are distinct, so at
        // most one branch runs.
        if ("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            uri = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.isKnown(uri))
            {
                String toPath = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.TO_PATH");
                // Both the downloaded flag and the DOWNLOADED status are recorded before the
                // result is broadcast.
                service.cache.setDownloaded(uri, true);
                service.cache.setStatus(uri, DownloadStatus.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra("com.ixvelin.aghanimachhor5.extra.AUTOPLAY", false);
                service.broadcastDownloaded(uri, toPath, autoPlay);
            }
        } else
        if ("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            uri = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.isKnown(uri))
            {
                // A cancel only updates the status, and no broadcast is sent on from here.
                service.cache.setStatus(uri, DownloadStatus.CANCELLED);
            }
        } else
        if ("com.ixvelin.aghanimachhor5.FileDownloader.broadcast.ERROR".equals(action))
        {
            uri = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && service.cache.isKnown(uri))
            {
                // ERROR is recorded before either kind of error broadcast goes out.
                service.cache.setStatus(uri, DownloadStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    service.broadcastFileError(errorMessage);
                } else
                {
                    service.broadcastError();
                }
            }
        }
    }
}
