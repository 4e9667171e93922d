/*
 * Each request moves the persisted status through a sequence such as LOADING then FRESH, STALE or
 * an error, or EXPANDING then EXPANDED and possibly SAVING and SAVED. The worker reads the
 * volatile cancel flag and task states set on the main thread in onStartCommand and onDestroy.
 * Results pass between requests only through the static current playlist: a load or expansion
 * replaces it, and an expansion or save reads it. Callers outside the service learn progress from
 * the static readStatus, isLoading, isSaving and isExpanding, and outcomes from broadcasts.
 */
package com.talritor.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves a playlist one intent at a time on a worker thread.
 * Its action names, broadcasts and preferences file all carry its own prefix, but the extra keys
 * are shared with the other playlist managers.
 */
public class Audio77287_PlaylistManager extends IntentService
  {
  /**
   * Replaced for each load or save; volatile because cancel handling and onDestroy read it on the
   * main thread.
   */
  private volatile PlaylistStore playlistStorage;
  /**
   * Holds the builder of the most recent expansion so cancel and onDestroy can stop it; it is not
   * cleared afterwards, so later loads still check whether it was cancelled.
   */
  private volatile PlaylistBuilder playlistExpander;
  /**
   * Static, so the playlist survives the service instance; it is the source for EXPAND and SAVE
   * and changes only on a successful load or expansion or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Written on the main thread by CANCEL and read by the worker between steps; it is never reset
   * here.
   */
  private volatile boolean cancelled;
  /**
   * Mirrors the persisted status for this instance; broadcastError and the not-loaded broadcast
   * send its current name, so every setStatus must come first.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The superclass uses this name for its worker thread.
   */
  public Audio77287_PlaylistManager()  {  super("Audio77287_PlaylistManager");  }

  static Playlist getCurrentPlaylist()  {  return  currentPlaylist;  }

  /**
   * Yields the playlist only for a header that was read cleanly and is fresh; otherwise it returns
   * null and leaves STALE, NOT_FOUND or ERROR_LOADING in status, while a cancelled header read
   * sets no status and is detected by the caller.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
    {
    Playlist playlist = null;
    playlistStorage = new PlaylistStore();

    if(playlistStorage != null)
      {
      try
        {
        // The current time is taken once, before the header read, as the reference for the age.
        long currentTime = System.currentTimeMillis();

        playlistStorage.readHeader(this, filename);

        if(!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
          {
          // With the one-day default, a timestamp 30 hours old gives 108,000,000 ms, above
          // 86,400,000, so the file is STALE; a timestamp later than now gives a negative age and
          // is also STALE.
          long age = currentTime - playlistStorage.timestamp;

          // A playlist older than maxAge, or stamped in the future, is stale
          if(maxAge > 0 && (age < 0 || age > maxAge))
            setStatus(PlaylistStatus.STALE);
          else
            {
            playlist = playlistStorage.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            }
          }
        else if(playlistStorage.hasFailed())
          {
          setStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      catch(FileNotFoundException e)
        {
        // The narrower FileNotFoundException must precede IOException; it maps to NOT_FOUND and
        // prints nothing.
        setStatus(PlaylistStatus.NOT_FOUND);
        }
      catch(IOException e)
        {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }

    return  playlist;
    }

  /**
   * Static so other components can poll progress; missing status means UNKNOWN, and an
   * unrecognised stored name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.talritor.com.Audio77287.PlaylistManager", Context.MODE_PRIVATE);

    if(prefs != null && prefs.contains("STATUS"))
      localStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return  localStatus;
    }

  /**
   * Sets the playlist that later EXPAND and SAVE requests use.
   */
  static void setCurrentPlaylist(Playlist playlist)  {  currentPlaylist = playlist;  }

  /**
   * A null playlist or a null or empty filename skips the write and goes straight to ERROR_SAVING;
   * an IOException from the write ends there too, after its stack trace is printed.
   */
  private void savePlaylist(Playlist playlist, String filename)
    {
    if(playlist != null && filename != null && !"".equals(filename) )
      {
      setStatus(PlaylistStatus.SAVING);

      playlistStorage = new PlaylistStore(playlist);
      if(playlistStorage == null)
        return;

      try
        {
        playlistStorage.write(this, filename);

        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction("com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);

        // The early return is what separates success from the shared error tail.
        return;
        }
      catch(IOException e)
        {
        e.printStackTrace();
        }
      }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
    }

  /**
   * Updates the field, then persists the name with commit, which blocks until written, so
   * readStatus in another component sees each step in order.
   */
  private void setStatus(PlaylistStatus newStatus)
    {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.talritor.com.Audio77287.PlaylistManager", Context.MODE_PRIVATE);

    if(prefs != null)
      {
      SharedPreferences.Editor editor = prefs.edit();

      if(editor != null)
        {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
        }
      }
    }

  private void broadcastError(String filename, String playlistId)
    {
    Intent intent = new Intent();
    intent.setAction("com.talritor.com.Audio77287.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());

    // Optional extras: receivers get a filename, a playlist id, both or neither depending on the
    // caller.
    if(filename != null)
      intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);

    if(playlistId != null)
      intent.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);

    sendBroadcast(intent);
    }

  static boolean isExpanding(ContextWrapper contextWrapper)
    {
    return  readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

  /**
   * A running expansion makes this and isSaving both return true, since each also accepts
   * EXPANDING.
   */
  static boolean isLoading(ContextWrapper contextWrapper)
    {
    PlaylistStatus status = readStatus(contextWrapper);
    return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

  static boolean isSaving(ContextWrapper contextWrapper)
    {
    PlaylistStatus status = readStatus(contextWrapper);
    return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

  @Override
  public void onCreate()
    {
    super.onCreate();
    }

  /**
   * On shutdown a store is cancelled by setting its state field, unless a save is under way, and a
   * pending or running builder is cancelled through its own method.
   */
  @Override
  public void onDestroy()
    {
    // A save in progress is left to finish
    if(status != PlaylistStatus.SAVING)
      {
      if(playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning()))
        playlistStorage.state = TaskState.CANCELLED;
      }

    if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
      playlistExpander.cancel();

    super.onDestroy();
    }

  @Override
  protected void onHandleIntent(Intent intent)
    {
    // Without an intent there is no action to dispatch.
    if(intent == null)
      return;

    String action = intent.getAction();
    boolean saveAfterExpanding = false;

    Playlist playlist = null;
    String filename = null;

    if("com.talritor.com.Audio77287.PlaylistManager.action.LOAD".equals(action))
      {
      // Stored before validation, so a missing filename replaces it with ERROR_LOADING at once.
      setStatus(PlaylistStatus.LOADING);

      filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
      // One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, small enough for int
      // arithmetic.
      long maxAge = intent.getLongExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

      if(filename == null || "".equals(filename))
        {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        }
      else
        {
        playlist = loadPlaylist(filename, maxAge);

        // Any cancel, whether by flag, by the store or by a leftover cancelled builder from an
        // earlier expansion, wins over a loaded playlist, which is then dropped unshared.
        if(cancelled || (playlistStorage != null && playlistStorage.isCancelled()) ||
           (playlistExpander != null && playlistExpander.isCancelled()))
          {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          }
        else
          {
          if(playlist != null)
            {
            if(playlist != null)
              {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist changes only here on the load path, just before
              // PLAYLIST_LOADED is sent.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
              }
            }
          else
            {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers read the reason from STATUS, for example STALE for an old file or
            // NOT_FOUND for a missing one.
            broadcastIntent.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
            }
          }
        }
      }
    else if("com.talritor.com.Audio77287.PlaylistManager.action.EXPAND".equals(action))
      {
      setStatus(PlaylistStatus.EXPANDING);

      // Shadows the static field; the later assignment therefore names the class.
      Playlist currentPlaylist = getCurrentPlaylist();
      if(currentPlaylist != null)
        {
        // Captured up front so every error broadcast for this request can carry the id.
        String playlistId = currentPlaylist.getId();

        // A missing resource id extra defaults to 0, which getStringArray rejects with
        // NotFoundException; the catch below then leaves playlist null and the request ends in
        // ERROR_EXPANDING.
        int filesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
        // A missing or empty filename turns the save off.
        saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        // Checked before any resource is read, so a cancel that arrived early costs no work.
        if(cancelled)
          {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, currentPlaylist.getId());
          return;
          }
        else
          {
          if(currentPlaylist != null)
            {
            Resources resources = getResources();

            if(resources != null)
              {
              // Published in the field before the build starts so the main thread can cancel it.
              playlistExpander = new PlaylistBuilder(currentPlaylist.getId(), currentPlaylist.getAudioFolder());

              if(playlistExpander != null)
                {
                try
                  {
                  String[] filesArray = resources.getStringArray(filesResId);
                  String[] titlesArray = resources.getStringArray(titlesResId);
                  String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                  String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                  // Rebuild the playlist from the current one plus the tracks listed in the resource arrays
                  playlist = playlistExpander.addTracks(currentPlaylist.getTracks())
                                             .setDescription(currentPlaylist.getDescription())
                                             .setPosition(currentPlaylist.getPosition())
                                             .setFlags(currentPlaylist.getFlags())
                                             .addTracksFromArrays(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                             .build();
                  }
                catch(Resources.NotFoundException e)
                  {
                  e.printStackTrace();
                  }
                }
              }
            }
          }

        // Cancellation of the builder is checked before its result, so a cancelled build never
        // becomes the shared playlist.
        if(playlistExpander != null && playlistExpander.isCancelled())
          {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          }
        else
          {
          if(playlist != null)
            {
            // EXPANDED may be replaced within this request by the statuses of the chained save.
            setStatus(PlaylistStatus.EXPANDED);

            if(playlist != null)
              {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Reaches the static field past the local shadow; the save that may follow writes
              // this same new playlist.
              Audio77287_PlaylistManager.currentPlaylist = playlist;
              broadcastIntent.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
              sendBroadcast(broadcastIntent);
              }

            if(saveAfterExpanding)
              savePlaylist(playlist, filename);
            }
          else
            {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            }
          }
        }
      else
        {
        // No shared playlist means nothing to expand; the error names neither file nor playlist.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        }
      }
    else if("com.talritor.com.Audio77287.PlaylistManager.action.SAVE".equals(action))
      {
      // Stored immediately so cancel and onDestroy see SAVING and do not cancel the store during
      // the write.
      setStatus(PlaylistStatus.SAVING);

      filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
      // The file always receives the shared playlist; if there is none, savePlaylist reports
      // ERROR_SAVING.
      playlist = getCurrentPlaylist();
      savePlaylist(playlist, filename);
      }
    else if("com.talritor.com.Audio77287.PlaylistManager.action.CANCEL".equals(action))
      {
      }
    }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
    {
    // Cancel is handled here so it takes effect while onHandleIntent is still busy
    if(intent != null)
      {
      String action = intent.getAction();

      if("com.talritor.com.Audio77287.PlaylistManager.action.CANCEL".equals(action))
        {
        // The worker picks this up at its next check of the flag.
        cancelled = true;

        // During a save the store is not cancelled, the same rule onDestroy follows.
        if(status != PlaylistStatus.SAVING && playlistStorage != null)
          playlistStorage.state = TaskState.CANCELLED;

        if(playlistExpander != null)
          playlistExpander.cancel();

        // Requests the stop of the service, after which onDestroy runs its own cancellations.
        stopSelf();
        }
      }

    // The superclass queues every intent it receives, including this CANCEL, for onHandleIntent.
    return  super.onStartCommand(intent, flags, startId);
    }
  }
