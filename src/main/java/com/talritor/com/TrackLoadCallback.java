package com.talritor.com;

/**
 * Receives the result of an HtmlFetchTask. After onLoadError the task still delivers
 * TrackMetadata.empty() to onTrackLoaded.
 */
interface TrackLoadCallback {
    /**
     * When no status was fetched, metadata is TrackMetadata.empty(), which callers compare by
     * identity.
     */
    void onTrackLoaded(TrackMetadata metadata);

    /**
     * url is the stream URL the task was given. code -1: the status page could not be read;
     * -3: it is not a status page; otherwise the HTTP status of the answer.
     */
    void onLoadError(String url, int code);
}
