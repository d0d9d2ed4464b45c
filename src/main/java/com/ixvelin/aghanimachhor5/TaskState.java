package com.ixvelin.aghanimachhor5;

/**
 * The state of a PlaylistFileStore or PlaylistExpander's work. CANCELLED may be set from another
 * thread while the work runs.
 */
public enum TaskState {
    PENDING, RUNNING, FINISHED, FAILED, CANCELLED
}
