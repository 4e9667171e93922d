package com.talritor.com;

/**
 * Status of a playlist manager. The names are persisted in its preferences and sent in its
 * broadcasts, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    NOT_FOUND,
    FRESH,
    STALE,
    /**
     * Loading, saving and expanding each have an in-progress state followed by its outcomes.
     */
    LOADING,
    CANCELLED_LOADING,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    CANCELLED_EXPANDING,
    ERROR_EXPANDING
}
