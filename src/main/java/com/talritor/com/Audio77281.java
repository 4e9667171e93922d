/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService. It also
 * offers per-track actions: ringtone setting, sharing, downloads and a track info dialog. The
 * playlist is either built at once from resource arrays or, when tracks need expanding, loaded or
 * expanded by Audio77281_PlaylistManager. The manager hands the result back through its static
 * current playlist and a broadcast. onStart binds the service and registers three receivers that
 * update the seek bar, buttons, title and list; onStop saves, unbinds, unregisters them and drops
 * cached views, so the two must stay paired. Shuffle and repeat modes live in the
 * com.talritor.com.AudioActivity preferences and are reapplied to every new playlist.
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

public class Audio77281 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Asset folder of the tracks, given to every built playlist and prefixed to asset URIs when
	 * the track info dialog opens an asset.
	 */
	private static final String PLAYLIST_PATH = "Audio77281/playlist_510289_544672_77281";
	static boolean resumeOnStart = true;

	/**
	 * Context menu group ids. onCreateContextMenu adds items in a group with the list position as
	 * item id, and onContextItemSelected switches on the group to pick the action.
	 */
	private static final int CONTEXT_MENUGROUP_TRACKINFO = 6;

	private static HomeUpHelper homeUpHelper = new HomeUpHelper();

	int themeId = -1;

	private static final int CONTEXT_MENUGROUP_PLAY = 14;
	private static final int CONTEXT_MENUGROUP_PAUSE = 16;
	private static final int CONTEXT_MENUGROUP_STOP = 17;
	private static final int CONTEXT_MENUGROUP_ONDISK = 15;

	private static final int CONTEXT_MENUGROUP_DOWNLOAD_ONDEMAND = 11;
	private static final int CONTEXT_MENUGROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENUGROUP_CANCELDOWNLOAD_ONDEMAND = 13;
	private static final int CONTEXT_MENUGROUP_RESET_DOWNLOAD = 18;
	private static final int CONTEXT_MENUGROUP_DELETE_DOWNLOAD = 19;

	private static final int CONTEXT_MENUGROUP_RINGTONE = 1;
	private static final int CONTEXT_MENUGROUP_NOTIFICATIONSOUND = 2;
	private static final int CONTEXT_MENUGROUP_ALARMSOUND = 3;
	private static final int CONTEXT_MENUGROUP_SHARE = 4;

	/**
	 * Dialog ids for showDialog; onCreateDialog builds each dialog and onPrepareDialog fills it.
	 */
	private static final int DIALOG_ABOUT = 0;
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * True from a bindService call until onStop, so onStart does not bind a second time while a
	 * bind is pending.
	 */
	private boolean bindingInProgress = false;

	private StreamType streamType = StreamType.STREAM;
	private boolean retainingConfig;
	/**
	 * List scroll state read in onRestoreInstanceState and applied once in onResume, which then
	 * clears it.
	 */
	private Parcelable listState;

	/**
	 * One reused toast, so a new message replaces the shown text instead of queuing another toast.
	 */
	private Toast toast = null;

	/**
	 * Switches for the context menu actions; each is checked both when the menu is built and when
	 * an item is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	boolean timeHidden = false;

	SeekBar seekBar;

	TextView timeCurrentView;
	private TextView timeTotalView;

	/**
	 * Last text passed to setTrackTitle, kept even when no title view exists. It is saved across
	 * recreation and compared with the no_track string by the service receiver.
	 */
	String statusText;
	private TextView trackTitleView;
	/**
	 * Contents of the track info dialog. applyTrackMetadata fills them, onPrepareDialog reads
	 * them, and instance state keeps them so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	CacheStore cacheStore;
	/**
	 * When set, bindListAdapter may start track 0 once both a playlist and a service are present,
	 * and then clears it.
	 */
	boolean autoPlayPending;
	/**
	 * Item whose info is being fetched; saved in instance state so the fetch can be started again
	 * after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Running info fetch, cancelled in onDestroy.
	 */
	TrackInfoTask infoTask;
	private ImageView backgroundImage;

	private View trackInfoView;

	/**
	 * Read by onPrepareDialog before it fills the info dialog, and saved across recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Set when the spinner is requested before the refresh menu item exists; onCreateOptionsMenu
	 * then shows it.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; set only for expandable playlists.
	 */
	private boolean needRefresh;

	/**
	 * True when the track resources hold tracks that the playlist manager must expand. It selects
	 * the load path in onCreate and enables saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Playlist shown in the list; the playlist receiver replaces it when a load or expansion
	 * finishes.
	 */
	Playlist playlist;
	/**
	 * Bound playback service, or null while unbound; the controls check it before each use.
	 */
	AudioService audioService;
	boolean cacheBound;
	AudioCacheService audioCacheService;

	private Audio77281$AudioServiceReceiver audioReceiver;
	private Audio77281$SetRingtoneReceiver ringtoneReceiver;
	private Audio77281$PlaylistManagerReceiver playlistReceiver;

	/**
	 * Added to a list position to get the playlist index in the click and context menu handlers.
	 */
	private int listOffset;
	boolean serviceConnected = false;
	private CacheSyncTask cacheRefreshTask;
	private MenuItem refreshItem;

	private ServiceConnection audioConnection = new AudioServiceConnection(this);

	private ServiceConnection audioCacheConnection = new CacheServiceConnection(
			this);
	/**
	 * URL of the last failed stream info fetch. A live stream with this URL gets empty metadata
	 * instead of a new fetch. Saved across recreation.
	 */
	volatile String lastBadUrl;
	/**
	 * Created on the thread that builds the activity, so runnables posted through it run on the UI
	 * thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Drives the blinking of the current time while playback is paused.
	 */
	ProgressIndicator progressIndicator = new ProgressIndicator(
			new BlinkRunnable(this));
	/**
	 * Posted to the seek bar one second after a refresh while playing.
	 */
	Runnable positionUpdater = new ProgressUpdateRunnable(this);
	private int displayRotation = -1;

	/**
	 * Creates the list adapter on the first call and afterwards only swaps its playlist, so the
	 * list keeps one adapter. It then restores the scroll position that savePlaylistState stored
	 * in this activity's own preferences. Finally it may start a pending auto play.
	 */
	void bindListAdapter(final ListView pListView) {
		if (pListView != null) {
			if (getListAdapter() == null) {
				final PlaylistAdapter adapter = new PlaylistAdapter(this,
						playlist, R.layout.audio_list_row_audio77281);
				setListAdapter(adapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				final int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			// Auto play starts track 0 only when the service is idle, or paused on a different
			// playlist. The flag is cleared either way, so it fires at most once.
			if (autoPlayPending && (playlist != null) && (audioService != null)) {
				final boolean altList = playlist.isSamePlaylist(audioService
						.getPlaylist());
				if ((audioService.isIdle())
						|| (audioService.isPaused() && !altList))
					playTrack(0);
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Builds the share text for one item: the title, then the non-empty artist, album and year in
	 * parentheses, then the URI when the item asks for it. For title Song, artist A and year 1999
	 * it gives Song (A, 1999). With no title it falls back to the URI, or to an empty string. The
	 * result is wrapped in the listening_to format string.
	 */
	private String describeItem(final AudioItem item) {
		String result = "";
		if (item != null) {
			final String title = item.getTitle();
			if ((title != null) && (title.length() > 0)) {
				final String artist = item.getArtist();
				final String album = item.getAlbum();
				final String year = item.getYear();
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					result = title + " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum)
							result += ", " + album;
						if (hasYear)
							result += ", " + year;
					} else if (hasAlbum) {
						result += album;
						if (hasYear)
							result += ", " + year;
					} else if (hasYear)
						result += year;
					result += ")";
				} else
					result = title;
				if (item.shouldShareUri()) {
					if (result.length() > 0)
						result += " ";
					result += item.getUri();
				}
			} else {
				final String uri = item.getUri();
				if ((uri != null) && (uri.length() > 0)) {
					result = item.getUri();
				} else
					result = "";
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Maps the RingtoneManager type constants 1, 2 and 4 (ringtone, notification, alarm) to
	 * display names; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int pRingtoneType) {
		String ringtoneTypeName;
		switch (pRingtoneType) {
		case 1:
			ringtoneTypeName = getString(R.string.ringtone);
			break;
		case 2:
			ringtoneTypeName = getString(R.string.notification_sound);
			break;
		case 4:
			ringtoneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + pRingtoneType);
		}
		return ringtoneTypeName;
	}

	/**
	 * A null URL never counts as new, so a null URI cannot start a fetch.
	 */
	boolean isDifferentFromLastBad(final String url) {
		return (url != null) && !url.equals(lastBadUrl);
	}

	/**
	 * True only when the cache service is bound, the URI is non-empty and the cache file for it
	 * exists on disk.
	 */
	boolean isCached(final String pUri) {
		return (this.audioCacheService != null) && (pUri != null)
				&& (pUri.length() > 0)
				&& new File(this.audioCacheService.getFilePath(pUri)).exists();
	}

	/**
	 * Defaults to true when no TelephonyManager is available; otherwise it is false only for
	 * PHONE_TYPE_NONE, which devices without a voice radio report.
	 */
	private boolean hasTelephonyService() {
		boolean result = true;
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the maximum age in
	 * milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long pMaxAge) {
		final Intent intent = new Intent("com.talritor.com.Audio77281.PlaylistManager.action.LOAD", null, this,
				Audio77281_PlaylistManager.class);
		intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME",
				"Audio77281_playlist.json");
		intent.putExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS",
				pMaxAge);
		startService(intent);
	}

	/**
	 * Hands the playlist to the service and starts it with a play intent carrying the index. The
	 * list adapter must already be set, because the item is read from it. The same intent is used
	 * to bind when no connection exists yet.
	 */
	void playTrack(final int pTrackIndex) {
		// set current index to selected item
		if (playlist != null) {
			// Set before the playlist goes to the service, so the service receives the selected
			// track as current.
			playlist.setCurrentIndex(pTrackIndex);
		}
		final AudioItem item = (AudioItem) getListAdapter().getItem(pTrackIndex);
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setResumePosition(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			playIntent.putExtra("com.talritor.com.extra.TRACK_INDEX", pTrackIndex);
			startService(playIntent);
			// Clearing the cached title view makes the next refreshPlaybackUi take the title from
			// the service again.
			trackTitleView = null;
			if (!serviceConnected) {
				bindingInProgress = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * and the track is not a live stream. For the ringtone type it also needs telephony. The first
	 * failed check shows a toast. Otherwise it starts SetRingtoneService with the item, its audio
	 * folder and the type, and the result returns as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int pTrackIndex, final int pRingtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(pTrackIndex)) {
					item = this.playlist.getItem(pTrackIndex);
				}
				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(
								this,
								this.getString(
										R.string.unable_to_set_live_stream,
										this.getRingtoneTypeName(pRingtoneType)),
								Toast.LENGTH_LONG).show();
					} else if ((!this.hasTelephonyService()) && (pRingtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						final Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.talritor.com.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.talritor.com.SetRingtoneService.AUDIO_FOLDER",
								playlist.getAudioFolder());
						intent.putExtra(
								"com.talritor.com.SetRingtoneService.RINGTONE_TYPE",
								pRingtoneType);
						Audio77281.this.startService(intent);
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
			final String typeName = this.getRingtoneTypeName(pRingtoneType);
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist. It then persists
	 * the mode name under PLAYLIST_MODE, the key getShuffleMode reads, and shows the toast text if
	 * it is non-empty.
	 */
	private void setShuffleMode(final PlaylistMode pMode, final String pToastMsg) {
		if (this.playlist != null) {
			this.playlist.setPlaylistMode(pMode);
			if (pMode == PlaylistMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (this.audioService != null) {
			servicePlaylist = this.audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(pMode);
			if (pMode == PlaylistMode.SHUFFLE) {
				// shuffle live service list if passed list is different (or
				// doesn't exist)
				boolean shuffleService = false;
				// The service's list is shuffled again only when it is not identical to the
				// activity's list, so one list shared by both is not shuffled twice.
				if (this.playlist != null) {
					if (!servicePlaylist.isIdentical(this.playlist)) {
						shuffleService = true;
					}
				} else {
					shuffleService = true;
				}
				if (shuffleService) {
					servicePlaylist.shuffle();
				}
			}
		}

		this.updateShuffleIndicator(pMode);

		final SharedPreferences settings = getSharedPreferences(
				"com.talritor.com.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE",
						pMode.name());
				editor.commit();
			}
		}
		if ((pToastMsg != null) && (pToastMsg.length() > 0)) {
			showToast(pToastMsg);
		}
	}

	private void setTimeTotal(final String time) {
		if (this.timeTotalView == null) {
			this.timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (this.timeTotalView != null) {
			this.timeTotalView.setText(time);
		}
	}

	/**
	 * Sets the mode on the service and on the playlist, updates the indicator and stores the mode
	 * name under REPEAT_MODE, the key getRepeatMode reads.
	 */
	private void setRepeatMode(final RepeatMode pMode, final String pToastMsg) {
		if (this.audioService != null) { // ask service to set repeat mode
			this.audioService.setRepeatMode(pMode);
		}
		// save in playlist
		if (this.playlist != null) {
			this.playlist.setRepeatMode(pMode);
		}
		updateRepeatIndicator(pMode);
		final SharedPreferences settings = getSharedPreferences(
				"com.talritor.com.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", pMode.name());
				editor.commit();
			}
		}
		if ((pToastMsg != null) && (pToastMsg.length() > 0)) {
			showToast(pToastMsg);
		}
	}

	/**
	 * Finds the view on first use and caches it; nothing is shown when the layout has no
	 * time_current view.
	 */
	final void setTimeCurrent(final String time) {
		if (this.timeCurrentView == null) {
			this.timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (this.timeCurrentView != null) {
			this.timeCurrentView.setText(time);
		}
	}

	/**
	 * Shows exactly one of the play and pause buttons. Pause appears only when playing is
	 * requested and the service is playing this activity's playlist. For example, a true argument
	 * while the service plays another playlist still shows the play button.
	 */
	final void updatePlayPauseButtons(final boolean pIsPlaying) {
		boolean show = pIsPlaying;
		// show the pause button only when specified and the source is active
		if (pIsPlaying) {
			if (!this.isPlayingCurrentPlaylist()) {
				show = false;
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (show) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (show) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Stores the first visible row and its pixel offset from the list top, which bindListAdapter
	 * restores with setSelectionFromTop. It also stores the playlist's player state and current
	 * index. Called from onPause and before a manual refresh.
	 */
	private void savePlaylistState() {
		final int listIndex = getListView().getFirstVisiblePosition();
		final View first = getListView().getChildAt(0);
		// An empty list has no child view, so the offset defaults to 0.
		final int listTop = (first == null) ? 0 : first.getTop();
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlayerState()
							.name());
					editor.putInt("currentTrack",
							this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	private void showToast(final String pText) {
		// Null or empty text shows nothing.
		if ((pText != null) && (pText.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(pText);
				this.toast.show();
			}
		}
	}

	/**
	 * Refresh UI displaying seek bar state and activating/deactivating seek
	 * bar.
	 */
	final void refreshPlaybackUi() {
		// Always looked up again, since onStop clears the cached seek bar reference.
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			// The bar is disabled when the service is missing or plays another playlist, so
			// seeking cannot affect unrelated playback.
			if ((this.audioService == null) || !this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(false);
			} else {
				this.seekBar.setEnabled(true);
				if (this.audioService.hasCurrentTrack()) {
					final int max = this.audioService.getDuration();
					this.seekBar.setMax(max);
					// The title is taken from the service only when no title view is cached, which
					// playTrack and onStop arrange by clearing it.
					if (this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					final int position = this.audioService.getCurrentPosition();
					// -1 marks an unknown position; the bar then returns to the start and the time
					// shows 0:00, as an unknown duration does below.
					if (position != -1) {
						this.seekBar.setProgress(position);
						this.setTimeCurrent(TimeFormatter.format(position));
					} else { // just reset thumb
						this.seekBar.setProgress(0);
						this.setTimeCurrent("0:00");
					}
					final int duration = this.audioService.getDuration();
					if (duration != -1) {
						this.setTimeTotal(TimeFormatter.format(duration));
					} else {
						this.setTimeTotal("0:00");
					}
					if (this.audioService.isPlaying()) {
						// While playing, the position updater is scheduled one second later to
						// keep the bar moving.
						seekBar.postDelayed(positionUpdater, 1000L);
					}
				} else { // just reset thumb
					this.seekBar.setProgress(0);
				}
				// A new listener bound to this activity is attached on each refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener77281(this));
				final boolean isPlaying = this.audioService.isPlaying();
				this.updatePlayPauseButtons(isPlaying);
			}
		}
	}

	/**
	 * Stores the text in statusText before touching the view, so it is saved even when the layout
	 * has no title view.
	 */
	final void setTrackTitle(final String pTitle) {
		this.statusText = pTitle;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(pTitle);
		}
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL. The playlist, then the service, then
	 * SEQUENTIAL serve only when the preferences object is null. A stored name that is not a
	 * PlaylistMode constant makes valueOf throw.
	 */
	final PlaylistMode getShuffleMode() {
		PlaylistMode result = null;
		final SharedPreferences settings = getSharedPreferences(
				"com.talritor.com.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final String modeName = settings.getString(
					"PLAYLIST_MODE",
					PlaylistMode.SEQUENTIAL.name());
			result = PlaylistMode.valueOf(modeName);
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.getPlaylistMode();
			} else if (this.audioService != null) {
				result = this.audioService.getPlaylistMode();
			} else {
				result = PlaylistMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Same lookup as getShuffleMode, for REPEAT_MODE with OFF as default.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode result = null;
		final SharedPreferences settings = getSharedPreferences(
				"com.talritor.com.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			final String modeName = settings.getString(
					"REPEAT_MODE", RepeatMode.OFF.name());
			result = RepeatMode.valueOf(modeName);
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.getRepeatMode();
			} else if (this.audioService != null) {
				result = this.audioService.getRepeatMode();
			} else {
				result = RepeatMode.OFF;
			}
		}
		return result;
	}

	private void updateShuffleIndicator(final PlaylistMode pMode) {
		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			// Any mode other than SHUFFLE shows the shuffle-off icon.
			switch (pMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				shuffleIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				shuffleIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	private void updateRepeatIndicator(final RepeatMode pMode) {
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			// A mode outside the three cases shows the repeat-off icon.
			switch (pMode) {
			case OFF:
				repeatIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				repeatIndicator.setImageDrawable(this.getResources()
						.getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}

	void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	/**
	 * True only when a service is bound and its playlist is the same playlist as the activity's.
	 * It gates the receivers, the seek bar and the prev and next routing.
	 */
	final boolean isPlayingCurrentPlaylist() {
		return this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSamePlaylist(this.audioService
						.getPlaylist());
	}

	/**
	 * Does nothing until setTimeCurrent has found the time view. It then forces the view visible,
	 * since blinking may have left it hidden.
	 */
	void stopTimeBlink() {
		if ((this.progressIndicator != null) && (this.timeCurrentView != null)) {
			this.progressIndicator.stopBlinking();
			this.timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	void startTimeBlink() {
		if (this.progressIndicator != null) {
			this.progressIndicator.startBlinking();
		}
	}

	/**
	 * Returns the bar thumb to the start and the current time to 0:00; used when playback stops.
	 */
	void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setTimeCurrent("0:00");
	}

	/**
	 * Hands a newly loaded or expanded playlist to the service while keeping the track the service
	 * is on. If the service's list is the same playlist but not an identical copy, the current
	 * index is carried over. That is the old index if the service's current item still sits there,
	 * else the new list's index of that item by equality, then by URI, else -1. For example, when
	 * old index 3 no longer matches and the item is at 5 in the new list, index 5 is set.
	 */
	void syncServicePlaylist(final Playlist pPlaylist) {
		if ((this.audioService != null) && (pPlaylist != null)) {
			final Playlist outgoingPlaylist = this.audioService.getPlaylist();
			if (outgoingPlaylist != null) {
				Playlist.prepareComparison();
				if (!outgoingPlaylist.isIdentical(this.playlist)) {
					// an unrelated playlist is playing: leave the service alone
					if (!outgoingPlaylist.isSamePlaylist(pPlaylist)) {
						// An unrelated playlist keeps playing untouched, and the service does not
						// receive the new list.
						return;
					}
					int currentTrackIndex = outgoingPlaylist.getCurrentIndex();
					if ((currentTrackIndex == -1)
							|| !AudioItem.isSameTrack(
									outgoingPlaylist.getItem(currentTrackIndex),
									this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService
								.getCurrentItem();
						if (currentItem != null) {
							currentTrackIndex = pPlaylist.indexOf(currentItem);
							if (currentTrackIndex == -1) {
								currentTrackIndex = pPlaylist.indexOfUri(currentItem
										.getUri());
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index unchanged.
					if (pPlaylist.isValidIndex(currentTrackIndex)) {
						pPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The player state is copied before the service receives the new list.
				pPlaylist.setPlayerState(this.audioService.getPlayerState());
			}
			this.audioService.setPlaylist(pPlaylist);
			this.audioService.notifyPlaylistChanged();
		}
	}

	/**
	 * Shows a spinner in place of the refresh item. Before onCreateOptionsMenu has found that
	 * item, it only records the request in progressPending.
	 */
	private void showExpandingProgress() {
		if (this.refreshItem != null) {
			this.refreshItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	final void hideExpandingProgress() {
		if (this.refreshItem != null) {
			this.refreshItem.setActionView(null);
		}
		// Clearing the flag keeps a later menu creation from showing a spinner that was already
		// dismissed.
		this.progressPending = false;
	}

	/**
	 * Builds a plain-text send intent from the first available source. That is the service's
	 * now-playing text plus the item URI when sharing it is allowed, else the playlist's current
	 * item through describeItem, else the app title. The no_track text is never shared as a title.
	 */
	private Intent createShareIntent() {
		String dynamicShareBody = "";
		if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
			String trackTitle = this.audioService.getNowPlayingText();
			if ((trackTitle != null) && (trackTitle.length() > 0)
					&& !trackTitle.equals(this.getString(R.string.no_track))) {
				dynamicShareBody = getString(R.string.listening_to, trackTitle);
			}
			final AudioItem currentItem = this.audioService.getCurrentItem();
			if ((currentItem != null) && currentItem.shouldShareUri()) {
				if (dynamicShareBody.length() > 0)
					dynamicShareBody += " ";
				dynamicShareBody += currentItem.getUri();
			}
		} else if ((this.playlist != null)
				&& (this.playlist.getCurrentIndex() != -1)) {
			dynamicShareBody = this
					.describeItem(this.playlist.getCurrentItem());
		}
		if (dynamicShareBody.length() == 0)
			dynamicShareBody = getString(R.string.listening_to,
					ThemeHelper.getAppTitle(this, themeId));
		final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				dynamicShareBody);
		return shareIntent;
	}

	/**
	 * Builds an empty playlist that carries the folder and current modes, stores it as the
	 * manager's current playlist, and starts an EXPAND with the resource arrays and the JSON file
	 * name. The manager reports back through PLAYLIST_EXPANDED or ERROR, and the receiver then
	 * reads the current playlist again. The spinner shows meanwhile.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent("com.talritor.com.Audio77281.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio77281_PlaylistManager.class);
		final Playlist playlistToExpand = new PlaylistBuilder(this)
				.setAudioFolder(PLAYLIST_PATH)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(this.getShuffleMode())
				.setRepeatMode(this.getRepeatMode()).setActivityClassName(getClass().getName())
				.build();
		if (playlistToExpand != null) {
			// The manager takes its input through this static handoff, so it is set before
			// startService.
			Audio77281_PlaylistManager.setCurrentPlaylist(playlistToExpand);
			intent.putExtra(
					"com.talritor.com.PlaylistManager.extra.FILES_RES_ID",
					R.array.Audio77281_track_files);
			intent.putExtra(
					"com.talritor.com.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Audio77281_track_titles);
			intent.putExtra(
					"com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Audio77281_track_descriptions);
			intent.putExtra(
					"com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Audio77281_track_types);
			intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME",
					"Audio77281_playlist.json");
			intent.putExtra(
					"com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showExpandingProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			// Rebinds the existing playlist so the list stays usable.
			bindListAdapter(getListView());
		}
	}

	/**
	 * Hands the current playlist to the manager through the same static handoff and starts a SAVE
	 * to the JSON file; completion arrives as PLAYLIST_SAVED.
	 */
	final void savePlaylist() {
		final Intent intent = new Intent("com.talritor.com.Audio77281.PlaylistManager.action.SAVE", null, this,
				Audio77281_PlaylistManager.class);
		intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME",
				"Audio77281_playlist.json");
		Audio77281_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(intent);
	}

	/**
	 * Fills the dialog fields from an item and its fetched stream metadata. Non-empty metadata,
	 * compared by reference with TrackMetadata.empty(), adds the song title two line breaks below
	 * the item title. It also builds five lines: online or offline (from a non-zero status),
	 * listeners, peak, maximum and bitrate. Artist, album and year are always cleared, so those
	 * dialog sections stay hidden.
	 */
	void applyTrackMetadata(final AudioItem pItem,
			final TrackMetadata pTrackMetadata) {
		if ((pTrackMetadata != null) && (pTrackMetadata != TrackMetadata.empty())) {
			final String lineSeparator = System.getProperty("line.separator");
			if (pTrackMetadata.getSongTitle().length() > 0) {
				this.trackInfoTitle = pItem.getTitle() + lineSeparator
						+ lineSeparator + pTrackMetadata.getSongTitle();
			} else {
				this.trackInfoTitle = pItem.getTitle();
			}
			this.trackInfoShoutcast = new StringBuilder()
					.append(pTrackMetadata.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							pTrackMetadata.getCurrentListeners(),
							pTrackMetadata.getUniqueListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							pTrackMetadata.getPeakListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							pTrackMetadata.getMaxListeners()))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							pTrackMetadata.getBitrate()))
					.toString();
		} else {
			this.trackInfoTitle = pItem.getTitle();
			this.trackInfoShoutcast = "";
		}
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = pItem.getDescription();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityHooks.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.notifyPlaylistChanged();
					final Intent playIntent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					// Plays the playlist's current index, or index 0 when there is no playlist.
					final int trackIndex = (this.playlist != null) ? this.playlist
							.getCurrentIndex() : 0;
					playIntent.putExtra("com.talritor.com.extra.TRACK_INDEX",
							trackIndex);
					playIntent.putExtra("com.talritor.com.extra.PLAYER_TYPE",
							0);
					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					final Intent pauseIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					final Intent stopIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// When the service is playing this playlist, the service moves the track.
				// Otherwise only the playlist's selection moves and the list is redrawn to show
				// it, without starting playback.
				if (this.isPlayingCurrentPlaylist()) {
					final Intent prevIntent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(prevIntent);
				} else {
					if (this.playlist != null) {
						this.playlist.moveToPrevious();
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {

				if (this.isPlayingCurrentPlaylist()) {
					final Intent nextIntent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(nextIntent);
				} else {
					if (this.playlist != null) {
						this.playlist
								.moveToNext(TrackAdvanceReason.MANUAL);
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Toggles between sequential and shuffle, with a confirming toast.
				if (this.getShuffleMode() == PlaylistMode.SEQUENTIAL) {
					this.setShuffleMode(PlaylistMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(PlaylistMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				final RepeatMode currentRepeat = this.getRepeatMode();
				switch (currentRepeat) {
				case OFF:
					this.setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					this.setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					this.setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		// The item id is the list position stored by onCreateContextMenu, so listOffset is added
		// to get the playlist index. Id -1 and unknown groups go to the superclass. Every handled
		// group returns true, even when its checks skip the action.
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		final int trackIndex = this.listOffset + itemId;
		switch (item.getGroupId()) {
		case CONTEXT_MENUGROUP_RINGTONE:
			if (this.ringtoneEnabled) {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case CONTEXT_MENUGROUP_NOTIFICATIONSOUND:
			if (this.notificationEnabled) {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case CONTEXT_MENUGROUP_ALARMSOUND:
			if (this.alarmEnabled) {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		case CONTEXT_MENUGROUP_SHARE:
			if (this.shareEnabled) {
				Intent shareIntent;
				if (this.playlist != null) {
					final AudioItem selected = this.playlist.getItem(trackIndex);
					if (selected != null) {
						final String description = describeItem(selected);
						final String shareBody = (description.length() == 0) ? getString(
								R.string.listening_to,
								ThemeHelper.getAppTitle(this, this.themeId))
								: description;
						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
								shareBody);
					} else {
						Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					shareIntent = null;
				}
				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			break;
		case CONTEXT_MENUGROUP_TRACKINFO:
			if (this.playlist != null) {
				final AudioItem selected = this.playlist.getItem(trackIndex);
				if (selected != null) {
					selected.getTrackType().isLiveStream();
					// showDialog leads to onPrepareDialog, which starts the fetch for pendingItem.
					this.pendingItem = selected;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case CONTEXT_MENUGROUP_DOWNLOAD_ONDEMAND:
			if (this.playlist != null) {
				final AudioItem selected = this.playlist.getItem(trackIndex);
				if ((selected != null) && selected.isDownloadable()
						&& !selected.getTrackType().isLiveStream()) {
					// A bound cache service is called directly; otherwise a DOWNLOAD intent with
					// the same URI is sent. This group asks for autoplay, while the DOWNLOAD group
					// below sends false.
					if (this.audioCacheService != null) {
						this.audioCacheService.requestDownload(selected.getUri(), false, true);
					} else {
						final Intent intent = new Intent(
								"com.talritor.com.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.talritor.com.extra.FROM_URI",
								selected.getUri());
						intent.putExtra("com.talritor.com.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
			}
			break;
		case CONTEXT_MENUGROUP_DOWNLOAD:
			if (this.playlist != null) {
				final AudioItem selected = this.playlist.getItem(trackIndex);
				if ((selected != null) && selected.isDownloadable()
						&& !selected.getTrackType().isLiveStream()) {
					if (this.audioCacheService != null) {
						this.audioCacheService.requestDownload(selected.getUri(), false, false);
					} else {
						final Intent intent = new Intent(
								"com.talritor.com.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.talritor.com.extra.FROM_URI",
								selected.getUri());
						intent.putExtra("com.talritor.com.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			break;
		case CONTEXT_MENUGROUP_CANCELDOWNLOAD_ONDEMAND:
			if ((this.playlist != null) && (this.audioCacheService != null)) {
				final AudioItem selected = this.playlist.getItem(trackIndex);
				if (selected != null) {
					this.audioCacheService.cancelDownload(selected.getUri());
				}
			}
			break;
		case CONTEXT_MENUGROUP_PLAY:
			playTrack(trackIndex);
			break;
		case CONTEXT_MENUGROUP_ONDISK:
			playTrack(trackIndex);
			break;
		case CONTEXT_MENUGROUP_PAUSE:
			// Pause and stop act only on the row that is the current track of the playlist the
			// service is playing.
			if ((this.audioService != null) && (this.playlist != null)
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(trackIndex)) {
				this.audioService.notifyPlaylistChanged();
				this.audioService.setResumePosition(false);
				startService(new Intent(this.audioService.getPauseAction(),
						null, this, this.audioService.getClass()));
			}
			break;
		case CONTEXT_MENUGROUP_STOP:
			if ((this.audioService != null) && (this.playlist != null)
					&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
					&& this.playlist.isCurrentIndex(trackIndex)) {
				this.audioService.notifyPlaylistChanged();
				this.audioService.setResumePosition(false);
				startService(new Intent(this.audioService.getStopAction(),
						null, this, this.audioService.getClass()));
			}
			break;
		case CONTEXT_MENUGROUP_RESET_DOWNLOAD:
			if ((this.audioService != null) && (this.playlist != null)) {
				boolean changed;
				// For the playing track the service also seeks to 0. The URI's cache progress is
				// reset when the cache service is bound. The list is redrawn only if something
				// changed.
				if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(trackIndex)) {
					this.audioService.notifyPlaylistChanged();
					this.audioService.setResumePosition(false);
					this.audioService.seekTo(0);
					if (this.audioCacheService != null) {
						this.audioCacheService.setProgress(
								this.playlist.getItemUri(trackIndex), 0);
					}
					changed = true;
				} else if (this.audioCacheService != null) {
					this.audioCacheService.setProgress(
							this.playlist.getItemUri(trackIndex), 0);
					changed = true;
				} else {
					changed = false;
				}
				if (changed) {
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case CONTEXT_MENUGROUP_DELETE_DOWNLOAD:
			if (this.playlist != null) {
				final AudioItem selected = this.playlist.getItem(trackIndex);
				if (selected != null) {
					// Deletes through the bound cache service, or sends a DELETE intent when it is
					// not bound.
					if (this.audioCacheService != null) {
						this.audioCacheService.deleteItem(selected.getUri());
					} else {
						final Intent intent = new Intent(
								"com.talritor.com.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.talritor.com.extra.FROM_URI",
								selected.getUri());
						startService(intent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	void postTrackInfo(final AudioItem pItem,
			final TrackMetadata pTrackMetadata) {
		// Clears the task and pending item before posting, so a later state save no longer
		// restarts the fetch. The item and metadata then go to the UI thread.
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new TrackLoadRunnable77281(this, pItem, pTrackMetadata));
		}
	}

	@Override
	public void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		setContentView(R.layout.audio_list);
		// The controls come from a stub; if inflation yields no view, the stub is hidden.
		ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (vs != null) {
			vs.setLayoutResource(R.layout.music_controls);
			vs.setInflatedId(View.NO_ID);
			final View view = vs.inflate();
			if (view == null) {
				vs.setVisibility(View.GONE);
			} else {
				final TextView trackTitle = (TextView) view.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						trackTitle.setTextColor(Color.parseColor("#ffffff"));
					} catch (final IllegalArgumentException e) {
						// keep the layout's text color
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final View shuffleBox = findViewById(R.id.indicator_shuffle_box);
		if (shuffleBox != null) {
			shuffleBox.setOnClickListener(this);
		}
		final View repeatBox = findViewById(R.id.indicator_repeat_box);
		if (repeatBox != null) {
			repeatBox.setOnClickListener(this);
		}
		if (this.themeId == -1) {
			this.themeId = ThemeHelper.getThemeResId(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ThemeHelper.configureActionBar(actionBar, false,
					homeUpHelper.shouldUseHomeAsUp(this, "gallery"));
			ThemeHelper.applyActivityTheme(this, actionBar, this.themeId);
		}
		final ListView listView = getListView();
		this.registerForContextMenu(listView);
		final View background = findViewById(R.id.background_frosting);
		if (background != null) {
			background.setBackgroundColor(0x7f333333);
		}
		// Becomes true when an info fetch was in progress at save time, which shortens the
		// playlist load age below.
		boolean showTrackInfo = false;
		if (pSavedInstanceState != null) {
			this.showingTrackInfo = pSavedInstanceState
					.getBoolean("ShowingTrackInfo");
			// Restores the last failing URL, so isDifferentFromLastBad can skip refetching after rotation.
			this.lastBadUrl = pSavedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) pSavedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				showTrackInfo = true;
			}
			this.trackInfoTitle = pSavedInstanceState
					.getString("TrackInfoTitle");
			this.trackInfoAlbum = pSavedInstanceState
					.getString("TrackInfoAlbum");
			this.trackInfoArtist = pSavedInstanceState
					.getString("TrackInfoArtist");
			this.trackInfoYear = pSavedInstanceState
					.getString("TrackInfoYear");
			this.trackInfoShoutcast = pSavedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackInfoDescription = pSavedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = pSavedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			this.statusText = pSavedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				// Restoring through setTrackTitle puts the text back into the view as well.
				this.setTrackTitle(this.statusText);
			}
			this.progressPending = pSavedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = pSavedInstanceState
					.getBoolean("NeedRefreshAction");
			this.playlistExpandable = pSavedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}
		this.autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is made; its broadcast
		// delivers the playlist.
		if (!Audio77281_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist
					.hasExpandableTracks(this,
							R.array.Audio77281_track_types,
							R.array.Audio77281_track_files);
			if (this.playlistExpandable) {
				this.needRefresh = true;
				// Loads the saved playlist with a 24 hour maximum age (86400000 ms), or with 0
				// when the track info dialog was showing or being fetched.
				loadPlaylist((!this.showingTrackInfo) && (!showTrackInfo) ? 86400000L
						: 0L);
			} else {
				// A playlist without expandable tracks is built straight from the resource arrays
				// and bound at once.
				this.playlist = new PlaylistBuilder(this)
						.setAudioFolder(PLAYLIST_PATH)
						.setResources(this, R.array.Audio77281_track_files,
								R.array.Audio77281_track_titles,
								R.array.Audio77281_track_descriptions,
								R.array.Audio77281_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC)
						.setPlaylistMode(this.getShuffleMode())
						.setRepeatMode(this.getRepeatMode())
						.setActivityClassName(getClass().getName()).build();
				bindListAdapter(listView);
			}
		} else {
			// Expandability is recomputed only on a fresh start; after recreation the restored
			// value stands.
			if (pSavedInstanceState == null) {
				this.playlistExpandable = Playlist
						.hasExpandableTracks(this,
								R.array.Audio77281_track_types,
								R.array.Audio77281_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio77281_PlaylistManager.isExpanding(this)) {
				this.showExpandingProgress();
			}
		}
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		ActivityHooks.attachContentLayout(this,
				(LinearLayout) findViewById(R.id.contentLayout));
		AppInitializer.initialize(this);
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Adds one item per enabled action, each with the row's list position as id; nothing is
		// added for an invalid index. Track info needs a non-null item, and ringtone needs
		// telephony.
		final AdapterView.AdapterContextMenuInfo cm = (AdapterView.AdapterContextMenuInfo) menuInfo;
		AudioItem item = null;
		final int trackIndex = cm.position + this.listOffset;
		if ((this.playlist != null) && this.playlist.isValidIndex(trackIndex)) {
			item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXT_MENUGROUP_TRACKINFO, cm.position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneEnabled && this.hasTelephonyService()) {
				menu.add(CONTEXT_MENUGROUP_RINGTONE, cm.position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(CONTEXT_MENUGROUP_NOTIFICATIONSOUND, cm.position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(CONTEXT_MENUGROUP_ALARMSOUND, cm.position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(CONTEXT_MENUGROUP_SHARE, cm.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach its
			// fields.
			this.trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(this.trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogClickListener(this))
					.setOnCancelListener(new DialogCancelListener(this)).create();
			break;
		case DIALOG_GETTING_TRACK_INFO: {
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new TaskCancelListener(this));
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu pMenu) {
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, pMenu);
		// Locate MenuItem with ShareActionProvider
		if (shareMenuEnabled) {
			final MenuItem shareItem = pMenu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider provider = (ShareActionProvider) shareItem
						.getActionProvider();
				if (provider != null) {
					provider.setShareHistoryFileName("share_history.xml");
					provider.setShareIntent(createShareIntent());
				}
			}
		} else {
			pMenu.removeItem(R.id.share);
		}
		inflater.inflate(R.menu.default_options_menu, pMenu);
		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is shown now.
		if (this.needRefresh) {
			this.refreshItem = pMenu.findItem(R.id.refresh);
			if (this.progressPending) {
				showExpandingProgress();
			}
		} else {
			this.refreshItem = null;
			pMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(pMenu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		// Cancels a running fetch and drops the service reference and the background image
		// drawables.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		final int trackIndex = this.listOffset + position;
		// Negative indexes start nothing.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll position is saved first, so the list returns to it after the expanded
			// playlist is bound.
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			// Shuffle choices leave handled false, so the item is still passed to ThemeHelper and
			// the superclass. Repeat choices count as handled only with a playlist.
			this.setShuffleMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			this.setShuffleMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (this.playlist != null) {
				this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.stop:
			if (this.audioService != null) {
				final Intent stopIntent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		}
		return handled || ThemeHelper.handleOptionsItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Saves the scroll position and player state each time the activity leaves the foreground.
		savePlaylistState();
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// The info dialog is filled only while showingTrackInfo is set and its view exists.
			boolean show = false;
			if (this.showingTrackInfo) {
				if (this.trackInfoView != null) {
					show = true;
				}
			}
			if (show) {
				TextView view;
				View heading, line;
				final TextView titleText = (TextView) this.trackInfoView
						.findViewById(R.id.title_text);
				if (titleText != null) {
					if ((this.trackInfoTitle != null)
							&& (this.trackInfoTitle.length() > 0)) {
						titleText.setText(this.trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// handle artist
				heading = this.trackInfoView.findViewById(R.id.artist_heading);
				line = this.trackInfoView.findViewById(R.id.artist_line);
				view = (TextView) this.trackInfoView
						.findViewById(R.id.artist_text);
				// Each section's heading, divider line and text are shown together when the value
				// is non-empty and hidden together otherwise; album, year, shoutcast and
				// description follow the same pattern.
				if ((this.trackInfoArtist != null)
						&& (this.trackInfoArtist.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(this.trackInfoArtist);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// handle album
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				view = (TextView) this.trackInfoView
						.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null)
						&& (this.trackInfoAlbum.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(this.trackInfoAlbum);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// handle year
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				view = (TextView) this.trackInfoView
						.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null)
						&& (this.trackInfoYear.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(this.trackInfoYear);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// handle shoutcast
				heading = this.trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				view = (TextView) this.trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null)
						&& (this.trackInfoShoutcast.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(this.trackInfoShoutcast);
						view.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
				// handle description
				heading = this.trackInfoView
						.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				view = (TextView) this.trackInfoView
						.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null)
						&& (this.trackInfoDescription.length() > 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (view != null) {
						view.setText(this.trackInfoDescription);
						view.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Scrolling is posted so it runs after the new text has been laid out.
							scroll.post(new ScrollToPositionRunnable(this, scroll));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (view != null) {
						view.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = this.pendingItem;
			if (item != null) {
				final boolean isLiveStream = item.getTrackType().isLiveStream();
				if (isLiveStream) {
					// A live stream whose URL failed last time gets empty metadata at once rather
					// than another fetch.
					if (this.isDifferentFromLastBad(item.getUri())) {
						this.pendingItem = item;
						final ItemLoadCallback callback = new ItemLoadCallback(this,
								item);
						final HtmlFetchTask htmlTask = new HtmlFetchTask(
								callback);
						this.infoTask = htmlTask;
						htmlTask.execute(item.getUri());
					} else {
						postTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					this.pendingItem = item;
					final TrackInfoCallback callback = new TrackInfoCallback(
							this, item);
					// Assets are opened as file descriptors under the audio folder; for example,
					// track.mp3 with the default folder becomes
					// Audio77281/playlist_510289_544672_77281/track.mp3.
					if (item.isAsset()) {
						final AssetDescriptorTask assetTask = new AssetDescriptorTask(
								callback);
						this.infoTask = assetTask;
						try {
							String uri = item.getUri();
							// A restored dialog can come before the playlist is loaded again.
							final String folder = playlist != null ? playlist.getAudioFolder()
									: PLAYLIST_PATH;
							if ((folder != null) && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							final AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(afd);
						} catch (final IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and
							// TrackInfoRunnable is posted with the item instead.
							e.printStackTrace();
							this.infoTask = null;
							this.pendingItem = null;
							if (this.uiHandler != null) {
								this.uiHandler
										.post(new TrackInfoRunnable(this,
												item));
							}
						}
					} else {
						final StreamInfoTask streamTask = new StreamInfoTask(
								callback);
						this.infoTask = streamTask;
						streamTask.execute(item.getUri());
					}
				}
			} else if (this.uiHandler != null) {
				// With no pending item, an error runnable is posted instead.
				this.uiHandler.post(new TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu pMenu) {
		// shuffle mode
		MenuItem parent = pMenu.findItem(R.id.shuffle_mode);
		// Checks the submenu entries that match the stored shuffle and repeat modes each time the
		// menu opens.
		if (parent != null) {
			final SubMenu shuffleModeMenu = parent.getSubMenu();
			if (shuffleModeMenu != null) {
				int itemId = (this.getShuffleMode() == PlaylistMode.SEQUENTIAL) ? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				final MenuItem found = shuffleModeMenu.findItem(itemId);
				if (found != null) {
					found.setChecked(true);
				}
			}
		}
		// repeat mode
		parent = pMenu.findItem(R.id.repeat_mode);
		if (parent != null) {
			final SubMenu repeatModeMenu = parent.getSubMenu();
			if (repeatModeMenu != null) {
				int itemId = R.id.repeat_mode_off;
				final RepeatMode currentRepeat = this.getRepeatMode();
				switch (currentRepeat) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				final MenuItem found = repeatModeMenu.findItem(itemId);
				if (found != null) {
					found.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(pMenu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, a status of EXPANDED starts a new expansion and SAVED a reload
		// with the 24 hour age; other statuses leave the playlist as is.
		if (this.playlistExpandable) {
			ActivityHooks.onRestart();
			final PlaylistStatus status = Audio77281_PlaylistManager
					.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume applies it to the list.
		this.listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The list's own scroll state is saved too; onRestoreInstanceState and onResume apply it.
		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);

		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}

		// Saved under the same key that onCreate reads back.
		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				final View scroll = this.trackInfoView
						.findViewById(R.id.scrollview);
				if (scroll != null) {
					// The dialog's scroll offset is read from the live view only while the dialog
					// is shown.
					this.trackInfoScrollY = scroll.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityHooks.onStart(this);
		ThemeHelper
				.applyActionBarTheme(getSupportActionBar(), this.themeId);
		this.streamType = PodcastPreferences.getStreamType(this);
		// Binds only when neither bound nor binding; BIND_AUTO_CREATE creates the service if
		// needed.
		if (!this.serviceConnected && !this.bindingInProgress) {
			this.bindingInProgress = true;
			final Intent intent = new Intent(
					"com.talritor.com.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.talritor.com.extra.PLAYER_TYPE",
					0);
			bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
		}
		// Receivers are created only when null. onStop unregisters and nulls them, so each onStart
		// registers them afresh.
		if (this.audioReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.talritor.com.broadcast.STATE_CHANGED");
			filter.addAction("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talritor.com.broadcast.POSITION_CHANGED");
			filter.addAction("com.talritor.com.broadcast.TRACK_CHANGED");
			filter.addAction("com.talritor.com.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new Audio77281$AudioServiceReceiver(this);
			if (this.audioReceiver != null) {
				registerReceiver(this.audioReceiver, filter);
			}
		}
		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.talritor.com.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talritor.com.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new Audio77281$SetRingtoneReceiver(this);
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if (this.playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.talritor.com.Audio77281.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new Audio77281$PlaylistManagerReceiver(this);
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, filter);
			}
		}
		// Refreshed here because onStop dropped the seek bar and title references.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// save playlist if changes need to be kept...
		if (this.playlistExpandable) {
			// An expandable playlist is saved unless the manager is already saving or expanding
			// it.
			if (!Audio77281_PlaylistManager.isSavingOrExpanding(this)) {
				this.savePlaylist();
			}
		}
		// A running cache refresh is cancelled when the activity stops.
		if (this.cacheRefreshTask != null) {
			this.cacheRefreshTask.cancel(true);
			this.cacheRefreshTask = null;
		}
		// A completed or pending binding is undone. View references are dropped because the next
		// onStart looks them up again.
		if (this.serviceConnected || this.bindingInProgress) {
			unbindService(this.audioConnection);
			this.serviceConnected = false;
			this.bindingInProgress = false;
		}
		if (this.audioReceiver != null) {
			unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}
		this.trackTitleView = null;
		this.seekBar = null;
		// Hides the spinner and clears the pending flag, so it is not shown on return.
		this.hideExpandingProgress();
		ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
