/*
 * Shows the tracks of one bundled playlist and drives a separately running audio service from that
 * list. In onCreate the playlist is either built at once from resource arrays, or requested from a
 * playlist manager service. That service answers with broadcasts, and PlaylistManagerReceiver
 * installs its result through applyPlaylist and updateList. Buttons, list taps, the context menu
 * and the options menu become intents sent to the audio, ringtone or cache services.
 * AudioServiceReceiver writes playback state back into the seek bar, time texts and play/pause
 * buttons. Binding and receiver registration happen in onStart and are undone in onStop, so screen
 * updates arrive only between those calls. Shuffle and repeat modes persist in the
 * "com.talritor.com.AudioActivity" preferences and are read back whenever they are needed.
 */
package com.talritor.com;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.view.ContextMenu.ContextMenuInfo;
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
 * The activity is its own click listener, so the play, pause, prev, next, shuffle and repeat
 * controls all go to one onClick that branches on the view id.
 */
public class Audio77320 extends SherlockListActivity
    implements View.OnClickListener
{
    /**
     * Asset folder given to every playlist this activity builds. onPrepareDialog also falls back
     * to it to resolve asset paths when no playlist is loaded yet.
     */
    private static final String PLAYLIST_PATH = "Audio77320/playlist_510289_544672_77320";
    static boolean resumeOnStart = true;
    /**
     * Static, so one helper serves every instance; onCreate asks it whether the action bar home
     * button should act as "up" for the "gallery" key.
     */
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    /**
     * -1 means not resolved yet; onCreate fills it once from ThemeHelper, and the share texts pass
     * it on to get the app title.
     */
    int themeId = -1;
    /**
     * The activity's own playlist, which can be a different object from
     * audioService.getPlaylist(); isPlayingCurrentPlaylist compares the two before any
     * service-driven state is shown.
     */
    Playlist playlist;
    /**
     * Null until the service connection supplies it and again after onDestroy, so callers check
     * it, directly or through isPlayingCurrentPlaylist, before use.
     */
    AudioService audioService;
    /**
     * The three receiver fields are non-null only between registration in onStart and
     * unregistration in onStop; the null checks in onStart keep a receiver from being registered
     * twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Replaced in onStart with the value read from PodcastPreferences.
     */
    private StreamType streamType = StreamType.STREAM;
    /**
     * One toast is kept and its text replaced, so quick repeated messages overwrite each other
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * serviceBound and bindRequested work as a pair: onStop unbinds when either is true, which
     * also covers a bind that was requested but has not connected yet.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    boolean cacheBound;
    boolean timeHidden = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Stays -1 if the window manager gives no default display in onCreate.
     */
    private int displayRotation = -1;
    // Added to list positions to get the playlist index
    private int positionOffset;
    CacheStore cacheStore;
    /**
     * Both connection objects take this activity so that their bind callbacks can write to its
     * fields.
     */
    private ServiceConnection playerConnection = new AudioServiceConnection77320(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection77320(this);

    /**
     * Blinks the time display while playback is paused: the Paused broadcast calls startBlinking,
     * and the other states call stopBlinking and show the time again.
     */
    ProgressIndicator progressIndicator =
            new ProgressIndicator(new BlinkRunnable77320(this));

    /**
     * refreshPlaybackUi posts this on the seek bar with a one-second delay while the service is
     * playing.
     */
    Runnable progressRunnable = new ProgressUpdater77320(this);
    /**
     * Cleared in onCreate; updateList reads it and clears it again after its autoplay check.
     */
    boolean autoPlayPending;

    /**
     * Builds the share or "listening to" text: the title, then the non-empty artist, album and
     * year in parentheses joined by ", ", then the URI when the item asks for it to be shared.
     * With title "Song", artist "A", no album and year "2001", the text is "Song (A, 2001)". A
     * null item passes an empty string into R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null) {
            nowPlaying = item.getTitle();

            if (nowPlaying != null && nowPlaying.length() > 0) {
                String studio = item.getArtist();
                String city = item.getAlbum();
                String country = item.getYear();

                boolean hasStudio = studio != null && studio.length() > 0;
                boolean hasCity = city != null && city.length() > 0;
                boolean hasCountry = country != null && country.length() > 0;

                // Opens the parentheses only when at least one of the three parts is present, so a
                // bare title gets no empty "()".
                if (hasStudio || hasCity || hasCountry) {
                    nowPlaying += " (";

                    if (hasStudio) {
                        nowPlaying += studio;

                        if (hasCity) {
                            nowPlaying += ", " + city;
                        }

                        if (hasCountry) {
                            nowPlaying += ", " + country;
                        }
                    } else if (hasCity) {
                        nowPlaying += city;

                        if (hasCountry) {
                            nowPlaying += ", " + country;
                        }
                    } else if (hasCountry) {
                        nowPlaying += country;
                    }

                    nowPlaying += ")";
                }

                // The URI follows the title part, with one space between them when the title part
                // is non-empty.
                if (item.shouldShareUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.getUri();
                }
            } else {
                // Without a title the URI alone is used. A null or empty URI becomes "", so the
                // format call never receives null.
                nowPlaying = item.getUri();

                if (nowPlaying == null || nowPlaying.length() <= 0) {
                    nowPlaying = "";
                } else {
                    nowPlaying = item.getUri();
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, index valid, not a
     * live stream, and phone capability for the ringtone type only. Each failure shows its own
     * long toast. When all pass, SetRingtoneService is started with the item, the playlist's audio
     * folder and the type. Its outcome comes back as RINGTONE_SET or ERROR broadcasts to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;

            if (playlist != null) {
                // An out-of-range position leaves item null and leads to the "could not get
                // selected item" toast below.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Live streams have no file to copy, so the toast names the requested sound
                    // type through getRingtoneTypeName.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        // The AudioItem travels as a Parcelable extra, the same way
                        // onSaveInstanceState stores it.
                        setRingtoneIntent.putExtra(
                                "com.talritor.com.SetRingtoneService.AUDIO_ITEM",
                                item);
                        setRingtoneIntent.putExtra(
                                "com.talritor.com.SetRingtoneService.AUDIO_FOLDER",
                                playlist.getAudioFolder());
                        setRingtoneIntent.putExtra(
                                "com.talritor.com.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager to load "Audio77320_playlist.json", passing maximumAge in
     * milliseconds. onCreate passes 0 while the track-info dialog is being restored and 86400000
     * (24·60·60·1000, one day) otherwise, and onRestart also passes one day. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second makes PlaylistManagerReceiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long maximumAge)
    {
        Intent loadIntent = new Intent(
                "com.talritor.com.Audio77320.PlaylistManager.action.LOAD",
                        null, this,
                        Audio77320_PlaylistManager.class);
        loadIntent.putExtra(
                "com.talritor.com.PlaylistManager.extra.FILENAME",
                "Audio77320_playlist.json");
        loadIntent.putExtra(
                "com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maximumAge);
        startService(loadIntent);
    }

    /**
     * Does nothing for a null list view. The adapter is created only once; later calls hand the
     * new playlist to the existing adapter, so the list keeps its adapter instance.
     */
    private void updateList(ListView listView)
    {
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist,
                        R.layout.audio_list_row_audio77320);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restores the scroll position written by savePlaybackPosition; with nothing stored,
            // both keys default to 0, which is the top of the list.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);

                // setSelectionFromTop puts row listIndex at listTop pixels from the top. For
                // example, 5 and -30 show row 5 partly scrolled off, as it was when saved.
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                // Autoplay starts track 0 only when the service is idle, or when
                // it has a track and is not already playing this playlist. This runs once per load,
                // because autoPlayPending is cleared afterwards.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean needsAutoplay = audioService.isIdle() || (
                        audioService.hasCurrentTrack() && !samePlaylist
                );

                if (needsAutoplay) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    // Fills the track info fields from the item and its stream metadata
    static void setTrackInfo(Audio77320 activity, AudioItem item,
            TrackMetadata metadata)
    {
        // Needs a non-null item. The metadata is compared by reference with TrackMetadata.empty(),
        // so only a real metadata object builds the stream block. A song title is added under the
        // item title after one blank line. Artist, album and year are always cleared, so
        // onPrepareDialog hides those rows for items loaded here.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (metadata.getSongTitle().length() > 0) {
                activity.trackInfoTitle = item.getTitle() + lineSeparator
                        + lineSeparator + metadata.getSongTitle();
            } else {
                activity.trackInfoTitle = item.getTitle();
            }

            activity.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0
                            ? activity.getString(R.string.metadata_status_online)
                            : activity.getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()),
                            Integer.valueOf(metadata.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.getPeakListeners())))
                    .append(lineSeparator)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.getMaxListeners())))
                    .append(lineSeparator)
                    .append(activity.getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            activity.trackInfoTitle = item.getTitle();
            activity.trackInfoShoutcast = "";
        }

        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.getDescription();
    }

    // True when the cache service holds a file for the given URI
    static boolean isCached(Audio77320 activity, String uri)
    {
        // Returns false when no cache service is bound or the URI is null or empty, before
        // getFilePath is called; otherwise it checks for the file at the path the cache service
        // gives for the URI.
        return activity.cacheService != null && uri != null && uri.length() > 0
                && new File(activity.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Reconciles a newly loaded playlist with the one the service is playing. In the shown callers
     * activity.playlist is already the new playlist. If the service's playlist differs and is not
     * the same playlist as the new one, the method returns and leaves the service untouched.
     * Otherwise it moves the new playlist's cursor to the service's current track, copies the
     * player state, and hands the playlist to the service.
     */
    static void applyPlaylist(Audio77320 activity, Playlist playlist)
    {
        // With no bound service or a null playlist, nothing happens; with a service that has no
        // playlist yet, reconciliation is skipped and the playlist is simply installed.
        if (activity.audioService != null && playlist != null) {
            Playlist audioServicePlaylist = activity.audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                // Playlist.prepareComparison() runs before the comparisons below, whenever the service
                // already holds a playlist.
                Playlist.prepareComparison();

                if (!audioServicePlaylist.isIdentical(activity.playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    int savedTrackIndex =
                            audioServicePlaylist.getCurrentIndex();
                    int newTrackIndex = -1;

                    // The saved index is kept only when the item at it is still the service's
                    // current item. An index of -1 or a mismatch triggers a search in the new
                    // playlist, first by item and then by URI.
                    if (savedTrackIndex == -1
                            || !AudioItem.isSameTrack(audioServicePlaylist.getItem(savedTrackIndex),
                                    activity.audioService.getCurrentItem())) {
                        AudioItem audioServiceAudioItem =
                                activity.audioService.getCurrentItem();
                        if (audioServiceAudioItem != null) {
                            newTrackIndex = playlist.indexOf(
                                    audioServiceAudioItem);

                            if (newTrackIndex == -1) {
                                newTrackIndex = playlist.indexOfUri(
                                        audioServiceAudioItem.getUri());
                            }
                        }
                    } else {
                        newTrackIndex = savedTrackIndex;
                    }

                    // A failed search (-1) or an out-of-range index leaves the new playlist's
                    // current index as it was built.
                    if (playlist.isValidIndex(newTrackIndex)) {
                        playlist.setCurrentIndex(newTrackIndex);
                    }
                }

                // Copying the service's player state lets the list show the current track as
                // playing or paused without waiting for a broadcast.
                playlist.setPlayerState(activity.audioService.getPlayerState());
            }

            activity.audioService.setPlaylist(playlist);
            activity.audioService.notifyPlaylistChanged();
        }
    }

    /**
     * The item whose track info is being fetched for dialog 3. It is saved as "GettingTrackInfo"
     * so the fetch can start again after recreation, and showTrackInfo clears it.
     */
    AudioItem pendingItem;
    /**
     * volatile because task callbacks may write it off the main thread; it is carried across
     * recreation through instance state.
     */
    volatile String lastBadUrl;
    /**
     * The running track-info task, whatever its type; onDestroy cancels it with interruption
     * allowed.
     */
    TrackInfoTask fetchTask;
    /**
     * Cancelled and cleared in onStop when set.
     */
    private TrackInfoTask metadataTask;
    /**
     * Set in onRetainNonConfigurationInstance during a configuration change and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Inflated once when dialog 2 is created; onPrepareDialog fills its fields on every show, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * The track-info strings are written by setTrackInfo, read by onPrepareDialog to show or hide
     * each section, and saved and restored across recreation. A null or empty value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track-info dialog, saved only while it is showing.
     */
    int trackInfoScrollY;
    /**
     * True when the track resource arrays hold expandable entries. It decides between loading and
     * building in onCreate, and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The last text given to setTrackTitle, kept even when no title view exists so that it
     * survives recreation.
     */
    String statusText;
    /**
     * Records a progress request made before the refresh menu item existed; onCreateOptionsMenu
     * replays it.
     */
    private boolean refreshPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes that
     * item.
     */
    private boolean needRefreshAction;
    /**
     * Holds the list view state from onRestoreInstanceState until onResume applies it.
     */
    private Parcelable listState;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;

    /**
     * Clears the fetch bookkeeping and posts the display step to the main-thread handler, so the
     * dialog work runs on the UI thread whichever thread calls this.
     */
    void showTrackInfo(AudioItem item,
            TrackMetadata metadata)
    {
        fetchTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new TrackLoadRunnable77320(this, item, metadata));
        }
    }

    /**
     * SEQUENTIAL and any unknown mode both show the "off" drawable; only SHUFFLE shows "on".
     */
    void updateShuffleIndicator(PlaylistMode mode)
    {
        ImageView shuffleIndicator = (ImageView)findViewById(
                R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, and shuffles when
     * the mode is SHUFFLE. It then updates the indicator, stores the mode name under
     * PLAYLIST_MODE, and shows the toast when one is given. The menu handlers pass null to stay
     * silent.
     */
    private void setShuffleMode(PlaylistMode shuffleMode,
            String toastMessage)
    {
        if (playlist != null) {
            playlist.setPlaylistMode(shuffleMode);

            if (shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.setPlaylistMode(shuffleMode);

            if (shuffleMode == PlaylistMode.SHUFFLE) {
                // When isIdentical reports that the service holds the activity's playlist, that
                // playlist was already shuffled above and is not shuffled a second time.
                if (playlist != null) {
                    if (!audioServicePlaylist.isIdentical(playlist)) {
                        audioServicePlaylist.shuffle();
                    }
                } else {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The enum name is stored so that getShuffleMode can read it back with
        // PlaylistMode.valueOf.
        SharedPreferences activityPrefs =
                getSharedPreferences(
                        "com.talritor.com.AudioActivity",
                        Context.MODE_PRIVATE);

        if (activityPrefs != null) {
            Editor editor = activityPrefs.edit();

            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    void updateRepeatIndicator(RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(
                R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_all));
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(
                        R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    /**
     * Sets the mode on the service first and then on the activity's playlist, updates the
     * indicator, and stores the enum name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(RepeatMode mode,
            String toastMessage)
    {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        updateRepeatIndicator(mode);

        SharedPreferences activityPrefs =
                getSharedPreferences(
                        "com.talritor.com.AudioActivity",
                        Context.MODE_PRIVATE);

        if (activityPrefs != null) {
            Editor editor = activityPrefs.edit();

            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Keeps exactly one of play and pause visible. Pause shows only when playback is running and
     * the service holds this activity's playlist, so a service busy with another playlist still
     * shows play. The buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean hide =
                playing && isPlayingCurrentPlaylist();

        if (play == null) {
            play = (ImageButton)findViewById(R.id.play);
        }

        if (play != null) {
            if (hide) {
                play.setVisibility(View.GONE);
            } else {
                play.setVisibility(View.VISIBLE);
            }
        }

        if (pause == null) {
            pause = (ImageButton)findViewById(R.id.pause);
        }

        if (pause != null) {
            if (hide) {
                pause.setVisibility(View.VISIBLE);
            } else {
                pause.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from the last one seen; for live streams a match
     * with lastBadUrl skips the fetch.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        // The null check means a missing URI never starts a fetch.
        return url != null
                                && !url.equals(lastBadUrl);
    }

    /**
     * Needs the list adapter to be set, because the item is read from the adapter at the same
     * index. Moves the activity playlist's cursor, gives the playlist to the service, and starts
     * the service's play action with TRACK_INDEX. When not yet bound, it also binds with the same
     * intent; the UI is refreshed directly only when already bound.
     */
    void playTrack(int index)
    {
        AudioItem item = null;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        item = (AudioItem)getListAdapter().getItem(index);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setResumePosition(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.talritor.com.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes refreshPlaybackUi take the title from the
            // service's now-playing text, since it does that only while the view is null.
            trackTitleView = null;

            if (!serviceBound) {
                // Set before bindService so that onStart does not issue a second bind while this
                // one is pending.
                bindRequested = true;
                bindService(intent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Null or empty messages are ignored; the shared toast is created on first use with an empty
     * text and then reused.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            ringtoneTypeName = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            ringtoneTypeName = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            ringtoneTypeName = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * The total-time view is looked up once and cached; if the layout lacks it, the text is
     * dropped.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The current-time view is cached in a field that AudioServiceReceiver also reads to restore
     * its visibility after blinking.
     */
    final void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the playlist manager. A
     * resource-less playlist carrying the current shuffle and repeat modes is placed in the
     * manager's static slot. The EXPAND intent carries the four array ids, the JSON filename and a
     * save-after-expanding flag. The manager answers with PLAYLIST_EXPANDED or ERROR, and either
     * answer hides the progress indicator started here.
     */
    final void expandPlaylist()
    {
        Intent expandIntent = new Intent(
                "com.talritor.com.Audio77320.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio77320_PlaylistManager.class);
        Playlist expandedPlaylist = new PlaylistBuilder(this)
                .setAudioFolder(PLAYLIST_PATH)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getClass().getName())
                .build();

        // If the builder returns null, the user gets a toast and the list is redrawn with whatever
        // playlist is already held.
        if (expandedPlaylist != null) {
            Audio77320_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            expandIntent.putExtra(
                    "com.talritor.com.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio77320_track_files);
            expandIntent.putExtra(
                    "com.talritor.com.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio77320_track_titles);
            expandIntent.putExtra(
                    "com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio77320_track_descriptions);
            expandIntent.putExtra(
                    "com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio77320_track_types);
            expandIntent.putExtra(
                    "com.talritor.com.PlaylistManager.extra.FILENAME",
                    "Audio77320_playlist.json");
            expandIntent.putExtra(
                    "com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                    true);

            startService(expandIntent);
            showProgressIndicator();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateList(getListView());
        }
    }

    /**
     * Cached view references filled lazily; onStop clears trackTitleView and seekBar so they are
     * looked up again after a restart.
     */
    private ImageButton play, pause;
    TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageView backgroundImage;
    SeekBar seekBar;

    /**
     * statusText is updated even when the title view is missing, so onSaveInstanceState still
     * saves the latest text.
     */
    final void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * The stored name defaults to OFF. valueOf either returns a constant or throws for an unknown
     * name, so mode stays null only when getSharedPreferences returns null. Then the playlist, the
     * service and finally OFF supply the value, in that order.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode mode = null;
        SharedPreferences activityPrefs =
                getSharedPreferences(
                        "com.talritor.com.AudioActivity",
                        Context.MODE_PRIVATE);

        if (activityPrefs != null) {
            mode = RepeatMode.valueOf(
                    activityPrefs.getString(
                            "REPEAT_MODE",
                            RepeatMode.OFF.name()));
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
     * Same scheme as getRepeatMode: PLAYLIST_MODE defaults to SEQUENTIAL, and the playlist, the
     * service and SEQUENTIAL are fallbacks used only if preferences are unavailable.
     */
    final PlaylistMode getShuffleMode()
    {
        PlaylistMode playlistMode = null;
        SharedPreferences activityPrefs =
                getSharedPreferences(
                        "com.talritor.com.AudioActivity",
                        Context.MODE_PRIVATE);

        if (activityPrefs != null) {
            playlistMode = PlaylistMode.valueOf(
                    activityPrefs.getString(
                            "PLAYLIST_MODE",
                            PlaylistMode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Stores the first visible row and its pixel offset for updateList, plus the playlist's player
     * state and current index when a playlist exists. For example, row 5 scrolled 30 px off the
     * top is saved as listIndex 5 and listTop -30.
     */
    private void savePlaybackPosition()
    {
        int idx = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        // An empty list has no child at 0, so the offset is saved as 0.
        int top = (v == null) ? 0 : v.getTop();

        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", idx);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.getPlayerState().name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only when the service and a playlist both exist and the playlist is the same one the
     * service holds. Receivers and controls use it to decide whether service state belongs on this
     * screen.
     */
    final boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Assumes telephony when no TelephonyManager is returned; it reports false only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean hasTelephony = true;

        if (tm != null
            && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }

        return hasTelephony;
    }

    /**
     * Share text priority: the service's now-playing text unless it equals R.string.no_track, plus
     * the item URI when it should be shared. Without a current service track, the activity
     * playlist's current item goes through buildNowPlayingText. If the text is still empty, the
     * app title is used.
     */
    private Intent createShareIntent()
    {
        String listeningTo = "";

        if (audioService != null && audioService.hasCurrentTrack()) {
            String trackTitle = audioService.getNowPlayingText();
            if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                listeningTo = getString(R.string.listening_to, trackTitle);
            }

            AudioItem listeningToAudioItem = audioService.getCurrentItem();

            if (listeningToAudioItem != null) {
                if (listeningToAudioItem.shouldShareUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }

                    listeningTo += listeningToAudioItem.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            listeningTo = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (listeningTo.length() == 0) {
            listeningTo = getString(R.string.listening_to,
                    ThemeHelper.getAppTitle(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);

        return intent;
    }

    /**
     * When the refresh item exists, its action view becomes the indeterminate spinner. Otherwise
     * refreshPending is set so onCreateOptionsMenu shows the spinner once the item is created.
     */
    private void showProgressIndicator()
    {
        if (refreshMenuItem != null) {
            MenuItem item = refreshMenuItem;

            if (item != null) {
                item.setActionView(R.layout.actionbar_indeterminate_progress);
                refreshPending = false;
            }
        } else {
            refreshPending = true;
        }
    }

    /**
     * Removes the spinner if the item exists and clears the pending flag in either case, so a
     * later menu creation does not start the spinner again.
     */
    final void hideProgressIndicator()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        refreshPending = false;
    }

    /**
     * Looks up the seek bar on every call. It is enabled only while the service plays this
     * playlist. With a current track, it sets the maximum to the duration, the progress and both
     * time texts, where -1 shows "0:00". While playing, the first progress tick is scheduled one
     * second later. It then installs the seek listener and updates the play/pause buttons.
     */
    final void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean enable = audioService != null
                    && isPlayingCurrentPlaylist();

            if (enable) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    int maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);

                    // The title is set from the service only while no title view is cached, which
                    // playTrack and onStop arrange by clearing it.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getCurrentPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBarListener77320(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The playlist travels through the manager's static setCurrentPlaylist slot, not through the
     * intent, which carries only the filename; so the slot is set before the service is started.
     */
    final void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.talritor.com.Audio77320.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio77320_PlaylistManager.class);
        saveIntent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME",
                "Audio77320_playlist.json");

        Audio77320_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    @Override
    protected void onActivityResult(int requestCode,
            int resultCode,
            Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The hook runs before super, because super.onBackPressed may finish the activity.
     */
    @Override
    public void onBackPressed()
    {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play sends the activity's current index, or 0 with no playlist, together with PLAYER_TYPE 0.
     * Prev and next go to the service only when it plays this playlist; otherwise they move the
     * activity playlist's cursor and redraw the rows without starting playback. The shuffle box
     * toggles, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service gets the current playlist before the play intent, so TRACK_INDEX
                    // refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.talritor.com.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.talritor.com.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        BaseAdapter adapter =
                                (BaseAdapter)getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.moveToNext(TrackAdvanceReason.MANUAL);
                        BaseAdapter adapter =
                                (BaseAdapter)getListAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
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
                }
            }
        }
    }

    /**
     * onCreateContextMenu uses the row position as the item id and the action as the group id.
     * Adding positionOffset turns the row into a playlist index; with an offset of 0, row 3
     * becomes index 3. An item id of -1 leaves group 0, which goes to the default branch and the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled = true;
        int playlistItemIndex = item.getItemId();
        if (playlistItemIndex != -1) {
            playlistItemIndex += positionOffset;
        }

        int group = 0;
        if (item.getItemId() != -1) {
            group = item.getGroupId();
        }

        switch (group) {
        // Groups 1 to 3 set the chosen track as ringtone, notification sound or alarm, each still
        // gated by its enabled flag.
        case 1: {
            if (ringtoneEnabled) {
                setRingtone(playlistItemIndex,
                        RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (notificationEnabled) {
                setRingtone(playlistItemIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (alarmEnabled) {
                setRingtone(playlistItemIndex,
                        RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        // Group 4 shares one track's text, built with buildNowPlayingText, through ACTION_SEND;
        // the app title is the fallback when that text is empty.
        case 4: {
            if (shareEnabled) {
                Intent intent = null;

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistItemIndex);
                    String listeningTo = "";

                    if (audioItem != null) {
                        listeningTo = buildNowPlayingText(audioItem);

                        if (listeningTo.length() == 0) {
                            listeningTo = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                    } else {
                        Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    startActivity(intent);
                }
            }

            break;
        }
        // Group 6 stores the item and shows dialog 3; its onPrepareDialog starts the track-info
        // fetch for pendingItem.
        case 6: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistItemIndex);
                if (audioItem != null) {
                    audioItem.getTrackType().isLiveStream();

                    pendingItem = audioItem;
                    showDialog(3);
                }
            }

            break;
        }
        // Group 11 downloads a non-live, downloadable track with autoplay. It goes through the
        // bound cache service when one is connected, or starts AudioCacheService with a DOWNLOAD
        // intent otherwise.
        case 11: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistItemIndex);
                if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.getTrackType().isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.requestDownload(audioItem.getUri(),
                                false, true);
                    } else {
                        Intent intent = new Intent(
                                "com.talritor.com.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                        intent.putExtra(
                                "com.talritor.com.extra.FROM_URI",
                                audioItem.getUri());
                        intent.putExtra(
                                "com.talritor.com.extra.AUTOPLAY",
                                true);

                        startService(intent);
                    }
                }
            }

            break;
        }
        // Group 12 is the same download request as group 11, but passes false where group 11
        // passes true and sets AUTOPLAY to false on the intent path.
        case 12: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistItemIndex);
                if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.getTrackType().isLiveStream()) {
                    if (cacheService != null) {
                        cacheService.requestDownload(audioItem.getUri(),
                                false, false);
                    } else {
                        Intent intent = new Intent(
                                "com.talritor.com.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                        intent.putExtra(
                                "com.talritor.com.extra.FROM_URI",
                                audioItem.getUri());
                        intent.putExtra(
                                "com.talritor.com.extra.AUTOPLAY",
                                false);

                        startService(intent);
                    }
                }
            }

            break;
        }
        // Cancelling is possible only through a bound cache service; there is no intent fallback.
        case 13: {
            if (playlist != null && cacheService != null) {
                AudioItem audioItem = playlist.getItem(playlistItemIndex);
                if (audioItem != null) {
                    cacheService.cancelDownload(audioItem.getUri());
                }
            }

            break;
        }
        // Groups 14 and 15 both play the chosen track through playTrack.
        case 14: {
            playTrack(playlistItemIndex);
            break;
        }
        case 15: {
            playTrack(playlistItemIndex);
            break;
        }
        // Pause is sent only when the chosen row is the current track of the playlist the service
        // is playing.
        case 16: {
            boolean canPauseEpisode = false;
            if (audioService != null
                    && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistItemIndex)) {
                    canPauseEpisode = true;
                }
            }

            if (canPauseEpisode) {
                audioService.notifyPlaylistChanged();
                audioService.setResumePosition(false);
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }

            break;
        }
        // Stop uses the same check as pause: the row must be the service's current track in this
        // playlist.
        case 17: {
            boolean canStopEpisode = false;
            if (audioService != null
                    && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistItemIndex)) {
                    canStopEpisode = true;
                }
            }

            if (canStopEpisode) {
                audioService.notifyPlaylistChanged();
                audioService.setResumePosition(false);
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }

            break;
        }
        // Resets a bookmark. For the track now playing, the service seeks to 0 and the cached
        // progress is zeroed. For other tracks only the cached progress is zeroed, which needs a
        // bound cache service. The rows are redrawn only if something changed.
        case 18: {
            if (audioService != null
                    && playlist != null) {
                boolean canSetBookmark = false;
                boolean bookmarkChanged = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(playlistItemIndex)) {
                    canSetBookmark = true;
                }

                if (canSetBookmark) {
                    audioService.notifyPlaylistChanged();
                    audioService.setResumePosition(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(
                                playlistItemIndex), 0);
                    }
                    bookmarkChanged = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(
                                playlistItemIndex), 0);
                        bookmarkChanged = true;
                    }
                }

                if (bookmarkChanged) {
                    BaseAdapter adapter =
                        (BaseAdapter)getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            break;
        }
        // Deletes the cached copy of the track, through the bound cache service or through a
        // DELETE intent when none is bound.
        case 19: {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(playlistItemIndex);
                if (audioItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteItem(audioItem.getUri());
                    } else {
                        Intent intent = new Intent(
                                "com.talritor.com.AudioCache.action.DELETE",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                        intent.putExtra(
                                "com.talritor.com.extra.FROM_URI",
                                audioItem.getUri());

                        startService(intent);
                    }
                }
            }

            break;
        }
        default: {
            handled = super.onContextItemSelected(item);
            break;
        }
        }

        return handled;
    }

    /**
     * Builds the layout and controls, applies the theme, restores saved state, and then picks how
     * the playlist arrives. If the manager is already busy, no new request is made. If the tracks
     * are expandable, the saved JSON is loaded. Otherwise the playlist is built from the resource
     * arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        View musicControls = null;
        ViewStub musicControlsStub =
            (ViewStub)findViewById(R.id.music_controls);

        // The controls are inflated from the stub into the layout, and the stub is hidden if
        // inflation returns null.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id; in this activity the stub inflates only the
            // music_controls layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            musicControls = musicControlsStub.inflate();

            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            } else {
                final TextView trackTitle =
                        (TextView)musicControls.findViewById(R.id.track_title);

                if (trackTitle != null) {
                    try {
                        // The colour is parsed from a fixed string; a parse failure only leaves
                        // the title in its default colour.
                        trackTitle.setTextColor(Color.parseColor("#ffffff"));
                    } catch (IllegalArgumentException exc) {

                    }
                }
            }
        }

        if (play == null) {
            play = (ImageButton)findViewById(R.id.play);
        }

        if (play != null) {
            play.setOnClickListener(this);
        }

        if (pause == null) {
            pause = (ImageButton)findViewById(R.id.pause);
        }

        if (pause != null) {
            pause.setOnClickListener(this);
        }

        final ImageButton prevButton =
            (ImageButton)findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton =
            (ImageButton)findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        final View shuffle = findViewById(R.id.indicator_shuffle_box);

        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final View repeat = findViewById(R.id.indicator_repeat_box);

        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The theme id is looked up only while it is still -1.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeResId(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ThemeHelper.configureActionBar(actionBar, false,
                    homeUpHelper.shouldUseHomeAsUp(this, "gallery"));
            ThemeHelper.applyActivityTheme(this, actionBar, themeId);
        }

        ListView listView = getListView();
        // Registering the list enables long-press menus built by onCreateContextMenu.
        registerForContextMenu(listView);
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundLoader.loadBackground(backgroundImage,
                    getResources(),
                    R.drawable.audio77320_background_image);
        }

        boolean haveTrackInfo = false;

        // Restores the track-info dialog state, the title text and the menu flags. A saved pending
        // item marks a track-info fetch to resume.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            AudioItem item = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");

            if (item != null) {
                pendingItem = item;
                haveTrackInfo = true;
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

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // When a load or expand is already running, another one is not started; the running one's
        // broadcast delivers the playlist.
        if (!Audio77320_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio77320_track_types,
                        R.array.Audio77320_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A restored dialog passes 0 as the maximum age; otherwise 86400000 ms, one day,
                // is passed.
                loadPlaylist(showingTrackInfo || haveTrackInfo ?
                        0 : 86400000);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays with
                // the stored modes, so the list is filled before the first frame.
                playlist = new PlaylistBuilder(this)
                        .setAudioFolder(PLAYLIST_PATH)
                        .setResources(this, R.array.Audio77320_track_files,
                                R.array.Audio77320_track_titles,
                                R.array.Audio77320_track_descriptions,
                                R.array.Audio77320_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getClass().getName())
                        .build();
                updateList(listView);
            }
        } else {
            // Only a fresh start recomputes these flags; after recreation they were restored from
            // the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this,
                            R.array.Audio77320_track_types,
                            R.array.Audio77320_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Shows the spinner for an expand that is still running; the expand's broadcast later
            // hides it.
            if (Audio77320_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ActivityHooks.attachContentLayout(this,
                (LinearLayout)findViewById(R.id.contentLayout));
        AppInitializer.initialize(this);

        Display display = ((WindowManager)
                getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Adds menu entries only for a valid playlist index. Each entry uses the row position as its
     * item id so that onContextItemSelected can find the track. The track-info entry needs a
     * non-null item, and the ringtone entry also needs telephony. Groups 1 to 4 and 6 are the only
     * ones added here.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
        ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // For ListView rows the framework supplies AdapterContextMenuInfo, whose position is the
        // row index.
        AdapterView.AdapterContextMenuInfo info =
            (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + positionOffset;

        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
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
                menu.add(4, info.position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Managed dialogs are created once per id: 0 is the about box, 2 the track-info view, and 3 an
     * indeterminate "getting track info" progress dialog whose cancel listener stops the fetch.
     * onPrepareDialog refreshes their content on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id) {
        case 0:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;
        case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);

            // The view is kept in trackInfoView so that onPrepareDialog and onSaveInstanceState
            // can reach its fields and scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DismissClickListener77320(this))
                .setOnCancelListener(new DismissCancelListener77320(this))
                .create();
            break;
        }
        case 3: {
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new CancelLoadListener77320(this));
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * The share provider's intent is built when the menu is created, from the state at that
     * moment. The refresh item stays only when needRefreshAction is set, and a spinner requested
     * earlier is shown once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if(shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider)
                                shareItem.getActionProvider();
                if (provider != null) {
                provider.setShareHistoryFileName("share_history.xml");
                    Intent shareClipIntent = createShareIntent();
                    provider.setShareIntent(shareClipIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels a running fetch and drops references to the service, the pending item and the
     * background image's drawables so they can be released.
     */
    @Override
    protected void onDestroy()
    {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * Negative indexes are ignored; others start playback of that playlist index.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        int index = position + positionOffset;

        if (index >= 0) {
            playTrack(index);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Stop, refresh, share, the repeat items (only with a playlist) and "go to current track" mark
     * the item handled. The shuffle items leave handled false, so after the mode is set the item
     * is still offered to ThemeHelper.handleOptionsItem and to super.
     */
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved before expanding, so updateList can restore it when the
            // expanded playlist arrives.
            savePlaybackPosition();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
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
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        if (!handled) {
            handled = ThemeHelper.handleOptionsItem(this, item)
                    || super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        ActivityHooks.onPause(this);
        super.onPause();
        // Saving the list position and player state here covers every way of leaving the screen.
        savePlaybackPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, the title is always shown, with a placeholder when it is empty. Artist, album,
     * year, stream info and description each show their heading, divider and text, or hide all
     * three when empty. For dialog 3, the fetch for pendingItem starts. A live stream uses
     * HtmlFetchTask unless its URL matches lastBadUrl. An asset uses AssetDescriptorTask on its
     * opened file, and anything else uses StreamInfoTask on its URI.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView =
                            trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)
                        trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView =
                            trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView =
                            trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)
                        trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView =
                            trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView =
                            trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)
                        trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView =
                            trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)
                        trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)
                        trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll restore is posted so that it runs after the new text
                                // has been laid out.
                                scrollView.post(new ScrollToPositionRunnable77320(
                                        this, scrollView));
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = pendingItem;
            if (item != null) {
                // A URL equal to lastBadUrl is not fetched again, and the dialog is shown at once
                // with empty metadata.
                if (item.getTrackType().isLiveStream()) {
                    if (isDifferentFromLastBad(item.getUri())) {
                        pendingItem = item;
                        ItemLoadListener77320 taskListener =
                            new ItemLoadListener77320(this, item);
                        HtmlFetchTask task =
                                new HtmlFetchTask(taskListener);
                        fetchTask = task;
                        task.execute(item.getUri());
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoCallback77320 infoCallback =
                        new TrackInfoCallback77320(this, item);

                    if (item.isAsset()) {
                        AssetDescriptorTask task =
                            new AssetDescriptorTask(infoCallback);
                        fetchTask = task;
                        try {
                            String filePath = item.getUri();
                            // A restored dialog can come before the playlist is loaded again.
                            String sourceFolder = playlist != null ? playlist.getAudioFolder()
                                    : PLAYLIST_PATH;

                            // Asset paths are relative to the folder: folder "F" and URI "t.mp3"
                            // open "F/t.mp3", while an empty folder leaves the URI as it is.
                            if (sourceFolder != null && !"".equals(sourceFolder)) {
                                filePath = sourceFolder + "/" + filePath;
                            }

                            AssetFileDescriptor assetDescriptor =
                                    this.getAssets().openFd(filePath);
                            task.execute(assetDescriptor);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and
                            // ItemLoadedRunnable77320 is posted for the item in place of a task
                            // result.
                            e.printStackTrace();
                            fetchTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new ItemLoadedRunnable77320(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask task =
                            new StreamInfoTask(infoCallback);
                        fetchTask = task;

                        task.execute(item.getUri());
                    }
                }
            } else {
                // Without a pending item, an error toast runnable is posted instead of starting a
                // task.
                if (handler != null) {
                    handler.post(new LoadErrorToast77320(this));
                }
            }
        }
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries follow the stored
     * modes even after they were changed by the on-screen boxes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeMenuItem = menu.findItem(
                R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();

            if (subMenu != null) {
                MenuItem menuItem = subMenu.findItem(
                        getShuffleMode() == PlaylistMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(
                R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();

            if (subMenu != null) {
                RepeatMode repeatMode =
                        getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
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

                MenuItem menuItem = subMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only expandable playlists are refreshed here: EXPANDED status expands again, and SAVED
     * status reloads the saved file with a one-day maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status =
                Audio77320_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Kept in a field because the list view state is applied in onResume rather than here.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Applied once and then cleared, so a later resume does not jump back to an old scroll
        // position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list state, the pending track-info item, the last bad URL, the dialog fields, the
     * menu flags and the title text. onCreate and onRestoreInstanceState read them back under the
     * same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        // Saved alongside the pending item so isDifferentFromLastBad can skip a repeat fetch after
        // recreation.
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last value stored in trackInfoScrollY is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    AudioCacheService cacheService;

    /**
     * Binds the audio service unless it is bound or a bind is pending. It then registers the
     * audio-service, ringtone and playlist-manager receivers and refreshes the playback controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityHooks.onStart(this);

        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

        streamType = PodcastPreferences.getStreamType(this);

        // Checking bindRequested as well as serviceBound stops a second bind while the first one
        // is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.talritor.com.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra(
                "com.talritor.com.extra.PLAYER_TYPE",
                0);
            bindService(serviceIntent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.talritor.com.broadcast.STATE_CHANGED");
            filter.addAction(
                "com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(
                "com.talritor.com.broadcast.POSITION_CHANGED");
            filter.addAction(
                "com.talritor.com.broadcast.TRACK_CHANGED");
            filter.addAction(
                "com.talritor.com.broadcast.ERROR");
            // Registering the three filters with CATEGORY_DEFAULT matches broadcasts sent with
            // that category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.talritor.com.SetRingtoneService.RINGTONE_SET");
            filter.addAction(
                "com.talritor.com.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                new IntentFilter(
                    "com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.talritor.com.Audio77320.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * metadata task, unbinds, unregisters all three receivers, drops cached views and hides the
     * spinner. After this, no service broadcasts reach the activity.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio77320_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        // Unbinding when only bindRequested is set releases a connection that was still pending.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideProgressIndicator();

        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     * STATE_CHANGED updates the buttons, seek bar, time text and blinking, and then redraws the
     * rows; the other actions update the position, the title text or an error message.
     */
    static class AudioServiceReceiver extends BroadcastReceiver {
        final Audio77320 activity;

        public AudioServiceReceiver(Audio77320 activity)
        {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (activity.isPlayingCurrentPlaylist()) {
                if ("com.talritor.com.broadcast.STATE_CHANGED".equals(
                        intentAction)) {
                    String stateString =
                        intent.getStringExtra("com.talritor.com.extra.STATE");
                    int playerType =
                        intent.getIntExtra("com.talritor.com.extra.PLAYER_TYPE",
                                0);
                    // The STATE extra must be the name of a PlayerState constant, because valueOf
                    // throws for a name it does not know.
                    PlayerState state =
                            PlayerState.valueOf(stateString);

                    switch (state) {
                    // Preparing shows the now-playing title, switches to the pause button, and
                    // resets the position to zero before any progress arrives.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }

                        activity.updatePlayPauseButtons(true);

                        if (activity.progressIndicator != null) {
                            if (activity.currentTimeView != null) {
                                activity.progressIndicator.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTimeText("0:00");

                        break;
                    case Playing:
                        activity.refreshPlaybackUi();
                        activity.updatePlayPauseButtons(true);

                        if (activity.progressIndicator != null) {
                            if (activity.currentTimeView != null) {
                                activity.progressIndicator.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        activity.updatePlayPauseButtons(false);

                        // The Paused state starts the blinking of the time text; the
                        // other states stop it and show the time again.
                        if (activity.progressIndicator != null) {
                            activity.progressIndicator.startBlinking();
                        }
                        break;
                    // Stopped resets position and time, shows play, and blanks the title unless it
                    // is already the no_track text.
                    case Stopped:
                        if (activity.seekBar == null) {
                            activity.seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
                        }

                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }

                        activity.setCurrentTimeText("0:00");

                        activity.updatePlayPauseButtons(false);

                        if (activity.progressIndicator != null) {
                            if (activity.currentTimeView != null) {
                                activity.progressIndicator.stopBlinking();
                                activity.currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (activity.statusText != null
                                && !activity.statusText.equals(
                                        activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }

                        break;
                    }

                    BaseAdapter adapter =
                            (BaseAdapter)activity.getListAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.talritor.com.broadcast.POSITION_CHANGED".equals(
                        intentAction)) {
                    // Progress is applied only while a seek bar is cached.
                    if (activity.seekBar != null) {
                        int position =
                            intent.getIntExtra("com.talritor.com.extra.SEEK_POSITION", 0);

                        activity.seekBar.setProgress(position);
                        activity.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(intentAction)) {
                    // An empty text becomes the no_track string. While the service is stopped, any
                    // other incoming text is replaced by a blank title, unless the current title
                    // is the no_track text.
                    String nowPlayingText = intent.getStringExtra("com.talritor.com.extra.NOW_PLAYING_TEXT");

                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = activity.getString(R.string.no_track);
                    } else if (activity.audioService != null
                            && activity.audioService.getPlayerState() == PlayerState.Stopped
                            && activity.statusText != null
                            && !activity.statusText.equals(activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    activity.setTrackTitle(nowPlayingText);
                } else if ("com.talritor.com.broadcast.TRACK_CHANGED".equals(intentAction)) {

                } else if ("com.talritor.com.broadcast.ERROR".equals(intentAction)) {
                    // A null error message leaves the title unchanged.
                    String errorMessage = intent.getStringExtra(
                            "com.talritor.com.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        activity.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    static class SetRingtoneReceiver extends BroadcastReceiver {
        final Audio77320 activity;

        public SetRingtoneReceiver(Audio77320 activity)
        {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if ("com.talritor.com.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {

            } else if ("com.talritor.com.SetRingtoneService.ERROR".equals(intentAction)) {

            }
        }
    }

    /**
     * Handles the manager's replies: a loaded or expanded playlist is installed, a missing saved
     * playlist triggers an expand, and an ERROR_EXPANDING status hides the spinner.
     */
    static class PlaylistManagerReceiver extends BroadcastReceiver {
        final Audio77320 activity;

        public PlaylistManagerReceiver(Audio77320 activity)
        {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if (
                    "com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // Computed before activity.playlist is replaced, so it compares the service's
                // playlist with the old activity playlist.
                boolean updateService = activity.audioService != null &&
                    (
                            activity.audioService.getPlaylist() == null ||
                            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode shuffleMode = activity.getShuffleMode();

                Playlist newPlaylist = Audio77320_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The stored shuffle and repeat preferences are put onto the loaded playlist,
                    // replacing whatever modes it carried.
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(shuffleMode);
                    applyPlaylist(activity, activity.playlist);
                    activity.updateList(activity.getListView());
                    activity.updateShuffleIndicator(activity.getShuffleMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());
                    activity.savePlaylist();

                    if (updateService) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.notifyPlaylistChanged();
                    }

                    activity.refreshPlaybackUi();

                    // After a load, a paused service playing this playlist restarts the time
                    // blinking that the Paused broadcast would normally start.
                    if (activity.audioService != null && activity.isPlayingCurrentPlaylist()) {
                        if (activity.audioService.getPlayerState() ==
                                PlayerState.Paused) {
                            if (activity.progressIndicator != null) {
                                activity.progressIndicator.startBlinking();
                            }
                        }
                    }
                }
            } else if (
                    "com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                // With no usable saved playlist, it is rebuilt from the resource arrays.
                activity.expandPlaylist();
            } else if (
                    "com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                // Same installation as PLAYLIST_LOADED but without saving or refreshing the
                // controls. The spinner is hidden even when no playlist is returned.
                boolean updateService = activity.audioService != null &&
                    (
                            activity.audioService.getPlaylist() == null ||
                            activity.audioService.getPlaylist().isSamePlaylist(activity.playlist));

                RepeatMode repeatMode = activity.getRepeatMode();
                PlaylistMode shuffleMode = activity.getShuffleMode();

                Playlist newPlaylist = Audio77320_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    activity.playlist = newPlaylist;
                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(shuffleMode);
                    applyPlaylist(activity, activity.playlist);
                    activity.updateList(activity.getListView());
                    activity.updateShuffleIndicator(activity.getShuffleMode());
                    activity.updateRepeatIndicator(activity.getRepeatMode());

                    if (updateService) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.notifyPlaylistChanged();
                    }
                }

                activity.hideProgressIndicator();
            } else if (
                    "com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {

            } else if (
                    "com.talritor.com.Audio77320.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                // The STATUS extra must be a PlaylistStatus name, and only ERROR_EXPANDING changes
                // the screen.
                String status = intent.getStringExtra(
                        "com.talritor.com.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus theStatus = PlaylistStatus.valueOf(status);

                    switch (theStatus) {
                    case ERROR_EXPANDING:
                        activity.hideProgressIndicator();
                        break;
                    }
                }
            }
        }
    }

    static class AudioCacheServiceReceiver extends BroadcastReceiver {
        Audio77320 activity;

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

}
