/*
 * Holds lookup tables that map each listed constant of PlaylistMode, PlaylistStatus, PlayerState
 * and RepeatMode, by its ordinal, to a small case number, so switch statements can branch on fixed
 * integers that do not depend on declaration order. Each array is sized by its enum's
 * values().length, and any constant not listed keeps 0, which matches no case.
 */
package com.talritor.com;

final class SwitchMaps {
    static final int[] $SwitchMap$com$talritor$com$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$talritor$com$PlaylistStatus;
    static final int[] $SwitchMap$com$talritor$com$PlayerState;
    static final int[] $SwitchMap$com$talritor$com$RepeatMode;

    static {
        // Each slot is filled inside its own try, so a constant missing at run time raises a
        // NoSuchFieldError that is swallowed; that slot stays 0 while the remaining slots are
        // still filled. The PlaylistMode array is created in its field initializer, which runs
        // before this block.
        try {
            $SwitchMap$com$talritor$com$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$talritor$com$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        // Each of the other arrays is created here, just before its slots are filled. For example,
        // ERROR_LOADING's slot holds 2.
        $SwitchMap$com$talritor$com$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$com$talritor$com$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$talritor$com$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$talritor$com$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        $SwitchMap$com$talritor$com$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$com$talritor$com$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$talritor$com$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$talritor$com$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$talritor$com$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError ex) {
        }
        $SwitchMap$com$talritor$com$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$com$talritor$com$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$talritor$com$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            $SwitchMap$com$talritor$com$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
    }
}
