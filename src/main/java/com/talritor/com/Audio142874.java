/*
 * List activity that shows a bundled audio playlist and controls playback through a bound
 * AudioService. At creation it either builds the playlist directly from resource arrays or, when
 * tracks are expandable, asks Audio142874_PlaylistManager to load or expand it. Three receiver
 * objects then apply the manager's replies and the service's state broadcasts back onto this
 * activity. Shuffle and repeat modes are kept in shared preferences and mirrored onto both the
 * activity's playlist and the service's playlist. Binding and receiver registration happen in
 * onStart and are undone in onStop. The track info dialog is picked and filled through the dialog
 * callbacks, and its state survives recreation through the saved instance bundle.
 */
package com.talritor.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener: onCreate registers this for play, pause, previous, next and both
 * indicator boxes, and onClick dispatches on the view id.
 */
public class Audio142874 extends SherlockListActivity 
                         implements View.OnClickListener
{
   /**
    * Asset folder given to every built playlist. It is also the fallback prefix for opening asset
    * tracks in onPrepareDialog when no playlist exists yet.
    */
   private static final String PLAYLIST_PATH = "Audio142874/playlist_510289_544672_142874";
   // Dialog IDs
   private static final int ABOUT_DIALOG = 0;

   private static final int TRACK_INFO_DIALOG = 2;

   /**
    * Shown from the context menu's track info entry. Preparing this dialog is what starts the
    * background info task.
    */
   private static final int GETTING_TRACK_INFO_DIALOG = 3;

   // Key for individual shared preference
   private static final String PLAYER_STATE_SETTING = "playerState";

   /**
    * This key and PLAYER_STATE_SETTING are written by saveListPosition into the activity's own
    * preferences, which are separate from the FILE_NAME preferences used for modes.
    */
   private static final String CURRENT_TRACK_SETTING = "currentTrack";

   /**
    * First visible row and its pixel offset, written by saveListPosition and applied by
    * refreshList with setSelectionFromTop.
    */
   private static final String LIST_INDEX_PREF = "listIndex";

   private static final String LIST_TOP_PREF = "listTop";
   
   // Keys for group of shared preferences
   private static final String FILE_NAME = "com.talritor.com.AudioActivity";

   /**
    * Holds a RepeatMode name in the FILE_NAME preferences. getRepeatMode parses it back with
    * valueOf, so only exact constant names are valid.
    */
   private static final String REPEAT_MODE = "REPEAT_MODE";

   private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

   // Theme
   int themeIndex = -1;

   // Misc.
   static boolean resumeOnStart = true;

   private StreamType streamType = StreamType.STREAM;

   /**
    * A single Toast reused by showToast, so a new mode message replaces the one on screen instead
    * of queueing behind it.
    */
   private Toast toast = null;

   /**
    * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and reapplied
    * by the runnable posted from onPrepareDialog.
    */
   int trackInfoScrollY;

   /**
    * These track info strings are filled by applyTrackMetadata or restored from the bundle.
    * onPrepareDialog hides each section whose string is null or empty.
    */
   String trackInfoTitle;

   String trackInfoAlbum;

   String trackInfoArtist;

   String trackInfoYear;

   String trackInfoShoutcast;

   String trackInfoDescription;

   // Context menu stuff
   private boolean ringtoneEnabled = true;

   /**
    * Together with ringtoneEnabled and alarmEnabled, these flags decide which context menu entries
    * are added and whether their handlers act.
    */
   private boolean notificationEnabled = true;

   private boolean alarmEnabled = true;

   private boolean shareEnabled = true;

   /**
    * When false, onCreateOptionsMenu removes the share item instead of wiring its action provider.
    */
   private boolean shareMenuEnabled = true;

   // Data related
   private static HomeUpHelper homeUpHelper = new HomeUpHelper();

   /**
    * The activity's own playlist, which can differ from the service's. isPlayingPlaylist compares
    * the two, and most UI updates depend on that result.
    */
   Playlist playlist;
      
   // Service related
   boolean serviceBound = false;

   /**
    * Set as soon as bindService is called, before any connection callback. onStart then does not
    * bind twice, and onStop unbinds even if serviceBound was never set.
    */
   private boolean bindRequested = false;

   /**
    * Null means no service is available, and callers check for that. onDestroy sets it back to
    * null.
    */
   AudioService audioService;

   /**
    * Created with the activity, so runnables posted here run on the thread that created the
    * activity. Track info results are posted through it.
    */
   private final Handler handler = new Handler();

   // UI related
   private View trackInfoView;
   
   private int lastRotation = -1;
   
   /**
    * List view state taken in onSaveInstanceState, read back in onRestoreInstanceState, then
    * applied once in onResume and cleared.
    */
   private Parcelable listState;
   
   private ImageButton playButton;

   private ImageButton pauseButton;

   /**
    * Cached title view. playTrack and onStop set it to null, which makes updatePlaybackUi pull the
    * title from the service again and makes setTrackTitle look the view up again.
    */
   private TextView trackTitleView;

   private ImageView backgroundImage;

   /**
    * Non-null only when the refresh action exists in the current menu. showProgress puts the
    * spinner on it, or defers the spinner while it is null.
    */
   private MenuItem refreshMenuItem;

   /**
    * Remembers a spinner request made before the menu existed. onCreateOptionsMenu replays it, and
    * it survives recreation in the bundle.
    */
   private boolean progressPending;

   /**
    * Set when the playlist is expandable. It keeps the refresh item in the options menu.
    */
   private boolean needRefreshAction;

   /**
    * Last text given to setTrackTitle. The receivers compare it with the no-track string to decide
    * whether to blank the title.
    */
   String statusText;

   // When set, track 0 is started once the service and the playlist are ready
   boolean autoPlayPending;

   // True while the blinking current time is hidden
   boolean timeHidden = false;

   // For retaining list scrolling when changing orientation
   private int listOffset;

   // Service receivers
   private Audio142874$AudioServiceReceiver audioServiceReceiver;

   /**
    * Each receiver field is non-null only between its registration in onStart and its
    * unregistration in onStop.
    */
   private Audio142874$PlaylistManagerReceiver playlistManagerReceiver;

   private Audio142874$SetRingtoneReceiver setRingtoneReceiver;

   // Track info retrieval
   AudioItem gettingTrackInfo;
   
   /**
    * The running track info task. onDestroy cancels it and showTrackInfo clears it once a result
    * is handled.
    */
   TrackInfoTask infoTask;
   
   CacheStore cacheStore;

   /**
    * Cancelled with interruption and cleared in onStop.
    */
   private CacheStateUpdateTask cacheRefreshTask;

   boolean cacheBound;

   /**
    * Looked up lazily by setCurrentTime. stopProgressIndicator does nothing until this is
    * non-null.
    */
   TextView currentTimeView;
   
   SeekBar seekBar;

   /**
    * True when the resource tracks need expansion through the playlist manager. It controls the
    * reload in onRestart and the save in onStop.
    */
   private boolean playlistExpandable;
   
   /**
    * When null, the context menu's download and delete actions fall back to starting
    * AudioCacheService with an intent.
    */
   AudioCacheService audioCacheService;
   
   private TextView totalTimeView;

   boolean showingTrackInfo;

   /**
    * A live stream whose URI equals this skips the HTML fetch and shows empty info. It is kept
    * across recreation in the saved bundle.
    */
   volatile String lastBadUrl;

   /**
    * Set in onRetainNonConfigurationInstance and reset in onPause.
    */
   private boolean retainingInstance;

   //
   // ServiceConnections
   //
      
   private ServiceConnection audioConnection = new AudioServiceConnection142874(this);

   private ServiceConnection cacheServiceConnection = new CacheServiceConnection142874(this);

   /**
    * Blinks the current-time label. The service receiver starts it on pause and stops it on
    * preparing, playing or stopped.
    */
   ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable142874(this));

   /**
    * Posted on the seek bar one second after updatePlaybackUi finds the service playing.
    */
   Runnable positionUpdater = new ProgressUpdateRunnable142874(this);

   //
   // Functions
   //

   private String describeItem(AudioItem item)
   {
      // Builds the title followed by the non-empty parts among album, artist and year, comma
      // separated in brackets, then the URI if the item asks for it. For example, title "Song", no
      // album, artist "X" and year "1999" give "Song (X, 1999)". An item without a title is
      // described by its URI alone.
      String desc = "";
      if (item != null)
      {
         desc = item.getTitle();
         if (desc != null && desc.length() > 0)
         {
                String album = item.getAlbum();
                String artist = item.getArtist();
                String year = item.getYear();
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear)
                {
                    desc += " (";
                    if (haveAlbum)
                    {
                        desc += album;
                        if (haveArtist)
                        {
                            desc += ", " + artist;
                        }
                        if (haveYear)
                        {
                            desc += ", " + year;
                        }
                    }
                    else if (haveArtist)
                    {
                        desc += artist;
                        if (haveYear)
                        {
                            desc += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        desc += year;
                    }
                    desc += ")";
                }
                // The URI is only appended in the titled branch; an untitled item already shows
                // the URI as its whole text.
                if (item.shouldShareUri())
                {
                   if (desc.length() > 0)
                   {
                      desc += " ";
                   }
                   desc += item.getUri();
                }
         }
         else
         {
            String url = item.getUri();
            if (url != null && url.length() > 0)
            {
               desc = item.getUri();
            }
            else
            {
               desc = "";
            }
         }
      }
      // Every result is wrapped in the listening_to string, including an empty description from a
      // null item.
      desc = getString(R.string.listening_to, desc);
      return desc;
   }
   
   /**
    * Checks, in order, that external storage is mounted, a playlist exists, the index holds an
    * item and the item is not a live stream. Each failed check shows a long toast. Only a device
    * with telephony may set a ringtone, but notification and alarm sounds are allowed without it.
    * The work itself goes to SetRingtoneService as item, audio folder and ringtone type extras.
    */
   private void setRingtone(int index, int type)
   {
      boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
      if (mounted)
      {
         if (playlist != null)
         {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
               item = playlist.getItem(index);
            }
            if (item != null)
            {
               boolean invalidLiveStream = item.getTrackType().isLiveStream();
               if (invalidLiveStream)
               {
                   Toast.makeText(this,
                                  getString(R.string.unable_to_set_live_stream,
                                            ringtoneTypeName(type)),
                                  Toast.LENGTH_LONG).show();
               }
               else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE)
               {
                   // Reached when the device has telephony or the type is not TYPE_RINGTONE.
                   Intent intent = new Intent(Audio142874.this, SetRingtoneService.class);
                   intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_ITEM", item);
                   intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
                   intent.putExtra("com.talritor.com.SetRingtoneService.RINGTONE_TYPE", type);
                   startService(intent);
               }
               else
               {
                   Toast.makeText(this,
                                  R.string.unable_to_set_ringtone_on_wifi,
                                  Toast.LENGTH_LONG).show();
               }
            }
            else
            {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                              Toast.LENGTH_LONG).show();
            }
         }
         else
         {
            Toast.makeText(this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
         }
      }
      else
      {
         Toast.makeText(this,
                        getString(R.string.unable_to_set_no_external_storage,
                                  ringtoneTypeName(type)),
                                  Toast.LENGTH_LONG).show();
      }
   }

   private void loadPlaylist(long ageToLoad)
   {
      // Asks the playlist manager to load the saved JSON playlist, passing ageToLoad as
      // MAX_AGE_MILLISECS, for example 86400000 for 24 hours. The activity only learns the outcome
      // through the PlaylistManagerReceiver actions registered in onStart.
      Intent intent =
         new Intent("com.talritor.com.Audio142874.PlaylistManager.action.LOAD", null,
                    this, Audio142874_PlaylistManager.class);
      intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio142874_playlist.json");
      intent.putExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", ageToLoad);
      startService(intent);
   }

   /**
    * Creates the adapter the first time and only swaps its playlist afterwards, so the ListView
    * keeps its adapter instance. It then restores the saved scroll position. A pending selection
    * starts track 0 only when the service is idle, or is paused on a different playlist.
    */
   void refreshList(ListView listView)
   {
      if (listView != null)
      {
         // Update list adapter
         if (getListAdapter() == null)
         {
            setListAdapter(new PlaylistAdapter(this,
                                               playlist,
                                               R.layout.audio_list_row_audio142874));
         }
         else
         {
            PlaylistAdapter adapter =
               (PlaylistAdapter)getListAdapter();
            if (adapter != null)
            {
               adapter.setPlaylist(playlist);
            }
         }
         
         // Restore the last scroll position, if any
         SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
         if (sharedPreferences != null)
         {
            // With nothing saved, both default to 0 and the list shows its first row at the top.
            int index = sharedPreferences.getInt(LIST_INDEX_PREF, 0);
            int top = sharedPreferences.getInt(LIST_TOP_PREF, 0);
            getListView().setSelectionFromTop(index, top);
         }

         if (autoPlayPending && playlist != null && audioService != null)
         {
            // Auto-play starts track 0 only if the service is idle, or is paused on a different
            // playlist, so an existing paused session on this playlist is left alone.
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isIdle() ||
                (audioService.isPaused() && !samePlaylist))
            {
               playTrack(0);
            }
            // Cleared after one attempt even when nothing was started, so a later refresh does not
            // start playback.
            autoPlayPending = false;
         }
      }
   }

   void applyTrackMetadata(AudioItem item, TrackMetadata metadata)
   {
      // The comparison with TrackMetadata.empty() is by reference, so only that shared instance
      // counts as empty. For a titled song the title becomes the item title, two line separators,
      // then the song title, for example "Radio", blank line, "Tune". The status line reads online
      // for any non-zero stream status.
      if (metadata != null && metadata != TrackMetadata.empty())
      {
         String lineSeparator = System.getProperty("line.separator");
         if (metadata.getSongTitle().length() > 0)
         {
            trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
         }
         else
         {
            trackInfoTitle = item.getTitle();
         }
         trackInfoShoutcast = new StringBuilder()
            .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                                              : getString(R.string.metadata_status_offline))
            .append(lineSeparator)
            .append(getString(R.string.metadata_current_listeners,
                              Integer.valueOf(metadata.getCurrentListeners()),
                              Integer.valueOf(metadata.getUniqueListeners())))
            .append(lineSeparator)
            .append(getString(R.string.metadata_peak_listeners,
                              Integer.valueOf(metadata.getPeakListeners())))
            .append(lineSeparator)
            .append(getString(R.string.metadata_max_listeners,
                              Integer.valueOf(metadata.getMaxListeners())))
            .append(lineSeparator)
            .append(getString(R.string.metadata_bitrate,
                              Integer.valueOf(metadata.getBitrate())))
            .toString();
      }
      else
      {
         trackInfoTitle = item.getTitle();
         trackInfoShoutcast = "";
      }
      // Artist, album and year are cleared on every path, so the dialog hides those sections. The
      // description always comes from the item.
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.getDescription();
   }

   void showTrackInfo(AudioItem item, TrackMetadata metadata)
   {
      // Clearing the task and the pending item first means a later save of instance state no
      // longer asks for this item again. Posting moves the dialog work onto the handler's thread.
      infoTask = null;
      gettingTrackInfo = null;
      if (handler != null)
      {
         handler.post(new TrackLoadRunnable142874(this, item, metadata));
      }
   }

   private void updateShuffleIndicator(PlaylistMode mode)
   {
      // Any mode other than SHUFFLE shows the shuffle-off icon. Nothing happens if the layout has
      // no indicator.
      ImageView indicator = (ImageView)findViewById(R.id.indicator_shuffle);
      if (indicator != null)
      {
         switch (mode)
         {
         case SEQUENTIAL:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            break;
         case SHUFFLE:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
            break;
         default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
            break;
         }
      }
   }

   private void setShuffleMode(PlaylistMode mode, String message)
   {
      // The activity's playlist is reshuffled on every switch to SHUFFLE, not only on the first
      // one.
      if (playlist != null)
      {
         playlist.setPlaylistMode(mode);
         if (mode == PlaylistMode.SHUFFLE)
         {
            playlist.shuffle();
         }
      }
      
      Playlist audioServicePlaylist = null;
      if (audioService != null)
      {
          audioServicePlaylist = audioService.getPlaylist();
      }
      if (audioServicePlaylist != null)
      {
         audioServicePlaylist.setPlaylistMode(mode);
         if (mode == PlaylistMode.SHUFFLE)
         {
            // The service's playlist is shuffled separately, unless isIdentical matches it to the
            // activity's playlist, which was already shuffled above.
            if (playlist == null || !audioServicePlaylist.isIdentical(playlist))
            {
               audioServicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIndicator(mode);
      // Persisted in the FILE_NAME preferences, which getShuffleMode reads back. Options-menu
      // callers pass a null message and get no toast.
      SharedPreferences settings = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString(PLAYLIST_MODE, mode.name());
            editor.commit();
         }
      }
      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   private void updateRepeatIndicator(RepeatMode mode)
   {
      ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
      if (indicator != null)
      {
         switch (mode)
         {
         case OFF:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            break;
         case ONE_TRACK:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
            break;
         case ALL_TRACKS:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
            break;
         default:
            indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
            break;
         }
      }
   }

   private void setRepeatMode(RepeatMode mode, String message)
   {
      // Applied to the service, the activity's playlist, the indicator and the preferences, in
      // that order. The toast only appears for a non-empty message, which onClick supplies and the
      // options menu does not.
      if (audioService != null)
      {
          audioService.setRepeatMode(mode);
      }

       if (playlist != null)
       {
          playlist.setRepeatMode(mode);
       }
       updateRepeatIndicator(mode);
       
       SharedPreferences settings = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
       if (settings != null)
       {
          SharedPreferences.Editor editor = settings.edit();
          if (editor != null)
          {
             editor.putString(REPEAT_MODE, mode.name());
             editor.commit();
          }
       }
       if (message != null && message.length() > 0)
       {
          showToast(message);
       }
    }
    
    void updatePlayButtons(boolean playing)
    {
       // The pause button is shown only when playback is on and the service is on this activity's
       // playlist. Otherwise play is visible, even while another playlist plays.
       boolean showPause = playing && isPlayingPlaylist();
       if (playButton == null)
       {
          playButton = (ImageButton)findViewById(R.id.play);
       }
       if (playButton != null)
       {
          if (showPause)
          {
             playButton.setVisibility(View.GONE);
          }
          else
          {
             playButton.setVisibility(View.VISIBLE);
          }
       }
       if (pauseButton == null)
       {
          pauseButton = (ImageButton)findViewById(R.id.pause);
       }
       if (pauseButton != null)
       {
          if (showPause)
          {
             pauseButton.setVisibility(View.VISIBLE);
          }
          else
          {
             pauseButton.setVisibility(View.GONE);
          }
       }
    }

   boolean isCached(String url)
   {
      // True only when the cache service is bound, the URL is non-empty and the cache file for
      // that URL exists on disk.
      return audioCacheService != null && url != null && url.length() > 0 &&
             new File(audioCacheService.getFilePath(url)).exists();
   }

   boolean isDifferentFromLastBad(String url)
   {
      // A null URL gives false, so a live stream without a URI is never fetched.
      return (url != null && !url.equals(lastBadUrl));
   }

   void playTrack(int index)
   {
      // The index is set on the activity's playlist before the item is read from the adapter. The
      // adapter must exist and the index must be a valid adapter position.
      if (playlist != null)
      {
         playlist.setCurrentIndex(index);
      }

      AudioItem item = (AudioItem)getListAdapter().getItem(index);
      if (item != null && audioService != null)
      {
         // The service gets this playlist and starts the track from its beginning instead of a
         // saved position.
         audioService.setPlaylist(playlist);
         audioService.notifyPlaylistChanged();
         audioService.setResumePosition(false);
         Intent intent = new Intent(audioService.getPlayAction(), null, this,
                         audioService.getClass());
         intent.putExtra("com.talritor.com.extra.TRACK_INDEX", index);
         startService(intent);
         // Nulling the view makes updatePlaybackUi, run here or after binding, take the title from
         // the service again.
         trackTitleView = null;
         if (!serviceBound)
         {
            // If not yet bound, binding with the same intent brings the UI up to date after the
            // connection is made, instead of right away.
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
         }
         else
         {
            updatePlaybackUi();
         }
      }
   }

   void applyPlaylist(Playlist newPlaylist)
   {
      if (audioService != null && newPlaylist != null)
      {
         Playlist oldPlaylist = audioService.getPlaylist();
         if (oldPlaylist != null)
         {
            // Called before the isIdentical and isSamePlaylist comparisons that follow.
            Playlist.prepareComparison();
            // This compares with the playlist field, which the receiver assigns to newPlaylist
            // just before calling here. If the service plays an unrelated playlist, it is left
            // untouched.
            if (!oldPlaylist.isIdentical(playlist))
            {
               if (!oldPlaylist.isSamePlaylist(newPlaylist))
               {
                  return;
               }
               
               // The old current index is kept if it still points at the service's current item.
               // Otherwise the item is searched in the new playlist by identity, then by URI. For
               // example, an old index of -1 with the service's track at position 2 of the new
               // list gives 2. An index of -1 leaves the new playlist's index unchanged.
               int newIndex = oldPlaylist.getCurrentIndex();
               if (newIndex == -1 ||
                   !AudioItem.isSameTrack(oldPlaylist.getItem(newIndex), audioService.getCurrentItem()))
               {
                  AudioItem item = audioService.getCurrentItem();
                  if (item != null)
                  {
                     newIndex = newPlaylist.indexOf(item);
                     if (newIndex == -1)
                     {
                        newIndex = newPlaylist.indexOfUri(item.getUri());
                     }
                  }
                  else
                  {
                     newIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(newIndex))
               {
                  newPlaylist.setCurrentIndex(newIndex);
               }
            }
            // The new playlist takes the service's player state, so icons and buttons keep
            // matching after the swap.
            newPlaylist.setPlayerState(audioService.getPlayerState());
         }
         audioService.setPlaylist(newPlaylist);
         audioService.notifyPlaylistChanged();
      }
   }

   private void showToast(String message)
   {
      if (message != null && message.length() > 0)
      {
         if (toast == null)
         {
            // Created once with empty text; later calls only change its text.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   private String ringtoneTypeName(int type)
   {
       String ringtoneType;
       switch (type)
       {
       case RingtoneManager.TYPE_ALARM:
          ringtoneType = getString(R.string.alarm_sound);
          break;
       case RingtoneManager.TYPE_NOTIFICATION:
          ringtoneType = getString(R.string.notification_sound);
          break;
       case RingtoneManager.TYPE_RINGTONE:
          ringtoneType = getString(R.string.ringtone);
          break;
       default:
           // Only the three RingtoneManager types used by the context menu are accepted; any other
           // type throws.
           throw new IllegalArgumentException("Invalid type: " + type);
       }
       return ringtoneType;
   }

   private void setTotalTime(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }
   
   final void setCurrentTime(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   final void expandPlaylist()
   {
      Intent intent =
         new Intent("com.talritor.com.Audio142874.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio142874_PlaylistManager.class);
      // Builds a playlist with the folder, the stored modes and this activity's class name. It is
      // published through setCurrentPlaylist before the EXPAND request, which carries the resource
      // array ids and asks the manager to save afterwards. The spinner shows until
      // PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
      Playlist expandedPlaylist = new PlaylistBuilder(this)
         .setAudioFolder(PLAYLIST_PATH)
         .setLoadMode(PlaylistLoadMode.AUTOMATIC)
         .setPlaylistMode(getShuffleMode())
         .setRepeatMode(getRepeatMode())
         .setActivityClassName(getClass().getName())
         .build();
      if (expandedPlaylist != null)
      {
         Audio142874_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
         intent.putExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID",
                         R.array.Audio142874_track_files);
         intent.putExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID",
                         R.array.Audio142874_track_titles);
         intent.putExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                         R.array.Audio142874_track_descriptions);
         intent.putExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                         R.array.Audio142874_track_types);
         intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio142874_playlist.json");
         intent.putExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
         startService(intent);
         showProgress();
      }
      else
      {
         // If the build fails, the list is refreshed with whatever playlist the activity already
         // has.
         Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
         ListView listView = getListView();
         refreshList(listView);
      }
    }
    
    final void setTrackTitle(String title)
    {
       // statusText is updated even if the view is missing, so the saved state and the receivers
       // still see the latest title.
       statusText = title;
       if (trackTitleView == null)
       {
          trackTitleView = (TextView)findViewById(R.id.track_title);
       }
       if (trackTitleView != null)
       {
          trackTitleView.setText(title);
       }
    }

   final RepeatMode getRepeatMode()
   {
      // The stored name wins. Because getString defaults to "OFF", mode is non-null whenever
      // preferences exist, and the playlist and service fallbacks apply only without preferences.
      // An unknown stored name makes valueOf throw.
      RepeatMode mode = null;
      SharedPreferences settings = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
      if (settings != null)
      {
         mode = RepeatMode.valueOf(
                   settings.getString(REPEAT_MODE, RepeatMode.OFF.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.getRepeatMode();
         }
         else if (audioService != null)
         {
            mode = audioService.getRepeatMode();
         }
         else
         {
            mode = RepeatMode.OFF;
         }
      }
      return mode;
   }

   final PlaylistMode getShuffleMode()
   {
      // Same lookup as getRepeatMode, with SEQUENTIAL as the default stored name.
      PlaylistMode mode = null;
      SharedPreferences settings = getSharedPreferences(FILE_NAME, MODE_PRIVATE);
      if (settings != null)
      {
         mode = PlaylistMode.valueOf(settings.getString(PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name()));
      }
      if (mode == null)
      {
         if (playlist != null)
         {
            mode = playlist.getPlaylistMode();
         }
         else if (audioService != null)
         {
            mode = audioService.getPlaylistMode();
         }
         else
         {
            mode = PlaylistMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   private void saveListPosition()
    {
       ListView v = getListView();
       // Records the first visible row and the top of its view, which is negative when the row is
       // partly scrolled off. For example, row 12 with 30 pixels hidden saves index 12 and top
       // -30.
       int index = v.getFirstVisiblePosition();
       View childView = v.getChildAt(0);
       int top = (childView == null ? 0 : childView.getTop());
       
       // Save current scroll position for next time
       SharedPreferences settings = getPreferences(MODE_PRIVATE);
       if (settings != null)
       {
          SharedPreferences.Editor editor = settings.edit();
          if (editor != null)
          {
             editor.putInt(LIST_INDEX_PREF, index);
             editor.putInt(LIST_TOP_PREF, top);
             // Player state and current index are saved only when a playlist exists.
             if (playlist != null)
             {
                editor.putString(PLAYER_STATE_SETTING, playlist.getPlayerState().name());
                editor.putInt(CURRENT_TRACK_SETTING, playlist.getCurrentIndex());
             }
             editor.commit();
          }
       }
    }
    
    final boolean isPlayingPlaylist()
    {
       // True only when both objects exist and the service's playlist is the same playlist as the
       // activity's. Previous, next and the seek bar depend on it.
       return (audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist()));
    }

   void stopProgressIndicator()
   {
      // Makes the time label visible again, since blinking can leave it hidden. Nothing happens
      // before setCurrentTime has found the view.
      if (progressIndicator != null && currentTimeView != null)
      {
         progressIndicator.stopBlinking();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private boolean hasTelephony()
   {
      // Defaults to true when no telephony manager is available, so the ringtone option stays
      // offered.
      boolean telephony = true;
      TelephonyManager manager =
         (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (manager != null)
      {
         telephony =
            manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
      }
      return telephony;
   }

    private Intent createShareIntent()
    {
      // Text is chosen in priority order. First comes the service's now-playing text, unless it is
      // the no-track string, plus the current item's URI if it asks for sharing. Next is the
      // activity's current playlist item through describeItem. Last is the app title inside
      // listening_to.
      String listeningTo = "";
      if (audioService != null && audioService.hasCurrentTrack())
      {
         String nowPlaying = audioService.getNowPlayingText();
         if (nowPlaying != null && nowPlaying.length() > 0 &&
             !nowPlaying.equals(getString(R.string.no_track)))
         {
            listeningTo = getString(R.string.listening_to, nowPlaying);
         }
         
         AudioItem item = audioService.getCurrentItem();
         if (item != null && item.shouldShareUri())
         {
            if (listeningTo.length() > 0)
            {
               listeningTo += " ";
            }
            listeningTo += item.getUri();
         }
      }
      else if (playlist != null)
      {
         if (playlist.getCurrentIndex() != -1)
         {
            AudioItem item = playlist.getCurrentItem();
            listeningTo = describeItem(item);
         }
      }
      if (listeningTo.length() == 0)
      {
         listeningTo = getString(R.string.listening_to,
                          ThemeHelper.getAppTitle(this, themeIndex));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
      return intent;
    }

    private void showProgress()
    {
       // Without a menu item yet, the request is stored in progressPending and replayed when the
       // options menu is created.
       if (refreshMenuItem != null)
       {
          refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
          progressPending = false;
       }
       else
       {
          progressPending = true;
       }
    }

    void resetSeekBar()
    {
       if (seekBar == null)
       {
          seekBar = (SeekBar)findViewById(R.id.seekbar);
       }
       if (seekBar != null)
       {
          seekBar.setProgress(0);
       }
       setCurrentTime("0:00");
    }

    final void hideProgress()
    {
       if (refreshMenuItem != null)
       {
          // progressPending is cleared even without a menu item, so a later menu creation does not
          // show a stale spinner.
          refreshMenuItem.setActionView(null);
       }
       progressPending = false;
    }

    final void updatePlaybackUi()
    {
       // The seek bar is looked up again on every call because onStop drops the cached reference.
       seekBar = (SeekBar)findViewById(R.id.seekbar);
       if (seekBar != null)
       {
          // Seeking is allowed only when the service is on this activity's playlist.
          if (audioService == null || !isPlayingPlaylist())
          {
             seekBar.setEnabled(false);
          }
          else
          {
             seekBar.setEnabled(true);
             if (audioService.hasCurrentTrack())
             {
                seekBar.setMax(audioService.getDuration());
                if (trackTitleView == null)
                {
                   setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                // A position or duration of -1 is shown as 0:00.
                if (position != -1)
                {
                   seekBar.setProgress(position);
                   setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                   seekBar.setProgress(0);
                   setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                   setTotalTime(TimeFormatter.format(duration));
                }
                else
                {
                   setTotalTime("0:00");
                }
                if (audioService.isPlaying())
                {
                   // The position updater starts only while playing. The paused case keeps the
                   // last position shown.
                   seekBar.postDelayed(positionUpdater, 1000L);
                }
             }
             else
             {
                seekBar.setProgress(0);
             }
             // A new listener is installed on every call, replacing the previous one.
             seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
             updatePlayButtons(audioService.isPlaying());
          }
       }
    }

    final void savePlaylist()
    {
       Intent intent =
          new Intent("com.talritor.com.Audio142874.PlaylistManager.action.SAVE", null,
                     this, Audio142874_PlaylistManager.class);
       intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME",
                       "Audio142874_playlist.json");
       // The playlist is published to the manager before the SAVE request, which only names the
       // file.
       Audio142874_PlaylistManager.setCurrentPlaylist(playlist);
       startService(intent);
    }

    void startProgressIndicator()
    {
       if (progressIndicator != null)
       {
          progressIndicator.startBlinking();
       }
    }

    void updateIndicators()
    {
       updateShuffleIndicator(getShuffleMode());
       updateRepeatIndicator(getRepeatMode());
    }

   //
   // Menus
   //
   
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getSupportMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      
      // The history file name is set before the share intent, and the intent is built once when
      // the menu is created, so it reflects the track playing at that moment.
      if (shareMenuEnabled)
      {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null)
         {
            ShareActionProvider provider =
               (ShareActionProvider)item.getActionProvider();
            if (provider != null)
            {
               // First the history file name, then the intent.
               provider.setShareHistoryFileName("share_history.xml");
               provider.setShareIntent(createShareIntent());
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      inflater.inflate(R.menu.default_options_menu, menu);

      // The refresh item is kept only for expandable playlists, and a spinner requested earlier is
      // replayed onto it.
      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (progressPending)
         {
            showProgress();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(menu);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem subMenuItem =
         menu.findItem(R.id.shuffle_mode);
      if (subMenuItem != null)
      {
         SubMenu subMenu = subMenuItem.getSubMenu();
         if (subMenu != null)
         {
            // Any mode other than SEQUENTIAL checks the shuffle-on entry.
            PlaylistMode shuffleMode = getShuffleMode();
            subMenuItem =
               subMenu.findItem(shuffleMode == PlaylistMode.SEQUENTIAL ?
                         R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (subMenuItem != null)
            {
               subMenuItem.setChecked(true);
            }
         }
      }
      subMenuItem = menu.findItem(R.id.repeat_mode);
      if (subMenuItem != null)
      {
         SubMenu subMenu = subMenuItem.getSubMenu();
         if (subMenu != null)
         {
            RepeatMode repeatMode = getRepeatMode();
            int repeatModeId;
            // Marks the submenu entry matching the stored repeat mode; an unknown mode marks off.
            switch (repeatMode)
            {
            case OFF:
               repeatModeId = R.id.repeat_mode_off;
               break;
            case ONE_TRACK:
               repeatModeId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               repeatModeId = R.id.repeat_mode_all;
               break;
            default:
               repeatModeId = R.id.repeat_mode_off;
               break;
            }
            subMenuItem = subMenu.findItem(repeatModeId);
            if (subMenuItem != null)
            {
               subMenuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      boolean handled = false;
      switch (item.getItemId())
      {
      case R.id.stop:
         if (audioService != null)
         {
            Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
            startService(intent);
         }
         handled = true;
         break;
         
      case R.id.refresh:
         saveListPosition();
         expandPlaylist();
         handled = true;
         break;
         
      case R.id.share:
         startActivity(createShareIntent());
         handled = true;
         break;
         
      case R.id.shuffle_mode_on:
         // The shuffle cases leave handled false. After the mode changes, the item is still
         // offered to ThemeHelper and then to the superclass.
         setShuffleMode(PlaylistMode.SHUFFLE, null);
         break;
         
      case R.id.shuffle_mode_off:
         setShuffleMode(PlaylistMode.SEQUENTIAL, null);
         break;
         
      case R.id.repeat_mode_off:
         // Each repeat choice is applied only when a playlist exists. Otherwise it is passed on
         // unhandled.
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.OFF, null);
            handled = true;
         }
         break;
         
      case R.id.repeat_mode_single:
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            handled = true;
         }
         break;
         
      case R.id.repeat_mode_all:
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            handled = true;
         }
         break;

      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      }
      if (!handled)
      {
         handled = ThemeHelper.handleOptionsItem(this, item);
         if (!handled)
         {
            handled = super.onOptionsItemSelected(item);
         }
      }
      return handled;
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
   {                        
      super.onCreateContextMenu(menu, v, menuInfo);
      // Each entry's item id is the list position, and its group id selects the action: 1
      // ringtone, 2 notification, 3 alarm, 4 share, 6 track info. onContextItemSelected adds
      // listOffset again to reach the track.
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
      int trackIndex = info.position + listOffset;
      if (playlist != null && playlist.isValidIndex(trackIndex))
      {
         AudioItem item = playlist.getItem(trackIndex);
         if (item != null)
         {
            menu.setHeaderTitle(item.getTitle());
            menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         // The ringtone entry is offered only on devices with telephony.
         if (ringtoneEnabled && hasTelephony())
         {
            menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled)
         {
            menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled)
         {
            menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled)
         {
            menu.add(4, info.position, 0, R.string.audio_context_menu_share);
         }
      }
   }
   
   @Override
   public boolean onContextItemSelected(android.view.MenuItem item) 
   {
      boolean handled = false;
      // A position of -1 skips every action and goes straight to the superclass.
      int position = item.getItemId();
      if (position != -1)
      {
         // Retrieve track index
         position += listOffset;
         switch (item.getGroupId())
         {
         case 1:
            if (ringtoneEnabled)
            {
               setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            }
            handled = true;
            break;
         case 2:
            if (notificationEnabled)
            {
               setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            }
            handled = true;
            break;
         case 3:
            if (alarmEnabled)
            {
               setRingtone(position, RingtoneManager.TYPE_ALARM);
            }
            handled = true;
            break;
         case 4:
            if (shareEnabled)
            {
               Intent intent = null;
               if (playlist != null)
               {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null)
                  {
                     String message = describeItem(audioItem);
                     // If describeItem returned an empty string, the app title inside listening_to
                     // is shared instead.
                     if (message.length() == 0)
                     {
                        message =
                           getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeIndex));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, message);
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                  }
               }
               else
               {
                  Toast.makeText(this, R.string.error_no_playlist,
                                 Toast.LENGTH_LONG).show();
               }
               if (intent != null)
               {
                  startActivity(intent);
               }
            }
            handled = true;
            break;
         case 6:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  audioItem.getTrackType().isLiveStream();
                  // Remembered so onPrepareDialog knows which item to fetch info for, and so it
                  // survives recreation through the bundle.
                  gettingTrackInfo = audioItem;
                  showDialog(GETTING_TRACK_INFO_DIALOG);
               }
            }
            handled = true;
            break;
         case 11:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  // Downloads are requested only for downloadable items that are not live streams.
                  // Group 11 asks for autoplay after download and group 12 does not.
                  boolean canDownload = audioItem.isDownloadable();
                  boolean notLiveStream = !audioItem.getTrackType().isLiveStream();
                  if (canDownload && notLiveStream)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.requestDownload(audioItem.getUri(), false, true);
                     }
                     else
                     {
                        Intent intent =
                           new Intent("com.talritor.com.AudioCache.action.DOWNLOAD", null,
                                      getApplicationContext(),
                                      AudioCacheService.class);
                        intent.putExtra("com.talritor.com.extra.FROM_URI", audioItem.getUri());
                        intent.putExtra("com.talritor.com.extra.AUTOPLAY", true);
                        startService(intent);
                     }
                  }
               }
            }
            handled = true;
            break;
         case 12:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  boolean canDownload = audioItem.isDownloadable();
                  boolean notLiveStream = !audioItem.getTrackType().isLiveStream();
                  if (canDownload && notLiveStream)
                  {
                     if (audioCacheService != null)
                     {
                        audioCacheService.requestDownload(audioItem.getUri(), false, false);
                     }
                     else
                     {
                        Intent intent =
                           new Intent("com.talritor.com.AudioCache.action.DOWNLOAD", null,
                                      getApplicationContext(),
                                      AudioCacheService.class);
                        intent.putExtra("com.talritor.com.extra.FROM_URI", audioItem.getUri());
                        intent.putExtra("com.talritor.com.extra.AUTOPLAY", false);
                        startService(intent);
                     }
                  }
               }
            }
            handled = true;
            break;
         case 13:
            if (playlist != null && audioCacheService != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  audioCacheService.cancelDownload(audioItem.getUri());
               }
            }
            handled = true;
            break;
         case 14:
            playTrack(position);
            handled = true;
            break;
         case 15:
            playTrack(position);
            handled = true;
            break;
         case 16:
            if (audioService != null && playlist != null)
            {
               boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               // Pause, stop and restart act only when the position is the current track of the
               // playlist the service is playing.
               boolean isCurrentTrack = currentPlaylist && playlist.isCurrentIndex(position);
               if (isCurrentTrack)
               {
                  audioService.notifyPlaylistChanged();
                  audioService.setResumePosition(false);
                  Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                  audioService.getClass());
                  startService(intent);
               }
            }
            handled = true;
            break;
         case 17:
            if (audioService != null && playlist != null)
            {
               boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               boolean isCurrentTrack = currentPlaylist && playlist.isCurrentIndex(position);
               if (isCurrentTrack)
               {
                  audioService.notifyPlaylistChanged();
                  audioService.setResumePosition(false);
                  Intent intent = new Intent(audioService.getStopAction(), null, this,
                                  audioService.getClass());
                  startService(intent);
               }
            }
            handled = true;
            break;
         case 18:
            if (audioService != null && playlist != null)
            {
               boolean notify = false;
               boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
               boolean isCurrentTrack = currentPlaylist && playlist.isCurrentIndex(position);
               if (isCurrentTrack)
               {
                  audioService.notifyPlaylistChanged();
                  audioService.setResumePosition(false);
                  // Restarting the current track seeks to 0 and resets the cached progress. For
                  // another track, only the cached progress is reset, which needs the cache
                  // service.
                  audioService.seekTo(0);
                  if (audioCacheService != null)
                  {
                     audioCacheService.setProgress(playlist.getItemUri(position), 0);
                  }
                  notify = true;
               }
               else
               {
                  if (audioCacheService != null)
                  {
                     audioCacheService.setProgress(playlist.getItemUri(position), 0);
                     notify = true;
                  }
               }
               if (notify)
               {
                  BaseAdapter adapter = (BaseAdapter)getListAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            handled = true;
            break;
         case 19:
            if (playlist != null)
            {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null)
               {
                  // Deletion goes through the bound cache service if there is one, otherwise
                  // through a DELETE intent naming the URI.
                  if (audioCacheService != null)
                  {
                     audioCacheService.deleteItem(audioItem.getUri());
                  }
                  else
                  {
                     Intent intent =
                        new Intent("com.talritor.com.AudioCache.action.DELETE", null,
                                   getApplicationContext(),
                                   AudioCacheService.class);
                     intent.putExtra("com.talritor.com.extra.FROM_URI",
                                     audioItem.getUri());
                     startService(intent);
                  }
               }
            }
            handled = true;
            break;
         }
      }
      if (!handled)
      {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }

   //
   // Activity lifecycle functions
   //

   @Override
   public void onBackPressed()
   {
      ActivityHooks.onBackPressed(this);
      super.onBackPressed();
   }
   
   /**
    * Called when the activity is first created.
    *
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
   @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

      // Inflates the music controls into the stub. The title color is set with parseColor, and an
      // IllegalArgumentException from it is ignored.
      ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(android.view.View.NO_ID);
         android.view.View inflated = stub.inflate();
         if (inflated == null)
         {
            stub.setVisibility(android.view.View.GONE);
         }
         else
         {
            TextView view = (TextView)inflated.findViewById(R.id.track_title);
            if (view != null)
            {
               try
               {
                  view.setTextColor(Color.parseColor("#bebebe"));
               }
               catch (IllegalArgumentException iae)
               {
                  // Ignore
               }
            }
         }
      }
      
      // Add callbacks for the player buttons
        if (playButton == null)
        {
          playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
          playButton.setOnClickListener(this);
        }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setOnClickListener(this);
      }
      
      ImageButton button = (ImageButton)findViewById(R.id.prev);
      if (button != null)
      {
         button.setOnClickListener(this);
      }
      button = (ImageButton)findViewById(R.id.next);
      if (button != null)
      {
         button.setOnClickListener(this);
      }
      
      View indicatorBox = findViewById(R.id.indicator_shuffle_box);
      if (indicatorBox != null)
      {
         indicatorBox.setOnClickListener(this);
      }
      indicatorBox = findViewById(R.id.indicator_repeat_box);
      if (indicatorBox != null)
      {
         indicatorBox.setOnClickListener(this);
      }
      
      // Load the selected theme
      if (themeIndex == -1)
      {
         // The theme index is resolved only while still -1, its field default.
         themeIndex = ThemeHelper.getThemeResId(this);
      }

      // Color the action bar based on theme
      ActionBar actionBar = getSupportActionBar();
      if (actionBar != null)
      {
         ThemeHelper.configureActionBar(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "gallery"));
         ThemeHelper.applyActivityTheme(this, actionBar, themeIndex);
      }

      ListView listView = getListView();
      registerForContextMenu(listView);

      // Set up background image
      backgroundImage = (ImageView)findViewById(R.id.background_image);
      if (backgroundImage != null)
      {
         BackgroundLoader.loadBackground(backgroundImage, getResources(),
                               R.drawable.audio142874_background_image);
      }

      // 86400000 ms is 24 hours.
      long ageToLoad = 86400000L;
      if (savedInstanceState != null)
      {
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadUrl = savedInstanceState.getString("LastBad7Html");
         gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }
         progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }
      
      autoPlayPending = false;
      boolean restoring = false;
      
      // Done only when no expansion is running. Expandable tracks go through the manager, and
      // plain tracks are built right here from the four resource arrays and shown at once.
      if (!Audio142874_PlaylistManager.isExpanding(this))
      {
         playlistExpandable =
            Playlist.hasExpandableTracks(this,
                               R.array.Audio142874_track_types,
                               R.array.Audio142874_track_files);
         if (playlistExpandable)
         {
            needRefreshAction = true;
            if (showingTrackInfo || gettingTrackInfo != null)
            {
               // A pending or open track info dialog forces an age of 0 for the load.
               ageToLoad = 0L;
            }
            loadPlaylist(ageToLoad);
         }
         else
         {
            playlist = new PlaylistBuilder(this)
               .setAudioFolder(PLAYLIST_PATH)
               .setResources(this, R.array.Audio142874_track_files,
                              R.array.Audio142874_track_titles,
                              R.array.Audio142874_track_descriptions, R.array.Audio142874_track_types)
               .setLoadMode(PlaylistLoadMode.AUTOMATIC)
               .setPlaylistMode(getShuffleMode())
               .setRepeatMode(getRepeatMode())
               .setActivityClassName(getClass().getName())
               .build();
            refreshList(listView);
         }
      }
      else
      {
         // While an expansion is running, expandability is recomputed only on a fresh start; after
         // recreation the bundle values stand. The spinner shows if the manager is still loading.
         restoring = savedInstanceState != null;
         if (!restoring)
         {
            playlistExpandable =
               Playlist.hasExpandableTracks(this,
                                  R.array.Audio142874_track_types,
                                  R.array.Audio142874_track_files);
            needRefreshAction = playlistExpandable;
         }
         if (Audio142874_PlaylistManager.isLoading(this))
         {
            showProgress();
         }
      }
      
      // The volume keys control the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);
      
      LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
      ActivityHooks.attachContentLayout(this, contentLayout);

      AppInitializer.initialize(this);
      Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
         .getDefaultDisplay();
      if (display != null)
      {
         lastRotation = display.getRotation();
      }
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;
      switch (id)
      {
      case ABOUT_DIALOG:
         dialog = AboutDialogFactory.createAboutDialog(this);
         break;

      case TRACK_INFO_DIALOG:
         LayoutInflater factory = LayoutInflater.from(this);
         // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
         // read its scroll offset.
         trackInfoView = factory.inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DismissClickListener142874(this))
            .setOnCancelListener(new DismissCancelListener142874(this))
            .create();
         break;
      case GETTING_TRACK_INFO_DIALOG:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(
            new LoadTaskCancelListener(this));
         break;

      default:
         dialog = super.onCreateDialog(id);
         break;
      }
      return dialog;
   }
   
   @Override
   protected void onPrepareDialog(final int id, final Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);
      
      if (id == TRACK_INFO_DIALOG)
      {
         // Each section's heading, divider and text are shown only when its string is non-empty.
         // An empty title shows the track_has_no_title string instead.
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null)
            {
               if (trackInfoTitle != null && trackInfoTitle.length() > 0)
               {
                  titleText.setText(trackInfoTitle);
               }
               else
               {
                  titleText.setText(getString(R.string.track_has_no_title));
               }
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null)
               {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (artistHeading != null)
               {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null)
               {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null)
               {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null)
               {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (albumHeading != null)
               {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null)
               {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null)
               {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null)
               {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (yearHeading != null)
               {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null)
               {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null)
               {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (shoutcastHeading != null)
               {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null)
               {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null)
               {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted so the scroll is applied after layout; ScrollToPositionRunnable142874
                     // uses the saved scroll position.
                     scrollView.post(new ScrollToPositionRunnable142874(this, scrollView));
                  }
               }
            }
            else
            {
               if (descriptionHeading != null)
               {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null)
               {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null)
               {
                  descriptionText.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == GETTING_TRACK_INFO_DIALOG)
      {
         // Chooses the info source. Live streams are fetched as HTML, unless the URL matches
         // lastBadUrl. Other remote items go through StreamInfoTask, and bundled assets are
         // opened under the playlist folder. If opening the asset fails, empty info is shown
         // instead.
         AudioItem item = gettingTrackInfo;
         if (item != null)
         {
            boolean liveStream = item.getTrackType().isLiveStream();
            if (liveStream)
            {
                if (isDifferentFromLastBad(item.getUri()))
                {
                    // The item is set again so it stays recorded while the fetch runs.
                    gettingTrackInfo = item;
                    ItemLoadCallback142874 callback = new ItemLoadCallback142874(this, item);
                    HtmlFetchTask task = new HtmlFetchTask(callback);
                    infoTask = task;
                    task.execute(new String[] { item.getUri() });
                }
                else
                {
                    showTrackInfo(item, TrackMetadata.empty());
                }
            }
            else
            {
               gettingTrackInfo = item;
               TrackInfoResultHandler resultHandler =
                  new TrackInfoResultHandler(this, item);

               if (!item.isAsset())
               {
                  StreamInfoTask task = new StreamInfoTask(resultHandler);
                  infoTask = task;
                  task.execute(new String[] { item.getUri() });
               }
               else
               {
                  AssetDescriptorTask task = new AssetDescriptorTask(resultHandler);
                  infoTask = task;
                  try
                  {
                     String url = item.getUri();
                     // A restored dialog can come before the playlist is loaded again.
                     String folder = playlist != null ? playlist.getAudioFolder()
                             : PLAYLIST_PATH;
                     // An asset URI is opened relative to the playlist folder, so "track.mp3"
                     // becomes "folder/track.mp3". A null or empty folder leaves the URI as it is.
                     if (folder != null && !"".equals(folder))
                     {
                        url = folder + "/" + url;
                     }
                     AssetFileDescriptor fd = getAssets().openFd(url);
                     task.execute(new AssetFileDescriptor[] { fd });
                  }
                  catch (IOException ioe)
                  {
                     // The task and pending item are cleared before posting, so the dialog does
                     // not retry this asset.
                     ioe.printStackTrace();
                     infoTask = null;
                     gettingTrackInfo = null;
                     if (handler != null)
                     {
                        handler.post(new TrackInfoEmptyRunnable(this, item));
                     }
                  }
               }
            }
         }
         else
         {
            if (handler != null)
            {
               // With no pending item there is nothing to fetch, so an error toast is posted
               // instead.
               handler.post(new TrackInfoErrorToast(this));
            }
         }
      }
   }

   @Override
   protected void onStart()
   {
      super.onStart();
      ActivityHooks.onStart(this);
      
      // Color the action bar based on theme
      ActionBar actionBar = getSupportActionBar();
      ThemeHelper.applyActionBarTheme(actionBar, themeIndex);

      streamType = PodcastPreferences.getStreamType(this);
      // Binds with the START action only if no bind is active or requested, so repeated starts do
      // not stack bindings.
      if (!serviceBound && !bindRequested)
      {
         bindRequested = true;
         Intent intent = new Intent("com.talritor.com.audio.action.START", null,
                                    this, AudioService.class);
         intent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
         bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
      
      // Register intent receivers
      if (audioServiceReceiver == null)
      {
         // Each receiver is created and registered only if its field is null, which onStop
         // restores, so every start registers it exactly once.
         IntentFilter filter = new IntentFilter("com.talritor.com.broadcast.STATE_CHANGED");
         filter.addAction("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.talritor.com.broadcast.POSITION_CHANGED");
         filter.addAction("com.talritor.com.broadcast.TRACK_CHANGED");
         filter.addAction("com.talritor.com.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         audioServiceReceiver = new Audio142874$AudioServiceReceiver(this);
         if (audioServiceReceiver != null)
         {
            registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.talritor.com.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.talritor.com.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         setRingtoneReceiver = new Audio142874$SetRingtoneReceiver(this);
         if (setRingtoneReceiver != null)
         {
            registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null)
      {
         IntentFilter playlistFilter =
            new IntentFilter("com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistFilter.addAction("com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistFilter.addAction("com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistFilter.addAction("com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistFilter.addAction("com.talritor.com.Audio142874.PlaylistManager.broadcast.ERROR");
         playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
         playlistManagerReceiver = new Audio142874$PlaylistManagerReceiver(this);
         if (playlistManagerReceiver != null)
         {
            registerReceiver(playlistManagerReceiver, playlistFilter);
         }
      }

      // Runs last so the UI matches the service if it is already connected.
      updatePlaybackUi();
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode,
                                   Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
   }
            
   @Override
   protected void onRestart()
   {
      super.onRestart();
      
      // Only expandable playlists are reloaded. An EXPANDED status expands again, a SAVED status
      // loads the saved file with a 24-hour age, and other statuses do nothing.
      if (playlistExpandable)
      {
         ActivityHooks.onRestart();
         PlaylistStatus status = Audio142874_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            loadPlaylist(86400000L);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState)
   {
      super.onRestoreInstanceState(savedInstanceState);
      listState = savedInstanceState.getParcelable("listState");
   }

   @Override
   protected void onResume()
   {
      super.onResume();
      // The list state restored in onRestoreInstanceState is applied once here, then dropped.
      if (listState != null)
      {
         getListView().onRestoreInstanceState(listState);
         listState = null;
      }

      ActivityHooks.onResume(this);
   }

   @Override
   protected void onStop()
   {
      super.onStop();
      
      if (playlistExpandable)
      {
         // The playlist is saved only while the manager is neither saving nor expanding, so two
         // requests do not overlap.
         if (!Audio142874_PlaylistManager.isSavingOrExpanding(this))
         {
            savePlaylist();
         }
      }

      if (cacheRefreshTask != null)
      {
         cacheRefreshTask.cancel(true);
         cacheRefreshTask = null;
      }
      
      // Unbind from services
      if (serviceBound || bindRequested)
      {
         // Unbinds when a bind was merely requested too, since bindService has already been called
         // by then.
         unbindService(audioConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // Deregister receivers
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null)
      {
         unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }

      if (playlistManagerReceiver != null)
      {
         unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }
      
      // Cached views are dropped so they are looked up again after the next start.
      trackTitleView = null;
      seekBar = null;

      hideProgress();
      ActivityHooks.onStop(this);
   }

   @Override
   protected void onDestroy()
   {
      ActivityHooks.onDestroy(this);
      super.onDestroy();
      // Cancels any running info task and drops references once the activity is gone.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      gettingTrackInfo = null;
      audioService = null;
      if (backgroundImage != null)
      {
         backgroundImage.setImageDrawable(null);
         backgroundImage.setBackgroundDrawable(null);
         backgroundImage = null;
      }
   }

   @Override
   protected void onPause()
   {
      ActivityHooks.onPause(this);
      super.onPause();
      // Saves the scroll position and playlist state whenever the activity leaves the foreground.
      saveListPosition();
      retainingInstance = false;
   }

   @Override
   protected void onUserLeaveHint()
   {
    }

   @Override
   public Object onRetainNonConfigurationInstance()
   {
      retainingInstance = true;
      return super.onRetainNonConfigurationInstance();
   }
      
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
       super.onSaveInstanceState(outState);

       // The list state is kept both in the bundle and in the field.
       listState = getListView().onSaveInstanceState();
       outState.putParcelable("listState", listState);

       if (gettingTrackInfo != null)
       {
          outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
       }
       
       outState.putString("LastBad7Html", lastBadUrl);
       outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
       // The dialog's scroll offset is saved only while track info is showing.
       if (showingTrackInfo && trackInfoView != null)
       {
          View scrollView = trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null)
          {
             trackInfoScrollY = scrollView.getScrollY();
             outState.putInt("TrackInfoScrollY", trackInfoScrollY);
          }
       }
       outState.putString("TrackInfoTitle", trackInfoTitle);
       outState.putString("TrackInfoAlbum", trackInfoAlbum);
       outState.putString("TrackInfoArtist", trackInfoArtist);
       outState.putString("TrackInfoYear", trackInfoYear);
       outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
       outState.putString("TrackInfoDescription", trackInfoDescription);

       outState.putBoolean("StartProgressWhenActionReady", progressPending);
       outState.putBoolean("NeedRefreshAction", needRefreshAction);
       outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
       outState.putString("StatusText", statusText);
    }

   //
   // View.OnClickListener
   //
   
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int viewId = view.getId();
         if (viewId == R.id.play)
         {
            // Play hands this playlist to the service and starts its current index, or 0 without a
            // playlist.
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.notifyPlaylistChanged();
               Intent intent = new Intent(audioService.getPlayAction(), null, this,
                               audioService.getClass());
                intent.putExtra("com.talritor.com.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
               startService(intent);
            }
         }
         else if (viewId == R.id.pause)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getPauseAction(), null, this,
                               audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.stop)
         {
            if (audioService != null)
            {
               Intent intent = new Intent(audioService.getStopAction(), null, this,
                               audioService.getClass());
               startService(intent);
            }
         }
         else if (viewId == R.id.prev)
         {
            // If the service is on this playlist, the request goes to the service. Otherwise only
            // the activity's playlist cursor moves and the list is redrawn.
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                               audioService.getClass());
               startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                   playlist.moveToPrevious();
                   
                   BaseAdapter adapter = (BaseAdapter)getListAdapter();
                   if (adapter != null)
                   {
                     adapter.notifyDataSetChanged();
                   }
                 }
                 else
                 {
                   Toast.makeText(this, R.string.error_no_playlist,
                                  Toast.LENGTH_LONG).show();
                 }
            }
         }
         else if (viewId == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               Intent intent = new Intent(audioService.getNextAction(), null, this,
                               audioService.getClass());
               startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                   playlist.moveToNext(TrackAdvanceReason.MANUAL);
                   BaseAdapter adapter = (BaseAdapter)getListAdapter();
                   if (adapter != null)
                   {
                     adapter.notifyDataSetChanged();
                   }
                 }
                 else
                 {
                   Toast.makeText(this, R.string.error_no_playlist,
                                  Toast.LENGTH_LONG).show();
                 }
            }
         }
         else if (viewId == R.id.indicator_shuffle_box)
         {
            if (getShuffleMode() == PlaylistMode.SEQUENTIAL)
            {
               setShuffleMode(PlaylistMode.SHUFFLE,
                                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(PlaylistMode.SEQUENTIAL,
                                    getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (viewId == R.id.indicator_repeat_box)
         {
            // Each tap moves repeat from OFF to ONE_TRACK, then to ALL_TRACKS, then back to OFF,
            // with a toast for each.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
            case OFF:
               setRepeatMode(RepeatMode.ONE_TRACK,
                                   getString(R.string.repeating_current_song));
               break;
                     
            case ONE_TRACK:
              setRepeatMode(RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
               break;
                     
            case ALL_TRACKS:
               setRepeatMode(RepeatMode.OFF,
                                   getString(R.string.repeat_is_off));
                  break;

            default:
               break;
            }
         }
      }
   }

   //
   // ListView click
   //
   
   @Override
   protected void onListItemClick(ListView list, View view, int position,
                                  long id)
   {
      // A negative track index is ignored, but the click is still passed to the superclass.
      int index = listOffset + position;
      if (index >= 0)
      {
         playTrack(index);
      }
      super.onListItemClick(list, view, position, id);
   }
}
