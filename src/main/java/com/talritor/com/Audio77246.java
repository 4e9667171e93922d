/*
 * List activity that shows one playlist of tracks, plays them through a bound audio service, and
 * works with a playlist-manager service and a cache service. onCreate builds the playlist from
 * resource arrays or, for expandable tracks, asks the manager to load a saved copy, which a
 * broadcast later installs. onStart binds the audio service and registers three receivers, and
 * onStop undoes both, so these calls must stay paired. Title, seek bar and track info state live
 * in package-visible fields that the receivers and helper classes read and write. Shuffle and
 * repeat modes persist in shared preferences.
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
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;

public class Audio77246 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Asset folder for the playlists built here, and the folder used when reading asset track info
     * before any playlist exists.
     */
    private static final String PLAYLIST_PATH = "Audio77246/playlist_510289_544672_77246";
    CacheStore cacheStore;
    /**
     * Text last given to setTrackTitle. The receivers compare it with the no-track string, and it
     * is saved and restored with the instance state.
     */
    String statusText;
    /**
     * Live-stream URL whose status is not fetched again; isDifferentFromLastBad checks it and the
     * instance state keeps it. Volatile, so a write from any thread is visible to the UI thread.
     */
    volatile String lastBadUrl;
    boolean cacheBound;
    boolean timeHidden = false;
    AudioCacheService audioCacheService;
    private StreamType streamType = StreamType.STREAM;
    /**
     * -1 means the theme has not been resolved yet; onCreate looks it up once.
     */
    int themeId = -1;
    /**
     * Added to list positions to get playlist indexes; nothing in this class changes it from 0, so
     * the two coincide.
     */
    private int listOffset;
    Playlist playlist;
    /**
     * Posted on the seek bar one second after updatePlaybackUi runs while the service is playing.
     */
    Runnable seekUpdater = new ProgressUpdateRunnable77246(this);
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, saved while the dialog is showing and read back in
     * onCreate with 0 as the default.
     */
    int trackInfoScrollY;
    /**
     * Values shown in the track info dialog by onPrepareDialog. A null or empty field hides its
     * heading, line and text, and all of them survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps the refresh item; it is true only when the playlist has
     * expandable tracks.
     */
    private boolean needRefreshAction;
    /**
     * Set when the spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * shows it once the item is found.
     */
    private boolean progressVisible;
    static boolean resumeOnStart = true;
    /**
     * Decides whether onPrepareDialog fills dialog 2 and whether its scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched: set before dialog 3 opens and cleared by postTrackInfo. It
     * is saved only while non-null, so a recreated activity can tell that a fetch was still under
     * way.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Task reading track info in the background, kept so onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the resource track types include expandable entries. Such playlists are loaded,
     * expanded and saved through the playlist manager instead of being built in place.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * List scroll state handed from onRestoreInstanceState to onResume and then cleared.
     */
    private Parcelable listState;
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();
    private CacheRefreshTask77246 cacheRefreshTask;
    AudioService audioService;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    private Audio77246$AudioServiceReceiver audioServiceReceiver;
    private Audio77246$SetRingtoneReceiver setRingtoneReceiver;
    private Audio77246$PlaylistManagerReceiver playlistManagerReceiver;
    private ServiceConnection audioServiceConnection = new AudioServiceConnection77246(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection77246(this);
    /**
     * Together with serviceBinding, keeps at most one live or pending bind: onStart binds only
     * when both are false, and onStop unbinds when either is true.
     */
    boolean serviceConnected = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position goes to the
     * activity's own preferences instead.
     */
    private static final String PREFS_NAME = "com.talritor.com.AudioActivity";
    /**
     * Created with the activity and so bound to the main looper; runnables posted from background
     * task callbacks run there.
     */
    private final Handler mainHandler = new Handler();
    private TextView trackTitleView;
    private TextView timeTotalView;
    TextView timeCurrentView;
    SeekBar seekBar;
    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;
    /**
     * Makes the current time blink through a runnable bound to this activity; the start and stop
     * calls go through startTimeBlink and stopTimeBlink.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable77246(this));

    /**
     * Returns a descriptive string for the given track.
     * @param item The audio item about which to get descriptive text.
     * @return The string indicating what the user is listening to. */
    private String getListeningText(final AudioItem item) {
        final String text = "";
        String trackName = text;
        String artist = text;
        String album = text;
        String year = text;
        // A null item yields the listening_to text formatted with an empty name.
        if (item != null) {
            trackName = item.getTitle();
            if (trackName != null && trackName.length() > 0) {
                artist = item.getArtist();
                album = item.getAlbum();
                year = item.getYear();
                // Format listening texts
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Only the parts that are present are joined by ", " inside parentheses. Example:
                // title Song, artist A, no album and year Y give "Song (A, Y)"; a year alone gives
                // "Song (Y)"; with none of the three nothing is added.
                if (hasArtist || hasAlbum || hasYear) {
                    String trackArtistAlbumYear = " (";
                    if (hasArtist) {
                        trackArtistAlbumYear += artist;
                        if (hasAlbum) {
                            trackArtistAlbumYear += ", " + album;
                        }
                        if (hasYear) {
                            trackArtistAlbumYear += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackArtistAlbumYear += album;
                        if (hasYear) {
                            trackArtistAlbumYear += ", " + year;
                        }
                    } else if (hasYear) {
                        trackArtistAlbumYear += year;
                    }
                    trackName += trackArtistAlbumYear + ")";
                }
                // Append the item's URI
                if (item.shouldShareUri()) {
                    // The URI goes after a space, e.g. "Song (A) " followed by the URI.
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.getUri();
                }
            } else {
                // No title: fall back to the URI
                trackName = item.getUri();
                // With no title the URI is used alone, and a null or empty URI leaves the name
                // empty.
                if (!(trackName != null && trackName.length() > 0)) {
                    trackName = text;
                } else {
                    trackName = item.getUri();
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    /**
     * Asks SetRingtoneService to set the selected item as ringtone, notification or alarm sound.
     */
    private void setAsRingtone(final int index, final int type) {
        // Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and a
        // phone radio for ringtones. The first check that fails shows a toast and nothing is
        // started.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    // The live-stream and no-storage toasts name the type through getTypeName,
                    // which throws for anything other than the three RingtoneManager types.
                    if (audioItem.getTrackType().isLiveStream()) {
                        Toast
                                .makeText(this,
                                        getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                        Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        // hasPhoneService is false only when the device reports no phone type, so
                        // there only ringtones are refused; notification and alarm sounds still go
                        // ahead.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The item, its playlist's audio folder and the RingtoneManager type
                        // travel as extras on a started service intent.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
                        intent.putExtra("com.talritor.com.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the load operation in the playlist manager, pass filename as an Intent extra.
     * @param fileExpirationMillisecs Maximum age of the saved playlist file in milliseconds.
     */
    private void loadPlaylist(final long fileExpirationMillisecs) {
        // Uses the same file name as savePlaylist and expandPlaylist, so the saved file is the one
        // read back. The result comes as a playlist-manager broadcast handled by
        // PlaylistManagerReceiver.
        final Intent intent = new Intent("com.talritor.com.Audio77246.PlaylistManager.action.LOAD", null, this,
                Audio77246_PlaylistManager.class);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio77246_playlist.json");
        intent.putExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", fileExpirationMillisecs);
        startService(intent);
    }

    /**
     * Updates the list adapter for the audio list.
     * @param listView The platform List View widget for the selected item.
     */
    void updateListAdapter(final ListView listView) {
        // A null list view skips everything, including the list position restore and the autoplay
        // check.
        if (listView == null) {
            return;
        }
        // The adapter is created once; after that it is only pointed at the current playlist, so
        // the cast below expects the PlaylistAdapter installed here.
        if (this.getListAdapter() == null) {
            this.setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio77246));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        /*
         * Restore ListView position
         */
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Reads the position written by savePlaylistPosition; missing keys give the top of the
            // list.
            final int listIndex = settings.getInt("listIndex", 0);
            final int listTop = settings.getInt("listTop", 0);
            final ListView list = this.getListView();
            list.setSelectionFromTop(listIndex, listTop);
        }
        /*
         * Autoplay the first track if requested.
         */
        if (autoPlayPending && playlist != null && audioService != null) {
            // Autoplay starts track 0 only when the service is idle, or when it has a track from a
            // different playlist. The flag is cleared in either case, so one request plays at most
            // once.
            final boolean playlistCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isIdle() || (audioService.hasCurrentTrack() && !playlistCurrent)) {
                // Autoplay first track
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Fills the track info fields from an item and, for a live stream, its status.
     * @param item AudioItem the info belongs to
     * @param info Stream status, or the empty status
     */
    void setStreamTrackInfo(final AudioItem item, final TrackMetadata info) {
        // TrackMetadata.empty() is compared by reference, so only that value or null is treated as
        // having no stream status.
        if (info != null && info != TrackMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line, e.g. "Station",
            // separator, separator, "Now playing".
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A non-zero stream status reads as online. Current and unique listeners, peak,
            // maximum and bitrate follow, one per line.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.getCurrentListeners(), info.getUniqueListeners())).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.getPeakListeners()))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.getMaxListeners()))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, info.getBitrate()))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        // Stream info carries no tags, so artist, album and year are cleared, which hides their
        // rows in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Posts the fetched track info to the UI thread.
     * @param item AudioItem the info belongs to
     * @param trackInfo Stream status of the item.
     */
    void postTrackInfo(final AudioItem item, final TrackMetadata trackInfo) {
        // The fetch is marked finished first, so a later onSaveInstanceState no longer records it
        // as pending.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            // Posting keeps the dialog update on the main thread whatever thread calls this
            // method.
            mainHandler.post(new TrackLoadRunnable77246(this, item, trackInfo));
        }
    }

    private void updateShuffleIndicator(final PlaylistMode mode) {
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            // Any mode other than SHUFFLE shows the off image.
            switch (mode) {
            case SEQUENTIAL:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            case SHUFFLE:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                break;
            default:
                shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                break;
            }
        }
    }

    private void setShuffleMode(final PlaylistMode mode, final String toastText) {
        // Set playlist shuffle mode
        if (playlist != null) {
            // Choosing SHUFFLE reorders the playlist every time it is chosen, even if it was
            // already shuffled.
            playlist.setPlaylistMode(mode);
            // Reorder the playlist array if playlist is shuffled
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // Set service playlist shuffle mode
        Playlist servicePlaylist = null;
        // The service's playlist can be a separate object, so it is switched too, or the service
        // would keep playing in the old order.
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
            // The service playlist is shuffled on its own only when it is not isIdentical to the
            // activity playlist, or when there is no activity playlist, so one list is not
            // shuffled twice.
            if (mode == PlaylistMode.SHUFFLE && (playlist != null ? !servicePlaylist.isIdentical(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        // Update shuffle status indicator image
        updateShuffleIndicator(mode);
        // Store shuffle mode
        final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // commit applies the change before returning, so getShuffleMode and onPrepareOptionsMenu
        // see the new mode at once.
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Notify user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(final RepeatMode mode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode) {
            case OFF:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ALL_TRACKS:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            case ONE_TRACK:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            default:
                repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }

    private void setRepeatMode(final RepeatMode mode, final String toastText) {
        // Unlike shuffle, repeat mode is set on the service itself and not on the service's
        // playlist object.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);
        final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Notify user
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    void updatePlayPauseButtons(final boolean isPlaying) {
        // The pause button shows only when isPlaying is true and the service plays this activity's
        // playlist; in every other case the play button shows. Both views are looked up on first
        // use and kept.
        boolean actuallyPlaying = false;
        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                actuallyPlaying = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (actuallyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (actuallyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tells whether the cache service holds a downloaded file for the URI.
     */
    boolean isCached(final String uri) {
        // True only when the cache service is bound, the URI is non-empty and a file exists at the
        // path the service gives for that URI.
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    boolean isDifferentFromLastBad(final String urlString) {
        // Null is never treated as new. Any other URL counts as new unless it equals the one
        // stored in lastBadUrl.
        return urlString != null && !urlString.equals(lastBadUrl);
    }

    /**
     * Starts playback for track at specified List Adapter position.
     * 
     * @param position Playlist position of track to play. */
    void playTrackAt(final int position) {
        if (playlist != null) {
            // The current index is set before the service gets the playlist, so notifyPlaylistChanged hands
            // over the new position.
            playlist.setCurrentIndex(position);
        }

        // The adapter item only confirms that the position holds a track; the service is told the
        // index, not the item.
        final AudioItem audioItem = (AudioItem) this.getListAdapter().getItem(position);
        if (audioItem != null) {
            if (audioService != null) {
                // Call service StartService method to start playing audio
                audioService.setPlaylist(playlist);
                audioService.notifyPlaylistChanged();
                audioService.setResumePosition(false);
                // The play intent names the service's own class and play action and carries the
                // position, so the service starts this track.
                final Intent baseIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                baseIntent.putExtra("com.talritor.com.extra.TRACK_INDEX", position);
                this.startService(baseIntent);
                // Forget the title view so updatePlaybackUi sets the title again
                trackTitleView = null;
                // With no live connection, binding starts with the play intent and serviceBinding
                // is set so onStart does not bind a second time. Otherwise the seek bar, times and
                // title are refreshed now.
                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(baseIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Copies the activity playlist's selection and state to the service playlist and
     * hands the new playlist to the service.
     */
    void syncServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a service or a new playlist.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // If the service playlist isIdentical to the activity's playlist, the index step
                // is skipped. Otherwise the service must be playing the same playlist as
                // newPlaylist, or the method returns without handing it over.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service index is kept only if it points at the track actually playing;
                    // otherwise the playing item is searched in newPlaylist, first as an item and
                    // then by URI. Example: index 3 holds another track, the playing item sits at
                    // 5 in newPlaylist, so 5 becomes its current index.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // -1 or an out-of-range index leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist, so the new playlist reports the
                // service's player state.
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            // Also reached when the service has no playlist yet; it then simply adopts
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    /**
     * Show a simple text toast.
     * 
     * @param text Toast text */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            // A single Toast is created and reused, so rapid calls replace the text on screen
            // instead of queueing separate toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private String getTypeName(final int type) {
        final String name;
        // Only the three RingtoneManager types have labels; any other value throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private void setTotalTimeText(final String formattedTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(formattedTime);
        }
    }

    final void setCurrentTimeText(final String formattedTime) {
        // The view is looked up on first use; if the layout lacks it, the text is silently
        // dropped.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(formattedTime);
        }
    }

    final void expandPlaylist() {
        // Uses the application context and the same file name as loadPlaylist and savePlaylist.
        final Intent intent = new Intent("com.talritor.com.Audio77246.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio77246_PlaylistManager.class);
        final Playlist newPlaylist = new PlaylistBuilder(this)
                    .setAudioFolder(PLAYLIST_PATH).setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName()).build();
        // The playlist built here holds folder, load mode, modes and activity name. It becomes the
        // manager's current playlist, and the manager is asked to fill it from the four resource
        // arrays and to save it afterwards.
        if (newPlaylist != null) {
            Audio77246_PlaylistManager.setCurrentPlaylist(newPlaylist);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77246_track_files);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77246_track_titles);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio77246_track_descriptions);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio77246_track_types);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio77246_playlist.json");
            intent.putExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
            // ERROR_EXPANDING status.
            showProgressIndicator();
        } else {
            // If the builder gives null, the user is told and the current playlist is shown again
            // unchanged.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListAdapter(getListView());
        }
    }

    final void setTrackTitle(final String text) {
        // statusText is stored even when the title view is missing, so it is still saved and
        // compared by the receivers.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    final RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            // The stored preference wins and defaults to OFF, so the playlist and service
            // fallbacks below are reached only when settings is null. Stored values must be
            // RepeatMode constant names, as setRepeatMode writes them.
            repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.getRepeatMode();
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    final PlaylistMode getShuffleMode() {
        PlaylistMode shuffleMode = null;
        final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            // Same rule as getRepeatMode: the stored name, SEQUENTIAL by default, decides, and it
            // must be a PlaylistMode constant name.
            shuffleMode = PlaylistMode
                    .valueOf(settings.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getPlaylistMode();
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaylistPosition() {
        // Stores the first visible row and its pixel offset from the list top, which
        // updateListAdapter passes to setSelectionFromTop.
        final int listIndex = getListView().getFirstVisiblePosition();
        final View child = getListView().getChildAt(0);
        // An empty list has no child view, so the offset falls back to 0.
        final int listTop = (child == null) ? 0 : child.getTop();
        final SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    // The player state and current index are stored only when a playlist exists.
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    final boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist = false;
        // False when the service or playlist is missing; otherwise isSamePlaylist decides. Most of
        // the playback UI depends on this check.
        if (audioService != null && playlist != null) {
            playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playingCurrentPlaylist;
    }

    /**
     * Stops the blinking of the current time and shows it again.
     */
    void stopTimeBlink() {
        // Acts only once the current time view has been looked up, and forces the view visible in
        // case blinking left it hidden.
        if (progressIndicator != null && timeCurrentView != null) {
            progressIndicator.stopBlinking();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having phone service; only PHONE_TYPE_NONE gives
        // false.
        return (telephonyService == null || telephonyService
                .getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private Intent createShareIntent() {
        String listeningTo = "";
        // Text is chosen in order: the service's now-playing text when it has a track, then the
        // playlist's current item, then the app title.
        if (audioService != null && audioService.hasCurrentTrack()) {
            final String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0) {
                // The no-track placeholder is not shared as a title, though the track's URI can
                // still be appended after it.
                if (!nowPlaying.equals(getString(R.string.no_track))) {
                    listeningTo = getString(R.string.listening_to, nowPlaying);
                }
            }
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (item.shouldShareUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.getUri();
                }
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            // Used only when the service has no current track and the playlist has a current index
            // other than -1.
            listeningTo = getListeningText(playlist.getCurrentItem());
        }
        // Example: no track anywhere gives the listening_to text formatted with the app title for
        // this theme.
        if (listeningTo.length() == 0) {
            String appName = ThemeHelper.getAppTitle(this, themeId);
            listeningTo = getString(R.string.listening_to, appName);
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
        return shareIntent;
    }

    /**
     * Show the progress indicator in the action bar, or set a flag indicating it should 
     * be shown when the menu item is ready.
     */
    private void showProgressIndicator() {
        // progressVisible marks a request made before the menu existed; it is cleared as soon as
        // the spinner is actually set on the item.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            progressVisible = false;
        } else {
            progressVisible = true;
        }
    }

    /**
     * Resets the seek bar and the current time text.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        // The time text is reset even when no seek bar is found.
        setCurrentTimeText("0:00");
    }

    /**
     * Turns the progress indicator off in the action bar.
     */
    final void hideProgressIndicator() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        // Clearing the flag also cancels a spinner still waiting for the menu item.
        progressVisible = false;
    }

    /**
     * This method sets up the progress bar according to information in the
     * associated AudioService instance.
     */
    final void updatePlaybackUi() {
        // Looked up again on every call, since onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Disabled while nothing or another playlist is playing, so the user cannot move another
        // playlist's track with it.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
            if (audioService.hasCurrentTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when no title view is cached;
                // playTrackAt and onStop clear the cache to force this.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // Next section updates position and duration
                final int position = audioService.getCurrentPosition();
                // -1 means no known position, and below no known duration; both show as 0:00.
                if (position == -1) {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                final int duration = audioService.getDuration();
                if (duration == -1) {
                    setTotalTimeText("0:00");
                } else {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                // If media is currently playing start a timer to update the position
                if (audioService.isPlaying()) {
                    // seekUpdater is posted once here, after one second.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            } else {
                // Set progress bar to beginning but let user scrub
                seekBar.setProgress(0);
            }
            // A new listener is set on every call that reaches this point, replacing the previous
            // one.
            seekBar.setOnSeekBarChangeListener(new ProgressSeekListener77246(this));
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    final void savePlaylist() {
        final Intent intent = new Intent("com.talritor.com.Audio77246.PlaylistManager.action.SAVE", null, this,
                Audio77246_PlaylistManager.class);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio77246_playlist.json");
        // The intent carries only the file name; the playlist reaches the manager through its
        // static current playlist, which must be set before the service starts.
        Audio77246_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes the current time blink.
     */
    void startTimeBlink() {
        if (progressIndicator != null) {
            progressIndicator.startBlinking();
        }
    }

    /**
     * Shows the stored shuffle and repeat modes.
     */
    void updateModeIndicators() {
        // Both indicators show the stored preferences, not the modes on the playlist objects.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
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

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this activity's playlist to the service, so it plays from
                    // this playlist even if the service held another one.
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    final Intent baseIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    // The start index is the playlist's current index, or 0 when there is no
                    // playlist.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    baseIntent.putExtra("com.talritor.com.extra.TRACK_INDEX", trackIndex);
                    baseIntent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
                    this.startService(baseIntent);
                }
            } else if (id == R.id.pause) {
                // Pause and stop send the service its own actions without checking which playlist
                // is playing.
                if (audioService != null) {
                    final Intent baseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    this.startService(baseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent baseIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    this.startService(baseIntent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go through the service while it plays this playlist. Otherwise
                // they only move this playlist's selection and redraw the list, without starting
                // playback; with no playlist a toast is shown.
                if (isPlayingCurrentPlaylist()) {
                    final Intent baseIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    this.startService(baseIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent baseIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    this.startService(baseIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(TrackAdvanceReason.MANUAL);
                    final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // The shuffle box switches between the two modes with a toast.
                final PlaylistMode mode = getShuffleMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                final RepeatMode mode = getRepeatMode();
                // The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with
                // its own toast.
                switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
        boolean handled = false;
        final int itemId = menuItem.getItemId();
        // Item ids are list positions set in onCreateContextMenu, and group ids choose the action;
        // an id of -1 goes straight to the superclass.
        if (itemId != -1) {
            handled = true;
            // Adding listOffset turns the list position into a playlist index.
            final int index = listOffset + itemId;
            switch (menuItem.getGroupId()) {
            case 1: // Ringtone
                // Groups 1 to 3 check their flag again, then leave the remaining checks and the
                // service request to setAsRingtone.
                if (this.ringtoneEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2: // Notification sound
                if (this.notificationEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3: // Alarm sound
                if (this.alarmEnabled) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4: // Share
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem currentTrack = playlist.getItem(index);
                        if (currentTrack != null) {
                            String listeningTo = getListeningText(currentTrack);
                            // Share builds its text from the clicked row, not from the playing
                            // track as createShareIntent does.
                            if (listeningTo.length() == 0) {
                                String appName = ThemeHelper.getAppTitle(this, this.themeId);
                                listeningTo = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // Track info
                if (playlist != null) {
                    final AudioItem clickedItem = playlist.getItem(index);
                    if (clickedItem != null) {
                        // Only the item is kept here; opening dialog 3 makes onPrepareDialog start
                        // the fetch for it.
                        clickedItem.getTrackType().isLiveStream();
                        pendingTrackInfoItem = clickedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11: // Download and play
                if (playlist != null) {
                    final AudioItem currentTrack = playlist.getItem(index);
                    if (currentTrack != null) {
                        if (currentTrack.isDownloadable()) {
                            if (!currentTrack.getTrackType().isLiveStream()) {
                                // Without a bound cache service the download is requested by
                                // starting the service with an intent; otherwise the bound service
                                // is called directly. Items that are not downloadable, and live
                                // streams, are skipped without a message.
                                if (audioCacheService == null) {
                                    final Intent startForeignServiceIntent = new Intent(
                                            "com.talritor.com.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startForeignServiceIntent.putExtra("com.talritor.com.extra.FROM_URI",
                                            currentTrack.getUri());
                                    // AUTOPLAY true is the only difference between this group and
                                    // the plain download below.
                                    startForeignServiceIntent.putExtra("com.talritor.com.extra.AUTOPLAY",
                                            true);
                                    startService(startForeignServiceIntent);
                                } else {
                                    audioCacheService.requestDownload(currentTrack.getUri(), false, true);
                                }
                            }
                        }
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    final AudioItem currentTrack = playlist.getItem(index);
                    if (currentTrack != null) {
                        if (currentTrack.isDownloadable()) {
                            if (!currentTrack.getTrackType().isLiveStream()) {
                                if (audioCacheService == null) {
                                    final Intent startForeignServiceIntent = new Intent(
                                            "com.talritor.com.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    startForeignServiceIntent.putExtra("com.talritor.com.extra.FROM_URI",
                                            currentTrack.getUri());
                                    startForeignServiceIntent.putExtra("com.talritor.com.extra.AUTOPLAY",
                                            false);
                                    startService(startForeignServiceIntent);

                                } else {
                                    audioCacheService.requestDownload(currentTrack.getUri(), false, false);
                                }
                            }
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem currentTrack = playlist.getItem(index);
                    if (currentTrack != null) {
                        audioCacheService.cancelDownload(currentTrack.getUri());
                    }
                }
                break;
            // Groups 14 and 15 both play the clicked index.
            case 14:
                playTrackAt(index);
                break;
            case 15:
                playTrackAt(index);
                break;
            case 16: // Pause
                // Pause and stop act only on the track the service is currently playing from this
                // playlist; any other row does nothing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.notifyPlaylistChanged();
                    audioService.setResumePosition(false);
                    final Intent startForeignServiceIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(startForeignServiceIntent);
                }
                break;
            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index)) {
                    audioService.notifyPlaylistChanged();
                    audioService.setResumePosition(false);
                    final Intent startForeignServiceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(startForeignServiceIntent);
                }
                break;
            case 18: // Reset position
                if (audioService != null && playlist != null) {
                    boolean listChanged = false;
                    // For the playing track the service also seeks to 0. For any other track only
                    // the cached progress is reset, and only when the cache service is bound; the
                    // list is redrawn only if something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.notifyPlaylistChanged();
                        audioService.setResumePosition(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        listChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                            listChanged = true;
                        }
                    }
                    if (listChanged) {
                        final BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19: // Delete from cache
                if (playlist != null) {
                    final AudioItem currentTrack = playlist.getItem(index);
                    if (currentTrack != null) {
                        // Deletion falls back to a DELETE intent when the cache service is not
                        // bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(currentTrack.getUri());
                        } else {
                            final Intent startForeignServiceIntent = new Intent(
                                    "com.talritor.com.AudioCache.action.DELETE", null, getApplicationContext(),
                                    AudioCacheService.class);
                            startForeignServiceIntent.putExtra("com.talritor.com.extra.FROM_URI",
                                    currentTrack.getUri());
                            startService(startForeignServiceIntent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(menuItem);
                break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list layout must be set before the stub and control lookups below.
        setContentView(R.layout.audio_list);

        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated controls with their own ids, which the lookups below and
            // the title view rely on.
            stub.setInflatedId(View.NO_ID);
            final View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            } else {
                final TextView titleText = (TextView) view.findViewById(R.id.track_title);
                if (titleText != null) {
                    try {
                        final int color = Color.parseColor("#ffffff");
                        titleText.setTextColor(color);
                    } catch (IllegalArgumentException e) {
                        // Keep the default text color
                    }
                }
            }
        }
        // Each control gets this activity as its click listener; onClick tells them apart by id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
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
        // The theme is resolved once; the action bar is then styled with it and with home-as-up
        // from the helper.
        if (themeId == -1) {
            themeId = ThemeHelper.getThemeResId(this);
        }
        final ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            ThemeHelper.configureActionBar(actionbar, false, homeUpHelper.shouldUseHomeAsUp(this, "gallery"));
            ThemeHelper.applyActivityTheme(this, actionbar, themeId);
        }
        final ListView listView = getListView();
        // The list needs to be registered so long presses reach onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundLoader.loadBackground(backgroundImage,
                    getResources(), R.drawable.audio77246_background_image);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // restoringTrackInfo is true when a fetch was pending or the dialog was showing; it
            // then lets the saved playlist load regardless of age.
            restoringTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;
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
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // Autoplay starts off for every new instance.
        autoPlayPending = false;

        // Load or build the playlist unless the playlist manager is already working on it
        if (!Audio77246_PlaylistManager.isLoadingOrExpanding(this)) {
            // Runs only when the playlist manager is not already loading or expanding.
            // Expandability is computed from the track type and file arrays.
            this.playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio77246_track_types,
                    R.array.Audio77246_track_files);
            if (playlistExpandable) {
                // Expandable playlists keep the refresh action and are loaded from the saved file;
                // the broadcast that follows installs them.
                needRefreshAction = true;
                // Saved playlist may be up to a day old, any age while track info is restored
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L
                        : 0L);
            } else {
                // Playlists without expandable tracks are built straight from the resource arrays
                // with the stored modes and shown at once.
                playlist = new PlaylistBuilder(this)
                    .setAudioFolder(PLAYLIST_PATH)
                    .setResources(this, R.array.Audio77246_track_files, R.array.Audio77246_track_titles, 
                            R.array.Audio77246_track_descriptions, R.array.Audio77246_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getShuffleMode()).setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName()).build();
                updateListAdapter(listView);
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is busy, nothing new is requested. The flags are recomputed
                // only without saved state, because saved state already restored them.
                needRefreshAction = playlistExpandable = Playlist.hasExpandableTracks(this,
                        R.array.Audio77246_track_types, R.array.Audio77246_track_files);
            }
            // A running expansion gets its spinner back; the broadcast will install the playlist.
            if (Audio77246_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        // Enable media volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.attachContentLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppInitializer.initialize(this);
        // Get initial display rotation
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // Stays -1 if the window manager has no default display.
            displayRotation = display.getRotation(); 
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Items use the list position as id and the action as group id, matching
        // onContextItemSelected; an invalid index adds nothing.
        final int index = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem selectedItem = playlist.getItem(index);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.getTitle());
                // The track info entry is offered only when the row has an item.
                menu.add(6, info.position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Build menu
            if (ringtoneEnabled && hasPhoneService()) {
                // The ringtone entry also requires a phone radio, the same rule setAsRingtone
                // applies.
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

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        // Dialog 0 is About, 2 is the track info view, and 3 is a cancellable indeterminate
        // progress dialog shown while info is fetched; other ids go to the superclass.
        switch (id) {
        case 0: {
            dialog = AboutDialogFactory.createAboutDialog(this); 
            break;
        }
        case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll view.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = (Dialog) new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, 
                    		new DialogClickListener77246(this)
                    ).setOnCancelListener(
                    		new DialogCancelListener77246(this)
                    ).create();
            break;
        }
        case 3: {
            ProgressDialog pdialog = new ProgressDialog(this);
            dialog = pdialog;
            pdialog.setMessage(getString(R.string.getting_track_info));
            pdialog.setIndeterminate(true);
            // Cancelling the progress dialog goes through a listener bound to this activity.
            pdialog.setOnCancelListener(new CancelTaskListener(this));
            break;
        }
        default: {
            dialog = super.onCreateDialog(id);
        }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final com.actionbarsherlock.view.Menu sherlockMenu) {
        // Sherlock Compatibility Library Menu replaces the platform menu class
        final com.actionbarsherlock.view.MenuInflater sherlockInflater = getSupportMenuInflater();
        // Audio activity options menu
        sherlockInflater.inflate(R.menu.audio_list_options_menu, sherlockMenu);
        // The share item is removed when sharing is turned off; otherwise its provider gets a
        // history file and the share intent.
        if (shareActionEnabled) {
            com.actionbarsherlock.view.MenuItem shareMenuItem = sherlockMenu
                    .findItem(R.id.share);
            if (shareMenuItem != null) {
                // Set up share action provider
                final ShareActionProvider shareProvider 
                    = (ShareActionProvider) shareMenuItem.getActionProvider();
                if (shareProvider != null) {
                    // The share intent is built once, when the menu is created.
                    shareProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    shareProvider.setShareIntent(shareIntent);
                }
            }
        } else {
            sherlockMenu.removeItem(R.id.share);
        }
        // Activity-agnostic options menu
        sherlockInflater.inflate(R.menu.default_options_menu, sherlockMenu);
        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is shown now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = sherlockMenu.findItem(R.id.refresh);
            if (progressVisible) {
                showProgressIndicator();
            }
        } else {
            refreshMenuItem = null;
            sherlockMenu.removeItem(R.id.refresh);
        }
        final boolean retValue = super.onCreateOptionsMenu(sherlockMenu);
        return retValue;
    }

    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();
        // Cancel a running track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropping the service reference and the background drawables lets them be released with
        // the activity.
        audioService = null;
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(final ListView listView, final View clickedView,
            final int position, final long id) {
        final int index = listOffset + position;
        // Negative indexes are ignored, but the superclass still sees the click.
        if (index >= 0) {
            playTrackAt(index);
        }
        super.onListItemClick(listView, clickedView, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.stop: {
            if (audioService != null) {
                final Intent serviceStartIntent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceStartIntent);
            }
            handled = true;
            break;
        }
        case R.id.refresh: {
            // The list position is saved first, so updateListAdapter can restore it when the
            // expanded playlist arrives.
            savePlaylistPosition();
            expandPlaylist();
            handled = true;
            break;
        }
        case R.id.share: {
            Intent shareIntent = createShareIntent();
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.shuffle_mode_on: {
            // Shuffle choices leave handled false, so ThemeHelper and the superclass also get to
            // see the item.
            setShuffleMode(PlaylistMode.SHUFFLE, null);
            break;
        }
        case R.id.shuffle_mode_off: {
            setShuffleMode(PlaylistMode.SEQUENTIAL, null);
            break;
        }
        case R.id.repeat_mode_off: {
            // Repeat choices need a playlist; without one they fall through to ThemeHelper and the
            // superclass.
            if (playlist != null) { // No action otherwise
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        }
        case R.id.repeat_mode_single: {
            if (playlist != null) { // No action otherwise
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }

            break;
        }
        case R.id.repeat_mode_all: {
            if (playlist != null) { // No action otherwise
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }

            break;
        }
        case R.id.goto_current_track: {
            // This item always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        default: {
            break;
        }
        }
        // Evaluation stops at the first handler that returns true; later ones do not run.
        handled = handled || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        /* Save currently displayed list portion */
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Dialog 2 is filled only while showingTrackInfo is set and the view exists. For
            // artist, album, year, stream status and description, heading, line and text are shown
            // together or hidden together.
            if (showingTrackInfo && trackInfoView != null) {
                /*
                 * Fill in dialog from track info values
                 */
                String titleText = trackInfoTitle;
                // A null or empty title shows the no-title text instead.
                if (titleText != null && titleText.length() > 0) {
                    final TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(titleText);
                    }
                } else {
                    final TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Check each tag, hide heading if empty or set heading to value
                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                } else {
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
                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView trackInfoScrollview = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (trackInfoScrollview != null) {
                            // The scroll is posted, so it runs after the new text has been laid
                            // out.
                            trackInfoScrollview
                                    .post(new ScrollToPositionTask(this, trackInfoScrollview));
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
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackInfoItem; if there is no item, an error
            // task is posted instead.
            final AudioItem clickedItem = pendingTrackInfoItem;
            if (clickedItem != null) {
                if (clickedItem.getTrackType().isLiveStream()) {
                    // Live stream: fetch its status unless this URL failed last time
                    final String urlString = clickedItem.getUri();
                    // A URL recorded in lastBadUrl is not fetched again, and the item is shown
                    // with empty stream status.
                    if (isDifferentFromLastBad(urlString)) {
                        pendingTrackInfoItem = clickedItem;
                        final AudioTrackCallback callback = new AudioTrackCallback(this, clickedItem);
                        final HtmlFetchTask task = new HtmlFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(clickedItem.getUri());
                    } else {
                        // Show the item without stream status
                        postTrackInfo(clickedItem, TrackMetadata.empty());
                    }
                } else {
                    // Non-stream tracks are read by task; its callback gets the item it belongs
                    // to.
                    pendingTrackInfoItem = clickedItem;
                    TrackInfoCallback77246 callback = new TrackInfoCallback77246(this, clickedItem);
                    if (clickedItem.isAsset()) {
                        AssetDescriptorTask task = new AssetDescriptorTask(
                                callback);
                        trackInfoTask = task;
                        try {
                            final String assetName = clickedItem.getUri();
                            // A restored dialog can come before the playlist is loaded again.
                            final String assetFolder = playlist != null ? playlist.getAudioFolder()
                                    : PLAYLIST_PATH;
                            String trackAssetPath;
                            // Example: folder F and name a give "F/a"; a null or empty folder uses
                            // the name alone.
                            if (assetFolder == null || "".equals(assetFolder)) {
                                trackAssetPath = assetName;
                            } else {
                                trackAssetPath = assetFolder + "/" + assetName;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(trackAssetPath);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and a
                            // reset task is posted to the main thread.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new ResetTrackInfoTask(this, clickedItem));
                            }
                        }
                    } else {
                        // Read the track tags in the background
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(clickedItem.getUri());
                    }
                }
            } else {
                if (mainHandler != null) {
                    mainHandler.post(new ShowTrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(com.actionbarsherlock.view.Menu sherlockMenu) {
        final com.actionbarsherlock.view.MenuItem shuffleMenuItem = sherlockMenu
                .findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            com.actionbarsherlock.view.SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null) {
                // Set item selected to match saved preference
                com.actionbarsherlock.view.MenuItem shuffleItem = null;
                // Each time the menu is shown, the checked shuffle and repeat items follow the
                // stored preferences.
                PlaylistMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == PlaylistMode.SEQUENTIAL) {
                    shuffleItem = shuffleSubmenu.findItem(R.id.shuffle_mode_off);

                } else {
                    shuffleItem = shuffleSubmenu.findItem(R.id.shuffle_mode_on);

                }
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        final com.actionbarsherlock.view.MenuItem repeatMenuItem = sherlockMenu
                .findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            final com.actionbarsherlock.view.SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null) {
                // Set item selected to match saved preference
                int currentRepeatMode;
                com.actionbarsherlock.view.MenuItem repeatItem = null;
                RepeatMode repeatMode = getRepeatMode();
                // Any mode outside the three known ones checks the off item.
                switch (repeatMode) {
                case OFF:
                    currentRepeatMode = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    currentRepeatMode = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    currentRepeatMode = R.id.repeat_mode_all;
                    break;
                default:
                    currentRepeatMode = R.id.repeat_mode_off;
                    break;
                }
                repeatItem = repeatSubmenu.findItem(currentRepeatMode);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        final boolean retValue = super.onPrepareOptionsMenu(sherlockMenu);
        return retValue;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on return. EXPANDED status expands again, SAVED
        // reloads a copy at most 86400000 ms (one day) old, and other statuses do nothing.
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            final PlaylistStatus state = Audio77246_PlaylistManager.getStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (state == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            // The restored list scroll state is applied once the list exists and then dropped, so
            // a later resume does not apply it again.
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These keys must match the ones read in onCreate and onRestoreInstanceState; changing one
        // side alone loses that state.
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        if (pendingTrackInfoItem != null) {
            // Written only for a pending fetch, so its absence reads back as null in onCreate.
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows; otherwise the key is absent and
        // onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View trackInfoScrollview = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollview != null) {
                trackInfoScrollY = trackInfoScrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // A spinner still waiting for its menu item is requested again after recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressVisible);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        ThemeHelper.applyActionBarTheme(this.getSupportActionBar(), this.themeId);
        this.streamType = PodcastPreferences.getStreamType(this);

        // Binds only when no connection is live or pending; the connection object completes the
        // bind.
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;
            // Create an intent and bind the audio player service
            final Intent baseIntent = new Intent("com.talritor.com.audio.action.START", null, this,
                    AudioService.class);
            // Binding uses a START action with player type 0, the same type the play button sends.
            baseIntent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
            bindService(baseIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only after onStop has cleared it, so a receiver
        // is never registered twice.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.talritor.com.broadcast.STATE_CHANGED");
            filter.addAction("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talritor.com.broadcast.POSITION_CHANGED");
            filter.addAction("com.talritor.com.broadcast.TRACK_CHANGED");
            filter.addAction("com.talritor.com.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio77246$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.talritor.com.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talritor.com.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio77246$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.talritor.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talritor.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talritor.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talritor.com.Audio77246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talritor.com.Audio77246.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio77246$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the seek bar from whatever service state is known at this point.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Save unless the playlist manager is saving or expanding
        if (playlistExpandable && !Audio77246_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache refresh is cancelled and forgotten, so the next start runs without it.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        // A bind that is still pending is undone too, so onStart binds again.
        if (serviceConnected || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBinding = false;
        }
        // Each receiver is unregistered and cleared, which lets onStart register a fresh one.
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
        // Cached views are dropped so updatePlaybackUi and setTrackTitle look them up again after
        // a restart.
        trackTitleView = null;
        seekBar = null;
        hideProgressIndicator();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Asks updateListAdapter to start track 0 once a playlist and service are present; onCreate
     * and updateListAdapter clear it.
     */
    boolean autoPlayPending;
}
