/*
 * Holds four lookup tables, one per enum, each indexed by a constant's ordinal and giving a case
 * number that starts at 1. Ordinals that are not listed stay 0. The static block fills every table
 * once, when the class is first initialized. Each store has its own catch for NoSuchFieldError, so
 * a constant missing from its enum at run time leaves only its own slot at 0 instead of failing
 * class initialization.
 */
package com.talritor.com;

final class EnumSwitchMaps {
    /**
     * Sized from values().length so every ordinal has a slot; for example, SHUFFLE maps to 2
     * whatever its ordinal is.
     */
    static final int[] $SwitchMap$com$talritor$com$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$talritor$com$PlaylistStatus;
    static final int[] $SwitchMap$com$talritor$com$PlayerState;
    static final int[] $SwitchMap$com$talritor$com$RepeatMode;

    static {
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        // Each remaining final table is created inside the static block, just before its own
        // entries, and is assigned exactly once.
        $SwitchMap$com$talritor$com$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
        }
        // PlayerState gets cases 1 to 4 in the order Preparing, Stopped, Playing, Paused.
        $SwitchMap$com$talritor$com$PlayerState = new int[PlayerState.values().length];
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {
        }
        // RepeatMode maps OFF to 1, ONE_TRACK to 2 and ALL_TRACKS to 3.
        $SwitchMap$com$talritor$com$RepeatMode = new int[RepeatMode.values().length];
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {
        }
        try {
            EnumSwitchMaps.$SwitchMap$com$talritor$com$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {
        }
    }
}
