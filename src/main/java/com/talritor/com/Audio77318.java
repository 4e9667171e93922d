/*
 * Audio playlist screen: it gets a playlist, shows it in a list, binds to AudioService and turns
 * buttons, menus and long-press actions into started intents for the player, cache and ringtone
 * services. onCreate either builds the playlist at once from resource arrays or, for expandable
 * tracks, asks Audio77318_PlaylistManager to load it. The three receivers registered in onStart
 * and unregistered in onStop then write results and player state back into fields such as
 * playlist, seekBar and statusText. Shuffle and repeat modes live in shared preferences and are
 * copied to both the local and the service playlist. Track info is fetched by background tasks
 * into fields, kept across recreation, that the info dialog shows.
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

@SuppressWarnings("NullableProblems")
public class Audio77318 extends SherlockListActivity
    implements View.OnClickListener {
  /**
   * Asset folder given to every built playlist; onPrepareDialog also falls back to it when an
   * asset is opened before a playlist exists.
   */
  private static final String PLAYLIST_PATH = "Audio77318/playlist_510289_544672_77318";

  static boolean resumeOnStart = true;

  private static HomeUpHelper homeUpHelper = new HomeUpHelper();

  /**
   * Preferences file holding PLAYLIST_MODE and REPEAT_MODE; list scroll position and player state
   * go to getPreferences instead.
   */
  private static final String PREFS_NAME = "com.talritor.com.AudioActivity";

  /**
   * Ids for showDialog; onCreateDialog and onPrepareDialog switch on them.
   */
  private static final int DIALOG_ABOUT_ID = 0;
  static final int DIALOG_TRACK_INFO_ID = 2;
  static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Found lazily by setTimeCurrent; the player receiver makes it visible again when it stops the
   * blinking.
   */
  TextView timeCurrentView;
  private TextView timeTotalView;
  SeekBar seekBar;
  /**
   * Scroll offset of the track-info dialog, captured in onSaveInstanceState and applied after
   * recreation.
   */
  int trackInfoScrollY;

  /**
   * Track-info dialog text, filled by setTrackInfo and kept in the instance state; a null or empty
   * value hides that section of the dialog.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoShoutcast;
  String trackInfoDescription;
  String trackInfoYear;
  /**
   * Last text passed to setTrackTitle; saved so onCreate can show it again after recreation.
   */
  String statusText;

  private TextView trackTitleView;
  private ImageView backgroundImage;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Running track-info fetch; onDestroy cancels it and showTrackInfo clears it when a result
   * arrives.
   */
  TrackInfoTask infoTask;

  /**
   * Stays -1 until onCreate reads the theme id from ThemeHelper.
   */
  int themeIndex = -1;
  private CacheRefreshTask77318 cacheRefreshTask;

  /**
   * True when the track arrays contain expandable tracks; then the playlist comes through
   * Audio77318_PlaylistManager instead of being built directly.
   */
  private boolean playlistExpandable;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item.
   */
  private boolean needRefreshAction;
  /**
   * When true, the next refreshList that has a playlist and a service may start track 0, then
   * clears it.
   */
  boolean autoPlayPending;
  /**
   * Refresh menu item; null before onCreateOptionsMenu and when no refresh action is needed.
   */
  private MenuItem refreshItem;
  private Audio77318$PlaylistManagerReceiver playlistManagerReceiver;

  boolean showingTrackInfo;
  /**
   * Set when the spinner was asked for before the refresh item existed; onCreateOptionsMenu shows
   * it then.
   */
  private boolean showProgress;
  private View trackInfoView;

  /**
   * Added to list positions to turn them into playlist indexes.
   */
  private int listOffset;
  /**
   * True from onRetainNonConfigurationInstance until the next onPause.
   */
  private boolean configChanging;
  /**
   * Display rotation read in onCreate; stays -1 when no display is returned.
   */
  private int displayRotation = -1;

  /**
   * Null whenever the player service is not bound; when isPlayingPlaylist returns true it is
   * non-null.
   */
  AudioService audioService;
  private Audio77318$AudioServiceReceiver audioServiceReceiver;
  /**
   * When null, downloads and deletions are sent to AudioCacheService as started intents instead of
   * direct calls.
   */
  AudioCacheService cacheService;
  boolean cacheBound;
  private Audio77318$SetRingtoneReceiver ringtoneReceiver;
  /**
   * Read again from PodcastPreferences in every onStart.
   */
  private StreamType streamType = StreamType.STREAM;

  /**
   * One toast is created on demand and reused, so showToast replaces its text instead of making a
   * new toast each time.
   */
  private Toast toast = null;

  Playlist playlist;

  CacheStore cacheStore;

  /**
   * List scroll state carried from onRestoreInstanceState to onResume, then cleared.
   */
  private Parcelable listState;

  /**
   * Together with bindRequested this decides whether onStart binds and onStop unbinds.
   */
  boolean bound = false;
  private boolean bindRequested = false;

  /**
   * Switches for the context-menu entries and the share action; all start as true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  boolean timeHidden = false;

  /**
   * Main-thread handler used to post dialog results and error toasts.
   */
  private final Handler handler = new Handler();

  private ServiceConnection audioConnection =
      new AudioServiceConnection77318(this);
  private ServiceConnection cacheServiceConnection =
      new CacheServiceConnection77318(this);

  /**
   * Blinks the time display while paused; the receivers start and stop it.
   */
  ProgressIndicator progressIndicator =
      new ProgressIndicator(new BlinkRunnable77318(this));

  /**
   * Posted one second ahead by updateControls while the service is playing.
   */
  Runnable progressRunnable =
      new ProgressUpdater77318(this);

  /**
   * Stream URL whose status page last failed, kept across recreation; isDifferentFromLastBad
   * compares against it to decide whether a live item's page needs fetching again.
   */
  volatile String lastBadUrl;

  /**
   * Item whose info is being fetched; set before the getting-info dialog opens and kept across
   * recreation.
   */
  AudioItem pendingItem;

  /**
   * Ends a fetch: the task and pending item are cleared first, then TrackLoadRunnable77318 is
   * posted with the item and its metadata.
   */
  void showTrackInfo(AudioItem item, TrackMetadata metadata) {
    infoTask = null;
    pendingItem = null;

    if (handler != null) {
      handler.post(new TrackLoadRunnable77318(this, item, metadata));
    }
  }

  void setTrackInfo(AudioItem item, TrackMetadata metadata) {
    // The check compares identity with TrackMetadata.empty(), so only null or that exact instance
    // takes the plain branch.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String newline = System.getProperty("line.separator");

      // With a song title the dialog title becomes the item title, a blank line, then the song,
      // e.g. "Station" + sep + sep + "Song".
      if (metadata.getSongTitle().length() > 0) {
        trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
      } else {
        trackInfoTitle = item.getTitle();
      }

      // Five lines joined by the platform line separator: online when the stream status is
      // non-zero, else offline; current and unique listeners; peak; maximum; bitrate.
      trackInfoShoutcast = new StringBuilder()
          .append(metadata.getStreamStatus() != 0
              ? getString(R.string.metadata_status_online)
              : getString(R.string.metadata_status_offline))
          .append(newline)
          .append(getString(R.string.metadata_current_listeners,
              Integer.valueOf(metadata.getCurrentListeners()),
              Integer.valueOf(metadata.getUniqueListeners())))
          .append(newline)
          .append(getString(R.string.metadata_peak_listeners,
              Integer.valueOf(metadata.getPeakListeners())))
          .append(newline)
          .append(getString(R.string.metadata_max_listeners,
              Integer.valueOf(metadata.getMaxListeners())))
          .append(newline)
          .append(getString(R.string.metadata_bitrate,
              Integer.valueOf(metadata.getBitrate())))
          .toString();
    } else {
      trackInfoTitle = item.getTitle();
      trackInfoShoutcast = "";
    }

    // Artist, album and year are always blanked, so the dialog hides those three sections for
    // every item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.getDescription();
  }

  /**
   * True only with a bound cache service, a non-empty uri and an existing file at the path the
   * service gives for it.
   */
  boolean isCached(String uri) {
    return cacheService != null &&
        uri != null &&
        uri.length() > 0 &&
        new File(cacheService.getFilePath(uri)).exists();
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
   * item is not a live stream and, for ringtones, that the device has telephony. Each failure
   * shows a long toast; otherwise SetRingtoneService is started with the item, its folder and the
   * type.
   */
  private void setRingtone(int position, int type) {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state)) {
      final Playlist playlist = this.playlist;

      if (playlist != null) {
        AudioItem item = null;

        // An out-of-range position leaves item null and reports the could-not-get-item error.
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          if (item.getTrackType().isLiveStream()) {
            Toast
              .makeText(this,
                getString(R.string.unable_to_set_live_stream,
                  getRingtoneTypeName(type)),
                Toast.LENGTH_LONG)
                .show();
          } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // Ringtones need a phone; hasTelephony is false only when the phone type is reported
            // as NONE.
            Toast
              .makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG)
                .show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);

            intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
            intent.putExtra("com.talritor.com.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
          }
        } else {
          Toast
            .makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast
          .makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast
        .makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
            getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist with the given max age; onCreate
   * passes 0 while track info is involved and one day otherwise, and onRestart passes one day. The
   * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.talritor.com.Audio77318.PlaylistManager.action.LOAD",
      null,
      this,
      Audio77318_PlaylistManager.class);

    intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio77318_playlist.json");
    intent.putExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAgeMillis);

    startService(intent);
  }

  /**
   * A null listView skips everything, including autoplay.
   */
  void refreshList(ListView listView) {
    if (listView != null) {
      // The first call creates the PlaylistAdapter; later calls only swap its playlist.
      if (getListAdapter() == null) {
        PlaylistAdapter adapter =
            new PlaylistAdapter(this,
                playlist,
                R.layout.audio_list_row_audio77318);

        setListAdapter(adapter);
      } else {
        PlaylistAdapter adapter =
            (PlaylistAdapter)getListAdapter();

        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      int firstVisiblePosition;
      int top;

      // The scroll position comes from what saveListState wrote, defaulting to row 0 at offset 0.
      SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

      if (settings != null) {
        firstVisiblePosition = settings.getInt("listIndex", 0);
        top = settings.getInt("listTop", 0);

        getListView().setSelectionFromTop(firstVisiblePosition, top);
      }

      Playlist playlist = this.playlist;
      AudioService audioService = this.audioService;

      // Restarts playback from track 0 only when autoplay is pending and the service is idle or
      // playing another playlist. The flag is then cleared so this runs once.
      if (autoPlayPending &&
        playlist != null &&
        audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        boolean matches = playlist.isSamePlaylist(servicePlaylist);

        // playTrack(0) reads the item through the list adapter, so the adapter set above must
        // already hold this playlist.
        boolean syncPlayer =
          audioService.isIdle() ||
            (audioService.hasCurrentTrack() && !matches);

        if (syncPlayer) {
          playTrack(0);
        }

        autoPlayPending = false;
      }
    }
  }

  /**
   * Hands newPlaylist to the service while keeping the service's place in it. If the service holds
   * a different playlist, the method returns without changes. If the service has no playlist,
   * newPlaylist is set directly.
   */
  void syncServicePlaylist(Playlist newPlaylist) {
    if (audioService != null && newPlaylist != null) {
      Playlist serviceList = audioService.getPlaylist();

      if (serviceList != null) {
        Playlist.prepareComparison();

        // Compares against this.playlist, the activity's current list, not newPlaylist; when
        // isIdentical holds, the index search is skipped.
        if (!serviceList.isIdentical(playlist)) {
          if (!serviceList.isSamePlaylist(newPlaylist)) {
            return;
          }

          int selectedIndex = serviceList.getCurrentIndex();

          // The service's own index is used only when it points at the item the service is
          // playing; otherwise that item is looked up in newPlaylist, first as an item and then by
          // uri, e.g. a track moved from index 3 to 5 gives 5.
          if (selectedIndex == -1 ||
                  !AudioItem.isSameTrack(serviceList.getItem(selectedIndex),
                          audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();

            if (item != null) {
              selectedIndex = newPlaylist.indexOf(item);

              if (selectedIndex == -1) {
                selectedIndex = newPlaylist.indexOfUri(item.getUri());
              }
            } else {
              selectedIndex = -1;
            }
          }

          // A result of -1 or any other invalid index keeps newPlaylist's own current index.
          if (newPlaylist.isValidIndex(selectedIndex)) {
            newPlaylist.setCurrentIndex(selectedIndex);
          }
        }

        // newPlaylist takes the service's player state, so the list shows the same state.
        newPlaylist.setPlayerState(audioService.getPlayerState());
      }

      audioService.setPlaylist(newPlaylist);
      audioService.notifyPlaylistChanged();
    }
  }

  /**
   * Any mode other than SHUFFLE shows the off icon, because default falls into the SEQUENTIAL
   * case.
   */
  void updateShuffleIndicator(PlaylistMode mode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_shuffle);

    if (view != null) {
      switch (mode) {
        default:
        case SEQUENTIAL:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_indicator_shuffle_off));
          break;

        case SHUFFLE:
          view.setImageDrawable(getResources()
              .getDrawable(R.drawable.ic_indicator_shuffle_on));
          break;
      }
    }
  }

  /**
   * @param mode The PlaylistMode to set
   */
  private void setShuffleMode(PlaylistMode mode, String message) {
    // Sets the mode on the local playlist and the service's playlist, shuffling each when shuffle
    // is turned on. The service's list is not shuffled again when isIdentical reports it as the
    // local list just shuffled. The mode is stored under PLAYLIST_MODE and a non-empty message
    // shown as a toast.
    Playlist playlist = this.playlist;

    if (playlist != null) {
      playlist.setPlaylistMode(mode);

      if (mode == PlaylistMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    AudioService audioService = this.audioService;
    Playlist currentPlaylist = null;

    if (audioService != null) {
      currentPlaylist = audioService.getPlaylist();
    }

    if (currentPlaylist != null) {
      currentPlaylist.setPlaylistMode(mode);

      if (mode == PlaylistMode.SHUFFLE) {
        if (playlist != null) {
          if (!currentPlaylist.isIdentical(playlist)) {
            currentPlaylist.shuffle();
          }
        } else {
          currentPlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    SharedPreferences settings =
      getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        // commit writes before returning, so a following getShuffleMode reads the new mode.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Any mode not listed falls to the off icon through default.
   */
  void updateRepeatIndicator(RepeatMode mode) {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

    if (view != null) {
      switch (mode) {
        default:
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
          break;

        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
          break;

        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
          break;
      }
    }
  }

  /**
   * Unlike shuffle, the mode goes to the service itself and to the local playlist; then the icon
   * is updated, REPEAT_MODE stored and a non-empty message toasted.
   */
  private void setRepeatMode(RepeatMode mode, String message) {
    AudioService audioService = this.audioService;

    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    Playlist playlist = this.playlist;

    if (playlist != null) {
      playlist.setRepeatMode(mode);
    }

    updateRepeatIndicator(mode);

    SharedPreferences settings =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Pause shows only when playing is true and the service holds this activity's playlist;
   * otherwise play shows. E.g. another playlist playing gives playing true but isOurPlayer false,
   * so play shows.
   */
  void updatePlayPauseButtons(boolean playing) {
    boolean isOurPlayer =
      (playing && isPlayingPlaylist());

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isOurPlayer) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isOurPlayer) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * True only for a non-null link that differs from lastBadUrl; null never counts as changed.
   */
  boolean isDifferentFromLastBad(String url) {
    return (url != null && !url.equals(lastBadUrl));
  }

  /**
   * Sets the playlist's index, gives the playlist to the service and starts its play action with
   * TRACK_INDEX. The item is read from the list adapter, which must be set. With no service only
   * the index changes.
   */
  void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }

    AudioItem item = (AudioItem)getListAdapter().getItem(position);

    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.notifyPlaylistChanged();

        audioService.setResumePosition(false);

        Intent audioPlayerServiceIntent = new Intent(audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());

        audioPlayerServiceIntent.putExtra("com.talritor.com.extra.TRACK_INDEX", position);

        startService(audioPlayerServiceIntent);

        // Clearing trackTitleView makes the next updateControls set the title from the service.
        trackTitleView = null;

        // Binds when not yet bound, with bindRequested stopping onStart from binding again; when
        // bound the controls refresh at once.
        if (!bound) {
          bindRequested = true;

          bindService(audioPlayerServiceIntent,
              audioConnection,
              Context.BIND_AUTO_CREATE);
        } else {
          updateControls();
        }
      }
    }
  }

  /**
   * The stored name wins. When preferences exist, valueOf never returns null, so the playlist and
   * service fallbacks apply only if getSharedPreferences returns null; an unknown stored name
   * makes valueOf throw.
   */
  PlaylistMode getShuffleMode() {
    SharedPreferences settings =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    PlaylistMode mode = null;

    if (settings != null) {
      String modeName =
          settings.getString("PLAYLIST_MODE",
            PlaylistMode.SEQUENTIAL.name());
      mode = PlaylistMode.valueOf(modeName);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.getPlaylistMode();
      } else if (audioService != null) {
        mode = audioService.getPlaylistMode();
      } else {
        mode = PlaylistMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  /**
   * Same lookup as getShuffleMode, with OFF as the default stored name.
   */
  RepeatMode getRepeatMode() {
    SharedPreferences settings =
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    RepeatMode mode = null;

    if (settings != null) {
      String modeName =
          settings.getString("REPEAT_MODE",
            RepeatMode.OFF.name());
      mode = RepeatMode.valueOf(modeName);
    }

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.getRepeatMode();
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = RepeatMode.OFF;
      }
    }

    return mode;
  }

  /**
   * Stores the first visible row and its top offset for refreshList, e.g. row 12 scrolled 40
   * pixels up gives listIndex 12 and listTop -40, plus player state and current index when a
   * playlist exists.
   */
  private void saveListState() {
    int index = getListView().getFirstVisiblePosition();
    int top = 0;
    View view = getListView().getChildAt(0);
    if (view != null) {
      top = view.getTop();
    }

    SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);

    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();

      if (editor != null) {
        editor.putInt("listIndex", index);
        editor.putInt("listTop", top);

        Playlist playlist = this.playlist;

        if (playlist != null) {
          editor.putString("playerState", playlist.getPlayerState().name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
      }
    }
  }

  /**
   * True only when the service and playlist both exist and isSamePlaylist matches the service's
   * list; the receivers and transport buttons use it to decide whether they act on this screen's
   * playlist.
   */
  boolean isPlayingPlaylist() {
    boolean isOurPlayer = false;

    AudioService audioService = this.audioService;

    if ((audioService != null) && (playlist != null)) {
      isOurPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
    }

    return isOurPlayer;
  }

  @Override
  protected void onActivityResult(int requestCode,
                                  int resultCode,
                                  Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    ActivityHooks.onBackPressed(this);
    super.onBackPressed();
  }

  /**
   * Play, pause and stop go straight to the service as started intents. Prev and next go to the
   * service only when it holds this playlist; otherwise they move the local selection.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      switch(view.getId()) {
        case R.id.play:
          // The activity's playlist is handed over first, and playback starts at its current
          // index, or 0 when there is no playlist.
          if (audioService != null) {
              audioService.setPlaylist(playlist);
              audioService.notifyPlaylistChanged();

              Intent audioPlayerServiceIntent = new Intent(audioService.getPlayAction(),
                  null,
                  this,
                  audioService.getClass());

              int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
              audioPlayerServiceIntent.putExtra("com.talritor.com.extra.TRACK_INDEX", index);
              audioPlayerServiceIntent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);

              startService(audioPlayerServiceIntent);
          }
          break;

        case R.id.pause:
          if (audioService != null) {
              Intent audioPlayerServiceIntent = new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());

              startService(audioPlayerServiceIntent);
          }
          break;

        case R.id.stop:
          if (audioService != null) {
              Intent audioPlayerServiceIntent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());

              startService(audioPlayerServiceIntent);
          }
          break;

        case R.id.prev:
          if (isPlayingPlaylist()) {
            // audioService is non-null here because isPlayingPlaylist returned true.
            Intent audioPlayerServiceIntent = new Intent(audioService.getPreviousAction(),
                null,
                this,
                audioService.getClass());

            startService(audioPlayerServiceIntent);
          } else {
            // Not this playlist's playback: only the selection moves and the list redraws; nothing
            // starts playing.
            if (playlist != null) {
              playlist.moveToPrevious();

              BaseAdapter adapter =
                  (BaseAdapter)getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast
                  .makeText(this,
                      R.string.error_no_playlist,
                      Toast.LENGTH_LONG)
                  .show();
            }
          }
          break;

        case R.id.next:
          if (isPlayingPlaylist()) {
            Intent audioPlayerServiceIntent = new Intent(audioService.getNextAction(),
                null,
                this,
                audioService.getClass());

            startService(audioPlayerServiceIntent);
          } else {
            if (playlist != null) {
              playlist.moveToNext(TrackAdvanceReason.MANUAL);

              BaseAdapter adapter = (BaseAdapter)getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            } else {
              Toast
                  .makeText(this,
                      R.string.error_no_playlist,
                      Toast.LENGTH_LONG)
                  .show();
            }
          }
          break;

        case R.id.indicator_shuffle_box:
          // Toggles between the two modes starting from the stored one.
          if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
            setShuffleMode(PlaylistMode.SHUFFLE,
                getString(R.string.audio_shuffle_is_on));
          } else {
            setShuffleMode(PlaylistMode.SEQUENTIAL,
                getString(R.string.audio_shuffle_is_off));
          }
          break;

        case R.id.indicator_repeat_box:
          RepeatMode mode = getRepeatMode();
          // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, toasting each new mode.
          switch (mode) {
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
          break;

        default:
          break;
      }
    }
  }

  /**
   * Group ids choose the action and item ids hold the list position. onCreateContextMenu adds
   * groups 1 to 4 and 6. Every group listed here counts as handled even when its switch is off or
   * data is missing, so only other groups or an item id of -1 reach the superclass.
   */
  @Override
  public boolean onContextItemSelected(android.view.MenuItem item) {
    int itemId = item.getItemId();
    boolean processed = false;

    if (itemId != -1) {
      // Example: row 3 with listOffset 0 gives playlist position 3.
      int position = itemId + listOffset;

      switch (item.getGroupId()) {
        case 1:
          if (ringtoneEnabled) {
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          }
          processed = true;
          break;

        case 2:
          if (notificationEnabled) {
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          }
          processed = true;
          break;

        case 3:
          if (alarmEnabled) {
            setRingtone(position, RingtoneManager.TYPE_ALARM);
          }
          processed = true;
          break;

        case 4:
          if (shareEnabled) {
            Intent intent = null;

            // The share text comes from describeTrack and is sent through a chooser-free
            // ACTION_SEND; missing playlist or item gives a toast and no intent.
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String text = describeTrack(audioItem);
                if (text.length() == 0) {
                  text = getString(R.string.listening_to,
                      ThemeHelper.getAppTitle(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast
                  .makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                  .show();
              }
            } else {
              Toast
                .makeText(this,
                  R.string.error_no_playlist,
                  Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
          processed = true;
          break;

        case 6:
          // Stores the item and opens the getting-info dialog; onPrepareDialog starts the fetch
          // for pendingItem.
          AudioItem audioItem = null;

          if (playlist != null) {
            audioItem = playlist.getItem(position);

            if (audioItem != null) {
              audioItem.getTrackType().isLiveStream();

              pendingItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          processed = true;
          break;

        case 11:
          if (playlist != null) {
            AudioItem downloadItem = playlist.getItem(position);

            // Only downloadable, non-live items are queued, directly through a bound cache service
            // or else through a DOWNLOAD intent whose AUTOPLAY extra is true; group 12 does the
            // same with false.
            if (downloadItem != null && downloadItem.isDownloadable()) {
              if (!downloadItem.getTrackType().isLiveStream()) {
                if (cacheService != null) {
                  cacheService.requestDownload(downloadItem.getUri(),
                    false,
                    true);
                } else {
                  Intent downloadIntent = new Intent("com.talritor.com.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);

                  downloadIntent.putExtra("com.talritor.com.extra.FROM_URI",
                      downloadItem.getUri());

                  downloadIntent.putExtra("com.talritor.com.extra.AUTOPLAY",
                      true);

                  startService(downloadIntent);
                }
              }
            }
          }
          processed = true;
          break;

        case 12:
          if (playlist != null) {
            AudioItem downloadItem = playlist.getItem(position);

            if (downloadItem != null && downloadItem.isDownloadable()) {
              if (!downloadItem.getTrackType().isLiveStream()) {
                if (cacheService != null) {
                  cacheService.requestDownload(downloadItem.getUri(),
                    false,
                    false);
                } else {
                  Intent downloadIntent = new Intent("com.talritor.com.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);

                  downloadIntent.putExtra("com.talritor.com.extra.FROM_URI",
                      downloadItem.getUri());

                  downloadIntent.putExtra("com.talritor.com.extra.AUTOPLAY",
                      false);

                  startService(downloadIntent);
                }
              }
            }
          }
          processed = true;
          break;

        case 13:
          // Cancelling needs a bound cache service; without one nothing happens.
          if (playlist != null && cacheService != null) {
            AudioItem item2 = playlist.getItem(position);

            if (item2 != null) {
              cacheService.cancelDownload(item2.getUri());
            }
          }
          processed = true;
          break;

        case 14:
          playTrack(position);
          processed = true;
          break;

        case 15:
          playTrack(position);
          processed = true;
          break;

        case 16:
          if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isOurPlayer = false;
            // Pause acts only when the row is the current track of this playlist in the service;
            // other rows are ignored. Group 17 does the same with stop.
            isOurPlayer = (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position));

            if (isOurPlayer) {

              audioService.notifyPlaylistChanged();

              audioService.setResumePosition(false);

              Intent audioPlayerServiceIntent = new Intent(audioService.getPauseAction(),
                  null,
                  this,
                  audioService.getClass());

              startService(audioPlayerServiceIntent);
            }
          }
          processed = true;
          break;

        case 17:
          if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            boolean isOurPlaylist = false;
            isOurPlaylist = (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position));

            if (isOurPlaylist) {
              audioService.notifyPlaylistChanged();

              audioService.setResumePosition(false);

              Intent audioPlayerServiceIntent = new Intent(audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());

              startService(audioPlayerServiceIntent);
            }
          }
          processed = true;
          break;

        case 18:
          // For the playing row the service seeks to 0; for any row the saved cache progress of
          // its uri is reset to 0 when the cache service is bound, and the list then redraws.
          if ((audioService != null) && (playlist != null)) {
            boolean uiNeedsRefresh = false;

            boolean isOurPlaylist = false;

            Playlist servicePlaylist = audioService.getPlaylist();
            isOurPlaylist = (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position));

            if (isOurPlaylist) {
              audioService.notifyPlaylistChanged();

              audioService.setResumePosition(false);
              audioService.seekTo(0);

              if (cacheService != null) {
                cacheService.setProgress(playlist.getItemUri(position), 0);
              }

              uiNeedsRefresh = true;
            } else if (cacheService != null) {
              cacheService.setProgress(playlist.getItemUri(position), 0);

              uiNeedsRefresh = true;
            }

            if (uiNeedsRefresh) {
              BaseAdapter adapter =
                  (BaseAdapter)getListAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          processed = true;
          break;

        case 19:
          // Deletes the cached item through the bound service, or through a DELETE intent when
          // none is bound.
          if (playlist != null) {
            AudioItem item2 = playlist.getItem(position);

            if (item2 != null) {
              if (cacheService != null) {
                cacheService.deleteItem(item2.getUri());
              } else {
                Intent deleteIntent = new Intent("com.talritor.com.AudioCache.action.DELETE",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);

                deleteIntent.putExtra("com.talritor.com.extra.FROM_URI",
                        item2.getUri());

                startService(deleteIntent);
              }
            }
          }
          processed = true;
          break;

        default:
          break;
      }
    }

    if (processed) {
      return true;
    } else {
      return super.onContextItemSelected(item);
    }
  }

  /**
   * Inflates the controls, wires the buttons, restores saved fields, then lets a running manager
   * job finish, requests a load for an expandable playlist, or builds the playlist from resource
   * arrays right away.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.audio_list);

    ViewStub sub = (ViewStub)findViewById(R.id.music_controls);
    if (sub != null) {
      sub.setLayoutResource(R.layout.music_controls);
      // NO_ID keeps the inflated view's own id.
      sub.setInflatedId(View.NO_ID);

      View inflatedView = sub.inflate();

      // Without inflated controls the stub is hidden; later lookups by id return null and the
      // callers skip that work.
      if (inflatedView == null) {
        sub.setVisibility(View.GONE);
      } else {
        TextView trackTitleView =
          (TextView)inflatedView.findViewById(R.id.track_title);
        if (trackTitleView != null) {
          int trackTitleTextColor;
          try {
            trackTitleTextColor = Color.parseColor("#ffffff");
            trackTitleView.setTextColor(trackTitleTextColor);
          } catch (IllegalArgumentException e) {
            // keep the default text color
          }
        }
      }
    }

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    ImageButton button;

    button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }

    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }

    View view = findViewById(R.id.indicator_shuffle_box);
    if (view != null) {
      view.setOnClickListener(this);
    }

    view = findViewById(R.id.indicator_repeat_box);
    if (view != null) {
      view.setOnClickListener(this);
    }

    if (themeIndex == -1) {
      themeIndex = ThemeHelper.getThemeResId(this);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      ThemeHelper.configureActionBar(actionBar,
          false,
          homeUpHelper.shouldUseHomeAsUp(this,
              "gallery"));
      ThemeHelper.applyActivityTheme(this, actionBar, themeIndex);
    }

    ListView listView = getListView();

    registerForContextMenu(listView);

    view = findViewById(R.id.background_frosting);
    if (view != null) {
      view.setBackgroundColor(0x7f333333);
    }

    boolean requestRefresh = false;

    // requestRefresh turns true when the info dialog was showing or a fetch was pending, which
    // forces a max age of 0 below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      requestRefresh = showingTrackInfo;
      lastBadUrl = savedInstanceState.getString("LastBad7Html");

      pendingItem =
        (AudioItem)savedInstanceState.
          getParcelable("GettingTrackInfo");

      if (pendingItem != null) {
        requestRefresh = true;
      }

      trackInfoTitle =
        savedInstanceState.getString("TrackInfoTitle");

      trackInfoAlbum =
        savedInstanceState.getString("TrackInfoAlbum");

      trackInfoArtist =
        savedInstanceState.getString("TrackInfoArtist");

      trackInfoYear =
          savedInstanceState.getString("TrackInfoYear");

      trackInfoShoutcast =
        savedInstanceState.getString("TrackInfoShoutcast");

      trackInfoDescription =
        savedInstanceState.getString("TrackInfoDescription");

      trackInfoScrollY =
        savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText =
              savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      showProgress =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");

      needRefreshAction =
        savedInstanceState.getBoolean("NeedRefreshAction");

      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Autoplay starts off on each creation.
    autoPlayPending = false;

    // While the manager is already loading or expanding no new request is sent; its broadcast will
    // deliver the playlist, and the spinner shows only for an expansion.
    if (!Audio77318_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.hasExpandableTracks(this,
          R.array.Audio77318_track_types,
          R.array.Audio77318_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        long ttl = (long)86400000; // one day

        if (showingTrackInfo || requestRefresh) {
          ttl = 0; // always reload while track info is shown or being fetched
        }

        loadPlaylist(ttl);
      } else {
        // A non-expandable playlist is built right away from the four resource arrays with the
        // stored modes and shown at once.
        playlist = new PlaylistBuilder(this)
          .setAudioFolder(PLAYLIST_PATH)
          .setResources(this,
            R.array.Audio77318_track_files,
            R.array.Audio77318_track_titles,
            R.array.Audio77318_track_descriptions,
            R.array.Audio77318_track_types)
          .setLoadMode(PlaylistLoadMode.AUTOMATIC)
          .setPlaylistMode(getShuffleMode())
          .setRepeatMode(getRepeatMode())
          .setActivityClassName(getClass().getName())
          .build();

        refreshList(listView);
      }
    } else {
      // Without saved state the expandable flag is worked out again; with saved state the restored
      // values stand.
      if (savedInstanceState == null) {
          playlistExpandable =
            Playlist.hasExpandableTracks(this,
              R.array.Audio77318_track_types,
              R.array.Audio77318_track_files);

          needRefreshAction = playlistExpandable;
      }

      if (Audio77318_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    ActivityHooks.attachContentLayout(this,
            (LinearLayout)findViewById(R.id.contentLayout));

    AppInitializer.initialize(this);

    // The rotation is read once here.
    Display display =
        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Builds the long-press menu for a valid row: info only when the item exists, ringtone only with
   * telephony, then notification, alarm and share. Item ids are the raw list position;
   * onContextItemSelected adds listOffset again.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    // The cast expects the menu to come from the list registered in onCreate.
    AdapterView.AdapterContextMenuInfo info =
      (AdapterView.AdapterContextMenuInfo) menuInfo;

    int position = info.position + listOffset;

    Playlist playlist = this.playlist;
    if (playlist != null) {
      boolean isValidItem = playlist.isValidIndex(position);

      if (isValidItem) {
        AudioItem item = playlist.getItem(position);

        if (item != null) {
          menu.setHeaderTitle(item.getTitle());

          menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
          int setRingtoneTitleId = R.string.audio_context_menu_ringtone;

          menu.add(1, info.position, 0, setRingtoneTitleId);
        }

        if (notificationEnabled) {
          int setNotificationTitleId = R.string.audio_context_menu_notification_sound;

          menu.add(2, info.position, 0, setNotificationTitleId);
        }

        if (alarmEnabled) {
          int setAlarmTitleId = R.string.audio_context_menu_alarm_sound;

          menu.add(3, info.position, 0, setAlarmTitleId);
        }

        if (shareEnabled) {
          int shareTitleId = R.string.audio_context_menu_share;
          menu.add(4, info.position, 0, shareTitleId);
        }
      }
    }
  }

  /**
   * Managed dialogs are created once per id and reused; content for each showing is filled in
   * onPrepareDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case DIALOG_ABOUT_ID:
        dialog = AboutDialogFactory.createAboutDialog(this);
        break;

      case DIALOG_TRACK_INFO_ID:
        // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its children.
        trackInfoView = LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);

        dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok,
                        new DismissClickListener77318(this))
                .setOnCancelListener(new DismissCancelListener77318(this))
                .create();
        break;

      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progressDialog = new ProgressDialog(this);

        dialog = progressDialog;

        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new CancelLoadListener77318(this));
        break;

      default:
        dialog = super.onCreateDialog(id);
        break;
    }

    return dialog;
  }

  /**
   * The share item gets a prepared intent through its action provider, or is removed. The refresh
   * item is kept only when needRefreshAction is set, and a spinner asked for earlier is shown now
   * that the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater =
      getSupportMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        ShareActionProvider shareAction = (ShareActionProvider)shareItem.getActionProvider();

        if (shareAction != null) {
          shareAction.setShareHistoryFileName("share_history.xml");

          Intent shareIntent = createShareIntent();
          shareAction.setShareIntent(shareIntent);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    inflater.inflate(R.menu.default_options_menu, menu);

    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);

      if (showProgress) {
        showRefreshProgress();
      }
    } else {
      refreshItem = null;

      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Cancels the info task, allowing interruption, and drops the service and background image
   * references.
   */
  @Override
  protected void onDestroy() {
    ActivityHooks.onDestroy(this);

    super.onDestroy();

    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingItem = null;
    audioService = null;

    if (backgroundImage != null) {
      backgroundImage.setImageDrawable(null);
      backgroundImage.setBackgroundDrawable(null);
      backgroundImage = null;
    }
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    // Negative playlist indexes are ignored.
    int index = position + listOffset;
    if (index >= 0) {
      playTrack(index);
    }
    super.onListItemClick(l, v, position, id);
  }

  /**
   * Items not marked handled go to ThemeHelper, then to the superclass. The shuffle items leave
   * handled false, so they reach ThemeHelper after being applied; the repeat items count as
   * handled only with a playlist.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
            Intent audioPlayerServiceIntent = new Intent(audioService.getStopAction(),
                null,
                this,
                audioService.getClass());

            startService(audioPlayerServiceIntent);
        }
        handled = true;
        break;

      case R.id.refresh:
        // Saving the scroll position first lets refreshList restore it when the expanded list
        // arrives.
        saveListState();
        expandPlaylist();
        handled = true;
        break;

      case R.id.share: {
        Intent shareIntent = createShareIntent();
        startActivity(shareIntent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_on:
        setShuffleMode(PlaylistMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(PlaylistMode.SEQUENTIAL, null);
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;

      case R.id.goto_current_track:
        Toast
          .makeText(this,
            R.string.no_current_track,
            Toast.LENGTH_LONG)
          .show();
        handled = true;
        break;

      default:
        break;
    }

    if (handled) {
      return true;
    } else {
      // Handle item selection
      if (!ThemeHelper.handleOptionsItem(this, item)) {
        return super.onOptionsItemSelected(item);
      } else {
        return true;
      }
    }
  }

  @Override
  protected void onPause() {
    ActivityHooks.onPause(this);
    super.onPause();

    // List position and player state are written on every pause.
    saveListState();

    configChanging = false;
  }

  /**
   * For the info dialog, fills each section from the trackInfo fields and hides any whose text is
   * null or empty; for the getting-info dialog, starts the fetch for pendingItem.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO_ID) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {

          TextView titleText =
            (TextView)trackInfoView.findViewById(
              R.id.title_text);

          if (titleText != null) {
            // A missing title shows the no-title text instead of hiding the title.
            if (trackInfoTitle != null &&
                    trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            } else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }

          View artistHeading =
            trackInfoView.findViewById(R.id.artist_heading);
          View artistLine =
            trackInfoView.findViewById(R.id.artist_line);
          TextView artistText =
            (TextView)trackInfoView.findViewById(R.id.artist_text);

          if (trackInfoArtist != null &&
                  trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
              artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading =
            trackInfoView.findViewById(R.id.album_heading);
          View albumLine =
            trackInfoView.findViewById(R.id.album_line);
          TextView albumText =
            (TextView)trackInfoView.findViewById(R.id.album_text);

          if (trackInfoAlbum != null &&
                  trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.VISIBLE);
            }
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.GONE);
            }
            if (albumLine != null) {
              albumLine.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading =
            trackInfoView.findViewById(R.id.year_heading);
          View yearLine =
            trackInfoView.findViewById(R.id.year_line);
          TextView yearText =
            (TextView)trackInfoView.findViewById(R.id.year_text);

          if (trackInfoYear != null &&
                  trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.VISIBLE);
            }
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.GONE);
            }
            if (yearLine != null) {
              yearLine.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading =
            trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine =
            trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText =
            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

          if (trackInfoShoutcast != null &&
                  trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          }  else {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.GONE);
            }
            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading =
            trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine =
            trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText =
            (TextView)trackInfoView.findViewById(R.id.description_text);

          if (trackInfoDescription != null &&
                  trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              ScrollView scrollView =
                (ScrollView)trackInfoView.findViewById(
                  R.id.scrollview);

              if (scrollView != null) {
                // Restores the saved scroll offset (trackInfoScrollY) once the view is laid out.
                scrollView.post(new ScrollToPositionRunnable77318(this,
                    scrollView));
              }
            }
          } else {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.GONE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == DIALOG_GETTING_TRACK_INFO) {
      AudioItem item = pendingItem;
      if (item != null) {
        // A live item loads its page only when the link differs from lastBadUrl; otherwise the
        // dialog shows empty metadata.
        if (item.getTrackType().isLiveStream()) {
          String linkUrl = item.getUri();

          if (isDifferentFromLastBad(linkUrl)) {
            pendingItem = item;

            HtmlFetchTask htmlTask =
              new HtmlFetchTask(new ItemLoadListener77318(this,
                  item));

            // Stored so onDestroy can cancel it while it runs.
            infoTask = htmlTask;

            htmlTask.execute(new String[] { linkUrl });
          } else {
            showTrackInfo(item, TrackMetadata.empty());
          }
        } else {
          // Other items: assets are opened through the asset manager and read by
          // AssetDescriptorTask; anything else goes to StreamInfoTask with its uri.
          pendingItem = item;

          TrackInfoCallback77318 callback =
            new TrackInfoCallback77318(this, item);

          if (item.isAsset()) {
            AssetDescriptorTask assetTask =
              new AssetDescriptorTask(callback);

            infoTask = assetTask;

            try {
              String uri = item.getUri();
              // Asset paths are relative to the playlist folder when it is set.
              // A restored dialog can come before the playlist is loaded again.
              String prefix = playlist != null ? playlist.getAudioFolder()
                      : PLAYLIST_PATH;

              if (prefix != null && !"".equals(prefix)) {
                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an empty or null
                // folder leaves the uri as it is.
                uri = prefix + "/" + uri;
              }

              AssetFileDescriptor afd =
                getAssets().openFd(uri);

              assetTask.execute(new AssetFileDescriptor[] { afd });
            } catch (IOException e) {
              // An asset that cannot be opened ends the fetch: task and pending item are cleared
              // and ItemLoadedRunnable77318 is posted for the item.
              e.printStackTrace();
              infoTask = null;

              pendingItem = null;

              if (handler != null) {
                handler.post(new ItemLoadedRunnable77318(this, item));
              }
            }
          } else {
            StreamInfoTask streamTask =
              new StreamInfoTask(callback);

            infoTask = streamTask;

            streamTask.execute(new String[] { item.getUri() });
          }
        }
      } else {
        // No pending item: only an error toast is posted.
        if (handler != null) {
          handler.post(new LoadErrorToast77318(this));
        }
      }
    }
  }

  /**
   * Checks the submenu items that match the stored shuffle and repeat modes each time the menu is
   * prepared.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        PlaylistMode pbMode = getShuffleMode();
        int itemId;

        if (pbMode == PlaylistMode.SEQUENTIAL) {
          itemId = R.id.shuffle_mode_off;
        } else { // PlaylistMode.SHUFFLE
          itemId = R.id.shuffle_mode_on;
        }

        menuItem = subMenu.findItem(itemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null) {
      SubMenu subMenu = menuItem.getSubMenu();
      if (subMenu != null) {
        RepeatMode repeatMode = getRepeatMode();
        int itemId;

        switch (repeatMode) {
          default:
          case OFF:
            itemId = R.id.repeat_mode_off;
            break;

          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
        }

        menuItem = subMenu.findItem(itemId);
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // The stored manager status picks the reload: EXPANDED expands again, SAVED loads with a
    // one-day max age, any other status does nothing.
    if (playlistExpandable) {
      ActivityHooks.onRestart();

      PlaylistStatus status =
          Audio77318_PlaylistManager.readStoredStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Held until onResume applies it to the list view.
    listState = savedInstanceState.getParcelable("listState");
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (listState != null) {
      getListView().onRestoreInstanceState(listState);
      listState = null;
    }

    ActivityHooks.onResume(this);
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    configChanging = true;

    return super.onRetainNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // The list state goes both into the bundle and into the field.
    listState = getListView().onSaveInstanceState();
    savedInstanceState.putParcelable("listState", listState);

    if (pendingItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
    }

    savedInstanceState.putString("LastBad7Html", lastBadUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The dialog's scroll offset is captured only while the info dialog is showing with its view
    // built.
    if (showingTrackInfo && trackInfoView != null) {
      View sv = trackInfoView.findViewById(R.id.scrollview);

      if (sv != null) {
        trackInfoScrollY = sv.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }

    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Binds the player service once, registers each receiver not yet registered and refreshes the
   * controls. Every receiver is unregistered in onStop, so they are active only between start and
   * stop.
   */
  @Override
  protected void onStart() {
    super.onStart();

    ActivityHooks.onStart(this);

    ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeIndex);

    streamType = PodcastPreferences.getStreamType(this);

    // bindRequested blocks a second bind before the connection completes; playTrack sets it too.
    if (!bound && !bindRequested) {
        bindRequested = true;

        Intent audioPlayerServiceIntent = new Intent("com.talritor.com.audio.action.START", null,
                this, AudioService.class);
        audioPlayerServiceIntent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);

        bindService(audioPlayerServiceIntent,
                audioConnection,
                Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
        IntentFilter filter =
                new IntentFilter("com.talritor.com.broadcast.STATE_CHANGED");
        filter.addAction("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.talritor.com.broadcast.POSITION_CHANGED");
        filter.addAction("com.talritor.com.broadcast.TRACK_CHANGED");
        filter.addAction("com.talritor.com.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        audioServiceReceiver =
                new Audio77318$AudioServiceReceiver(this);
        if (audioServiceReceiver != null) {
            registerReceiver(audioServiceReceiver,
                    filter);
        }
    }

    if (ringtoneReceiver == null) {
        IntentFilter filter =
                new IntentFilter("com.talritor.com.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.talritor.com.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        ringtoneReceiver =
                new Audio77318$SetRingtoneReceiver(this);
        if (ringtoneReceiver != null) {
            registerReceiver(ringtoneReceiver,
                    filter);
        }
    }

    if (playlistManagerReceiver == null) {
        IntentFilter filter =
                new IntentFilter("com.talritor.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addAction("com.talritor.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.talritor.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_SAVED");
        filter.addAction("com.talritor.com.Audio77318.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        filter.addAction("com.talritor.com.Audio77318.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        playlistManagerReceiver =
                new Audio77318$PlaylistManagerReceiver(this);
        if (playlistManagerReceiver != null) {
            registerReceiver(playlistManagerReceiver,
                    filter);
        }
    }

    updateControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache refresh, unbinds, unregisters the receivers and drops cached views so they are looked up
   * again on the next start.
   */
  @Override
  protected void onStop() {
    super.onStop();

    if (playlistExpandable) {
        if (!Audio77318_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
    }

    if (cacheRefreshTask != null) {
        cacheRefreshTask.cancel(true);
        cacheRefreshTask = null;
    }

    // Unbinds also when a bind was only requested, since bindService was already called.
    if (bound || bindRequested) {
        unbindService(audioConnection);
        bound = false;
        bindRequested = false;
    }

    if (audioServiceReceiver != null) {
        unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
        unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
        unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    hideRefreshProgress();

    ActivityHooks.onStop(this);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Builds "title (album, year, artist)" from the parts present, e.g. title "Song", no album, year
   * "1999", artist "X" gives "Song (1999, X)". The uri is appended when the item allows sharing
   * it. A missing title gives the uri alone, a null item an empty string, and the result is always
   * wrapped in listening_to.
   */
  private String describeTrack(AudioItem item) {
    String track = "";

    if (item != null) {
      track = item.getTitle();

      if (track != null && track.length() > 0) {
        String album = item.getAlbum();
        String year = item.getYear();
        String artist = item.getArtist();

        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);

        if (hasAlbum || hasYear || hasArtist) {
          track += " (";
          if (hasAlbum) {
            track += album;
            if (hasYear) {
              track += ", " + year;
            }
            if (hasArtist) {
              track += ", " + artist;
            }
          } else if (hasYear) {
            track += year;
            if (hasArtist) {
              track += ", " + artist;
            }
          } else if (hasArtist) {
            track += artist;
          }
          track += ")";
        }

        boolean sharesUri = item.shouldShareUri();
        if (sharesUri) {
          if (track.length() > 0) {
            track += " ";
          }
          track += item.getUri();
        }
      } else {
        track = item.getUri();
        if (track != null && track.length() > 0) {
          track = item.getUri();
        } else {
          track = "";
        }
      }
    }

    track = getString(R.string.listening_to, track);

    return track;
  }

  /**
   * Returns true when the telephony service is unavailable, so only a reported phone type of NONE
   * means no telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)
        getSystemService(Context.TELEPHONY_SERVICE);

    if (telephonyManager != null)
      return ( telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE );

    return true;
  }

  /**
   * Throws IllegalArgumentException for any type other than ringtone, notification or alarm.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);

      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);

      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  private void setTimeTotal(String value) {
    if (timeTotalView == null) {
      timeTotalView = (TextView)findViewById(R.id.time_total);
    }

    if (timeTotalView != null) {
      timeTotalView.setText(value);
    }
  }

  void setTimeCurrent(String value) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(value);
    }
  }

  /**
   * Builds a playlist without resource arrays using the current modes, makes it the manager's
   * current playlist and sends EXPAND with the four array ids and a request to save afterwards.
   * The spinner runs until PLAYLIST_EXPANDED or an expansion error hides it.
   */
  void expandPlaylist() {
    Intent intent = new Intent("com.talritor.com.Audio77318.PlaylistManager.action.EXPAND",
      null,
      getApplicationContext(),
      Audio77318_PlaylistManager.class);

    Playlist newList = new PlaylistBuilder(this)
      .setAudioFolder(PLAYLIST_PATH)
      .setLoadMode(PlaylistLoadMode.AUTOMATIC)
      .setPlaylistMode(getShuffleMode())
      .setRepeatMode(getRepeatMode())
      .setActivityClassName(getClass().getName())
      .build();

    // When the builder returns null a toast is shown and the list is redrawn with the existing
    // playlist.
    if (newList != null) {
      Audio77318_PlaylistManager.setCurrentPlaylist(newList);

      intent.putExtra(
        "com.talritor.com.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio77318_track_files);

      intent.putExtra(
        "com.talritor.com.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio77318_track_titles);

      intent.putExtra(
        "com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio77318_track_descriptions);

      intent.putExtra(
        "com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio77318_track_types);

      intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME",
        "Audio77318_playlist.json");

      intent.putExtra(
        "com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
        true);

      startService(intent);

      showRefreshProgress();
    } else {
      Toast
        .makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG)
        .show();

      refreshList(getListView());
    }
  }

  /**
   * statusText is set even when the view is missing, so the text is still saved and shown after
   * recreation.
   */
  void setTrackTitle(String value) {
    statusText = value;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(value);
    }
  }

  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Updates view with current duration and current position of player.
   */
  void updateControls() {
    // The seek bar is looked up on every call and enabled only while the service holds this
    // playlist.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);

        if (audioService.hasCurrentTrack()) {
          // Max is the duration and progress the position, in the same unit; a -1 from the service
          // is shown as 0:00.
          seekBar.setMax(audioService.getDuration());

          // The title is refreshed from the service only after trackTitleView was cleared, as
          // playTrack and onStop do.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int progress = audioService.getCurrentPosition();
          if (progress != -1) {
            seekBar.setProgress(progress);
            setTimeCurrent(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(0);
            setTimeCurrent("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            String formattedDuration = TimeFormatter.format(duration);

            setTimeTotal(formattedDuration);
          } else {
            setTimeTotal("0:00");
          }

          if (audioService.isPlaying()) {
            // progressRunnable is posted once per call, one second later.
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        } else {
          seekBar.setProgress(0);
        }

        // A new listener is installed on every call.
        seekBar.setOnSeekBarChangeListener(new SeekBarListener77318(this));

        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  /**
   * Uses the service's current track when it has one: listening_to with the title unless it is the
   * no-track text, plus the uri when sharing is allowed. Otherwise describes the playlist's
   * current item. An empty result falls back to the app title.
   */
  private Intent createShareIntent() {
    String text = "";

    if (audioService != null && audioService.hasCurrentTrack())
    {
      String title = audioService.getNowPlayingText();

      if (title != null &&
              title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
        text = getString(R.string.listening_to, title);
      }

      AudioItem item = audioService.getCurrentItem();

      if (item != null && item.shouldShareUri()) {
        if (text.length() > 0) {
          text += " ";
        }
        text += item.getUri();
      }
    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
      AudioItem item = playlist.getCurrentItem();

      text = describeTrack(item);
    }

    if (text.length() == 0) {
      text = getString(R.string.listening_to,
          ThemeHelper.getAppTitle(this, themeIndex));
    }

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_TEXT, text);

    return intent;
  }

  private void showRefreshProgress() {
    // With the item present, the spinner layout becomes its action view and the pending flag is
    // cleared.
    if (refreshItem != null) {
      refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
      showProgress = false;
    } else {
      // show the progress once the refresh action exists
      showProgress = true;
    }
  }

  /**
   * Also cancels a spinner asked for before the menu existed.
   */
  void hideRefreshProgress() {
    if (refreshItem != null) {
      refreshItem.setActionView(null);
    }

    showProgress = false;
  }

  void savePlaylist() {
    Intent intent = new Intent("com.talritor.com.Audio77318.PlaylistManager.action.SAVE",
      null,
      this,
      Audio77318_PlaylistManager.class);

    intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio77318_playlist.json");

    // The manager's static current playlist is set before the SAVE request is started.
    Audio77318_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }
}
