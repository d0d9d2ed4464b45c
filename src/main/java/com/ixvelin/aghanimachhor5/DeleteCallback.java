package com.ixvelin.aghanimachhor5;

/**
 * Takes the outcome of a DeleteTask back to the service: a deleted file leaves its uri known but
 * no longer downloaded.
 */
public class DeleteCallback {
    private final AudioCacheService service;
    private final String filename;
    private final String path;

    public DeleteCallback(AudioCacheService service, String filename, String path) {
        this.service = service;
        this.filename = filename;
        this.path = path;
    }

    final void onDeleted(boolean deleted) {
        if (deleted) {
            this.service.setDownloaded(this.filename, false);
            this.service.setStatus(this.filename, DownloadStatus.READY);
            this.service.broadcastDeleted(this.filename, this.path);
        } else {
            this.service.broadcastErrorMessage(this.path, "Unable to delete " + this.path);
        }
    }
}
