package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the AUDIO_CACHE map to the file FILENAME in the app's files directory and broadcasts
 * SAVED, or ERROR when the file can't be written.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.ixvelin.aghanimachhor5.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.ixvelin.aghanimachhor5.extra.AUDIO_CACHE");
        String result = "SAVED";
        try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE))) {
            out.writeObject(cache.items);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.ixvelin.aghanimachhor5.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.ixvelin.aghanimachhor5.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
