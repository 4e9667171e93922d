/*
 * Activity that lists an audio playlist bundled in the app's resources and assets, with transport
 * controls, a seek bar, shuffle and repeat indicators, and a context menu for ringtone, sharing,
 * track info, cache downloads and per-track playback. onCreate either builds the playlist straight
 * from resource arrays or, when some tracks are expandable, asks the playlist manager service to
 * load a saved copy; the answers come back through the receivers registered in onStart. The
 * playlist object is shared with the bound audio service, and isPlayingPlaylist compares the two:
 * most controls command the service only when they match and otherwise move the local playlist.
 * Shuffle and repeat modes persist in shared preferences and are reapplied whenever a playlist
 * arrives. onStart binds and registers, and onStop saves, unbinds, unregisters and clears cached
 * views so they are looked up again.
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

public class Audio77287 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Asset folder for the tracks. It is the audio folder of every playlist built here and the
     * fallback folder for opening asset tracks in onPrepareDialog.
     */
    private static final String PLAYLIST_PATH = "Audio77287/playlist_510289_544672_77287";

    static boolean resumeOnStart = true;

    /**
     * Static, so one instance serves every activity instance; onCreate asks it whether the action
     * bar home button acts as up.
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    private Audio77287$PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheRefreshTask cacheRefreshTask;

	/**
	 * -1 means the theme is not resolved yet; onCreate resolves it only in that case, and the
	 * theme helpers and app-title lookups use it afterwards.
	 */
	int themeId = -1;

	/**
	 * Re-read from the podcast preferences on every onStart.
	 */
	private StreamType streamType = StreamType.STREAM;

	/**
	 * True when the resource track types contain expandable entries. It chooses between loading
	 * and building in onCreate, and it gates saving in onStop and reloading in onRestart. It is
	 * kept in instance state.
	 */
	private boolean expandable;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; kept in instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * When set, the next updateListAdapter call with both a playlist and a service starts track 0
	 * and then clears the flag. onCreate clears it first.
	 */
	boolean autoPlayPending;

	/**
	 * Set when the activity is kept for a configuration change and cleared again in onPause.
	 */
	private boolean configChanging;

	/**
	 * List scroll state; saved in onSaveInstanceState, read back in onRestoreInstanceState and
	 * applied once in onResume, then dropped.
	 */
	private Parcelable listState;

	/**
	 * Last text passed to setTrackTitle. The service receiver compares it with the no_track
	 * string, and it is restored into the title after recreation.
	 */
	String statusText;

	/**
	 * Refresh action item; null before the options menu is built and when the menu has no refresh
	 * item.
	 */
	private MenuItem refreshItem;

	/**
	 * Records a spinner request made before refreshItem existed; onCreateOptionsMenu replays it.
	 * Kept in instance state.
	 */
	private boolean showRefreshSpinner;

	/**
	 * The activity's playlist; the same object may also be the service's playlist after
	 * setPlaylist.
	 */
	Playlist playlist;

	/**
	 * Inflated once when dialog 2 is created and filled on each onPrepareDialog.
	 */
	private View trackInfoView;

	/**
	 * Track info fields are set by showTrackInfo, shown by onPrepareDialog when non-empty and
	 * saved across recreation, so a reopened dialog shows the same text without fetching again.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState and restored into it
	 * when the dialog is prepared.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched while dialog 3 is up. It is saved in instance state so that
	 * onCreate knows a fetch was in progress and skips the auto-expanding load.
	 */
	AudioItem pendingItem;

	/**
	 * Running info fetch; cancelled in onDestroy and cleared whenever a result is scheduled.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * One Toast is reused, so a quick series of mode changes replaces the text instead of queueing
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Added to list positions to get playlist indices, both for clicks and for context menu items.
	 */
	private int positionOffset;

	/**
	 * Stream URL checked by isDifferentFromLastBad: a stream whose URL matches skips the HTML
	 * fetch and shows empty metadata. Volatile, so a write from another thread is seen by the UI
	 * thread. Kept in instance state.
	 */
	volatile String lastBadUrl;

	/**
	 * Its drawables are released in onDestroy.
	 */
	private ImageView backgroundImage;

	CacheStore cacheStore;

    /**
     * Set through audioConnection and null until the service connects; every use checks for null
     * or goes through isPlayingPlaylist.
     */
    AudioService audioService;
    private Audio77287$AudioServiceReceiver audioReceiver;
    /**
     * bound means connected; bindRequested means bindService was called. onStart binds only when
     * both are false, and onStop unbinds when either is true.
     */
    boolean bound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the ringtone, notification, alarm and share context menu entries and
     * the share menu item; every one of them starts out true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private Audio77287$SetRingtoneReceiver ringtoneReceiver;
    boolean timeHidden = false;
    /**
     * Created with the activity, so posted work runs on the thread that built the activity, the
     * main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;

    /**
     * When null, download and delete requests go to AudioCacheService as intents instead of direct
     * calls.
     */
    AudioCacheService cacheService;
    boolean cacheBound;

    /**
     * Looked up lazily and kept, since updatePlayPauseButtons runs on every state broadcast.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ServiceConnection audioConnection = new AudioServiceConnection77287(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection77287(this);

    /**
     * Makes the current time blink while paused, driven by a BlinkTask bound to this activity.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkTask(this));

    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    SeekBar seekBar;
    /**
     * Posted one second after refreshPlaybackControls while the service is playing.
     */
    Runnable seekUpdater = new ProgressUpdateTask(this);

    /**
     * Builds a "listening to" line: the title, then the non-empty artist, album and year in
     * parentheses separated by commas, then the URI for remote items. For example, title Song,
     * artist A, no album and year 1999 gives Song (A, 1999). An item without a title falls back to
     * its URI, and a null item to an empty string, before the text goes into the listening_to
     * resource.
     */
    private String buildNowPlayingTextImpl(AudioItem item) {
        String text;
        if (item != null) {
            text = item.getTitle();
            if (text != null && (text.length() > 0)) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);
                // Each case puts a comma only between parts that are present. With only album X
                // and year 2001 the suffix is (X, 2001), and with only a year Y it is (Y).
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.getUri();
                }
            }
            else {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0) {
                    text = item.getUri();
                }
                else {
                    text = "";
                }
            }
        }
        else {
            text = "";
        }
        text = this.getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Checks, in this order, mounted external storage, a playlist, a valid index, a non-live track
     * and, for the ringtone type only, telephony. Each failed check shows a long toast. A request
     * that passes hands the item, its folder and the type to SetRingtoneService, whose result is
     * broadcast to ringtoneReceiver. The type must be one of the three RingtoneManager types, or
     * getRingtoneTypeName throws.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        Toast
                                .makeText(
                                        this,
                                        this
                                                .getString(
                                                        R.string.unable_to_set_live_stream,
                                                        getRingtoneTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
                        intent.putExtra("com.talritor.com.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(
                    this,
                    this.getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A null url never counts as new. Any other value counts as new unless it equals lastBadUrl.
     */
    boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * True only when the cache service is bound, the URI is non-empty and a file exists at the
     * cache path the service gives for that URI.
     */
    boolean isTrackCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON copy, passing maxAge as the age limit. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.talritor.com.Audio77287.PlaylistManager.action.LOAD", null, this,
                Audio77287_PlaylistManager.class);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio77287_playlist.json");
        intent.putExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Makes position the local current track, hands the playlist to the service and starts the
     * play action for that index. Nothing happens when the adapter has no item there or the
     * service is not connected.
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
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.talritor.com.extra.TRACK_INDEX", position);
                startService(intent);
                // Clearing the cached title view makes the next refreshPlaybackControls set the
                // title from the service, because it only does so when trackTitleView is null.
                trackTitleView = null;
                if (!bound) {
                    bindRequested = true;
                    // Binds with the same play intent, and bindRequested keeps onStart from
                    // binding a second time.
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlaybackControls();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so list state and
     * listeners stay. It then scrolls to the row and pixel offset that savePlaybackPosition
     * stored, defaulting to row 0 at offset 0.
     */
    void updateListAdapter(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio77287));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }
            // A pending autoplay starts track 0 only when the service is idle, or paused on a
            // different playlist. A track paused on this playlist is left alone. The flag is
            // cleared either way.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean active = audioService.isIdle() || (audioService.isPaused() && !playingPlaylist);
                if (active) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the track the service is currently on.
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item there is still the service's
                    // current item. Otherwise the current item is looked up in the new list, first
                    // by identity and then by URI. For example, a track at index 3 of the old list
                    // that is now at index 5 makes trackIndex 5.
                    if (trackIndex == -1
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's player state so the list rows show the same play, pause or
                // stop state.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    /**
     * Null or empty text shows nothing. Otherwise the shared toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Fills the track info fields from the item and, for streams, from the server metadata.
    void showTrackInfo(AudioItem item, TrackMetadata info) {
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + info.getSongTitle();
            }
            else {
                trackInfoTitle = item.getTitle();
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(info.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.getCurrentListeners()),
                            Integer.valueOf(info.getUniqueListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.getPeakListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.getMaxListeners()))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
                    .toString();
        }
        else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Clears the running task and pending item first, so nothing counts as in progress, then posts
     * the display to the handler so it runs after the current callback returns.
     */
    void scheduleTrackInfo(AudioItem item, TrackMetadata info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new TrackLoadRunnable77287(this, item, info));
        }
    }

    /**
     * Any mode other than SHUFFLE, including an unexpected one, shows the off icon.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling on SHUFFLE, and to the service's
     * playlist. The service's list is shuffled only when it is a different object, since the
     * shared one was shuffled a moment earlier. The mode is stored under PLAYLIST_MODE, which
     * getShuffleMode reads, and a non-empty toast text is shown.
     */
    private void setShuffleMode(PlaylistMode mode, String toast) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                boolean differentPlaylist = playlist != null ? !audioPlaylist.isIdentical(playlist) : true;
                if (differentPlaylist) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.talritor.com.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the icon and stores it under
     * REPEAT_MODE for getRepeatMode. A null or empty toast shows nothing.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.talritor.com.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Pause is shown only while playing this activity's playlist, and play in every other case, so
     * when both buttons are found exactly one is visible. Playing on a different playlist still
     * shows play.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the view up once and caches it; a missing view makes the call do nothing.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the total time. onStop does not clear this cached view.
     */
    final void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Does nothing until currentTimeView has been found. It forces the view visible, since
     * blinking may have left it hidden.
     */
    void stopTimeBlink() {
        if (progressIndicator != null && currentTimeView != null) {
            progressIndicator.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    void startTimeBlink() {
        if (progressIndicator != null) {
            progressIndicator.startBlinking();
        }
    }

    /**
     * Re-finds the seek bar when onStop has cleared it, then shows position 0 and 0:00.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Builds a playlist with folder, modes and activity class but no track resources, publishes it
     * as the manager's current playlist, and starts EXPAND with the resource array ids and a
     * save-after-expanding flag. The manager answers with EXPANDED or ERROR, and the receiver then
     * reads the current playlist. If the build returns null, a toast is shown and the list is
     * rebuilt from the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.talritor.com.Audio77287.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio77287_PlaylistManager.class);
        PlaylistBuilder builder = new PlaylistBuilder(this);
        Playlist playlist = builder
                .setAudioFolder(PLAYLIST_PATH)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getClass().getName()).build();
        if (playlist != null) {
            Audio77287_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77287_track_files);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77287_track_titles);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio77287_track_descriptions);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77287_track_types);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio77287_playlist.json");
            intent.putExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    /**
     * statusText is stored before the view lookup, so saved state and the receiver's checks see
     * the text even when the view is missing.
     */
    final void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as default; a stored name that matches no constant makes valueOf
     * throw. The fallback to the playlist, then the service, then OFF runs only when no
     * preferences object is returned.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.talritor.com.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getRepeatMode();
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode under PLAYLIST_MODE, with SEQUENTIAL as default and the same
     * fallback chain.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.talritor.com.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.getPlaylistMode();
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its top pixel offset so updateListAdapter can restore them
     * with setSelectionFromTop. For example, row 12 scrolled up by 30 pixels stores listIndex 12
     * and listTop -30. With a playlist it also stores the player state and current track.
     */
    private void savePlaybackPosition() {
        int index = getListView().getFirstVisiblePosition();
        View view = getListView().getChildAt(0);
        int top = view == null ? 0 : view.getTop();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and the playlist counts as the same as
     * the service's.
     */
    final boolean isPlayingPlaylist() {
        boolean playing = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE means no
     * telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Prefers the service's now-playing text unless it is the no_track string, adding the URI for
     * a remote current item. With no current service track it builds the text from the playlist's
     * current item. If the text is still empty, it shares "listening to" with the app title.
     */
    private Intent createShareIntent() {
        String nowPlaying = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                nowPlaying = this.getString(R.string.listening_to, title);
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (nowPlaying.length() > 0) {
                    nowPlaying += " ";
                }
                nowPlaying += item.getUri();
            }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
            nowPlaying = this.buildNowPlayingTextImpl(playlist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
            nowPlaying = this.getString(R.string.listening_to,
                    ThemeHelper.getAppTitle(this, themeId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        return intent;
    }

    /**
     * With the menu item present, the spinner shows at once and the pending flag is cleared.
     * Before the menu exists, only the flag is set, and onCreateOptionsMenu acts on it later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            showRefreshSpinner = false;
        }
        else {
            showRefreshSpinner = true;
        }
    }

    /**
     * Clears the pending flag as well, so a later menu build does not bring the spinner back.
     */
    final void hideRefreshProgress() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        showRefreshSpinner = false;
    }

    /**
     * Always re-finds the seek bar, since onStop clears it. The bar is enabled only while the
     * service plays this playlist: its maximum is set to the duration, a position or duration of
     * -1 shows 0:00, and the one-second updater is posted only while playing. Otherwise the bar is
     * disabled. The change listener is set again on every call.
     */
    final void refreshPlaybackControls() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean playingPlaylist = audioService != null && isPlayingPlaylist();
            if (playingPlaylist) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarListener77287(this));
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist is published as the manager's current playlist before the SAVE request starts.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.talritor.com.Audio77287.PlaylistManager.action.SAVE", null, this,
                Audio77287_PlaylistManager.class);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio77287_playlist.json");
        Audio77287_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play sends the service the playlist's current index, or 0 without a playlist. Prev and next
     * command the service only while it plays this playlist, and otherwise move the local index
     * and redraw the rows. The shuffle box toggles the mode, and the repeat box cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View source) {
        if (source != null) {
            int id = source.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // A null playlist sends index 0, and player type 0 matches the bind intent in
                    // onStart.
                    intent.putExtra("com.talritor.com.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService
                            .getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.moveToNext(TrackAdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                PlaylistMode mode = getShuffleMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the list position and gets positionOffset added. The group id chooses the
     * action: 1 to 3 set sounds, 4 shares, 6 opens track info, 11 and 12 download, 13 cancels, 14
     * and 15 play, 16 and 17 pause and stop, 18 restarts and 19 deletes. An unknown group returns
     * the superclass result at once, and an id of -1 is also left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        boolean handled;
        int index = item.getItemId();
        if (index != -1) {
            index = positionOffset + index;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                // Built from the chosen row's item rather than the service's
                                // current track.
                                String title = buildNowPlayingTextImpl(audioItem);
                                if (title.length() == 0) {
                                    title = this.getString(R.string.listening_to,
                                            ThemeHelper.getAppTitle(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            pendingItem = audioItem;
                            // Dialog 3 is the progress dialog; its onPrepareDialog starts the
                            // fetch for pendingItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only downloadable, non-live items are fetched. A bound cache service is
                        // called directly, otherwise a DOWNLOAD intent starts the service. Group
                        // 11 asks for autoplay after the download and group 12 does not.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.getUri(), false, true);
                            }
                            else {
                                Intent intent = new Intent("com.talritor.com.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talritor.com.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.talritor.com.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.requestDownload(audioItem.getUri(), false, false);
                            }
                            else {
                                Intent intent = new Intent("com.talritor.com.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talritor.com.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.talritor.com.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    break;
                case 15:
                    playTrack(index);
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause and stop act only when the service is on this playlist and this
                        // row is its current track. Other rows are ignored.
                        boolean playingThisTrack = playingPlaylist && playlist.isCurrentIndex(index);
                        if (playingThisTrack) {
                            audioService.notifyPlaylistChanged();
                            audioService.setResumePosition(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
                                    .getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean playingThisTrack = playingPlaylist && playlist.isCurrentIndex(index);
                        if (playingThisTrack) {
                            audioService.notifyPlaylistChanged();
                            audioService.setResumePosition(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService
                                    .getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean handledIt = false;
                        // On the current track, this seeks to 0 and clears the cached progress; on
                        // another track it only clears the cached progress, which needs the cache
                        // service. Rows are redrawn only when something changed.
                        boolean playingThisTrack = playingPlaylist && playlist.isCurrentIndex(index);
                        if (playingThisTrack) {
                            audioService.notifyPlaylistChanged();
                            audioService.setResumePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
                            handledIt = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                                handledIt = true;
                            }
                        }
                        if (handledIt) {
                            BaseAdapter adapter = (BaseAdapter)getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                // A bound cache service deletes directly, otherwise a DELETE
                                // intent starts the service.
                                cacheService.deleteItem(audioItem.getUri());
                            }
                            else {
                                Intent intent = new Intent("com.talritor.com.AudioCache.action.DELETE", null, this
                                        .getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.talritor.com.extra.FROM_URI", audioItem.getUri());
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Inflates the controls stub, wires the buttons and indicator boxes, applies the theme and
     * restores the saved fields. It then picks how the playlist arrives: from the manager service
     * or built directly from resources.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
            else {
                TextView textView = (TextView)inflated.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // A color string that does not parse is ignored, which leaves the default
                        // text color.
                        textView.setTextColor(Color.parseColor("#ffffff"));
                    }
                    catch (IllegalArgumentException ex) {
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        View shuffleBox = findViewById(R.id.indicator_shuffle_box);
        if (shuffleBox != null) {
            shuffleBox.setOnClickListener(this);
        }
        View repeatBox = findViewById(R.id.indicator_repeat_box);
        if (repeatBox != null) {
            repeatBox.setOnClickListener(this);
        }

        if (themeId == -1) {
            themeId = ThemeHelper.getThemeResId(this);
        }
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            ThemeHelper.configureActionBar(bar, false, homeUpHelper.shouldUseHomeAsUp(
                    this, "gallery"));
            ThemeHelper.applyActivityTheme(this, bar, themeId);
        }

        ListView listView = getListView();
        registerForContextMenu(listView);

        View frostingView = this.findViewById(R.id.background_frosting);
        if (frostingView != null) {
            frostingView.setBackgroundColor(0x7f333333);
        }

        // Becomes true only when a track info fetch was in progress, which stops the
        // auto-expanding load below.
        boolean hadSavedState = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hadSavedState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            showRefreshSpinner = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            expandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // When the manager is idle, expandable playlists are requested from its saved copy.
        // Otherwise the playlist is built from the resource arrays and shown now. When the manager
        // is already loading, its broadcast will deliver the playlist, so only the flags are set
        // on a fresh start and the spinner is shown during expansion.
        if (!Audio77287_PlaylistManager.isLoading(this)) {
            expandable = Playlist.hasExpandableTracks(this,
                    R.array.Audio77287_track_types, R.array.Audio77287_track_files);
            if (expandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours.
                long maxAge = 86400000;
                boolean autoExpand = !showingTrackInfo && !hadSavedState;
                // A restored track info screen or a pending fetch passes 0 instead of the one-day
                // age.
                loadPlaylist(autoExpand ? maxAge : 0);
            }
            else {
                playlist = new PlaylistBuilder(this)
                        .setAudioFolder(PLAYLIST_PATH)
                        .setResources(this, R.array.Audio77287_track_files, R.array.Audio77287_track_titles,
                                R.array.Audio77287_track_descriptions,
                                R.array.Audio77287_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getClass().getName()).build();
                updateListAdapter(listView);
            }
        }
        else {
            if (savedInstanceState == null) {
                expandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio77287_track_types, R.array.Audio77287_track_files);
                needRefreshAction = expandable;
            }
            boolean expanding = Audio77287_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentLayout);
        ActivityHooks.attachContentLayout(this, layout);
        AppInitializer.initialize(this);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            // getRotation returns the current rotation constant of the default display.
            lastRotation = display.getRotation();
        }
    }

    /**
     * Items are added only for a valid playlist index. They carry the raw list position as their
     * id, and onContextItemSelected adds positionOffset back. The ringtone entry also needs
     * telephony, and the track info entry needs a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + positionOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, info.position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, info.position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, info.position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Id 0 is the about dialog, and id 2 is the track info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog. Id 3 is an indeterminate progress dialog whose cancel
     * listener handles the running fetch. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 0) {
            dialog = AboutDialogFactory.createAboutDialog(this);
        }
        else if (id == 2) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DismissClickListener77287(this))
                    .setOnCancelListener(new DismissCancelListener77287(this)).create();
        }
        else if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new CancelLoadListener77287(this));
        }
        else {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * The share provider gets an intent built from the current state when the menu is created. The
     * refresh item is kept only when needRefreshAction is set, and a spinner requested earlier is
     * shown now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                ShareActionProvider actionProvider = (ShareActionProvider)shareMenuItem
                        .getActionProvider();
                if (actionProvider != null) {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    actionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshSpinner) {
                showRefreshProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any info fetch and drops the service and background references after the superclass
     * teardown.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        this.audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Negative indices are ignored; the superclass call still runs.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = positionOffset + position;
        if (index >= 0) {
            playTrack(index);
        }
        super.onListItemClick(l, v, position, id);
    }

    /**
     * Refresh saves the scroll position first, so the list returns to it after expansion. The
     * shuffle items and repeat items without a playlist stay unhandled, so the theme helper and
     * then the superclass also get them.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent it = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(it);
                }
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                break;
            case R.id.share:
                Intent intent = createShareIntent();
                startActivity(intent);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position is saved on every pause, and configChanging is reset.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * For id 2, each section's heading, divider and text are shown only when its field is
     * non-empty and hidden otherwise; a missing title shows track_has_no_title. For id 3, the
     * fetch for pendingItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView view = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (view != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        view.setText(trackInfoTitle);
                    }
                    else {
                        view.setText(getString(R.string.track_has_no_title));
                    }
                }
                View viewHeading = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView view2 = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setText(trackInfoArtist);
                        view2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                view2 = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setText(trackInfoAlbum);
                        view2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                view2 = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setText(trackInfoYear);
                        view2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                view2 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setText(trackInfoShoutcast);
                        view2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                }
                viewHeading = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                view2 = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (view2 != null) {
                        view2.setText(trackInfoDescription);
                        view2.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog is laid out, which
                            // lets the saved trackInfoScrollY apply.
                            scrollView.post(new ScrollToPositionRunnable77287(this, scrollView));
                        }
                    }
                }
                else {
                    if (viewHeading != null) {
                        viewHeading.setVisibility(View.GONE);
                    }
                    if (viewLine != null) {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (view2 != null) {
                        view2.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                boolean isStream = item.getTrackType().isLiveStream();
                if (isStream) {
                    // A stream whose URL matches lastBadUrl gets empty metadata at once and no
                    // HTML fetch.
                    if (isDifferentFromLastBad(item.getUri())) {
                        pendingItem = item;

                        AudioCallbackRelay callback = new AudioCallbackRelay(this, item);

                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                    else {
                        scheduleTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    pendingItem = item;

                    TrackInfoCallbackRelay callback = new TrackInfoCallbackRelay(this, item);
                    boolean isAsset = item.isAsset();
                    if (isAsset) {
                        AssetDescriptorTask task = new AssetDescriptorTask(callback);
                        trackInfoTask = task;
                        try {
                            String fileName = item.getUri();
                            // A restored dialog can come before the playlist is loaded again.
                            String audioFolder = playlist != null ? playlist.getAudioFolder()
                                    : PLAYLIST_PATH;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                // Asset names are relative to the folder, so folder music and file
                                // a.mp3 open music/a.mp3. A null or empty folder opens the name as
                                // it is.
                                fileName = audioFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(afd);
                        }
                        catch (IOException ex) {
                            // A missing asset clears the fetch state and posts a reset for the
                            // item on the handler.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ResetTrackInfoTaskRelay(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                if (handler != null) {
                    // With no pending item, for example after recreation without one, an error is
                    // posted instead of a fetch.
                    handler.post(new ShowTrackInfoErrorTaskRelay(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                PlaylistMode mode = getShuffleMode();
                int id = mode == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists reload. An EXPANDED status expands again, and SAVED loads the
     * saved copy with a one-day age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio77287_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 is 86400000 ms, the same one-day age used in onCreate.
                long maxAge = 1000 * 60 * 60 * 24;
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * pendingItem is written only when set. The track info scroll offset is read from the live
     * view while the dialog shows, and otherwise the last saved value stays in the field.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", showRefreshSpinner);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", expandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds once, guarded by bound and bindRequested. Each receiver is registered only if onStop
     * has cleared it. refreshPlaybackControls then runs, which disables the seek bar until the
     * service is connected and is on this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        streamType = PodcastPreferences.getStreamType(this);
        if (!bound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.talritor.com.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talritor.com.broadcast.STATE_CHANGED");
            filter.addAction("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talritor.com.broadcast.POSITION_CHANGED");
            filter.addAction("com.talritor.com.broadcast.TRACK_CHANGED");
            filter.addAction("com.talritor.com.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Audio77287$AudioServiceReceiver(this);
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talritor.com.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talritor.com.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Audio77287$SetRingtoneReceiver(this);
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talritor.com.Audio77287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talritor.com.Audio77287.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio77287$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackControls();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving it. It unbinds when
     * connected or pending and unregisters all three receivers. The cached title and seek bar
     * views are cleared, so onStart and playTrack look them up again and the title is reset from
     * the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (expandable && !Audio77287_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (bound || bindRequested) {
            unbindService(audioConnection);
            bound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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
}
