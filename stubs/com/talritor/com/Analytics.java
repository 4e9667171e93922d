// A stand-in for the analytics hook: no analytics runs in this build.
package com.talritor.com;

public final class Analytics {

    public static boolean isEnabled() {
        return false;
    }
}
