package com.talritor.com;

/**
 * How remote tracks are played.
 */
public enum StreamType {
    /**
     * This is the only value, so every remote track uses it.
     */
    STREAM
}
