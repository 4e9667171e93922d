package com.talritor.com;

import android.content.Context;

/**
 * Playback preferences of the audio screens.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Remote tracks are always streamed; there is no other setting.
     */
    static StreamType getStreamType(Context context) {
        // The context is not read; every call returns STREAM.
        return StreamType.STREAM;
    }
}
