/*
 * Runs load, expand and save requests for the Audio77285 action names as an IntentService, which
 * handles one intent at a time on a worker thread, while CANCEL is also caught on the main thread
 * in onStartCommand. A load reads a stored header, checks its age and only then reads the
 * playlist. An expand rebuilds the shared static playlist with tracks from four string-array
 * resources and can chain into a save. A save writes the shared playlist to a named file. Each
 * step stores its status both in a volatile field and in a private preferences file, which the
 * static is* helpers read, and outcomes are announced by broadcasts.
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

public class Audio77285_PlaylistManager extends IntentService
  {
  /**
   * Store for the current load or save; it is replaced on each call and also read from the main
   * thread by cancel handling and onDestroy, hence volatile.
   */
  private volatile PlaylistStore playlistStorage;
  /**
   * Builder for the current expansion, kept in a field so a cancel on the main thread can reach
   * it; a builder from an earlier expansion stays here and is still checked by later loads.
   */
  private volatile PlaylistBuilder playlistExpander;
  /**
   * Playlist shared by every instance through a static field, so it outlives the service; EXPAND
   * and SAVE read it, and it changes only after a successful load or expansion or through
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Set on the main thread by a CANCEL intent and polled by the worker between steps; nothing in
   * this class clears it.
   */
  private volatile boolean cancelled;
  /**
   * Last status given to setStatus; error and not-loaded broadcasts copy it into their STATUS
   * extra, so it must be set before they are sent.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The name passed to the superclass becomes the name of its worker thread.
   */
  public Audio77285_PlaylistManager()  {  super("Audio77285_PlaylistManager");  }

  static Playlist getCurrentPlaylist()  {  return  currentPlaylist;  }

  /**
   * Returns a playlist only when the header is read without cancel or failure and is fresh; every
   * other path returns null with the reason left in status, except a cancelled header read, which
   * sets nothing and is caught by the caller's cancel check.
   */
  private Playlist loadPlaylist(String filename, long maxAge)
    {
    Playlist playlist = null;
    playlistStorage = new PlaylistStore();

    if(playlistStorage != null)
      {
      try
        {
        // The clock is read once, before the header, and the age is measured against that moment.
        long currentTime = System.currentTimeMillis();

        playlistStorage.readHeader(this, filename);

        if(!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
          {
          // With the default maxAge of 86,400,000 ms, a header stamped 25 hours ago gives age
          // 90,000,000 and is STALE, while one stamped 3 hours ago gives 10,800,000 and is read; a
          // maxAge of zero or less skips the check.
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
        // FileNotFoundException extends IOException, so it has to be caught first; a missing file
        // yields NOT_FOUND without a stack trace.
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
   * Works from any context; with no stored value it returns UNKNOWN, and a stored string that
   * names no enum constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
    PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.talritor.com.Audio77285.PlaylistManager", Context.MODE_PRIVATE);

    if(prefs != null && prefs.contains("STATUS"))
      localStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

    return  localStatus;
    }

  /**
   * Replaces the shared playlist that EXPAND and SAVE read.
   */
  static void setCurrentPlaylist(Playlist playlist)  {  currentPlaylist = playlist;  }

  /**
   * Writes the playlist and reports SAVED with a PLAYLIST_SAVED broadcast; a null playlist, a null
   * or empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
   * carrying the filename, which may be null.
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
        intent.setAction("com.talritor.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);

        // Returning here keeps a successful save from reaching the error report below.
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
   * The field is updated first for this instance's own checks; commit then writes synchronously,
   * so the status is on disk before the next step and the static readers see it.
   */
  private void setStatus(PlaylistStatus newStatus)
    {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.talritor.com.Audio77285.PlaylistManager", Context.MODE_PRIVATE);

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
    intent.setAction("com.talritor.com.Audio77285.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());

    // Filename and playlist id are added only when known, so receivers must treat both extras as
    // optional.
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
   * EXPANDING counts as loading here and as saving in isSaving, so a running expansion makes both
   * true.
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
   * Cancels a pending or running store and expander as the service goes away; the store is stopped
   * by writing its state field directly, the expander through cancel().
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
    // A null intent carries no action and is ignored.
    if(intent == null)
      return;

    String action = intent.getAction();
    boolean saveAfterExpanding = false;

    Playlist playlist = null;
    String filename = null;

    if("com.talritor.com.Audio77285.PlaylistManager.action.LOAD".equals(action))
      {
      // LOADING is stored before the extras are checked, so a bad filename overwrites it with
      // ERROR_LOADING.
      setStatus(PlaylistStatus.LOADING);

      filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
      // The default maxAge is one day, 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in int
      // before widening to long.
      long maxAge = intent.getLongExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

      if(filename == null || "".equals(filename))
        {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        }
      else
        {
        playlist = loadPlaylist(filename, maxAge);

        // A cancel from the flag, the store, or an expander left from an earlier EXPAND discards
        // the loaded result: the shared playlist is kept as it was and CANCELLED_LOADING is
        // reported.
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
              broadcastIntent.setAction("com.talritor.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Only an uncancelled load that returned a playlist replaces the shared one, and it
              // does so before the broadcast goes out.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcastIntent);
              }
            }
          else
            {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.talritor.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The STATUS extra tells receivers why nothing loaded, such as STALE, NOT_FOUND or
            // ERROR_LOADING as set in loadPlaylist.
            broadcastIntent.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(broadcastIntent);
            }
          }
        }
      }
    else if("com.talritor.com.Audio77285.PlaylistManager.action.EXPAND".equals(action))
      {
      setStatus(PlaylistStatus.EXPANDING);

      // This local shadows the static field of the same name, which is why the update further down
      // names the class.
      Playlist currentPlaylist = getCurrentPlaylist();
      if(currentPlaylist != null)
        {
        // The id is taken before expanding so error broadcasts can name the playlist even when no
        // new one is built.
        String playlistId = currentPlaylist.getId();

        // Each resource id defaults to 0 when the extra is missing, and getStringArray throws for
        // id 0; the expansion then ends in ERROR_EXPANDING.
        int filesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
        // A missing or empty filename turns the save off.
        saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

        // A cancel seen here ends the request before any resource is read.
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
              // The builder is stored in the field before building so a cancel on the main thread
              // can reach it mid-build.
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

        // A builder cancelled during build overrides its result, so any playlist it returned is
        // dropped.
        if(playlistExpander != null && playlistExpander.isCancelled())
          {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          }
        else
          {
          if(playlist != null)
            {
            // EXPANDED is stored before the broadcast; when a save follows, it is soon overwritten
            // by SAVING and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);

            if(playlist != null)
              {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.talritor.com.Audio77285.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The class-qualified name reaches the static field past the local shadow, and the
              // new playlist is shared before any save writes it.
              Audio77285_PlaylistManager.currentPlaylist = playlist;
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
        // Without a shared playlist there is nothing to expand, so the error carries neither
        // filename nor id.
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        }
      }
    else if("com.talritor.com.Audio77285.PlaylistManager.action.SAVE".equals(action))
      {
      // SAVING is stored at once so a cancel arriving during the write leaves the store alone,
      // both in onStartCommand and in onDestroy.
      setStatus(PlaylistStatus.SAVING);

      filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
      // SAVE always writes the shared playlist; a null one ends in ERROR_SAVING.
      playlist = getCurrentPlaylist();
      savePlaylist(playlist, filename);
      }
    else if("com.talritor.com.Audio77285.PlaylistManager.action.CANCEL".equals(action))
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

      if("com.talritor.com.Audio77285.PlaylistManager.action.CANCEL".equals(action))
        {
        // The worker sees the flag at its next check; a step already running is stopped only
        // through the store or builder below.
        cancelled = true;

        // A store that is saving is left running, as in onDestroy.
        if(status != PlaylistStatus.SAVING && playlistStorage != null)
          playlistStorage.state = TaskState.CANCELLED;

        if(playlistExpander != null)
          playlistExpander.cancel();

        // Asks the system to stop the service; once stopped, onDestroy cancels whatever is still
        // pending or running.
        stopSelf();
        }
      }

    // Passing every intent, CANCEL included, to the superclass queues it for onHandleIntent on the
    // worker thread.
    return  super.onStartCommand(intent, flags, startId);
    }
  }
