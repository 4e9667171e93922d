package com.talritor.com;

/**
 * State of a PlaylistStore read or write and of a PlaylistBuilder build.
 */
public enum TaskState {
    PENDING,
    RUNNING,
    FINISHED,
    FAILED,
    CANCELLED
}
