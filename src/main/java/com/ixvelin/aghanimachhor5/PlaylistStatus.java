package com.ixvelin.aghanimachhor5;

/** The state of a playlist manager's last load, expansion or save, kept in its preferences. */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
