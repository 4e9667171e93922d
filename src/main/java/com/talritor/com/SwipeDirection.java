package com.talritor.com;

/**
 * Direction of a swipe.
 */
public enum SwipeDirection {
    /**
     * NONE means no swipe direction applies.
     */
    NONE,
    DOWN,
    UP;
}
