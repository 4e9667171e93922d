/*
 * Playlist screen that drives a bound AudioService: buttons, list clicks and context menu items
 * send the service intents, and three receivers registered in onStart, and unregistered in onStop,
 * feed its state back into the controls. When the track resources hold expandable tracks, the
 * playlist comes from the playlist manager service, which answers load, expand and save requests
 * by broadcast. Otherwise the playlist is built at once from resource arrays. Shuffle and repeat
 * modes live in shared preferences and are pushed to both the activity's playlist and the
 * service's playlist. Track info is fetched by background tasks behind a progress dialog and shown
 * in a second dialog. Its fields and the list scroll position survive recreation through the
 * instance state.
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

public class Audio77289 extends SherlockListActivity implements View.OnClickListener   {
	/**
	 * Asset folder of the tracks, also used to resolve asset paths for track info when no playlist
	 * is loaded.
	 */
	private static final String PLAYLIST_PATH = "Audio77289/playlist_510289_544672_77289";
	
	static boolean resumeOnStart = true;
	private static HomeUpHelper homeUpHelper = new HomeUpHelper();
	private final Handler handler = new Handler();
	private StreamType streamType = StreamType.STREAM;
	/**
	 * When true, the playlist is owned by the playlist manager, and onRestart and onStop reload or
	 * save it through that service.
	 */
	private boolean playlistExpandable;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The same item is saved in the instance state under "GettingTrackInfo" and read back in
     * onCreate.
     */
    AudioItem pendingItem;  // for which we need track info
    TrackInfoTask loadTask;
    volatile String lastBadUrl;  // stream URL whose info page is not fetched again
	/**
	 * Whether the options menu keeps the refresh item, which is set for expandable playlists only.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenActionReady;
	/**
	 * Read and cleared by updateListView, which then starts track 0.
	 */
	boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * onStart binds only when neither flag is set, and onStop unbinds when either is set, then
	 * clears both.
	 */
	private boolean bindRequested = false;
	boolean isBound = false;
	/**
	 * Added to a list position to get the playlist index in the click and context menu handlers.
	 */
	private int listOffset;
	private MenuItem refreshItem;
	private Parcelable listState;
	private Audio77289$PlaylistManagerReceiver playlistReceiver;
	/**
	 * -1 until onCreate asks ThemeHelper for the theme resource.
	 */
	int themeId = -1;
	TextView currentTimeView;
	SeekBar seekBar;
	AudioService audioService;  // the bound playback service
	private Audio77289$AudioServiceReceiver audioReceiver;  // communication with the service
	private Audio77289$SetRingtoneReceiver ringtoneReceiver;
	private TextView trackTitleView;
	private TextView totalTimeView;
	ProgressIndicator progressIndicator = new ProgressIndicator(new BlinkRunnable77289(this));  // blinks the current time while paused
    Runnable progressUpdater = new ProgressUpdateRunnable77289(this);  // refreshes the seek bar position
    private int rotation = -1;  // display rotation when the activity was created
    Playlist playlist;  // our list of audio to play
    CacheStore cacheStore;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing, saved
	 * across recreation and compared with the "no track" string by the receivers.
	 */
	String statusText;
	private CacheRefreshTask77289 cacheRefreshTask;
	private Toast toast = null;
	boolean timeHidden = false;
	boolean cacheBound;
	AudioCacheService cacheService;
    /**
     * Both connections receive this activity, so the service references they hand over land in the
     * fields above.
     */
    private ServiceConnection audioConnection = new AudioServiceConnection77289(this);
    private ServiceConnection cacheServiceConnection = new CacheServiceConnection77289(this);

    private ImageButton playButton;
    private ImageButton pauseButton;
	private ImageView backgroundImage;

	/**
	 * Attaches the playlist to the list, restores the saved scroll position and, if autoPlayPending
	 * is set, starts track 0. Does nothing when the list view is null.
	 */
	void updateListView(ListView listView) 
	{
		if (listView != null) {
			// The first call creates the adapter, and later calls give the existing adapter the
			// replaced playlist.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio77289));
			} else {
	            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	            if (adapter != null) {
	            	adapter.setPlaylist(playlist);
	            }
			}
	        // restore the scroll position
	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null) {
	        	int selection = prefs.getInt("listIndex", 0);
	        	int y = prefs.getInt("listTop", 0);
	    		getListView().setSelectionFromTop(selection, y);	
	        }
			// start the first track if the service is idle or busy with another playlist
			if (autoPlayPending && playlist != null) {
				if (audioService != null) {
					  boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
					  // For example, an idle service plays track 0, and so does a service holding
					  // a track from another playlist, while a service already on this playlist is
					  // left alone.
					  if (audioService.isIdle() || (audioService.hasCurrentTrack() && !playingThis)) {
			          playTrack(0);
	        	}
	        	// The flag is cleared only when the service is bound, so a request made before
	        	// binding waits for a later call.
	        	autoPlayPending = false;
				}
			}
        }
    }
	
    /**
     * Saves the playlist as JSON through the manager service; the static setCurrentPlaylist call
     * must come before startService so that the manager finds the playlist to write.
     */
    final void savePlaylist() 
	{
		// save the playlist
        Intent playlistManagerIntent = 
                new Intent("com.talritor.com.Audio77289.PlaylistManager.action.SAVE", null, this, Audio77289_PlaylistManager.class);

        playlistManagerIntent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio77289_playlist.json");
        Audio77289_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
	}
    
	/**
	 * Share text is the service's now-playing title wrapped in listening_to, followed by a space
	 * and the item URI when the item allows sharing it. Without a current service track, the
	 * description of the playlist's current item is used. If both are empty, the text names the
	 * app title. Title "X" with a shared URI "u" gives listening_to("X") + " u".
	 */
	private Intent buildShareIntent() {
		String listeningTo = "";
    	if (audioService != null && audioService.hasCurrentTrack()) {
    		String title = audioService.getNowPlayingText();
    		if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
    			listeningTo = getString(R.string.listening_to, title);
    		}
    		AudioItem item = audioService.getCurrentItem();
    		if (item != null && item.shouldShareUri()) {
    			if (listeningTo.length() > 0) {
    				listeningTo += " ";
    			}
    			listeningTo += item.getUri();
    		}
    	} else {
    		if (playlist != null && playlist.getCurrentIndex() != -1) {
   				listeningTo = getTrackDescription(playlist.getCurrentItem());	
    		}
    	}
    	String shareText = "";
    	if (listeningTo.length() == 0) {
    		shareText = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
    	} else {
    		shareText = listeningTo;
    	}
    	Intent sendIntent = new Intent(Intent.ACTION_SEND);     
        sendIntent.setType("text/plain");
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        return sendIntent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
    @Override
    public void onBackPressed() {
    	// The hook runs before super, while the activity is still in front.
    	ActivityHooks.onBackPressed(this);
		super.onBackPressed();
    }
    
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The service gets this playlist first, so the play intent's track index
					// refers to it.
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback starts at the playlist's current index, or at 0 when there is no
					// playlist.
					service.putExtra("com.talritor.com.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex(): 0);
					service.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
					startService(service);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(service);
				}
			} else if (id == R.id.prev) {
				// isPlayingPlaylist is true only with a bound service, so audioService is not null
				// in this branch.
				if (isPlayingPlaylist()) {
					Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						// When the service is on another playlist, only the activity's own index
						// moves, and the list is redrawn to show it.
						playlist.moveToPrevious();
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(service);
				} else {
					if (playlist != null) {
						playlist.moveToNext(TrackAdvanceReason.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, 
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Shuffle toggles between the two modes, and the toast says which one is now on.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				RepeatMode mode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		// inflate the music controls
		ViewStub v = (ViewStub) findViewById(R.id.music_controls);
		if (v != null) {
			// The stub is replaced by the music controls layout, so the buttons found below come
			// from it.
			v.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view its own id, so lookups by the layout's ids still work.
			v.setInflatedId(View.NO_ID);
			View inflated = v.inflate();
			if (inflated == null) {
				v.setVisibility(View.GONE);
			} else {
				TextView trackTitle = (TextView)inflated.findViewById(R.id.track_title);
				if (trackTitle != null) {
					try {
						// A color string that does not parse leaves the title at its default
						// color.
						trackTitle.setTextColor(Color.parseColor("#ffffff" /* white */));
					} catch (IllegalArgumentException e) {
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
		ImageButton button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton)findViewById(R.id.next); 
		if (button != null) {
			button.setOnClickListener(this);
		}
		
		View shuffleModeView = findViewById(R.id.indicator_shuffle_box);
		if (shuffleModeView != null) {
			shuffleModeView.setOnClickListener(this);
		}
		View repeatModeView = findViewById(R.id.indicator_repeat_box);
		if (repeatModeView != null) {
			repeatModeView.setOnClickListener(this);
		}
		
		// A theme id already set is kept, and only the initial -1 is replaced.
		if (themeId == -1) {
			themeId = ThemeHelper.getThemeResId(this);
		}
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			ThemeHelper.configureActionBar(bar, false, homeUpHelper.shouldUseHomeAsUp(this, "gallery"));
			ThemeHelper.applyActivityTheme(this, bar, themeId);
		}
		
		ListView listView = getListView();
		
    	// The list's long presses open the menu built in onCreateContextMenu.
    	registerForContextMenu(listView);

    	View frostingView = findViewById(R.id.background_frosting);
    	if (frostingView != null)			
    		frostingView.setBackgroundColor(0x7f333333);
    	
    	// if we're recreating after the activity has been destroyed, restore some fields
    	boolean wasGettingTrackInfo = false;  // whether or not we were getting track info before being destroyed.
    	// These keys match the ones written in onSaveInstanceState.
    	if (savedInstanceState != null) {
    		showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
    		lastBadUrl = savedInstanceState.getString("LastBad7Html");
    		pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
    		if (pendingItem != null)
    			wasGettingTrackInfo = true;
    		trackInfoTitle =savedInstanceState.getString("TrackInfoTitle");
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
	    	startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    	}
    	// Each creation clears any pending auto-play, so it is never carried over from an earlier
    	// instance.
    	autoPlayPending = false;

		// While the manager is still loading or expanding, no new request is sent, and its
		// broadcast brings the result.
		if (!Audio77289_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.hasExpandableTracks(this,
            		R.array.Audio77289_track_types,  
                    R.array.Audio77289_track_files);    
            if (playlistExpandable) {
                needRefreshAction = true; // make sure the menu item appears
				boolean loadFromCache = false;
				// A saved playlist up to one day old may be reused unless the track info dialog
				// was showing or loading, in which case max age 0 is requested.
				if (!showingTrackInfo && !wasGettingTrackInfo) {  
					loadFromCache = true; 
				} 
				// 1000 * 3600 * 24 = 86,400,000 ms, which fits in an int before widening to the
				// long parameter.
				loadPlaylist(loadFromCache ? 1000 * 3600 * 24 : 0); // 1 day
				// the playlist manager answers with a broadcast that updates the playlist and list view.
			} else {
				// A playlist without expandable tracks is built here from the resource arrays and
				// shown at once, without the manager.
				playlist = new PlaylistBuilder(this)
		           .setAudioFolder(PLAYLIST_PATH)
		           .setResources(this, 
		        		      		R.array.Audio77289_track_files,
		    				        R.array.Audio77289_track_titles, 
		    				        R.array.Audio77289_track_descriptions, 
		    				        R.array.Audio77289_track_types)
		    				        .setLoadMode(PlaylistLoadMode.AUTOMATIC)
					                .setPlaylistMode(getPlaylistMode())
					                .setRepeatMode(getRepeatMode())
					                .setActivityClassName(getClass().getName())
		                .build();
				updateListView(listView);
			}
		} else {
			// After recreation these flags were restored from the bundle, so they are computed
			// only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.hasExpandableTracks(this,
	            		R.array.Audio77289_track_types,  
	                    R.array.Audio77289_track_files);  
				needRefreshAction = playlistExpandable;
			}
			// show progress while the playlist is still being expanded
			if (Audio77289_PlaylistManager.isExpanding(this)) {
				showExpandingProgress();
			}
		}
		
		// we want hardware rocker volume controls to control music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
        ActivityHooks.attachContentLayout(this, (LinearLayout)findViewById(R.id.contentLayout));
        AppInitializer.initialize(this);
        
        // remember the current rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The rotation is kept for later comparison; on a null display it stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	rotation = display.getRotation();
        }
	}

	/*
	 * Asks the playlist manager to load the saved playlist; the result arrives
	 * as a broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) 
	{
        Intent playlistManagerIntent = 
                new Intent("com.talritor.com.Audio77289.PlaylistManager.action.LOAD", null, this, Audio77289_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio77289_playlist.json");
        // The manager decides from this age whether the saved file may be used, and it answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        playlistManagerIntent.putExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(playlistManagerIntent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The item id stores the list position, and onContextItemSelected adds listOffset again to
		// reach the track.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		int trackIndex = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Group numbers 1 to 4 and 6 match the cases in onContextItemSelected.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
		    // The ringtone entry needs telephony, while the notification, alarm and share entries
		    // depend only on their flags.
		    if (ringtoneEnabled && hasPhoneService()) {
		        menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
		    }
		    if (notificationEnabled)
		        menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
		    if (alarmEnabled)
		        menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
		    if (shareEnabled)
		        menu.add(4, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean success = true;		
		// Items with id -1 are not from this menu and go straight to super.
		if (item.getItemId() != -1) {
			int position = listOffset + item.getItemId();
			switch (item.getGroupId()) {
		    	case 1:
		            if (ringtoneEnabled) {
		                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
		            }
		    		break;
		    	case 2:
		            if (notificationEnabled) {
		                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
		            }
		    		break;
		    	case 3:
		            if (alarmEnabled) {
		                setRingtone(position, RingtoneManager.TYPE_ALARM);
		            }
		    		break;
		    	// The share text is built from the selected item and not from the service's
		    	// current track, unlike buildShareIntent.
		    	case 4:
		            // This doesn't call startActivityForResult - we're just
		            // firing-and-forgetting.
		            if (shareEnabled) {
		                Intent intent = null;
		                if (playlist != null) {
			                AudioItem selectedItem = playlist.getItem(position);
			            	if (selectedItem != null) {
			            		String listeningTo;
			            		listeningTo = getTrackDescription(selectedItem);
			                    if (listeningTo.length() == 0) {
			                    	listeningTo = getString(R.string.listening_to, ThemeHelper.getAppTitle(this, themeId));
			                    }
			                    intent = new Intent(Intent.ACTION_SEND);     
			                    intent.setType("text/plain");
			                    intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
			            	} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, 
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
		    	case 6:
		    		if (playlist != null) {
		    			AudioItem selectedItem = playlist.getItem(position);
		            	if (selectedItem != null) {
		            		selectedItem.getTrackType().isLiveStream();
		                    pendingItem = selectedItem;
		                    // Dialog 3 is the progress dialog, and onPrepareDialog starts the info
		                    // task for pendingItem.
		                    showDialog(3 /* progress for track info */);
		            	}
		    		}
		    		break;
		    	case 11:
		    		if (playlist != null) {
		    			AudioItem selectedItem = playlist.getItem(position);
		    			// only remote, non-stream files can be downloaded
		    			if (selectedItem != null && selectedItem.isRemote() && !selectedItem.getTrackType().isLiveStream()) {
			    			// When bound, the cache service is called directly. Otherwise an
			    			// intent starts it with the same URI and autoplay choice.
			    			if (cacheService != null) {
			    				// The third argument mirrors the AUTOPLAY extra of the intent
			    				// path: true here, and false in case 12.
			    				cacheService.requestDownload(selectedItem.getUri(), false, true); 
			    			} else {
			    				Intent intent = new Intent("com.talritor.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);  
			    				intent.putExtra("com.talritor.com.extra.FROM_URI", selectedItem.getUri());
			    				intent.putExtra("com.talritor.com.extra.AUTOPLAY", true);
				    			startService(intent);
			    			}
		    			}
		    		}
		    		break;
		    	case 12:
		    		if (playlist != null) {
		    			AudioItem selectedItem = playlist.getItem(position);
		    			// only remote, non-stream files can be downloaded
		    			if (selectedItem != null && selectedItem.isRemote() && !selectedItem.getTrackType().isLiveStream()) {
			    			if (cacheService != null) {
			    				cacheService.requestDownload(selectedItem.getUri(), false, false); 
			    			} else {
			    				Intent intent = new Intent("com.talritor.com.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);  
			    				intent.putExtra("com.talritor.com.extra.FROM_URI", selectedItem.getUri());
			    				intent.putExtra("com.talritor.com.extra.AUTOPLAY", false);
				    			startService(intent);
			    			}
		    			}
		    		}
		    		break;
		    	case 13:
		    		// Cancelling needs the bound service, and nothing happens without it.
		    		if (playlist != null && cacheService != null) {
		    			AudioItem selectedItem = playlist.getItem(position);
		    			if (selectedItem != null) {
		    				cacheService.cancelDownload(selectedItem.getUri());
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
		    		// pause now
		    		if (audioService != null && playlist != null) {
		    			// Pause and stop apply only when the selected row is the service's current
		    			// track in this same playlist.
		    			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
		    				if (playlist.isCurrentIndex(position)) {
		    					audioService.notifyPlaylistChanged();
		    					audioService.setResumePosition(false);
								Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(service);  
		    				}
		    			}
		    		}
		    		break;
		    	case 17:
		    		// stop now
		    		if (audioService != null && playlist != null) {
		    			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
		    				if (playlist.isCurrentIndex(position)) {
		    					audioService.notifyPlaylistChanged();
		    					audioService.setResumePosition(false);
								Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(service);  
		    				}
		    			}
		    		}
		    		break;
		    	case 18:
		    		// restart now.  
		    		if (audioService != null && playlist != null) {
	    				boolean refresh = false;
		    			// For the current track, playback seeks to 0 and the cached progress is
		    			// reset. For any other track, only the cached progress is reset, and that
		    			// needs the cache service.
		    			if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {  // same track, restart it
	    					audioService.notifyPlaylistChanged();
	    					audioService.setResumePosition(false);
	    					audioService.seekTo(0);
		    				if (cacheService != null) {
		    					cacheService.setProgress(playlist.getItemUri(position), 0);
		    				}
		    				refresh = true;
		    			} else if (cacheService != null) {
	    					cacheService.setProgress(playlist.getItemUri(position), 0);
		    				refresh = true;
		    			}
		    			if (refresh) {  // rebuild the list so the new download state shows
							BaseAdapter adapter = (BaseAdapter)getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
		    			}
		    		}
		    		break;
		    	case 19:
		    		// delete now
		    		if (playlist != null) {
		    			AudioItem selectedItem = playlist.getItem(position);
		    			if (selectedItem != null) {
			    			// When the cache service is not bound, the delete goes through a
			    			// service intent so that it still happens.
			    			if (cacheService != null) {
			    				cacheService.deleteItem(selectedItem.getUri());  
			    			} else {
			    				Intent intent = new Intent("com.talritor.com.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);  
			    				intent.putExtra("com.talritor.com.extra.FROM_URI", selectedItem.getUri());
				    			startService(intent);
			    			}
		    			}
		    		}
		    		break;
		    	default:
		    		success = super.onContextItemSelected(item);
		    		break;
			}
		} else {
			
			success = super.onContextItemSelected(item);
		}
		return success;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Dialog ids: 0 is about, 2 is the track info dialog and 3 is the loading progress.
		// onPrepareDialog fills 2 and starts the work for 3.
		switch (id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case 2:  // track info dialog
			// The inflated view is kept so that onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null /* root */);
			dialog = 
					new AlertDialog.Builder(this)
							.setTitle(R.string.track_info_dialog_title)
							.setView(trackInfoView)
							.setPositiveButton(android.R.string.ok, new DismissClickListener77289(this))
							.setOnCancelListener(new DismissCancelListener77289(this))
							.create();
			break;
		case 3:  // progress while the track info is loading
        	ProgressDialog progress = new ProgressDialog(this);
        	dialog = progress;
        	progress.setMessage(getString(R.string.getting_track_info));
        	progress.setIndeterminate(true);
        	progress.setOnCancelListener(new CancelLoadListener77289(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
    	}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share intent is built once when the menu is created, so it reflects the track
		// playing at that moment.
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

		// The refresh item exists only for expandable playlists. startProgressWhenActionReady
		// records a progress request made before the item existed.
		if (needRefreshAction) {
			// Kept so that showExpandingProgress and hideProgress can swap its action view.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				showExpandingProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
	
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityHooks.onDestroy(this);
		super.onDestroy();
		
		// The running track info task is cancelled with interruption, and pendingItem is dropped
		// so nothing is restored for it.
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;

		// drop outward references
		audioService = null;
		// Both the drawable and the background are released so the image view no longer holds
		// them.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
	
		// compensate with the list offset in order to find the track in the playlist.
		int trackIndex = listOffset + position;
		
		// Negative indices, possible only with a negative list offset, are ignored.
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		boolean success = false;
		if( item.getItemId() == R.id.stop) {
			if (audioService != null) {
				Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(service);
			}
			success = true;
		} else if (item.getItemId() == R.id.refresh) {
			// The scroll position is saved first, because the expansion replaces the list
			// contents.
			savePosition();
			expandPlaylist();
			success = true;
		} else if (item.getItemId() == R.id.share) {
			startActivity(buildShareIntent());
			success = true;
		} else if (item.getItemId() == R.id.shuffle_mode_on) {
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			success = false;  // let the other handlers see it too
		} else if (item.getItemId() == R.id.shuffle_mode_off) {
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			success = false;  // let the other handlers see it too
		} else if (item.getItemId() == R.id.repeat_mode_off) {
			// Without a playlist, the repeat items fall through to ThemeHelper and super.
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				success = true;
			}
		} else if (item.getItemId() == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				success = true;
			}
		} else if (item.getItemId() == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				success = true;
			}
		} else if (item.getItemId() == R.id.goto_current_track) {
			// Always ends in the "no current track" toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			success = true;
		}
		// Handled items stop here. Others go to ThemeHelper, and only then to the base class.
		if (success) {
			success = true;
		} else {
			success = ThemeHelper.handleOptionsItem(this, item);
			if (!success)
				success = super.onOptionsItemSelected(item);
		}
		return success;
	}

	@Override
	protected void onPause() {
		ActivityHooks.onPause(this);
		super.onPause();
		// Saved on every pause so that updateListView can restore the scroll position.
		savePosition();
		
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each section's heading, line and text are shown only when its value is non-empty, and
		// hidden otherwise.
		if (id == 2) {  // track info dialog
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);  
					} else {
						// A missing title is replaced by a placeholder instead of hiding the title
						// section.
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);  
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);  
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);  
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);  
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);  
						textView.setVisibility(View.VISIBLE);
						ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// Posted so that the scroll runs after the dialog has laid out its
							// content.
							scroll.post(new ScrollToPositionRunnable77289(this, scroll)); 
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
	
			}
		} else if (id == 3) {
			AudioItem newItem = pendingItem;
			// A null pending item makes the error runnable run on the handler instead of starting
			// a task.
			if (newItem == null) {
				if (handler != null) {
					handler.post(new TrackInfoErrorRunnable77289(this));
				}
			} else {  // valid pending item
				if (newItem.getTrackType().isLiveStream()) {
					// for a stream, fetch the info page unless this URL is known to be bad
					if (isDifferentFromLastBad(newItem.getUri())) {
						pendingItem = newItem;
						TrackLoadCallback77289 cb = new TrackLoadCallback77289(this, newItem);
						HtmlFetchTask stationWebTask = new HtmlFetchTask(cb);
						// Kept in loadTask so that onDestroy and the cancel listener can stop it.
						loadTask = stationWebTask;
						stationWebTask.execute(new String[] { newItem.getUri() });  
					} else {
						showTrackInfo(newItem, TrackMetadata.empty());
					}
				} else {  // local or remote file
					pendingItem = newItem;
					TrackInfoCallback77289 cb = new TrackInfoCallback77289(this, newItem);
					if (newItem.isAsset()) {
						AssetDescriptorTask assetInfoTask = new AssetDescriptorTask(cb);				
						loadTask = assetInfoTask;
						try {
							String fileName = newItem.getUri();
							// Asset paths are relative to the playlist folder when it is
							// non-empty. For example, folder "a" and file "b.mp3" give "a/b.mp3".
							// A restored dialog can come before the playlist is loaded again.
							String folderName = playlist != null ? playlist.getAudioFolder()
									: PLAYLIST_PATH;
							String fullPath = folderName == null || "".equals(folderName) 
									? fileName
									: folderName + "/" + fileName;
							// openFd on a missing or compressed asset throws IOException, and the
							// catch then shows the info without file metadata.
							AssetFileDescriptor afd = getAssets().openFd(fullPath);
							assetInfoTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							e.printStackTrace();
							// Clearing both fields means a later recreation does not retry the
							// failed load.
							loadTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new TrackInfoRunnable77289(this, newItem));
							}
						}
					} else {
						// Any file that is not an asset, local or remote, is read by URI.
						StreamInfoTask streamInfoTask = new StreamInfoTask(cb);
						loadTask = streamInfoTask;
						streamInfoTask.execute(new String[] { newItem.getUri() });
					}
				}
			}
		}
	}

	boolean isDifferentFromLastBad(String uri) {
		// A null URI counts as bad. With no bad URL recorded, any non-null URI differs.
		return uri != null && !uri.equals(lastBadUrl);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// check the items matching the current shuffle and repeat modes
		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if (shuffleMode != null) {
			SubMenu shuffleModeSub = shuffleMode.getSubMenu();
			if (shuffleModeSub != null) {
				// The checked shuffle item follows the stored mode, and any mode other than
				// SEQUENTIAL checks "on".
				MenuItem item = shuffleModeSub.findItem(getPlaylistMode() == PlaylistMode.SEQUENTIAL 
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null)
					item.setChecked(true);
			}
		}
		
		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if (repeatMode != null) {
			SubMenu repeatModeSub = repeatMode.getSubMenu();
			if (repeatModeSub != null) {
				int resourceID;
				RepeatMode mode = getRepeatMode();
				switch (mode) {
					// The default shares the OFF case, so an unmatched mode checks "off".
					default:
					case OFF:
						resourceID = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resourceID = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resourceID = R.id.repeat_mode_all;
						break;
				}
				MenuItem item = repeatModeSub.findItem(resourceID);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
		// Only manager-owned playlists are refreshed on restart, based on the status the manager
		// stored.
		if (playlistExpandable) {	         
            ActivityHooks.onRestart();
            
			PlaylistStatus status = Audio77289_PlaylistManager.readStoredStatus(this);
			
			// An EXPANDED status means expansion was in progress, so it is started again. SAVED
			// loads the saved file with a one-day age limit, and any other status does nothing.
			if (status == PlaylistStatus.EXPANDED) {  
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(1000 * 3600 * 24);  // 1 day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Kept until onResume, where the list applies it once and the field is cleared.
		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied here, after onCreate and any load, so the list can find rows to position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
        ActivityHooks.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Set before a configuration change and cleared in onPause.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The list's own state is stored beside the saved index and offset from savePosition.
		listState = getListView().onSaveInstanceState();
		savedInstanceState.putParcelable("listState", listState);  

		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);  
		}
		// Key names must match those read in onCreate, including "LastBad7Html".
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
    	// The scroll offset is read only while the track info dialog is open; otherwise the
    	// previous value is saved.
    	if (showingTrackInfo && trackInfoView != null) { // this is the dialog
        	View scroller = trackInfoView.findViewById(R.id.scrollview);
        	if (scroller != null) {
        		trackInfoScrollY = scroller.getScrollY();
        		savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        	}
    	}
    	savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    	savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    	savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    	savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    	savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
 		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
    	savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    	savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
		ActivityHooks.onStart(this);
		// apply the theme to the action bar
		ThemeHelper.applyActionBarTheme(getSupportActionBar(), themeId);

		this.streamType = PodcastPreferences.getStreamType(this);
		
		 // bindRequested stops a second bind while the first connection has not yet been reported.
		 if (!isBound && !bindRequested) {
			bindRequested = true;

			Intent service = new Intent("com.talritor.com.audio.action.START", null, this, AudioService.class);

			service.putExtra("com.talritor.com.extra.PLAYER_TYPE", 0);
			bindService(service, audioConnection, BIND_AUTO_CREATE);
		}
		
		IntentFilter filter;
		// Each receiver is created only when null; onStop nulls all three, so every start
		// registers them once.
		if (audioReceiver == null) {
			filter = new IntentFilter("com.talritor.com.broadcast.STATE_CHANGED");
			filter.addAction("com.talritor.com.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.talritor.com.broadcast.POSITION_CHANGED");
			filter.addAction("com.talritor.com.broadcast.TRACK_CHANGED");
			filter.addAction("com.talritor.com.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new Audio77289$AudioServiceReceiver(this);
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.talritor.com.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.talritor.com.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio77289$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
	        filter = 
	                new IntentFilter("com.talritor.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.talritor.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.talritor.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.talritor.com.Audio77289.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.talritor.com.Audio77289.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistReceiver = new Audio77289$PlaylistManagerReceiver(this);
	        if (playlistReceiver != null) {
	        	registerReceiver(playlistReceiver, filter);
	        }
		}
        // The controls are refreshed here as well as by broadcasts, because a service that is
        // already bound sends no new state broadcast.
        updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is not saved while the manager is still saving or expanding, since that
		// result may not be complete yet.
		if (playlistExpandable) {
			if (!Audio77289_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// Unbinding also covers a bind that was requested but not yet connected.
		if (isBound || bindRequested) {
			unbindService(audioConnection);
			isBound = false;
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

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// The cached views are cleared so the next lookups search the layout again. hideProgress
		// also drops any deferred spinner request.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
        ActivityHooks.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
    
    private void setTotalTime(String timestamp) 
	{
		// The view is looked up on first use and cached, and a missing view leaves the text unset.
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(timestamp);
		}
	}
	
	final void setCurrentTime(String timestamp) 
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(timestamp);
		}
	}

	/*
	 * Asks the playlist manager to rebuild the playlist from the track resources
	 * and save it afterwards.
	 */
	final void expandPlaylist() 
	{
    	// The intent goes through the application context; the manager fills the empty playlist
    	// from the four resource arrays and saves it afterwards, then broadcasts
    	// PLAYLIST_EXPANDED.
    	Intent intent = new Intent("com.talritor.com.Audio77289.PlaylistManager.action.EXPAND", null, 
    			getApplicationContext(), Audio77289_PlaylistManager.class);
    	
        Playlist newPlaylist = new PlaylistBuilder(this)
                .setAudioFolder(PLAYLIST_PATH)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(getPlaylistMode())
                .setRepeatMode(getRepeatMode())
                .setActivityClassName(getClass().getName())
                .build();
    	if (newPlaylist != null) {
    		// Set before startService so that the manager finds the playlist it should fill.
    		Audio77289_PlaylistManager.setCurrentPlaylist(newPlaylist);
    		intent.putExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", R.array.Audio77289_track_files);
    		intent.putExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio77289_track_titles);
    		intent.putExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio77289_track_descriptions);
    		intent.putExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio77289_track_types);
    		intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", "Audio77289_playlist.json");
    		intent.putExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
    		showExpandingProgress();
    	} else {
        	Toast.makeText(this, R.string.unable_to_expand_playlist, 
        			Toast.LENGTH_LONG).show();
            // When no playlist could be built, the list keeps showing the current playlist.
            updateListView(getListView());
    	}
	}

	final void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text still reaches the
		// instance state.
		statusText = title;
		if (trackTitleView == null) 
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.talritor.com.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// A stored name that RepeatMode does not define makes valueOf throw. With preferences
			// present, the default name always yields a mode.
			mode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", 
					RepeatMode.OFF.name()));
		}
		// The playlist, then the service, then OFF are used only when preferences are unavailable.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = RepeatMode.OFF;
				}
			}
		}
		return mode;
	}
		
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.talritor.com.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// The same lookup as getRepeatMode, with SEQUENTIAL as the stored default.
			mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", 
					PlaylistMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else {
				if (audioService != null) {
					mode = audioService.getPlaylistMode();
				} else {
					mode = PlaylistMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}  	

    private void savePosition() {
    	// remember the scroll position so we can return to it
		ListView listView = getListView();
		int scrollPosition = listView.getFirstVisiblePosition();
		View v = listView.getChildAt(0);
		// The first row's top, zero or negative, keeps a partial scroll. For example, row 5 at -40
		// is restored with setSelectionFromTop(5, -40).
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putInt("listIndex", scrollPosition);
				ed.putInt("listTop", top);
				if (playlist != null) {
					ed.putString("playerState", playlist.getPlayerState().name());
					ed.putInt("currentTrack", playlist.getCurrentIndex());
				}
				// commit writes synchronously, so the values are stored before the activity may be
				// killed.
				ed.commit();
			}
		}
    }
    
	/**
	 * Determines whether the service is playing this activity's playlist.
	 * 
	 * @return true if the service's playlist matches ours, false otherwise.
	 */
	final boolean isPlayingPlaylist() 
	{
		boolean playing = false;
		// A local copy keeps both checks on the same service reference.
		AudioService service = audioService;
		if (service != null && playlist != null) {
			if (playlist.isSamePlaylist(service.getPlaylist())) {  
				playing = true;
			}
		}
		return playing;
	}
	
	private boolean hasPhoneService() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as having a phone.
    	return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
    // show/hide play and/or pause since only one works at a time
	void updatePlayPauseButtons(boolean playing) 
	{
		boolean enable;
		// The pause button is shown only when playing and when the service is on this playlist, so
		// a service playing another playlist shows the play button.
		enable = playing && isPlayingPlaylist();
		
		if (enable) {  // show pause, hide play
			if (playButton == null) 
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
			if (pauseButton == null) 
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		} else {  // hide pause, show play
			if (playButton == null) 
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
			if (pauseButton == null) 
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// bring the seek bar, time labels and play/pause buttons in line with the service
	final void updateControls() 
	{
		 // The seek bar is looked up again on each call, because onStop nulls the field.
		 seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			AudioService service = this.audioService;
			if (service != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (service.hasCurrentTrack()) {
					// The maximum is the duration, so the position broadcasts map straight onto
					// the bar.
					seekBar.setMax(service.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(service.getNowPlayingText());
					}
					int position = service.getCurrentPosition();
					// -1 is treated as an unknown position or duration, and the label shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = service.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (service.isPlaying()) {
			        	// The progress updater is posted only while playing, one second ahead.
			        	seekBar.postDelayed(progressUpdater, 1000 /* one second */);
					}
				} else {
		        	seekBar.setProgress(0);
				}
				// A new listener is attached on each refresh so that the seek bar is handled
				// whenever it is enabled.
				seekBar.setOnSeekBarChangeListener(new SeekBarListener77289(this));
				updatePlayPauseButtons(service.isPlaying());
			} else {
				// When the service is on another playlist, the seek bar is disabled so this screen
				// cannot seek it.
				seekBar.setEnabled(false);
			}
		}
	}

	void showTrackInfo(AudioItem item, TrackMetadata info) 
	{
		// The request is cleared before the result is posted, so state saved from now on no longer
		// asks for track info.
		loadTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new TrackLoadRunnable77289(this, item, info));
		}			
	}

	// fill the track info fields from the item and the stream's status
	void setTrackInfo(AudioItem item, TrackMetadata info) 
	{
		// The empty metadata object is compared by reference, so only fetched metadata adds the
		// status block.
		if (info != null && info != TrackMetadata.empty()) {
			String newline = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				// A known song title follows the item title after two line separators, so a stream
				// shows its name and then the song.
				trackInfoTitle = item.getTitle() + newline + newline + info.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			// Five lines result: online or offline (any nonzero status counts as online), current
			// and unique listeners, peak, maximum and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(info.getStreamStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.getCurrentListeners()), Integer.valueOf(info.getUniqueListeners()))).append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		// These are always blanked, so onPrepareDialog hides the artist, album and year sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	// whether the cache service holds a downloaded file for this URI
	boolean isCached(String uri) 
	{
		// A file counts as cached only if the bound cache service has a path for it and that file
		// exists.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	// hand a freshly loaded playlist to the service, keeping its current track if it matches
	void restoreServicePlaylist(Playlist newPlaylist) 
	{
		if (audioService != null && newPlaylist != null) {
			// With no playlist on the service, the new one is handed over as it is.
			Playlist p = audioService.getPlaylist();
			if (p != null) {
				// Comparison setup runs before the isIdentical and isSamePlaylist checks below.
				Playlist.prepareComparison();
				// When the service already holds the activity's playlist field, the index is left
				// alone and only the state is copied.
				if (!p.isIdentical(playlist)) {
					// A service on a different playlist is not touched at all, and this returns
					// before setPlaylist.
					if (!p.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrack = p.getCurrentIndex(); 
					// If the service playlist's index does not point at the item being played,
					// that item is found in the new playlist by item, then by URI.
					if (currentTrack == -1 || 
							!AudioItem.isSameTrack(p.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem); 
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.getUri());
							}
						} else {
							currentTrack = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's own index
					// unchanged.
					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// The new playlist takes the service's state, so the rows show playing or paused
				// correctly.
				newPlaylist.setPlayerState(audioService.getPlayerState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	final void hideProgress() 
	{
		if (refreshItem != null) {
			// Removing the action view returns the refresh item to its normal icon.
			refreshItem.setActionView(null);
		}
		startProgressWhenActionReady = false;
	}
	
	private void showExpandingProgress() 
	{
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenActionReady = false;
		} else {
			// Before the menu exists, the request is recorded, and onCreateOptionsMenu shows the
			// spinner once the refresh item is found.
			startProgressWhenActionReady = true;
		}
	}
			
	void playTrack(int trackIndex) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);  // explicitly set the index so the service can return it to us right away
		}
		// The item is read from the adapter at the same index, so the adapter must hold this
		// playlist.
		AudioItem currentItem = (AudioItem)getListAdapter().getItem(trackIndex);
		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.notifyPlaylistChanged();  
        		// Resume is turned off so that the chosen track starts from the beginning.
        		audioService.setResumePosition(false);
				Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				service.putExtra("com.talritor.com.extra.TRACK_INDEX", trackIndex);
				startService(service);
	            // Cleared so that the next title update searches the layout for the view again.
	            trackTitleView = null;
				// If the service is not bound yet, the play intent also serves to bind it;
				// otherwise the controls are refreshed right away.
				if (!isBound) {
					bindRequested = true;
					bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}
	
	private String getTrackDescription(AudioItem item) 
	{
		String description = "";
    	if (item != null) {
    		description = item.getTitle();
    		
    		// With no title, the URI is used without any metadata. With a title, the artist, album
    		// and year are added in parentheses. For example, "Song" with artist "A" and album "B"
    		// gives "Song (A, B)".
    		if (description == null || description.length() == 0) {
    			description = item.getUri();
    			if (description == null || description.length() == 0) {
    				description = "";  // not much to go on 
    			}
    		} else {
    			String artist = item.getArtist();
    			String album = item.getAlbum();
    			String year = item.getYear();
    			boolean hasArtist = artist != null && artist.length() > 0;
    			boolean hasAlbum = album != null && album.length() > 0;
    			boolean hasYear = year != null && year.length() > 0;
    			if (hasArtist || hasAlbum || hasYear) {
    				description += " (";
    				if (hasArtist) {
    					description += artist;
    					if (hasAlbum) {
    						description += ", " + album;	
    					}
    					if (hasYear) {
    						description += ", " + year;	
    					}
    				} else if (hasAlbum) {
    					description += album;
    					if (hasYear) {
    						description += ", " + year;
    					}
    				} else if (hasYear) {
    					description += year;
    				}
    				description += ")";
    			}
    			if (item.shouldShareUri()) {
    				if (description.length() > 0) {
    					description += " ";  // separator
    				}
    				description += item.getUri();
    			} 		
    		}
    	}
        // The result is always wrapped in listening_to, even when the description is empty.
        return getString(R.string.listening_to, description);
	}

	private void setRingtone(int position, int type) {
		
		// Setting a ringtone needs mounted external storage, and every failure is reported with a
		// toast naming the sound type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) 
					item = playlist.getItem(position);
				if (item != null) {
					// Live streams cannot become ringtones, and a phone ringtone also needs
					// telephony.
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, 
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// let a service set the ringtone
						Intent intent = new Intent(this, SetRingtoneService.class);
						// The service gets the item, its folder and the type, and reports back
						// through the ringtone broadcasts.
						intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.talritor.com.SetRingtoneService.AUDIO_FOLDER", playlist.getAudioFolder());
						intent.putExtra("com.talritor.com.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type) {
		String name;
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
				// Callers here pass only the three RingtoneManager types handled above.
				throw new IllegalArgumentException("Invalid type: " + type);	
		}
		return name;
	}
	
	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// One toast is reused, so a new message replaces the one on screen instead of queueing
			// behind it.
			if (toast == null) {						
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();			
			}
		}
	}
	
	private void setPlaylistMode(PlaylistMode mode, String messageFormat) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
			if (mode == PlaylistMode.SHUFFLE) {
				// Switching to shuffle reshuffles the activity's playlist right away.
				playlist.shuffle();
			}
		}
		AudioService service = audioService;
		Playlist activePlaylist = null;

		if (service != null) {
			activePlaylist = service.getPlaylist();
		}

		if (activePlaylist != null) {
			activePlaylist.setPlaylistMode(mode);
			// The service's playlist is shuffled only when it is not the same playlist as ours, so
			// one playlist is not shuffled twice.
			if (mode == PlaylistMode.SHUFFLE && (playlist != null 
				? !activePlaylist.isIdentical(playlist) : true)) {
				activePlaylist.shuffle();
			}
		}  
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.talritor.com.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				// The mode is stored in preferences, which getPlaylistMode reads first.
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if (messageFormat != null && messageFormat.length() > 0) {
			showToast(messageFormat);
		}
	}

	void updateShuffleIndicator(PlaylistMode mode) {

		ImageView view = (ImageView)findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (mode) {
				// The default shares the SEQUENTIAL case, so an unmatched mode shows shuffle as
				// off.
				default:
				case SEQUENTIAL:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
					break;
				case SHUFFLE:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
					break;
			}
		}
	}

	private void setRepeatMode(RepeatMode mode, String messageFormat) {
		AudioService service = audioService;
		if (service != null) {
			// The service and the playlist both get the mode, then the indicator, the preferences
			// and the optional toast follow.
			service.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getSharedPreferences("com.talritor.com.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if (messageFormat != null && messageFormat.length() > 0) {
			showToast(messageFormat);
		}
	}

	void updateRepeatIndicator(RepeatMode mode) {

		ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				// The default shares the OFF case, so an unmatched mode shows the repeat-off icon.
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
}
