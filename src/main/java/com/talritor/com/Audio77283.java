/*
 * Hosts the list screen of a fixed audio playlist and its player controls, and acts as the client
 * of AudioService. onStart binds the service and registers three receivers, and onStop undoes
 * both. Between those calls, the receivers and the service connection update shared fields such as
 * mService, mPlaylist, mSeekBar and the cached views. A playlist without expandable tracks is
 * built directly from resource arrays; otherwise the playlist manager service loads or expands it
 * and reports back through broadcasts. Shuffle and repeat modes are kept in shared preferences and
 * copied onto the activity's playlist and the service.
 */
package com.talritor.com;

import android.app.Activity;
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

public class Audio77283 extends SherlockListActivity implements View.OnClickListener
{
    //
    // Constants
    //
    private final static String PLAYLIST_FILENAME = "Audio77283_playlist.json";
    /**
     * Audio folder given to the playlist builder. The track info lookup also uses it as the asset
     * folder prefix when no playlist is loaded yet.
     */
    private final static String PLAYLIST_PATH = "Audio77283/playlist_510289_544672_77283";
    /**
     * Name of the shared preferences file that holds the shuffle and repeat modes. The list scroll
     * position is stored in getPreferences instead.
     */
    private final static String ACTIVITY_TAG = "com.talritor.com.AudioActivity";
    private final static String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String PREFS_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private final static int DIALOG_ABOUT = 0;
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. onContextItemSelected chooses the action by group, while the item id
     * carries the list position of the row.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_ALARM_SOUND = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_GET_TRACK_INFO = 6;
    private final static int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private final static int MENU_GROUP_DOWNLOAD = 12;
    private final static int MENU_GROUP_DETACH = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_RESUME = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESTART = 18;
    private final static int MENU_GROUP_DELETE = 19;
    
    //
    // Members
    //
    private static HomeUpHelper mHomeUpHelper = new HomeUpHelper();
    
    /**
     * State of the track info lookup and dialog: the running task, the item being looked up, and
     * the texts shown. Everything except the task is written to the saved instance state, so the
     * dialog can be rebuilt after recreation.
     */
    TrackInfoTask mTrackInfoTask;
    private View mTrackInfoView;
    AudioItem mTrackInfoItem;
    /**
     * onPrepareDialog fills the track info views only while this is true. It is read back from
     * saved state in onCreate.
     */
    boolean mShowingTrackInfo;
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;
    /**
     * The last stream address whose status lookup is treated as bad. A live stream with this
     * address skips the fetch and shows empty metadata instead. The value is kept across
     * recreation under its bundle key.
     */
    volatile String mLastBadUrl;
    
    /**
     * The refresh item may not exist yet when progress should start. In that case
     * showProgressIndicator sets mStartProgressWhenActionReady, and onCreateOptionsMenu starts the
     * spinner once the item exists.
     */
    private MenuItem mRefreshMenuItem;
    private boolean mStartProgressWhenActionReady;
    /**
     * Set for an expandable playlist. When it is false, onCreateOptionsMenu removes the refresh
     * item.
     */
    private boolean mNeedRefreshAction;
    
    private boolean mPlaylistIsExpandable;
    /**
     * Asks updateListAdapter to play track 0 once the list and the service are both ready.
     * updateListAdapter clears it as soon as it has checked it.
     */
    boolean mAutoPlayPending;
    /**
     * Set when the activity is retained for a configuration change, and cleared on the next
     * onPause.
     */
    private boolean mConfigurationChanging;
    
    private CacheRefreshTask77283 mCacheRefreshTask;
    CacheStore mCacheStore;
    
    Playlist mPlaylist;
    
    /**
     * Added to list positions to get playlist indexes. This class never assigns it, so it stays 0
     * and a row's position equals its playlist index.
     */
    private int mListOffset;
    
    /**
     * updatePlayerControls looks this up again and onStop clears it, so the receivers check it for
     * null before use.
     */
    SeekBar mSeekBar;
    /**
     * Found lazily by setCurrentTime. stopTimeBlink does nothing until it is set.
     */
    TextView mCurrentTimeView;
    private TextView mTotalTimeView;
    private TextView mTrackTitleView;
    private ImageView mBackgroundImage;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * The last title text set through setTrackTitle. It is compared with no_track to tell the
     * placeholder from a real title, and saved as StatusText.
     */
    String mTrackTitle;
    /**
     * List view state that onRestoreInstanceState captures and onResume applies once.
     */
    private Parcelable mListViewState;
    private StreamType mStreamType = StreamType.STREAM;
    
    private Toast mToast = null;
    
    /**
     * Null before the connection delivers the service and after onDestroy, so every use is guarded
     * or follows isPlayingPlaylist.
     */
    AudioService mService;
    private Audio77283$AudioServiceReceiver mReceiver;
    private Audio77283$SetRingtoneReceiver mRingtoneReceiver;
    private Audio77283$PlaylistManagerReceiver mPlaylistManagerReceiver;
    /**
     * mBinding covers the time between bindService and the connection callback. It keeps onStart
     * from binding twice and lets onStop unbind even before the connection arrives.
     */
    boolean mBound = false;
    private boolean mBinding = false;
    
    private boolean mEnableRingtones = true;
    private boolean mEnableNotifications = true;
    private boolean mEnableAlarms = true;
    private boolean mEnableShare = true;
    private boolean mEnableShareMenuItem = true;

    boolean mTimeHidden = false;
    AudioCacheService mAudioCacheService;
    boolean mCacheBound;
    
    /**
     * Stays -1 until onCreate reads the theme resource id, and is then passed to ThemeHelper for
     * the action bar and the app title.
     */
    int mThemeId = -1;
    
    /**
     * Created with the activity, so its posts run on the thread that built the activity. It
     * delivers track info results to the dialogs.
     */
    private final Handler mHandler = new Handler();
    static boolean sResumeOnStart = true;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int mRotation = -1;
    
    /**
     * Formats a position or duration for the time views. updatePlayerControls uses the same
     * TimeFormatter, so both paths show the same format.
     */
    static String formatTime(int time)
    {
        return TimeFormatter.format(time);
    }
    
