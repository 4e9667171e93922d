package com.talritor.com;

/**
 * Play order; the name is kept in the "PLAYLIST_MODE" preference.
 */
public enum PlaylistMode {
    /**
     * The preference holds the constant name, so renaming a constant orphans stored values.
     */
    SEQUENTIAL,
    SHUFFLE
}
