package com.talritor.com;

/**
 * A running track info fetch (HtmlFetchTask, StreamInfoTask or AssetDescriptorTask), kept by the
 * screens so that leaving the screen or cancelling the progress dialog can stop it.
 */
interface TrackInfoTask {
    /**
     * mayInterruptIfRunning says whether a fetch already running may be interrupted.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
