package com.ixvelin.aghanimachhor5;

/**
 * The state of a playlist store's or expander's work. The playlist managers may set CANCELLED from
 * the main thread while the work runs on their worker.
 */
public abstract class PlaylistTask {
    volatile TaskState state = TaskState.PENDING;

    public boolean isCancelled() {
        return this.state == TaskState.CANCELLED;
    }

    public boolean isPending() {
        return this.state == TaskState.PENDING;
    }

    public boolean isRunning() {
        return this.state == TaskState.RUNNING;
    }
}
