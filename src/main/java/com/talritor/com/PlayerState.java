package com.talritor.com;

/**
 * State of the player. The names are sent in the STATE_CHANGED broadcast and read back with
 * valueOf, so they must not be renamed.
 */
public enum PlayerState {
    Preparing,
    /**
     * A new Playlist starts in this state.
     */
    Stopped,
    Playing,
    Paused
}
