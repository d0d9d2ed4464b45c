package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.LinkedHashMap;

/**
 * Reads the file FILENAME from the app's files directory into an AudioCacheMap and broadcasts it
 * as LOADED, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FILENAME");
        Intent broadcast = new Intent("com.ixvelin.aghanimachhor5.AudioCacheLoader.broadcast.LOADED");
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
            AudioCacheMap cache = new AudioCacheMap((LinkedHashMap<String, CacheItem>) in.readObject());
            broadcast.putExtra("com.ixvelin.aghanimachhor5.extra.AUDIO_CACHE", cache);
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            broadcast.setAction("com.ixvelin.aghanimachhor5.AudioCacheLoader.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixvelin.aghanimachhor5.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
