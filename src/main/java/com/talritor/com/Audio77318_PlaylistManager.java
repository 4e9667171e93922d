package com.talritor.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for performing background operations
 * on {@link Playlist}s.
 * <p>
 * All service start requests are placed in a work queue to be run on a handler thread in
 * a single queue, so even if commands arrive from different threads, they will only be handled
 * by one thread at a time.
 */
public class Audio77318_PlaylistManager extends IntentService {
    /**
     * Reference to the current {@link Playlist} used by {@link Audio77318_PlaylistManager}.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by onHandleIntent on the worker thread and read from onDestroy and by
     * broadcastError, so it is volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand when a CANCEL arrives, and never reset, so later LOAD and EXPAND
     * requests on this instance all report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on each load and save, and cancelled from the main thread through its state field.
     * The last store stays referenced after it finishes.
     */
    private volatile PlaylistStore cache;
    /**
     * Never cleared, so a LOAD after a cancelled expansion reports CANCELLED_LOADING.
     */
    private volatile PlaylistBuilder expander;

    public Audio77318_PlaylistManager() {
        super("Audio77318_PlaylistManager");
    }

    /**
     * Returns the current {@link Playlist} reference.
     * <p>Note: This is an object reference, <b>not</b> a copy...
     * <p>Note: This method is not thread-safe!
     *
     * @return the current {@link Playlist} reference
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Loads a playlist from local storage with the specified freshness.
     *
     * @param filename      the filename to load
     * @param maxAgeMillisecs the maximum age of the playlist
     * @return the loaded playlist, or {@code null} if it doesn't exist or was otherwise unable to be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        // A fresh store is made for each load, so an earlier cancelled state does not abort this
        // read.
        cache = new PlaylistStore();
        if (cache != null) {
            try {
                final long start = System.currentTimeMillis();

                cache.readHeader(this, filename);
                // A cancelled header read returns null; a failed one sets ERROR_LOADING.
                if (!cache.isCancelled() && !cache.hasFailed()) {
                    // For example, with start 90,000,000 and timestamp 1,000,000 the age is
                    // 89,000,000 ms, which exceeds the 86,400,000 ms default and is treated as
                    // stale.
                    final long age = start - cache.timestamp;

                    // Negative ages are regarded as stale as well
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = cache.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (cache.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reader for playlist status, read from {@link SharedPreferences}.
     *
     * @param context the associated {@link Context}
     * @return the current {@link PlaylistStatus} or {@link PlaylistStatus#UNKNOWN} if it can not be determined
     */
    static PlaylistStatus readStoredStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs =
                context.getSharedPreferences("com.talritor.com.Audio77318.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws if the stored text names no constant. The preference file name must
            // match the one updateStatus uses.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Updates the reference to the current {@link Playlist}.
     *
     * @param playlist the new {@link Playlist}
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the specified playlist to persistent storage.
     *
     * @param playlist the {@link Playlist} to save
     * @param filename the filename of the original playlist
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean isSaved = false;

        // A null playlist or an empty filename falls through to ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            cache = new PlaylistStore(playlist);
            if (cache != null) {
                try {
                    cache.write(this, filename);

                    isSaved = true;
                    updateStatus(PlaylistStatus.SAVED);

                    // Notify all app components that the playlist is saved and ready
                    final Intent intent = new Intent();
                    intent.setAction("com.talritor.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Covers both a skipped write and one that threw IOException.
        if (!isSaved) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the current {@link PlaylistStatus} in this object and in its shared preferences.
     *
     * @param status the new {@link PlaylistStatus}
     */
    private void updateStatus(final PlaylistStatus status) {
        // Set before persisting, because broadcastError reads this.status.
        this.status = status;

        final SharedPreferences prefs =
                this.getSharedPreferences("com.talritor.com.Audio77318.PlaylistManager",
                        Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so static readers see the value at once.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts error intent.
     *
     * @param filename   the filename to include
     * @param playlistId the playlist ID to include
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.talritor.com.Audio77318.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", this.status.name());

        if (filename != null) {
            intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(intent);
    }

    /**
     * Reader to check to see if expanding is in progress.
     *
     * @param context the context
     * @return {@code true} if expanding is in progress.  Returns {@code false}
     * if it's not in progress, or if it can not be determined.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reader to check to see if any retrieval in progress.
     *
     * @param context the context
     * @return {@code true} if any retrieval is in progress.  Returns {@code false}
     * if it's not in progress, or if it can not be determined.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reader to check to see if any saves are in progress.
     *
     * @param context the context
     * @return {@code true} if any saves are in progress.  Returns {@code false}
     * if it's not in progress, or if it can not be determined.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStoredStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Cancel any in-process file operations if we're destroying the Service.
        // A running save is left to finish.
        if (status != PlaylistStatus.SAVING && cache != null && (cache.isPending() || cache.isRunning())) {
            cache.state = TaskState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService handles incoming Intents in the service's handler queue in {@code onHandleIntent} method.
     * <p>Valid {@link #onHandleIntent} requests are:
     * <ul>
     * <li>load</li>
     * <li>expand</li>
     * <li>save</li>
     * <li>cancel</li>
     * </ul>
     * <p>Note: Requests are processed in the order they're received.
     *
     * @param intent the {@link Intent} from the client containing the type of request and
     *               its supporting information
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Retrieve the specified playlist
            if ("com.talritor.com.Audio77318.PlaylistManager.action.LOAD".equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    // Process the load request
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Check for cancellation after retrieval...
                    if (cancelled || (cache != null && cache.isCancelled()) || (expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // Notify all app components that the playlist is loaded and ready
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.talritor.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Update the current playlist reference
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcastIntent);

                            }
                        }
                        else {
                            // The playlist was not able to be loaded or is stale
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.talritor.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.talritor.com.Audio77318.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Consider the current playlist as the "template" to expand upon...
                final Playlist intermediatePlaylist = currentPlaylist;
                if (intermediatePlaylist != null) {
                    final String intermediatePlaylistId = intermediatePlaylist.getId();

                    // Retrieve string resource IDs to be processed into track info
                    final int filesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");

                    // If a filename spec has been passed in and the save flag is set, save the playlist
                    // after expanding.
                    final boolean saveAfterExpanding =
                            (filename != null && !"".equals(filename)
                             && intent.getBooleanExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    // Always check for cancellation before processing...
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, intermediatePlaylist.getId());
                        return;
                    }
                    else {
                        // Process the expand request...
                        if (intermediatePlaylist != null) {
                            final Resources resources = this.getResources();
                            if (resources != null) {
                                // Assigned before building so that a cancel can reach it
                                // mid-build.
                                expander = new PlaylistBuilder(intermediatePlaylist.getId(), intermediatePlaylist.getAudioFolder());
                                if (expander != null) {
                                    // Retrieve string resources, converting them into temporary
                                    // parallel arrays of track info
                                    try {
                                        final String[] files = resources.getStringArray(filesResId);
                                        final String[] titles = resources.getStringArray(titlesResId);
                                        final String[] descriptions = resources.getStringArray(descResId);
                                        final String[] trackTypes = resources.getStringArray(typesResId);

                                        expandedPlaylist = expander.setDescription(intermediatePlaylist.getDescription())
                                                .setCreationTime(intermediatePlaylist.getCreationTime())
                                                .addTracks(intermediatePlaylist.getTracks())
                                                .setTags(intermediatePlaylist.getTags())
                                                .addTracksFromArrays(files, titles, descriptions, trackTypes)
                                                .build();
                                    }
                                    catch (Resources.NotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }

                    // Report a cancellation that happened during the expansion;
                    // otherwise report the result of the expansion.
                    if ((expander != null && expander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, intermediatePlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);

                        // Notify all app components that the playlist is expanded and ready to use
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.talritor.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Update the current playlist reference
                            setCurrentPlaylist(expandedPlaylist);

                            broadcastIntent.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            this.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, intermediatePlaylistId);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.talritor.com.Audio77318.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Reports ERROR_SAVING if no playlist has been loaded or expanded yet.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.talritor.com.Audio77318.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing.  Cancellation is handled in the {@link #onStartCommand} method
                // and doesn't need to be handled by the intent service queue.
            }
        }
    }

    /**
     * This override of {@code onStartCommand} checks for request types
     * that {@link #onHandleIntent} does not handle, to provide interruption (cancellation)
     * support.
     * <p/>
     * <p>Valid {@link #onStartCommand} requests are:
     * <ul>
     * <li>cancel</li>
     * </ul>
     *
     * @param intent the {@link Intent} from the client containing the type of request and
     *               its supporting information
     * @param flags  runtime info about {@link Context#startService} invocation
     * @param startId sequence number of the {@link Context#startService} invocation
     * @return see {@link IntentService#onStartCommand}
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.talritor.com.Audio77318.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled on the main thread rather than queued, so it can interrupt work already
                // running.
                cancelled = true;

                // Signal any currently-running operations to stop and shut down
                if (status != PlaylistStatus.SAVING && cache != null) {
                    cache.state = TaskState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Any pending operations should stop, so shut down this service
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
