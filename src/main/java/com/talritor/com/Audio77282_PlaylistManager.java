/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through broadcasts. A LOAD reads a stored playlist unless it is older than
 * the allowed age. An EXPAND rebuilds the static current playlist with tracks taken from four
 * string-array resources and can then save it, and a SAVE writes the current playlist to a file.
 * Each step records a PlaylistStatus both in a field and in private SharedPreferences, so static
 * helpers can query progress without a service instance. A CANCEL is acted on in onStartCommand on
 * the main thread: it sets a flag and cancels the active store or builder, which the load and
 * expand paths check when they finish, leaving a store that is saving alone.
 */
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

public class Audio77282_PlaylistManager extends IntentService {
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
   * nothing here clears it, so it holds for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * loadPlaylist and savePlaylist each replace this store, and the cancel paths mark it cancelled
   * unless status is SAVING.
   */
  private volatile PlaylistStore store;
  /**
   * Kept in a field so a cancel arriving on the main thread can reach the builder while the worker
   * is still building.
   */
  private volatile PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives any one service instance; EXPAND and SAVE read it as input, and LOAD
   * and EXPAND replace it on success.
   */
  private static Playlist currentPlaylist;

  // Loads the stored playlist; a stored copy older than maxAgeMillis is reported as stale and not returned.
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    store = new PlaylistStore();
    if (store != null) {
      try {
        // now is taken before the header read, so time spent reading does not add to the age.
        long now = System.currentTimeMillis();
        store.readHeader(this, filename);
        // If the store reports cancelled but not failed, no status is written and null is
        // returned; the caller's cancel check then reports CANCELLED_LOADING.
        if (!store.isCancelled() && !store.hasFailed()) {
          long age = now - store.timestamp;
          // Example: maxAge 86,400,000 and a copy written 90,000,000 ms ago gives STALE and a null
          // result; a timestamp in the future also counts as stale, and a maxAge of zero or less
          // skips the check.
          if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
            updateStatus(PlaylistStatus.STALE);
          } else {
            playlist = store.readPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
          }
        } else if (store.hasFailed()) {
          updateStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        // This catch has to stay ahead of the IOException one, since FileNotFoundException is its
        // subclass.
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Reads what updateStatus persisted, so any component with a context can query it; a missing key
   * gives UNKNOWN, and valueOf maps the stored enum name back.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences("com.talritor.com.Audio77282.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // Skipping the store while SAVING lets a write in progress finish instead of being marked
    // cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (store != null && (store.isPending() || store.isRunning())) {
        store.state = TaskState.CANCELLED;
      }
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  public Audio77282_PlaylistManager() {
    super("Audio77282_PlaylistManager");
  }

  /**
   * IntentService calls this on one worker thread, one intent at a time in arrival order, so jobs
   * never overlap within an instance.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.talritor.com.Audio77282.PlaylistManager.action.LOAD".equals(action)) {
        updateStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
        // Without the extra the maximum age is one day.
        final long maxAge = intent.getLongExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // A CANCEL that arrived during the load overrides its result, even a playlist that was
          // read successfully.
          if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            updateStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else {
            if (playlist != null) {
              if (playlist != null) {
                Intent intentSuccess = new Intent();
                intentSuccess.setAction("com.talritor.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                // Set before the broadcast is sent, so a receiver calling getCurrentPlaylist sees
                // the loaded playlist.
                currentPlaylist = playlist;
                intentSuccess.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intentSuccess);
              }
            } else {
              Intent intentFail = new Intent();
              intentFail.setAction("com.talritor.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              intentFail.addCategory(Intent.CATEGORY_DEFAULT);
              // The status tells receivers why nothing was loaded, for example STALE, NOT_FOUND or
              // ERROR_LOADING.
              intentFail.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());
              intentFail.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(intentFail);
            }
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("com.talritor.com.Audio77282.PlaylistManager.action.EXPAND".equals(action)) {
        updateStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // The current playlist is the template: its id, audio folder, description, category,
        // language and cover art carry over, and only the tracks come from resources.
        Playlist original = currentPlaylist;
        String id = null;
        if (original != null) {
          id = original.getId();
          playlist = null;
          // A missing resource id defaults to 0; getStringArray throws for it, giving ERROR_EXPANDING.
          int resIdFiles = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", 0);
          int resIdTitles = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
          int resIdDscrs = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int resIdTypes = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
          // A missing or empty filename turns the save off.
          boolean saveAfterExpand = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          if (cancelled) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, original.getId());
            return;
          } else {
            if (original != null) {
              Resources resources = getResources();
              if (resources != null) {
                expander = new PlaylistBuilder(original.getId(), original.getAudioFolder());
                if (expander != null) {
                  try {
                    String[] files = resources.getStringArray(resIdFiles);
                    String[] titles = resources.getStringArray(resIdTitles);
                    String[] dscrs = resources.getStringArray(resIdDscrs);
                    String[] types = resources.getStringArray(resIdTypes);
                    playlist = expander.setDescription(original.getDescription()).setCategory(original.getCategory()).setLanguage(original.getLanguage()).setCoverArt(original.getCoverArt()).addTracksFromArrays(files, titles, dscrs, types).build();
                  } catch (Resources.NotFoundException e) {
                    // A missing resource leaves playlist null, which the checks below turn into
                    // ERROR_EXPANDING.
                    e.printStackTrace();
                  }
                }
              }
            }
          }
          // A builder cancelled from the main thread wins over a playlist that was built.
          if (expander != null && expander.isCancelled()) {
            updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (playlist != null) {
            updateStatus(PlaylistStatus.EXPANDED);
            if (playlist != null) {
              Intent intentSuccess = new Intent();
              intentSuccess.setAction("com.talritor.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              intentSuccess.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
              sendBroadcast(intentSuccess);
            }
            // The save runs after the EXPANDED broadcast, so status moves on to SAVING and then
            // SAVED or ERROR_SAVING, each with its own broadcast.
            if (saveAfterExpand) savePlaylist(playlist, filename);
          } else {
            updateStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          updateStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("com.talritor.com.Audio77282.PlaylistManager.action.SAVE".equals(action)) {
        updateStatus(PlaylistStatus.SAVING);
        // A null current playlist or an empty filename ends in ERROR_SAVING inside savePlaylist.
        Playlist playlist = currentPlaylist;
        final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      } else if ("com.talritor.com.Audio77282.PlaylistManager.action.CANCEL".equals(action)) {
        // cancellation is handled in onStartCommand()
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      // SAVING is written before the store is replaced, so a CANCEL or onDestroy arriving during
      // the write leaves it alone.
      updateStatus(PlaylistStatus.SAVING);
      store = new PlaylistStore(playlist);
      if (store == null) {
        return;
      }
      try {
        store.write(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        Intent intentSuccess = new Intent();
        intentSuccess.setAction("com.talritor.com.Audio77282.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
        intentSuccess.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intentSuccess);
        // Returning skips the error path; a null playlist, empty filename or IOException falls
        // through to ERROR_SAVING.
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    updateStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the new status is stored before any broadcast that follows and
   * getStatus callers see it.
   */
  private void updateStatus(PlaylistStatus newStatus) {
    status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.talritor.com.Audio77282.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String id) {
    Intent intentError = new Intent();
    intentError.setAction("com.talritor.com.Audio77282.PlaylistManager.broadcast.ERROR");
    intentError.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read here, so callers run updateStatus before broadcastError.
    intentError.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());
    // Filename and id are optional extras that receivers must check for.
    if (filename != null) intentError.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
    if (id != null) intentError.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID", id);
    sendBroadcast(intentError);
  }

  /**
   * The persisted status stays until the next updateStatus, so these helpers can report the last
   * state of a service that has since stopped.
   */
  static boolean isExpanding(ContextWrapper context) {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes effect
   * while a job is still running.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    final String action = intent == null ? null : intent.getAction();
    if (intent != null && "com.talritor.com.Audio77282.PlaylistManager.action.CANCEL".equals(action)) {
      cancelled = true;
      // As in onDestroy, a store that is saving is not cancelled.
      if (status != PlaylistStatus.SAVING && store != null) store.state = TaskState.CANCELLED;
      if (expander != null) expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
