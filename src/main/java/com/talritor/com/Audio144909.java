/*
 * Drives a playlist screen that lists tracks, controls a bound playback service and shows track
 * details. The playlist is either built directly from resource arrays or requested from
 * Audio144909_PlaylistManager through service intents, whose result broadcasts come back to
 * Audio144909$PlaylistManagerReceiver. Playback state arrives through
 * Audio144909$AudioServiceReceiver, which calls the package-private update methods here. Binding
 * and the three receivers are set up in onStart and removed in onStop, so broadcasts are only
 * received between those calls. Shuffle and repeat modes live in one shared preferences file and
 * are copied to both the local playlist and the service. Track details load in the background
 * behind dialog 3 and are shown in dialog 2.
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

public class Audio144909 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Asset folder for the built playlist. It is also the fallback folder when an asset track's
     * path is resolved while no playlist exists yet.
     */
    private static final String PLAYLIST_PATH = "Audio144909/playlist_510289_544672_144909";
    static boolean resumeOnStart = true;
    private static HomeUpHelper homeUpHelper = new HomeUpHelper();

    private CacheStateUpdateTask144909 cacheRefreshTask;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track-info dialog; it is captured in onSaveInstanceState only while
     * that dialog shows and read back in onCreate.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 should show its details; onPrepareDialog fills the dialog only when this
     * is set, and onCreate uses it to choose a zero maximum playlist age.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshProgress runs before the options menu exists; onCreateOptionsMenu
     * applies the spinner once refreshMenuItem is found. The flag is saved across recreation.
     */
    private boolean refreshProgressPending;
    /**
     * Whether the track resources contain expandable tracks. It decides between loading and
     * building in onCreate, and whether onRestart and onStop talk to the playlist manager.
     */
    private boolean playlistExpandable;
    private boolean retainingConfig;
    /**
     * List scroll state carried from onRestoreInstanceState or onSaveInstanceState to the next
     * onResume, which applies it once and clears it.
     */
    private Parcelable savedListState;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it survives recreation through
     * the saved bundle.
     */
    private boolean needRefreshAction;
    /**
     * onCreate resets this to false. updateListView starts track 0 only while it is set, then
     * clears it.
     */
    boolean autoPlayPending;
    /**
     * Added to adapter and context-menu positions to turn them into playlist indexes; zero leaves
     * them unchanged.
     */
    private int listOffset;
    private ImageView backgroundImage;
    Playlist playlist;
    CacheStore cacheStore;
    /**
     * -1 means not yet resolved; onCreate asks ThemeHelper only in that case.
     */
    int themeId = -1;
    AudioService audioService;
    AudioCacheService cacheService;
    private StreamType streamType = StreamType.STREAM;
    /**
     * Created once by showToast and reused, so each message updates the same Toast object.
     */
    private Toast toast = null;
    boolean cacheBound;
    boolean serviceBound = false;
    /**
     * Marks a bindService call whose connection may not be up yet. onStop unbinds when either this
     * or serviceBound is set and clears both, and onStart skips binding while either is set.
     */
    private boolean serviceBindRequested = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private Audio144909$AudioServiceReceiver audioServiceReceiver;
    private Audio144909$SetRingtoneReceiver setRingtoneReceiver;
    private Audio144909$PlaylistManagerReceiver playlistManagerReceiver;
    boolean timeHidden = false;
    /**
     * Created with the activity on the main thread, so runnables posted from background callbacks
     * run there.
     */
    private final Handler handler = new Handler();

    /**
     * Stays -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    private TextView totalTimeView;
    /**
     * Nulled by playTrack and onStop; updateSeekBar treats null as the cue to reload the title
     * from the service, and setTrackTitle then looks the view up again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    TextView currentTimeView;
    SeekBar seekBar;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing. The receivers compare
     * it with the no_track string, and it is saved across recreation.
     */
    String statusText;
    /**
     * Running track-info task. onDestroy cancels it, and postTrackInfo clears it when results
     * arrive.
     */
    TrackInfoTask loadTask;
    /**
     * Item whose details are being fetched. It is saved in the bundle, so onCreate treats a
     * restored fetch as showing track info.
     */
    AudioItem pendingTrackItem;
    /**
     * Volatile, so a write from another thread is seen by isDifferentFromLastBad on the main
     * thread.
     */
    volatile String lastBadUrl;

    /**
     * Both connections are created once per activity instance and reused for every bind and
     * unbind.
     */
    private ServiceConnection serviceConnection = new AudioServiceConnection144909(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection144909(this);
    /**
     * The blink runnable receives this activity; startTimeBlink and stopTimeBlink drive the
     * indicator.
     */
    ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkVisibilityRunnable(this));
    Runnable progressUpdater = new ProgressUpdateRunnable144909(this);

    /**
     * Builds share text from an item: the title, then a bracketed list of artist, album and year
     * that skips empty parts, then the URI when shouldShareUri allows. The whole core is passed
     * through the listening_to format. For title Song, artist A, no album and year 1999 the core
     * is Song (A, 1999). An item without a title falls back to its URI, and a null item or an
     * empty URI gives an empty core.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.getTitle();
            if (title != null && title.length() > 0) {
                String artist = audioItem.getArtist();
                String album = audioItem.getAlbum();
                String year = audioItem.getYear();

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // The separating space is added only when the title is non-empty, so a bare URI is
                // not led by a space.
                if (audioItem.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.getUri();
                }
                text = title;
            } else {
                title = audioItem.getUri();
                if (title != null && title.length() > 0) {
                    text = audioItem.getUri();
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Checks, in this order, that external storage is mounted, a playlist is loaded, the index is
     * valid, the track is not live, and, for the ringtone type only, that isGsmPhone holds. It
     * toasts the first failure. Otherwise it starts SetRingtoneService with the item, the
     * playlist's audio folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        // mounted is the value of Environment.MEDIA_MOUNTED, so any other storage state is
        // refused.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.getTrackType().isLiveStream()) {
                        // The type name comes from getRingtoneTypeName, which throws for a type
                        // other than the three RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isGsmPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
                        intent.putExtra("com.talritor.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks Audio144909_PlaylistManager to load the named JSON playlist file, passing how old in
     * milliseconds an accepted copy may be. Nothing is returned here; the activity reacts to the
     * playlist-manager broadcasts its receiver listens for.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.talritor.com.Audio144909.PlaylistManager.action.LOAD", null, this, Audio144909_PlaylistManager.class);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio144909_playlist.json");
        intent.putExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Creates the adapter on first use; otherwise it swaps the playlist into the existing adapter.
     * It then restores the scroll saved by saveListPosition, using index 0 and offset 0 when
     * nothing was saved. With autoPlayPending set, a playlist and a bound service, it plays track
     * 0 when the service is idle, and clears the flag whether or not it played.
     */
    void updateListView(ListView listView) {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio144909));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity and separate from the named file that
            // stores the modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                int listTop = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(listIndex, listTop);
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isLoadedPlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isIdle() || (audioService.isIdle() && !isLoadedPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Fills the track-info fields that onPrepareDialog shows. Metadata that is not the
     * TrackMetadata.empty() instance, compared by reference, adds the song title under the item
     * title after a blank line when it is non-empty. It also builds a five-line stream summary:
     * online or offline, current and unique listeners, peak, maximum and bitrate. Artist, album
     * and year are always cleared, so their dialog sections stay hidden.
     */
    void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            } else {
                trackInfoTitle = item.getTitle();
            }
            // A stream status of 0 reads as offline and any other value as online.
            trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            trackInfoTitle = item.getTitle();
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.getDescription();
    }

    /**
     * Marks the fetch finished by clearing loadTask and pendingTrackItem, then hands the result to
     * the main-thread handler, so it can be called from a background callback.
     */
    void postTrackInfo(AudioItem item, TrackMetadata metadata) {
        loadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new TrackLoadRunnable144909(this, item, metadata));
        }
    }

    /**
     * Any mode other than SHUFFLE shows the shuffle-off icon.
     */
    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
                case SHUFFLE:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's own playlist object, shuffling
     * each for SHUFFLE. The service copy is not shuffled again when isIdentical says it matches
     * the local playlist that was just shuffled. The mode is stored by its enum name under
     * PLAYLIST_MODE, which getShuffleMode reads back, and a non-empty message is toasted.
     */
    private void setShuffleMode(PlaylistMode mode, String toastMessage) {
        Playlist audioPlaylist = null;

        if (playlist != null) {
            playlist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.setPlaylistMode(mode);
            if (mode == PlaylistMode.SHUFFLE) {
                // With no local playlist the service copy is always shuffled.
                if (playlist != null ? !audioPlaylist.isIdentical(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.talritor.com.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is in place before the toast
                // appears.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service through its own setter, unlike shuffle, which goes
     * through the service's playlist. The mode is then stored on the local playlist and by enum
     * name under REPEAT_MODE, the indicator is updated, and a non-empty message is toasted.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.talritor.com.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and this
     * activity's playlist is the one the service holds; otherwise play shows.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty URI and an existing file at the path
     * the cache service gives for that URI.
     */
    boolean isTrackCached(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getFilePath(uri)).exists();
    }

    /**
     * Returns true only for a non-null string that differs from the last failing URL. A null
     * input always gives false.
     */
    boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Makes trackIndex current, hands the playlist to the service, clears the resume position and
     * sends a play intent carrying the index. The title view is dropped so updateSeekBar reloads
     * the now-playing text. When the service is not yet bound, it binds with the same intent
     * instead of refreshing the seek bar.
     */
    void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Requires a list adapter. The item is only checked for existence; with no item or no
        // service nothing is sent, but the local index has already changed.
        AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.notifyPlaylistChanged();
            audioService.setResumePosition(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.talritor.com.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service has a playlist that
     * differs from this activity's field but is the same playlist per isSamePlaylist, the playing
     * item is located in newPlaylist and made current, and the service's player state is copied
     * over. A different playlist returns without touching the service, and a service without a
     * playlist just receives newPlaylist.
     */
    void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only while it still points at the playing item;
                    // otherwise the item is searched by indexOf and then by URI. Example: service
                    // index 4, but the playing item sits at 7 in newPlaylist, so isSameTrack
                    // fails, indexOf gives 7, and 7 becomes current.
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.setPlayerState(audioService.getPlayerState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.notifyPlaylistChanged();
        }
    }

    /**
     * Null or empty messages are ignored.
     */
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
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Looks the view up lazily and keeps it, so later calls skip findViewById until the field is
     * cleared.
     */
    final void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Builds a fresh playlist from the asset folder with the stored modes and publishes it through
     * setCurrentPlaylist. It then starts the EXPAND request with the track resource array ids, the
     * file name and a save-after flag, and shows the refresh spinner. The receiver's
     * PLAYLIST_EXPANDED branch picks the result up through getCurrentPlaylist. If the builder
     * returns null, it toasts and refreshes the list with the existing playlist.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.talritor.com.Audio144909.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio144909_PlaylistManager.class);
        Playlist expandedPlaylist = new PlaylistBuilder(this)
                .setAudioFolder(PLAYLIST_PATH)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getShuffleMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getClass().getName())
                .build();
        if (expandedPlaylist != null) {
            Audio144909_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio144909_track_files);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio144909_track_titles);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio144909_track_descriptions);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio144909_track_types);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio144909_playlist.json");
            intent.putExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            updateListView(getListView());
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the receivers and the saved
     * bundle still see the latest title.
     */
    final void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads the stored enum name and defaults to OFF when none is stored; a stored value that is
     * not a RepeatMode name makes valueOf throw. The fallbacks to the playlist or the service
     * apply only if no mode was read.
     */
    final RepeatMode getRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talritor.com.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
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
     * Same pattern as getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    final PlaylistMode getShuffleMode() {
        PlaylistMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.talritor.com.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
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
     * Stores the first visible row and its top pixel offset so updateListView can restore the same
     * scroll, plus the player state and current index when a playlist exists. A list with no child
     * views saves offset 0.
     */
    private void saveListPosition() {
        int listIndex = getListView().getFirstVisiblePosition();
        View firstVisibleView = getListView().getChildAt(0);
        int listTop = firstVisibleView == null ? 0 : firstVisibleView.getTop();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                editor.putInt("listTop", listTop);
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True when the service is bound, a playlist is loaded and the service holds the same playlist
     * per isSamePlaylist. It does not look at the player state.
     */
    final boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing until the current-time view has been found; otherwise it stops blinking and
     * forces the time visible.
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
     * Unlike updateSeekBar, this reuses the cached seek bar field and looks it up only when it is
     * null.
     */
    void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Returns true unless the phone type is PHONE_TYPE_NONE, and also when no TelephonyManager is
     * available. The ringtone context entry and the ringtone case of setRingtone depend on it.
     */
    private boolean isGsmPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Takes the share text from the service's now-playing text when a track is current there,
     * skipping the no_track placeholder and appending the item URI when shouldShareUri allows.
     * Otherwise it uses the local playlist's current item through buildNowPlayingText. An empty
     * result falls back to listening_to with the app title. The result is a plain-text ACTION_SEND
     * intent.
     */
    private Intent buildShareIntent() {
        String trackTitle = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
            String audioTitle = audioService.getNowPlayingText();
            if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                trackTitle = getString(R.string.listening_to, audioTitle);
            }
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null && currentItem.shouldShareUri()) {
                if (trackTitle.length() > 0) {
                    trackTitle += " ";
                }
                trackTitle += currentItem.getUri();
            }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            AudioItem currentItem = playlist.getCurrentItem();
            trackTitle = buildNowPlayingText(currentItem);
        }

        if (trackTitle.length() == 0) {
            trackTitle = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
        return intent;
    }

    /**
     * Without a menu item yet, it only records the request for onCreateOptionsMenu to apply later.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the pending flag too, so a spinner requested before the menu existed is not shown
     * later.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * Re-finds the seek bar on every call because onStop clears the field. With this playlist
     * playing and a current track, it sets max to the duration, shows position and total time,
     * using 0:00 for -1, and schedules progressUpdater one second later while audio plays. A new
     * SeekBarChangeListener is attached and the buttons are synced each time; otherwise the bar is
     * disabled.
     */
    final void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null title view means the title has not been shown since playTrack or
                    // onStop, so it is reloaded from the service.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBarChangeListener(this));
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the playlist through setCurrentPlaylist before starting the SAVE intent, because
     * startService only queues the request. It names the same JSON file that loadPlaylist reads.
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.talritor.com.Audio144909.PlaylistManager.action.SAVE", null, this, Audio144909_PlaylistManager.class);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio144909_playlist.json");
        Audio144909_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play re-sends the whole playlist with the current index, or
     * 0 without a playlist; pause and stop go straight to the service. Prev and next use the
     * service only when this playlist is the one it holds; otherwise they move the local cursor
     * and redraw rows. The shuffle box toggles SEQUENTIAL and SHUFFLE, and the repeat box cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.notifyPlaylistChanged();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.talritor.com.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.moveToNext(TrackAdvanceReason.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle_box) {
                if (getShuffleMode() == PlaylistMode.SEQUENTIAL) {
                    setShuffleMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat_box) {
                RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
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

    /**
     * The item id carries the row's adapter position and the group id picks the action; listOffset
     * turns the position into a playlist index. Groups 1 to 3 set a ringtone, notification or
     * alarm sound, 4 shares, 6 opens track info, 11 and 12 download, 13 cancels a download, 14 and
     * 15 play, 16 and 17 pause or stop the playing current item, 18 rewinds, and 19 deletes a
     * cached file. Id -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem menuItem) {
        boolean result = true;

        int position = menuItem.getItemId();
        if (position != -1) {
            position += listOffset;
            int groupId = menuItem.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        setRingtone(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem pendingItem = playlist.getItem(position);
                        if (pendingItem != null) {
                            pendingItem.getTrackType().isLiveStream();
                            // Stored before showDialog(3) because onPrepareDialog reads it to
                            // start the fetch.
                            pendingTrackItem = pendingItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem toCache = playlist.getItem(position);
                        if (toCache != null && toCache.isDownloadable()) {
                            boolean isLive = toCache.getTrackType().isLiveStream();
                            if (!isLive) {
                                if (cacheService != null) {
                                    // The third argument matches the AUTOPLAY extra that the
                                    // intent path uses when no cache service is connected, true
                                    // here and false for group 12.
                                    cacheService.requestDownload(toCache.getUri(), false, true);
                                } else {
                                    Intent cacheIntent = new Intent("com.talritor.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.talritor.com.extra.FROM_URI", toCache.getUri());
                                    cacheIntent.putExtra("com.talritor.com.extra.AUTOPLAY", true);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem toCache = playlist.getItem(position);
                        if (toCache != null && toCache.isDownloadable()) {
                            boolean isLive = toCache.getTrackType().isLiveStream();
                            if (!isLive) {
                                if (cacheService != null) {
                                    cacheService.requestDownload(toCache.getUri(), false, false);
                                } else {
                                    Intent cacheIntent = new Intent("com.talritor.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.talritor.com.extra.FROM_URI", toCache.getUri());
                                    cacheIntent.putExtra("com.talritor.com.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem toCache = playlist.getItem(position);
                        if (toCache != null) {
                            cacheService.cancelDownload(toCache.getUri());
                        }
                    }
                    break;
                case 14:
                    playTrack(position);
                    break;
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Acts only when the row is the current item of the playlist the service
                        // is playing; any other row is silently ignored.
                        boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position);
                        if (playlistsMatch) {
                            audioService.notifyPlaylistChanged();
                            audioService.setResumePosition(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position);
                        if (playlistsMatch) {
                            audioService.notifyPlaylistChanged();
                            audioService.setResumePosition(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playlistsMatch = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position);
                        boolean stateChanged = false;
                        if (playlistsMatch) {
                            audioService.notifyPlaylistChanged();
                            audioService.setResumePosition(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            stateChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                            stateChanged = true;
                        }
                        if (stateChanged) {
                            BaseAdapter adapter = (BaseAdapter) getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem toDelete = playlist.getItem(position);
                        if (toDelete != null) {
                            // With no connected cache service, the delete goes out as a service
                            // intent instead.
                            if (cacheService != null) {
                                cacheService.deleteItem(toDelete.getUri());
                            } else {
                                Intent deleteIntent = new Intent("com.talritor.com.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.talritor.com.extra.FROM_URI", toDelete.getUri());
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * Inflates the controls stub, wires click listeners, applies the theme and background, and
     * restores saved fields before obtaining the playlist. If the playlist manager is not busy,
     * expandable tracks trigger loadPlaylist and the list fills later from the receiver; otherwise
     * the playlist is built from the resource arrays and shown at once. If the manager is busy,
     * expandability is computed only on a fresh start, and the spinner is shown while expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID makes the inflated layout keep its own root id instead of taking a new
            // one.
            musicControlsStub.setInflatedId(View.NO_ID);
            View customView = musicControlsStub.inflate();
            if (customView == null) {
                musicControlsStub.setVisibility(View.GONE);
            } else {
                TextView titleTextView = (TextView) customView.findViewById(R.id.track_title);
                if (titleTextView != null) {
                    try {
                        int textColor = Color.parseColor("#bebebe");
                        titleTextView.setTextColor(textColor);
                    } catch (IllegalArgumentException e) {
                        // Keep the default text color.
                    }
                }
            }
        }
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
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
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.configureActionBar(actionBar, false, homeUpHelper.shouldUseHomeAsUp(this, "gallery"));
            ThemeHelper.applyActivityTheme(this, actionBar, themeId);
        }
        ListView listView = getListView();
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundLoader.loadBackground(backgroundImage, getResources(), R.drawable.audio144909_background_image);
        }

        boolean showedTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as showing track info, so the load below then
            // uses a maximum age of 0.
            showedTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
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
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        if (!Audio144909_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio144909_track_types, R.array.Audio144909_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000); while track info is or was
                // showing, the maximum age is 0 instead.
                long maxAge = !showingTrackInfo && !showedTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                playlist = new PlaylistBuilder(this)
                        .setAudioFolder(PLAYLIST_PATH)
                        .setResources(this, R.array.Audio144909_track_files, R.array.Audio144909_track_titles, R.array.Audio144909_track_descriptions, R.array.Audio144909_track_types)
                        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                        .setPlaylistMode(getShuffleMode())
                        .setRepeatMode(getRepeatMode())
                        .setActivityClassName(getClass().getName())
                        .build();
                // Nothing asynchronous is involved on this path, so the list is filled right away.
                updateListView(listView);
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasExpandableTracks(this, R.array.Audio144909_track_types, R.array.Audio144909_track_files);
                // A restored instance already read these flags from the bundle, so they are
                // recomputed only on a fresh start.
                needRefreshAction = playlistExpandable;
            }
            if (Audio144909_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.attachContentLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
        AppInitializer.initialize(this);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Adds entries only for a valid playlist index. Each item id is the raw adapter position
     * without listOffset, which onContextItemSelected adds when handling it. The ringtone entry
     * also requires isGsmPhone, and the track-info entry requires a non-null item.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = info.position + listOffset;
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isGsmPhone()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 is the about box, 2 shows track details, and 3 is the indeterminate progress shown
     * while those details load; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 0:
                dialog = AboutDialogFactory.createAboutDialog(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's views.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DismissClickListener144909(this))
                        .setOnCancelListener(new DismissCancelListener144909(this))
                        .create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new LoadTaskCancelListener144909(this));
                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share provider gets an intent built from the state at menu creation. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested earlier is applied as soon
     * as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    provider.setShareIntent(buildShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels an unfinished track-info task, allowing interruption, and drops the item, the
     * service reference and the background drawables.
     */
    @Override
    protected void onDestroy() {
        ActivityHooks.onDestroy(this);
        super.onDestroy();

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    /**
     * The position is widened to long before adding listOffset, and negative results are ignored.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        long truePosition = (long) (position + listOffset);

        if (truePosition >= 0L) {
            playTrack((int) truePosition);
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * processed false lets ThemeHelper and then super see the item. The shuffle items stay
     * unprocessed even after applying the mode, and the repeat items only when there is no
     * playlist. Refresh saves the scroll before expanding so the rebuilt list can return to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = true;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                break;
            case R.id.share:
                startActivity(buildShareIntent());
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                processed = false;
                break;
        }

        return processed || ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Saving on every pause gives updateListView a position to restore after recreation or a
     * reload.
     */
    @Override
    protected void onPause() {
        ActivityHooks.onPause(this);
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each section shows only when its text is non-empty, with heading, divider and
     * text hidden together, and the title falls back to track_has_no_title. For dialog 3, it
     * starts the background fetch for pendingTrackItem, or posts an error toast when there is
     * none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted rather than run now, so it runs on a later pass of the main
                            // thread after the new text is set.
                            scrollView.post(new ScrollToPositionRunnable144909(this, scrollView));
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackItem != null) {
                AudioItem currentItem = pendingTrackItem;
                // Live streams are fetched by URL, unless the URL equals lastBadUrl, in which case
                // empty metadata is posted without a request.
                if (currentItem.getTrackType().isLiveStream()) {
                    String audioUrl = currentItem.getUri();
                    if (isDifferentFromLastBad(audioUrl)) {
                        pendingTrackItem = currentItem;
                        TrackLoadListener callback = new TrackLoadListener(this, currentItem);
                        HtmlFetchTask htmlTask = new HtmlFetchTask(callback);
                        loadTask = htmlTask;
                        htmlTask.execute(new String[]{currentItem.getUri()});
                    } else {
                        postTrackInfo(currentItem, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = currentItem;
                    TrackInfoHandler144909 callback = new TrackInfoHandler144909(this, currentItem);
                    // Asset tracks are read through an AssetFileDescriptor, and other tracks
                    // through StreamInfoTask on their URI.
                    if (currentItem.isAsset()) {
                        AssetDescriptorTask assetTask = new AssetDescriptorTask(callback);
                        loadTask = assetTask;
                        try {
                            String assetPath = currentItem.getUri();
                            // A restored dialog can come before the playlist is loaded again.
                            String folder = playlist != null ? playlist.getAudioFolder()
                                    : PLAYLIST_PATH;
                            // Example: folder music and asset a.mp3 give music/a.mp3; a null or
                            // empty folder leaves a.mp3 as it is.
                            String fullPath = (folder != null && !"".equals(folder)) ? folder + "/" + assetPath : assetPath;
                            AssetFileDescriptor descriptor = getAssets().openFd(fullPath);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // On a failed open the fetch state is cleared and the empty-info
                            // runnable is posted, so the progress dialog still gets a result.
                            e.printStackTrace();
                            loadTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoEmptyRunnable144909(this, currentItem));
                            }
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        loadTask = streamTask;
                        streamTask.execute(new String[]{currentItem.getUri()});
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorToast144909(this));
            }
        }
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu is
     * about to show, with OFF as the fallback entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem currentShuffleItem = subMenu.findItem(getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (currentShuffleItem != null) {
                    currentShuffleItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem currentRepeatItem = repeatSubMenu.findItem(menuItemId);
                if (currentRepeatItem != null) {
                    currentRepeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only for expandable playlists: an EXPANDED status expands again, SAVED reloads with a
     * 24-hour maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio144909_PlaylistManager.readStatus(this);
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
        savedListState = savedInstanceState.getParcelable("listState");
    }

    /**
     * The saved list state is applied once and then dropped, so later resumes keep the user's
     * current scroll.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (savedListState != null) {
            getListView().onRestoreInstanceState(savedListState);
            savedListState = null;
        }
        ActivityHooks.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * The keys written here are the ones onCreate and onRestoreInstanceState read. The dialog
     * scroll offset is written only while the track-info dialog shows, so otherwise a restore
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savedListState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", savedListState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action only when neither bind flag is set. Each
     * receiver is registered only while its field is null, and onStop clears those fields, so
     * every start registers them again. updateSeekBar runs last, after the service and receivers
     * are requested.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityHooks.onStart(this);
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);
        streamType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.talritor.com.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talritor.com.broadcast.STATE_CHANGED");
            filter.addAction("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talritor.com.broadcast.POSITION_CHANGED");
            filter.addAction("com.talritor.com.broadcast.TRACK_CHANGED");
            filter.addAction("com.talritor.com.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Audio144909$AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talritor.com.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talritor.com.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new Audio144909$SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talritor.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talritor.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talritor.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talritor.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.talritor.com.Audio144909.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new Audio144909$PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then unbinds,
     * unregisters all three receivers, and drops the cached title view and seek bar so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio144909_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        hideRefreshProgress();
        ActivityHooks.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // Nothing to do when the user leaves the activity.
    }
}
