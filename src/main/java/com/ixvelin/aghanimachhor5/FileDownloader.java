/*
 * Runs downloads on the IntentService worker thread, one at a time. Meanwhile onStartCommand, on
 * the main thread, can flag a cancel for the uri in flight through the two volatile fields. Every
 * broadcast carries FROM_URI. fetch streams the HTTP body into a .part file, which onHandleIntent
 * then either renames onto TO_PATH or deletes.
 */
package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH, one intent at a time, and broadcasts DOWNLOADING, then
 * DOWNLOADED, ERROR or CANCELLED. The file is written beside TO_PATH and moved there only when it
 * is whole.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancel intents also pass through the queue to onHandleIntent, which skips them, so only the
     * check in onStartCommand acts on them.
     */
    static final String ACTION_CANCEL = "com.ixvelin.aghanimachhor5.FileDownloader.action.CANCEL";
    private static final String EXTRA = "com.ixvelin.aghanimachhor5.extra.";

    // The uri being downloaded, and a cancel for it; both cross between the two threads.
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, so a cancel reaches the download in flight at once.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel whose FROM_URI differs from the uri in flight sets nothing, and that includes a
        // cancel for a uri still waiting in the queue; downloadingUri is null between downloads.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && this.downloadingUri != null
                && this.downloadingUri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
            this.cancelled = true;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        File target = new File(toPath);
        File part = new File(toPath + ".part");
        // Reset before each download, so a cancel meant for an earlier uri does not stop this one.
        this.cancelled = false;
        this.downloadingUri = uri;
        sendBroadcast(result("DOWNLOADING", uri).putExtra(EXTRA + "TO_PATH", toPath));
        try {
            // With OVERWRITE false and TO_PATH already present, nothing is fetched; no .part file
            // then exists, so the code below goes straight to DOWNLOADED.
            if (intent.getBooleanExtra(EXTRA + "OVERWRITE", false) || !target.exists()) {
                fetch(intent, uri, part);
            }
            // A cancel also wins when it came after the last byte was read, and the finished .part
            // file is deleted all the same.
            if (this.cancelled) {
                part.delete();
                sendBroadcast(result("CANCELLED", uri));
            } else if (part.exists() && !part.renameTo(target)) {
                throw new IOException("Unable to write " + toPath);
            } else {
                sendBroadcast(result("DOWNLOADED", uri).putExtra(EXTRA + "TO_PATH", toPath)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false)));
            }
        } catch (IOException | RuntimeException e) {
            // Catches a failed rename and any HTTP, MIME or malformed-uri failure from fetch;
            // String.valueOf turns a null message into "null".
            part.delete();
            sendBroadcast(result("ERROR", uri).putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        }
        // Cleared so that a cancel arriving between downloads matches nothing.
        this.downloadingUri = null;
    }

    private Intent result(String name, String uri) {
        Intent broadcast = new Intent("com.ixvelin.aghanimachhor5.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FROM_URI", uri);
        return broadcast;
    }

    /**
     * Writes the response body to part, stopping early on a cancel. A response of an unacceptable
     * type is not written.
     */
    private void fetch(Intent intent, String uri, File part) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any code but 200 fails, so a 206 or a 304 also ends in ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            // Parameters after the first ";" are dropped, so "audio/mpeg; charset=UTF-8" is
            // checked as "audio/mpeg"; a missing header becomes "" and is matched as such.
            String mimeType = type == null ? "" : type.split(";")[0].trim();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + " for " + uri);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The cancel flag is read before each read of up to 8192 bytes, so a cancel stops
                // the copy within one buffer and leaves a partial .part file for onHandleIntent to
                // delete.
                while (!this.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