    /**
     * Builds "title (album, artist, year)" using only the parts that are present, and wraps the
     * result in the listening_to string. For example, title Song, no album, artist Band and year
     * 1999 give "Song (Band, 1999)". When shouldShareUri is set, a space and the uri are appended.
     * A null item gives listening_to with an empty title.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String title = "";

        if (currentItem != null) {
            title = currentItem.getTitle();
            
            if (title != null && title.length() > 0) {
                String album = currentItem.getAlbum();
                String artist = currentItem.getArtist();
                String year = currentItem.getYear();
                
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                
                if (hasAlbum || hasArtist || hasYear) {
                    String text = title + " (";                        
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    
                    text += ")";
                    title = text;
                }
                if (currentItem.shouldShareUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += currentItem.getUri();
                }
            }
            else {
                // With no title the uri stands in, and a null or empty uri becomes an empty
                // string.
                title = currentItem.getUri();
                if (title == null || title.length() <= 0) {
                    title = "";
                }
            }
        }
        
        return getString(R.string.listening_to, title);
    }
    
    /**
     * Checks each requirement in turn and shows a toast for the first one that fails: mounted
     * external storage, a loaded playlist, a valid index and a non-live track. The actual work is
     * left to SetRingtoneService.
     */
    private void setAsRingtone(int index, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        
        //
        // Is external storage mounted for reading and writing?
        //
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (mPlaylist != null) {
                AudioItem item = null;
                if (mPlaylist.isValidIndex(index)) {
                    item = mPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.getTrackType().isLiveStream()) {
                        // A live stream can't be set, and the toast names the requested type
                        // through getRingtoneTypeName.
                        String cantSetString = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, cantSetString, Toast.LENGTH_LONG).show();
                    }
                    else {
                        boolean cellular = hasCellularTelephony();
                        // Without a cellular phone only the ringtone type is refused. For example,
                        // a device with PHONE_TYPE_NONE and TYPE_ALARM still starts the service.
                        if (cellular || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_FOLDER", mPlaylist.getAudioFolder());
                            intent.putExtra("com.talritor.com.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            // The service's finished or error broadcast reaches
                            // SetRingtoneReceiver, which onStart registers.
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String errMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to LOAD the saved playlist file with maxAgeMilliSecs as
     * its age limit. The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("com.talritor.com.Audio77283.PlaylistManager.action.LOAD", null, this,
                                   Audio77283_PlaylistManager.class);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }
    
    /**
     * Creates the adapter the first time and afterwards only swaps in mPlaylist. It then restores
     * the saved scroll position. A pending first play starts once at most: it runs only if the
     * service is idle, or has a track from another source.
     */
    private void updateListAdapter(ListView listView)
    {
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this, mPlaylist, R.layout.audio_list_row_audio77283));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(mPlaylist);                    
                }
            }
            //
            // Scroll to saved ListView position.
            //
            SharedPreferences sharedPrefs = getPreferences(Activity.MODE_PRIVATE);
            if (sharedPrefs != null) {
                // These are the values saveListPosition wrote. The defaults of 0 and 0 put the
                // first row at the top.
                int index = sharedPrefs.getInt("listIndex", 0);
                int top = sharedPrefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // If the service is not bound yet, the flag stays set, and a later call, such as one
            // from a playlist broadcast, tries again.
            if (mAutoPlayPending && mPlaylist != null && mService != null) {
                boolean sameSource = mPlaylist.isSamePlaylist(mService.getPlaylist());
                if (mService.isIdle() || (mService.hasCurrentTrack() && !sameSource)) {
                    playTrack(0);
                }                
                mAutoPlayPending = false;
            }
        }
    }
    
    /**
     * Static bridge that lets the receivers outside this class reach the private
     * updateListAdapter.
     */
    static void refreshListAdapter(Audio77283 activity, ListView listView)
    {
        activity.updateListAdapter(listView);
    }
    
    //
    // Fill the track info fields from the item and, when available, the
    // Shoutcast server status.
    //
    static void setTrackInfo(Audio77283 activity, AudioItem item, TrackMetadata status)
    {
        // TrackMetadata.empty() is compared by identity and means no status was fetched. The
        // extra Shoutcast fields are shown only for a real status.
        if (status != null && status != TrackMetadata.empty()) {
            // When the status has a song title, it follows the item title after a blank line. For
            // example, "Station" becomes "Station", two separators, then "Now Song".
            String newline = System.getProperty("line.separator");
            if (status.getSongTitle().length() > 0) {
                activity.mTrackInfoTitle = item.getTitle() + newline + newline + status.getSongTitle();
            }
            else {
                activity.mTrackInfoTitle = item.getTitle();
            }
            // The status block has five lines: a non-zero stream status reads as online, followed
            // by current and unique listeners, peak, maximum and bitrate. getSongTitle must not
            // return null here.
            activity.mTrackInfoShoutcast = new StringBuilder()
                .append(status.getStreamStatus() != 0
                        ? activity.getString(R.string.metadata_status_online)
                        : activity.getString(R.string.metadata_status_offline))
                .append(newline)
                .append(activity.getString(R.string.metadata_current_listeners,
                        Integer.valueOf(status.getCurrentListeners()), Integer.valueOf(status.getUniqueListeners())))
                .append(newline)
                .append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(status.getPeakListeners())))
                .append(newline)
                .append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(status.getMaxListeners())))
                .append(newline)
                .append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(status.getBitrate())))
                .toString();
        }
        else {
            activity.mTrackInfoTitle = item.getTitle();
            activity.mTrackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, so onPrepareDialog hides those three rows for
        // results set here.
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoDescription = item.getDescription();
    }
    
    /**
     * Clears the task and the item first, so onSaveInstanceState no longer saves a lookup as
     * pending. It then posts the display to the handler instead of showing it from the caller's
     * context.
     */
    private void showTrackInfo(AudioItem item, TrackMetadata status)
    {
        mTrackInfoTask = null;
        mTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(new TrackLoadRunnable(this, item, status));
        }
    }
    
    /**
     * Any mode other than SHUFFLE, including values the switch doesn't list, shows the off icon.
     */
    private void setShuffleIndicator(PlaylistMode playlistMode)
    {
        View shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (playlistMode) {
            case SEQUENTIAL:
                ((ImageView)shuffle).setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));                    
                break;
            case SHUFFLE:
                ((ImageView)shuffle).setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));                                        
                break;
            default:
                ((ImageView)shuffle).setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));                    
                break;
            }            
        }
    }
    
    /**
     * Sets the mode on mPlaylist and on the service's playlist, shuffling each when the mode is
     * SHUFFLE. It then updates the indicator, stores the mode name, and toasts messageString if
     * one is given.
     */
    private void applyPlaylistMode(PlaylistMode playlistMode, String messageString)
    {
        if (mPlaylist != null) {
            mPlaylist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist playlist = null;
        if (mService != null) {
            playlist = mService.getPlaylist();
        }
        if (playlist != null) {
            playlist.setPlaylistMode(playlistMode);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                if (mPlaylist != null) {
                    // The service playlist is not shuffled a second time when isIdentical matches
                    // it to mPlaylist, which was just shuffled above.
                    if (!playlist.isIdentical(mPlaylist)) {
                        playlist.shuffle();                        
                    }
                }
                else {
                    playlist.shuffle();
                }
            }
        }

        setShuffleIndicator(playlistMode);

        // Stored by enum name, and getPlaylistMode reads it back with valueOf.
        SharedPreferences settings = getSharedPreferences(ACTIVITY_TAG, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }
        
        // Menu choices pass null, so only the indicator taps produce a toast.
        if (messageString != null && messageString.length() > 0) {
            showToast(messageString);
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode)
    {
        View repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
            case OFF:
                ((ImageView)repeat).setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            case ONE_TRACK:
                ((ImageView)repeat).setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
                break;
            case ALL_TRACKS:
                ((ImageView)repeat).setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
                break;
            default:
                ((ImageView)repeat).setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
                break;
            }
        }
    }
    
    /**
     * Unlike the playlist mode, the repeat mode is set on the service itself and on mPlaylist, not
     * on the service's playlist. The indicator and the preference follow.
     */
    private void applyRepeatMode(RepeatMode repeatMode, String messageString)
    {
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.setRepeatMode(repeatMode);
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences(ACTIVITY_TAG, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        
        if (messageString != null && messageString.length() > 0) {
            showToast(messageString);
        }
    }

    /**
     * The pause button shows only when playing is true and this activity's playlist is the one in
     * the service. In every other case the play button shows. Both buttons are looked up lazily
     * and cached.
     */
    private void setPlayingState(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (showPause) {
                mPlayButton.setVisibility(View.GONE);
            }
            else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }
        
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (showPause) {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else {
                mPauseButton.setVisibility(View.GONE);
            }                    
        }
    }
    
    //
    // Constant flags checked by the broadcast receivers.
    //
    static boolean isStateLoggingEnabled()
    {
        return true;
    }
    
    /**
     * True only when the cache service is bound, uri is non-empty, and the file at the cache
     * service's path for that uri exists.
     */
    static boolean isCached(Audio77283 activity, String uri)
    {
        return activity.mAudioCacheService != null && uri != null && uri.length() > 0
                && new File(activity.mAudioCacheService.getFilePath(uri)).exists();
    }
    
    /**
     * A null url returns false, so a null address is never fetched. Any other url differing from
     * mLastBadUrl returns true.
     */
    private boolean isDifferentFromLastBad(String url)
    {
        boolean isDiff = false;
        
        if (url != null && !url.equals(mLastBadUrl)) {
            isDiff = true;
        }
        
        return isDiff;
    }
    
    //
    // Play and individual track that was picked from the list of tracks.
    //
    private void playTrack(int index)
    {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        // An adapter must already be set, because getListAdapter is dereferenced without a check.
        AudioItem item = (AudioItem)getListAdapter().getItem(index);
        if (item != null && mService != null) {
            // mPlaylist is given the index above before it goes to the service, so the service
            // sees the chosen track. The intent also carries the index as TRACK_INDEX.
            mService.setPlaylist(mPlaylist);
            mService.notifyPlaylistChanged();
            mService.setResumePosition(false);
            Intent intent = new Intent(mService.getPlayAction(), null, this,
                                       mService.getClass());
            intent.putExtra("com.talritor.com.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlayerControls set the title again from
            // the service's now-playing text.
            mTrackTitleView = null;
            // While unbound, this binds with the same play intent. When already bound, the
            // controls refresh at once.
            if (!mBound) {
                mBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Field initializers, so both connections exist before onCreate. Each one receives this
     * activity.
     */
    private ServiceConnection mConnection = new AudioServiceConnection77283(this);
    
    private ServiceConnection mCacheServiceConnection = new CacheServiceConnection77283(this);
    
    /**
     * Static bridge to the private showTrackInfo for the lookup callbacks and runnables.
     */
    static void postTrackInfo(Audio77283 activity, AudioItem item, TrackMetadata status)
    {
        activity.showTrackInfo(item, status);
    }
    
    //
    // Hand a newly loaded or expanded playlist to AudioService, keeping the
    // service's current track when the playlist comes from the same source.
    //
    static void syncServicePlaylist(Audio77283 activity, Playlist playlist)
    {
        if (activity.mService != null && playlist != null) {
            Playlist audioServicePlaylist = activity.mService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepareComparison();
                //
                // Is this the same playlist or one that's based on new
                // or updated playlist data?
                //
                if (!audioServicePlaylist.isIdentical(activity.mPlaylist)) {
                    // A service playlist that is neither identical to mPlaylist nor matched by
                    // isSamePlaylist is left alone: the method returns before setPlaylist.
                    if (!audioServicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    //
                    // Set the playlist's current track to whatever AudioService's
                    // current track is.
                    //
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    // The service playlist's index is trusted only when it points at the service's
                    // current item. Otherwise the item is searched in the new playlist, first as
                    // an item and then by uri. For example, a current item that is row 3 of the
                    // old list and row 5 of the new one gives 5.
                    if (currentIndex == -1 || !AudioItem.isSameTrack(audioServicePlaylist.getItem(currentIndex), activity.mService.getCurrentItem())) {
                        AudioItem item = activity.mService.getCurrentItem();
                        if (item != null) {
                            currentIndex = playlist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(item.getUri());
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, meaning not found, leaves the new playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied even when the two playlists are identical.
                playlist.setPlayerState(activity.mService.getPlayerState());
            }
            // This is also reached when the service has no playlist, so a service without a
            // playlist always receives this one.
            activity.mService.setPlaylist(playlist);
            activity.mService.notifyPlaylistChanged();
        }
    }
    
    static void updatePlayingState(Audio77283 activity, boolean playing)
    {
        activity.setPlayingState(playing);
    }
    
    /**
     * One Toast is reused, so quick taps replace its text instead of queuing several toasts. Null
     * or empty text shows nothing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(text);
                mToast.show();
            }
        }
    }
    
    static boolean isPositionLoggingEnabled()
    {
        return false;
    }
    
    static boolean isNotLastBad(Audio77283 activity, String url)
    {
        return activity.isDifferentFromLastBad(url);
    }
    
    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. The context menu and setAsRingtone pass only these three.
     */
    private String getRingtoneTypeName(int type)
    {
        String name = "";
        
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
    
    private void setTotalTime(String formattedTime)
    {
        // The view is looked up lazily and cached. A missing view makes this call do nothing.
        if (mTotalTimeView == null) {
            mTotalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (mTotalTimeView != null) {
            mTotalTimeView.setText(formattedTime);
        }
    }
    
    static boolean isNowPlayingLoggingEnabled()
    {
        return true;
    }
    
    /**
     * Each of these static helpers clears one field and returns the cleared value, so a caller can
     * use it in an assignment.
     */
    static int resetTrackInfoScrollY(Audio77283 activity)
    {
        activity.mTrackInfoScrollY = 0;
        return 0;
    }

    final void setCurrentTime(String formattedTime)
    {
        if (mCurrentTimeView == null) {
            mCurrentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (mCurrentTimeView != null) {
            mCurrentTimeView.setText(formattedTime);
        }
    }
    
    static boolean isCacheLoggingEnabled()
    {
        return false;
    }
    
    static AudioItem clearTrackInfoItem(Audio77283 activity)
    {
        activity.mTrackInfoItem = null;
        return null;
    }

    /**
     * Builds a playlist with the folder, modes and activity class but without the track resources,
     * and makes it the manager's current playlist. The manager then expands it from the four
     * resource arrays and saves it afterwards. The result comes back as PLAYLIST_EXPANDED or as an
     * ERROR broadcast.
     */
    final void expandPlaylist()
    {
        //
        // Asynchronously start expanding a playlist.
        //
        Intent intent = new Intent("com.talritor.com.Audio77283.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio77283_PlaylistManager.class);
        Playlist playlist = new PlaylistBuilder(this)
            .setAudioFolder(PLAYLIST_PATH)
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(getPlaylistMode())
            .setRepeatMode(getRepeatMode())
            .setActivityClassName(getClass().getName())
            .build();

        if (playlist != null) {
            Audio77283_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77283_track_files);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77283_track_titles);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio77283_track_descriptions);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77283_track_types);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
            intent.putExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            // The spinner stays until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING
            // status.
            showProgressIndicator();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            // When the build fails, the current mPlaylist, which may be null, is shown instead.
            updateListAdapter(getListView());
        }
    }
    
    final void setTrackTitle(String title)
    {
        // mTrackTitle is stored even when the view is missing, so the text still reaches the saved
        // state and the placeholder checks.
        mTrackTitle = title;
        if (mTrackTitleView == null) {
            mTrackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (mTrackTitleView != null) {
            mTrackTitleView.setText(title);
        }
    }
    
    static TrackInfoTask clearTrackInfoTask(Audio77283 activity)
    {
        activity.mTrackInfoTask = null;
        return null;
    }
    
    /**
     * Preferences come first. Because the default is OFF, a missing entry yields OFF, and the
     * playlist and service fallbacks run only if getSharedPreferences returns null. A stored name
     * that is not a RepeatMode constant makes valueOf throw.
     */
    final RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        
        SharedPreferences settings = getSharedPreferences(ACTIVITY_TAG, MODE_PRIVATE);
        if (settings != null) {
            repeatMode = RepeatMode.valueOf(settings.getString(PREFS_REPEAT_MODE, RepeatMode.OFF.name()));
        }
        
        if (repeatMode == null) {
            if (mPlaylist != null) {
                repeatMode = mPlaylist.getRepeatMode();                
            }
            else if (mService != null) {
                repeatMode = mService.getRepeatMode();
            }
            else {
                repeatMode = RepeatMode.OFF;
            }
        }
        
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default for a missing entry.
     */
    final PlaylistMode getPlaylistMode()
    {
        PlaylistMode playlistMode = null;
        
        SharedPreferences settings = getSharedPreferences(ACTIVITY_TAG, MODE_PRIVATE);
        if (settings != null) {
            String modeName = settings.getString(PREFS_PLAYLIST_MODE, PlaylistMode.SEQUENTIAL.name());
            playlistMode = PlaylistMode.valueOf(modeName);
        }
        
        if (playlistMode == null) {
            if (mPlaylist != null) {
                playlistMode = mPlaylist.getPlaylistMode();
            }
            else if (mService != null) {
                playlistMode = mService.getPlaylistMode();
            }
            else {
                playlistMode = PlaylistMode.SEQUENTIAL;
            }
        }
        
        return playlistMode;
    }
    
    //
    // Save the list view's scroll position, the playlist's state and index.
    //
    private void saveListPosition()
    {
        //
        // Save the ListView's scroll position.
        //
        int index = getListView().getFirstVisiblePosition();
        // top is the first visible row's offset from the list's top edge, so it is negative when
        // that row is partly scrolled off. With no child it is 0. Together with the index,
        // setSelectionFromTop restores the exact position.
        View v = getListView().getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop());
        
        SharedPreferences sharedPrefs = getPreferences(Activity.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                //
                // Save the current position of the list.
                //
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                
                //
                // Save the current state of the playlist.
                //
                if (mPlaylist != null) {
                    // The player state and current index are stored with the scroll data. Without
                    // a playlist only the position is written.
                    editor.putString("playerState", mPlaylist.getPlayerState().name());
                    editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                }
                
                editor.commit();
            }
        }
    }
    
    /**
     * The shared test used by the receivers and the controls. It is false without a bound service
     * or a playlist, and otherwise follows isSamePlaylist against the service's playlist.
     */
    final boolean isPlayingPlaylist()
    {
        boolean playing = false;
        
        if (mService != null && mPlaylist != null) {
            playing = mPlaylist.isSamePlaylist(mService.getPlaylist());
        }
        
        return playing;
    }
    
    static void stopTimeBlink(Audio77283 activity)
    {
        // Does nothing until setCurrentTime has cached mCurrentTimeView. When it does run, it also
        // makes the time view visible again.
        if (activity.mProgressIndicator != null && activity.mCurrentTimeView != null) {
            activity.mProgressIndicator.stopBlinking();
            activity.mCurrentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Returns true when there is no TelephonyManager. Only PHONE_TYPE_NONE counts as having no
     * phone.
     */
    private boolean hasCellularTelephony()
    {
        boolean hasPhone = true;
        
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        
        return hasPhone;
    }
    
    /**
     * The share text comes from the first source that applies. First is the service's now-playing
     * text, if there is a current track and the text is not the placeholder, with the uri added
     * when shouldShareUri is set. Next comes the playlist's current item, and last the app title.
     * For example, service text "Song" with no shared uri gives listening_to "Song".
     */
    private Intent createShareIntent()
    {
        String shareTitle = "";
        
        if (mService != null && mService.hasCurrentTrack()) {
            String title = mService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                shareTitle = getString(R.string.listening_to, title);
            }
            AudioItem item = mService.getCurrentItem();
            if (item != null && item.shouldShareUri()) {
                if (shareTitle.length() > 0) {
                    shareTitle += " ";
                }
                shareTitle += item.getUri();
            }
        }
        else if (mPlaylist != null) {
            // Reached only when the service has no current track or is not bound. An index of -1
            // leaves the text empty, which falls through to the app title.
            if (mPlaylist.getCurrentIndex() != -1) {
                shareTitle = buildNowPlayingText(mPlaylist.getCurrentItem());
            }
        }
        
        if (shareTitle.length() == 0) {
            String text = ThemeHelper.getAppTitle(this, mThemeId);
            shareTitle = getString(R.string.listening_to, text);
        }
        
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
        
        return shareIntent;
    }
    
    private void showProgressIndicator()
    {
        if (mRefreshMenuItem != null) {
            // Swaps the indeterminate progress layout into the refresh item, and clears the
            // deferred flag because the spinner now runs.
            mRefreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            mStartProgressWhenActionReady = false;
        }
        else {
            mStartProgressWhenActionReady = true;
        }
    }
    
    /**
     * Finds the seek bar if it is not cached, and returns the bar and the clock to zero.
     */
    static void resetSeekBar(Audio77283 activity)
    {
        if (activity.mSeekBar == null) {
            activity.mSeekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        }
        if (activity.mSeekBar != null) {
            activity.mSeekBar.setProgress(0);
        }
        activity.setCurrentTime("0:00");
    }
    
    /**
     * Also clears the deferred flag, so a later menu build won't start the spinner again.
     */
    final void hideProgressIndicator()
    {
        if (mRefreshMenuItem != null) {
            mRefreshMenuItem.setActionView(null);
        }
        mStartProgressWhenActionReady = false;
    }
    
    final void updatePlayerControls()
    {
        // Looked up on every call, because onStop clears the field.
        mSeekBar = (SeekBar)findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mService != null && isPlayingPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mService.hasCurrentTrack()) {
                    mSeekBar.setMax(mService.getDuration());
                    if (mTrackTitleView == null) {
                        setTrackTitle(mService.getNowPlayingText());
                    }
                    int position = mService.getCurrentPosition();
                    // A position of -1 means unknown, and the bar and clock then show zero. A
                    // duration of -1 likewise shows 0:00 as the total.
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        mSeekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = mService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    if (mService.isPlaying()) {
                        // mProgressUpdater is posted to run after 1000 ms, but only while the
                        // service is playing.
                        mSeekBar.postDelayed(mProgressUpdater, 1000);
                    }
                }
                else {
                    mSeekBar.setProgress(0);
                }
                // A new listener is set on each call and replaces the old one.
                mSeekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
                setPlayingState(mService.isPlaying());
            }
            else {
                // With no service, or with another playlist playing, seeking is disabled.
                mSeekBar.setEnabled(false);
            }
        }
    }
    
    /**
     * The playlist travels through the manager's static current playlist, not through the intent,
     * so it is set before startService.
     */
    final void savePlaylist()
    {
        Intent intent = new Intent("com.talritor.com.Audio77283.PlaylistManager.action.SAVE", null, this,
                                   Audio77283_PlaylistManager.class);
        intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio77283_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }
    
    static void startTimeBlink(Audio77283 activity)
    {
        // Unlike stopTimeBlink, this needs only the indicator, not the cached time view.
        if (activity.mProgressIndicator != null) {
            activity.mProgressIndicator.startBlinking();
        }
    }
    
    /**
     * Both indicators are read from preferences, so they match what the menu shows.
     */
    static void refreshIndicators(Audio77283 activity)
    {
        activity.setShuffleIndicator(activity.getPlaylistMode());
        activity.updateRepeatIndicator(activity.getRepeatMode());
    }
    
    static void playFirstTrack(Audio77283 activity)
    {
        activity.playTrack(0);
    }
    
    static boolean clearAutoPlayPending(Audio77283 activity)
    {
        activity.mAutoPlayPending = false;
        return false;
    }
    
    static CacheStore clearCacheStore(Audio77283 activity)
    {
        activity.mCacheStore = null;
        return null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    /**
     * The activity hooks run before the default back handling.
     */
    @Override
    public void onBackPressed()
    {
        ActivityHooks.onBackPressed(this);
        super.onBackPressed();
    }
    
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (mService != null) {
                    // Play always hands mPlaylist to the service first, so tapping play takes over
                    // from any other source. The track comes from mPlaylist's current index, or 0
                    // when there is no playlist.
                    mService.setPlaylist(mPlaylist);
                    mService.notifyPlaylistChanged();
                    Intent intent = new Intent(mService.getPlayAction(), null, this,
                                               mService.getClass());
                    int trackIndex = 0;
                    if (mPlaylist != null) {
                        trackIndex = mPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.talritor.com.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (mService != null) {
                    Intent intent = new Intent(mService.getPauseAction(), null, this, mService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (mService != null) {
                    Intent intent = new Intent(mService.getStopAction(), null, this, mService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the selection in mPlaylist moves and the rows redraw, and nothing
                // plays.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(mService.getPreviousAction(), null, this, mService.getClass());
                    startService(intent);
                }
                else {
                    if (mPlaylist != null) {
                        mPlaylist.moveToPrevious();
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();                                    
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Mirrors prev, with MANUAL as the reason given to moveToNext.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(mService.getNextAction(), null, this, mService.getClass());
                    startService(intent);
                }
                else {
                    if (mPlaylist != null) {
                        mPlaylist.moveToNext(TrackAdvanceReason.MANUAL);
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();                                    
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. A toast says
                // which one is now on.
                PlaylistMode mode = getPlaylistMode();
                if (mode == PlaylistMode.SEQUENTIAL) {
                    applyPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                RepeatMode repeatMode = getRepeatMode();
                // Each tap moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS and back to
                // OFF, with a toast.
                switch (repeatMode) {
                case OFF:
                    applyRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        boolean handled;
        int itemId = item.getItemId();
        
        // The item id is the list position that onCreateContextMenu stored. An id of -1 goes
        // straight to the superclass.
        if (itemId != -1) {
            // For example, row 4 becomes playlist index 4 while the offset is 0.
            int index = mListOffset + itemId;
            switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (mEnableRingtones) {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (mEnableNotifications) {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (mEnableAlarms) {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                }
                break;
            case MENU_GROUP_SHARE:
                if (mEnableShare) {
                    Intent shareIntent = null;
                    if (mPlaylist != null) {
                        AudioItem selectedItem = mPlaylist.getItem(index);
                        if (selectedItem != null) {
                            String shareTitle = buildNowPlayingText(selectedItem);
                            if (shareTitle.length() == 0) {
                                shareTitle = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, mThemeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_GROUP_GET_TRACK_INFO:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.getTrackType().isLiveStream();
                        // The item is handed over through mTrackInfoItem. Showing the progress
                        // dialog runs onPrepareDialog, which starts the lookup.
                        mTrackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(index);
                    // Only downloadable, non-live items are requested. With a bound cache service
                    // the request goes to it directly; otherwise a DOWNLOAD intent with AUTOPLAY
                    // true starts the service.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.requestDownload(selectedItem.getUri(), false, true);
                        }
                        else {
                            Intent intent = new Intent("com.talritor.com.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talritor.com.extra.FROM_URI", selectedItem.getUri());
                            intent.putExtra("com.talritor.com.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_DOWNLOAD:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(index);
                    // Same path as download and play, but with AUTOPLAY false.
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.getTrackType().isLiveStream()) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.requestDownload(selectedItem.getUri(), false, false);
                        }
                        else {
                            Intent intent = new Intent("com.talritor.com.AudioCache.action.DOWNLOAD", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talritor.com.extra.FROM_URI", selectedItem.getUri());
                            intent.putExtra("com.talritor.com.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_DETACH:
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem selectedItem = mPlaylist.getItem(index);
                    if (selectedItem != null) {
                        mAudioCacheService.cancelDownload(selectedItem.getUri());
                    }
                }
                break;
            case MENU_GROUP_PLAY:
                playTrack(index);
                break;
            case MENU_GROUP_RESUME:
                playTrack(index);
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop take effect only when the row is the current track of the
                // playlist the service is playing.
                if (mService != null && mPlaylist != null
                        && mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
                    mService.notifyPlaylistChanged();
                    mService.setResumePosition(false);
                    startService(new Intent(mService.getPauseAction(), null, this, mService.getClass()));
                }
                break;
            case MENU_GROUP_STOP:
                if (mService != null && mPlaylist != null
                        && mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
                    mService.notifyPlaylistChanged();
                    mService.setResumePosition(false);
                    startService(new Intent(mService.getStopAction(), null, this, mService.getClass()));
                }
                break;
            case MENU_GROUP_RESTART:
                if (mService != null && mPlaylist != null) {
                    boolean changed;
                    // For the playing track, restart seeks to 0 and zeroes its stored progress.
                    // For any other track only the stored progress is zeroed, and only when the
                    // cache service is bound. Rows redraw only when something changed.
                    if (mPlaylist.isSamePlaylist(mService.getPlaylist()) && mPlaylist.isCurrentIndex(index)) {
                        mService.notifyPlaylistChanged();
                        mService.setResumePosition(false);
                        mService.seekTo(0);
                        if (mAudioCacheService != null) {
                            mAudioCacheService.setProgress(mPlaylist.getItemUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (mAudioCacheService != null) {
                        mAudioCacheService.setProgress(mPlaylist.getItemUri(index), 0);
                        changed = true;
                    }
                    else {
                        changed = false;
                    }
                    if (changed) {
                        BaseAdapter adapter = (BaseAdapter)getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENU_GROUP_DELETE:
                if (mPlaylist != null) {
                    AudioItem selectedItem = mPlaylist.getItem(index);
                    if (selectedItem != null) {
                        // With a bound cache service the item is deleted directly; otherwise a
                        // DELETE intent starts the service.
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteItem(selectedItem.getUri());
                        }
                        else {
                            Intent intent = new Intent("com.talritor.com.AudioCache.action.DELETE", null,
                                                       getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.talritor.com.extra.FROM_URI", selectedItem.getUri());
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                // Unknown groups return the superclass result straight away and skip handled =
                // true.
                return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_list);
        
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // NO_ID leaves the inflated layout's own id in place instead of replacing it with one
            // from the stub.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
            else {
                TextView trackTitle = (TextView)controlsView.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    try {
                        // The catch keeps a rejected color from stopping the screen's setup,
                        // leaving the default text color.
                        trackTitle.setTextColor(Color.parseColor("#ffffff"));
                    } catch (IllegalArgumentException e) {
                    }
                }
            }
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton)findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        
        if (mPauseButton == null) {
            mPauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        
        ImageButton button = (ImageButton)findViewById(R.id.prev);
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
        
        if (mThemeId == -1) {
            mThemeId = ThemeHelper.getThemeResId(this);            
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ThemeHelper.configureActionBar(actionBar, false, mHomeUpHelper.shouldUseHomeAsUp(this, "gallery"));
            ThemeHelper.applyActivityTheme(this, actionBar, mThemeId);
        }
        
        ListView listView = getListView();

        // The context menu is registered on the list, so a long press on a row opens
        // onCreateContextMenu.
        registerForContextMenu(listView);
        
        view = findViewById(R.id.background_frosting);
        if (view != null) {
            view.setBackgroundColor(0x7F333333);
        }

        boolean showingTrackInfo = false;
        // Saved state brings back the track info texts, the title and the menu flags. A saved
        // GettingTrackInfo item counts as showing track info, which sets the load age below to 0.
        if (savedInstanceState != null) {
            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            mLastBadUrl = savedInstanceState.getString("LastBad7Html");
            
            mTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (mTrackInfoItem != null) {
                showingTrackInfo = true;
            }
            mTrackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            mTrackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mTrackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            mTrackInfoYear = savedInstanceState.getString("TrackInfoYear");
            mTrackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mTrackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            
            mTrackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            mTrackTitle = savedInstanceState.getString("StatusText");
            if (mTrackTitle != null) {
                setTrackTitle(mTrackTitle);
            }
            
            mStartProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mNeedRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            mPlaylistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        mAutoPlayPending = false;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new is started here.
        boolean isLoadingOrExpanding = Audio77283_PlaylistManager.isLoadingOrExpanding(this);

        //
        // Either load the playlist now or if it hasn't been loaded yet, kick off a task
        // to expand it.
        //
        if (!isLoadingOrExpanding) {
            mPlaylistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio77283_track_types, R.array.Audio77283_track_files);
            if (mPlaylistIsExpandable) {
                mNeedRefreshAction = true;
                //
                // Accept a saved playlist up to a day old unless track info is being shown.
                //
                long maxAgeMilliSecs = 24L*60L*60L*1000L;
                if (mShowingTrackInfo || showingTrackInfo) {
                    maxAgeMilliSecs = 0;
                }
                loadPlaylist(maxAgeMilliSecs);
            }
            else {
                // Without expandable tracks, the playlist is built straight from the four resource
                // arrays and shown at once, and there is no refresh action.
                mPlaylist = new PlaylistBuilder(this)
                    .setAudioFolder(PLAYLIST_PATH)
                    .setResources(this,
                                   R.array.Audio77283_track_files,
                                   R.array.Audio77283_track_titles,
                                   R.array.Audio77283_track_descriptions,
                                   R.array.Audio77283_track_types)
                    .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                    .setPlaylistMode(getPlaylistMode())
                    .setRepeatMode(getRepeatMode())
                    .setActivityClassName(getClass().getName())
                    .build();
                updateListAdapter(listView);
            }
        }
        else {
            // Only a fresh start recomputes expandability. After recreation the flags restored
            // above are used.
            if (savedInstanceState == null) {
                mPlaylistIsExpandable = Playlist.hasExpandableTracks(this, R.array.Audio77283_track_types, R.array.Audio77283_track_files);
                mNeedRefreshAction = mPlaylistIsExpandable;
            }
            // Only an expansion, not a load, shows the spinner.
            if (Audio77283_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }
        
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityHooks.attachContentLayout(this, (LinearLayout)findViewById(R.id.contentLayout));
        AppInitializer.initialize(this);
        
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            mRotation = display.getRotation();
        }
    }

    /**
     * The row's list position becomes the item id and the action becomes the group, which is what
     * onContextItemSelected decodes. The ringtone entry also needs a cellular phone, matching the
     * check in setAsRingtone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        int index = info.position + mListOffset;
        
        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            AudioItem currentItem = mPlaylist.getItem(index);
            if (currentItem != null) {
                // The header is the track title. The track info entry is added only when there is
                // an item.
                menu.setHeaderTitle(currentItem.getTitle());
                menu.add(MENU_GROUP_GET_TRACK_INFO, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);                    
            }
            if (mEnableRingtones && hasCellularTelephony()) {
                menu.add(MENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (mEnableNotifications) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, info.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mEnableAlarms) {
                menu.add(MENU_GROUP_ALARM_SOUND, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mEnableShare) {
                menu.add(MENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * DIALOG_TRACK_INFO inflates its view once and keeps it in mTrackInfoView, which
     * onPrepareDialog fills each time the dialog shows. The progress dialog for
     * DIALOG_GETTING_TRACK_INFO gets a cancel listener bound to this activity.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        switch (id) {
        case DIALOG_ABOUT:
            dialog = AboutDialogFactory.createAboutDialog(this);
            break;
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(mTrackInfoView)
                .setPositiveButton(android.R.string.ok, new DismissClickListener(this))
                .setOnCancelListener(new DismissCancelListener(this))
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new ProgressDialogCancelListener(this));
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        
        return dialog;
    }
    
    /**
     * Two menu resources are inflated into one menu. The share provider receives an intent built
     * now, so its text reflects the state when the menu was created.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        ShareActionProvider shareActionProvider;
        MenuItem shareItem;
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (mEnableShareMenuItem) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    Intent shareIntent = createShareIntent();
                    shareActionProvider.setShareIntent(shareIntent);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        inflater.inflate(R.menu.default_options_menu, menu);

        // The refresh item exists only when mNeedRefreshAction is set. A spinner deferred by
        // showProgressIndicator starts here once the item has been found.
        if (mNeedRefreshAction) {
            mRefreshMenuItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenActionReady) {
                showProgressIndicator();
            }
        }
        else {
            mRefreshMenuItem = null;
            menu.removeItem(R.id.refresh);            
        }
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy()
    {
        ActivityHooks.onDestroy(this);

        super.onDestroy();
        
        // A running lookup is cancelled with interruption, and the references to the service and
        // to the background image's drawables are dropped.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mTrackInfoItem = null;
        
        mService = null;
        
        if (mBackgroundImage != null) {
            mBackgroundImage.setImageDrawable(null);
            mBackgroundImage.setBackgroundDrawable(null);
            mBackgroundImage = null;
        }
    }
    
    /**
     * Tapping a row plays it. A negative index is skipped, but the superclass is still called.
     */
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id)
    {
        int index = mListOffset + position;

        if (index >= 0) {
            playTrack(index);
        }
        
        super.onListItemClick(list, view, position, id);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId()) {
        case R.id.stop:
            if (mService != null) {
                Intent intent = new Intent(mService.getStopAction(), null, this,
                                           mService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position is saved first, so that updateListAdapter can restore it once
            // the expanded list arrives.
            saveListPosition();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        // Shuffle items leave handled false, so the item still goes on to ThemeHelper and the
        // superclass.
        case R.id.shuffle_mode_on:
            applyPlaylistMode(PlaylistMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            applyPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat items count as handled only when a playlist exists. Without one, the mode is
            // not applied and the item falls through.
            if (mPlaylist != null) {
                applyRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (mPlaylist != null) {
                applyRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (mPlaylist != null) {
                applyRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        if (!handled) {
            handled = ThemeHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }
        
        return handled;
    }
    
    @Override
    protected void onPause()
    {
        // Scroll position and playlist state are saved on every pause, so the stored values are
        // current whenever the screen leaves the foreground.
        ActivityHooks.onPause(this);
        super.onPause();
        saveListPosition();
        mConfigurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, stream status and description) shows its heading,
            // divider and text only when its text is non-empty. Otherwise all three are set to
            // GONE. An empty title shows track_has_no_title instead.
            if (mShowingTrackInfo && mTrackInfoView != null) {
                TextView titleView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (mTrackInfoTitle != null && mTrackInfoTitle.length() > 0) {
                        titleView.setText(mTrackInfoTitle);
                    }
                    else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                
                View artistHeading = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);    
                TextView artistText = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
                if (mTrackInfoArtist != null && mTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(mTrackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                
                View albumHeading = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);    
                TextView albumText = (TextView)mTrackInfoView.findViewById(R.id.album_text);
                if (mTrackInfoAlbum != null && mTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(mTrackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                
                View yearHeading = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)mTrackInfoView.findViewById(R.id.year_text);
                if (mTrackInfoYear != null && mTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(mTrackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                
                View shoutcastHeading = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
                if (mTrackInfoShoutcast != null && mTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mTrackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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

                View descriptionHeading = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)mTrackInfoView.findViewById(R.id.description_text);
                if (mTrackInfoDescription != null && mTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so that it runs after layout, using the saved
                            // mTrackInfoScrollY.
                            scrollView.post(new ScrollToSavedPositionRunnable(this, scrollView));
                        }
                    }
                }
                else {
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
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup starts each time the progress dialog is prepared. The item comes from the
            // context menu or from the restored state.
            final AudioItem item = mTrackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    //
                    // Fetch the Shoutcast status for the stream.
                    //
                    if (isDifferentFromLastBad(item.getUri())) {
                        mTrackInfoItem = item;
                        TrackCallback callback = new TrackCallback(this, item);
                        HtmlFetchTask task = new HtmlFetchTask(callback);
                        mTrackInfoTask = task;
                        task.execute(item.getUri());
                    }
                    else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                }
                else {
                    mTrackInfoItem = item;
                    TrackInfoCallback77283 callback = new TrackInfoCallback77283(this, item);
                    if (item.isAsset()) {
                        AssetDescriptorTask task = new AssetDescriptorTask(callback);
                        mTrackInfoTask = task;
                        try {
                            String file = item.getUri();
                            // A restored dialog can come before the playlist is loaded again.
                            String directory = mPlaylist != null ? mPlaylist.getAudioFolder()
                                    : PLAYLIST_PATH;
                            if (directory != null && !"".equals(directory)) {
                                // For example, folder a/b and uri x.mp3 open a/b/x.mp3 from the
                                // assets. An empty folder leaves the uri as it is.
                                file = directory + "/" + file;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(file);
                            task.execute(afd);
                        } catch (IOException e) {
                            // When the asset can't be opened, the pending lookup is cleared and
                            // TrackInfoRunnable77283 is posted for the item.
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mTrackInfoItem = null;
                            if (mHandler != null) {
                                mHandler.post(new TrackInfoRunnable77283(this, item));
                            }
                        }
                    }
                    else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        mTrackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else if (mHandler != null) {
                // When there is no item to look up, an error runnable is posted instead.
                mHandler.post(new TrackInfoErrorRunnable77283(this));
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries for the current shuffle and repeat modes are
     * checked. A repeat mode outside the switch checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu submenu = shuffle.getSubMenu();
            if (submenu != null) {
                PlaylistMode mode = getPlaylistMode();
                int id;
                if (mode == PlaylistMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem select = submenu.findItem(id);
                if (select != null) {
                    select.setChecked(true);
                }
            }
        }
        
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu submenu = repeat.getSubMenu();
            if (submenu != null) {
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
                MenuItem select = submenu.findItem(id);
                if (select != null) {
                    select.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists the manager's status decides what to do. EXPANDED expands
        // again, and SAVED reloads with a one-day age of 86,400,000 ms. Any other status does
        // nothing.
        if (mPlaylistIsExpandable) {
            ActivityHooks.onRestart();
            PlaylistStatus status = Audio77283_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L*60L*60L*1000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // This is applied in onResume, once the list exists, and is then dropped so it applies
        // only once.
        mListViewState = savedInstanceState.getParcelable("listState");
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        if (mListViewState != null) {
            getListView().onRestoreInstanceState(mListViewState);
            mListViewState = null;
        }
        
        ActivityHooks.onResume(this);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Marks that the activity is being retained for a configuration change. onPause clears the
        // flag again.
        mConfigurationChanging = true;
        return super.onRetainNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        mListViewState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", mListViewState);
        
        // Only a pending lookup writes GettingTrackInfo. onCreate treats its presence as the track
        // info being shown.
        if (mTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", mTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", mLastBadUrl);
        
        savedInstanceState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mTrackInfoView != null) {
            //
            // Save the scroll position of the track info dialog.
            //
            View viewScroll = mTrackInfoView.findViewById(R.id.scrollview);
            if (viewScroll != null) {
                // The dialog's scroll offset is saved only while it is showing. Otherwise the last
                // value stays in the field and is not written.
                mTrackInfoScrollY = viewScroll.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", mTrackInfoScrollY);
            }
        }
        
        savedInstanceState.putString("TrackInfoTitle", mTrackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", mTrackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", mTrackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", mTrackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", mTrackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", mTrackInfoDescription);
        
        savedInstanceState.putBoolean("StartProgressWhenActionReady", mStartProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", mNeedRefreshAction);   
        savedInstanceState.putBoolean("PlaylistIsExpandable", mPlaylistIsExpandable);
        
        //
        // Save the status text of the playlist row.
        //
        savedInstanceState.putString("StatusText", mTrackTitle);
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        //
        // Call the activity hooks.
        //
        ActivityHooks.onStart(this);

        //
        // Set the ActionBar theme
        //
        ThemeHelper.applyActionBarTheme(getSupportActionBar(), mThemeId);
        
        //
        // Bind the service if needed and only do it once.
        //
        mStreamType = PodcastPreferences.getStreamType(this);
        if (!mBound && !mBinding) {
            mBinding = true;
            Intent intent = new Intent("com.talritor.com.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 matches the value the play button sends.
            intent.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        
        //
        // Start listening for broadcasts from AudioService.
        //
        if (mReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and nulls it again, so registrations stay paired.
            IntentFilter filter = new IntentFilter("com.talritor.com.broadcast.STATE_CHANGED");
            filter.addAction("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.talritor.com.broadcast.POSITION_CHANGED");
            filter.addAction("com.talritor.com.broadcast.TRACK_CHANGED");
            filter.addAction("com.talritor.com.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mReceiver = new Audio77283$AudioServiceReceiver(this);
            if (mReceiver != null) {
                registerReceiver(mReceiver, filter);                
            }
        }
        
        //
        // Start listening for the results of setting a ringtone (or for errors).
        //
        if (mRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talritor.com.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.talritor.com.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mRingtoneReceiver = new Audio77283$SetRingtoneReceiver(this);
            if (mRingtoneReceiver != null) {
                registerReceiver(mRingtoneReceiver, filter);                
            }
        }
        
        if (mPlaylistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.talritor.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.talritor.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.talritor.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.talritor.com.Audio77283.PlaylistManager.broadcast.PLAYLIST_EXPANDED");            
            filter.addAction("com.talritor.com.Audio77283.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new Audio77283$PlaylistManagerReceiver(this);
            if (mPlaylistManagerReceiver != null) {
                registerReceiver(mPlaylistManagerReceiver, filter);                
            }
        }
        
        // Runs before the service may be bound. With mService still null the seek bar shows
        // disabled until the connection refreshes it.
        updatePlayerControls();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // The playlist is saved only when no save or expansion is running, because an expansion
        // saves by itself.
        if (mPlaylistIsExpandable && !Audio77283_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (mCacheRefreshTask != null) {
            mCacheRefreshTask.cancel(true);
            mCacheRefreshTask = null;
        }
        // Unbinds even while binding is still pending, and resets both flags so that the next
        // onStart binds again.
        if (mBound || mBinding) {
            unbindService(mConnection);
            mBound = false;
            mBinding = false;
        }
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        if (mRingtoneReceiver != null) {
            unregisterReceiver(mRingtoneReceiver);
            mRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null) {
            unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }
        // Cached views are dropped, so the next start looks them up again and the receivers see
        // null in the meantime.
        mTrackTitleView = null;
        mSeekBar = null;
        hideProgressIndicator();
        
        //
        // Call the activity hooks.
        //
        ActivityHooks.onStop(this);
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The blink runnable drives the progress indicator used by stopTimeBlink and startTimeBlink.
     */
    ProgressIndicator mProgressIndicator = new ProgressIndicator(new BlinkRunnable77283(this));
    /**
     * Posted by updatePlayerControls one second later, and only while the service is playing.
     */
    Runnable mProgressUpdater = new ProgressUpdateRunnable77283(this);
}
