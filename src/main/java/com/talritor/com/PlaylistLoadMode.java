package com.talritor.com;

/**
 * How a playlist was set up by its screen.
 */
public enum PlaylistLoadMode {
    /**
     * The only constant; setLoadMode does not keep the value.
     */
    AUTOMATIC
}
