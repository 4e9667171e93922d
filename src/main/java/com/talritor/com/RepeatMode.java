package com.talritor.com;

/**
 * Repeat setting; the name is kept in the "REPEAT_MODE" preference.
 */
public enum RepeatMode {
    /**
     * Constants are stored by name, so renaming one loses a saved setting.
     */
    OFF,
    ONE_TRACK,
    ALL_TRACKS
}
