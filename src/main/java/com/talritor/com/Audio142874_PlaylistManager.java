/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast whose action starts with the Audio142874 prefix. Each
 * step writes its PlaylistStatus both to a field and to a private SharedPreferences file, so the
 * static status checks can read it from any context. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE then read, so LOAD or setCurrentPlaylist must run
 * before either can succeed. CANCEL is acted on in onStartCommand on the main thread, which is why
 * the fields shared with the worker are volatile.
 */
package com.talritor.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio142874_PlaylistManager extends IntentService {

	/**
	 * Only ever set to true, by CANCEL; it stays set for the rest of this instance and is checked
	 * after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; error and not-loaded broadcasts report it, and
	 * cancellation reads it to spare a save in progress.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the store started most recently, so the main thread can mark it cancelled while the
	 * worker is reading.
	 */
	private volatile PlaylistStore playlistStore;
	/**
	 * Holds the builder of the last expansion, so CANCEL and onDestroy can cancel it from the main
	 * thread.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Static, so it outlives this service instance and is shared within the process; LOAD and
	 * EXPAND replace it only on success.
	 */
	private static Playlist currentPlaylist;

	
	
	public Audio142874_PlaylistManager() {
		super("Audio142874_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	
	/**
	 * Reads the header first and the body only if the stored timestamp passes the age test;
	 * returns null for a stale, missing, failed or cancelled read and leaves the reason in status.
	 * Example: with the default max_age of 86,400,000 ms, a header stamped 90,000,000 ms ago is
	 * STALE and the body is never read.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist playlist = null;
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.readHeader(Audio142874_PlaylistManager.this, filename);
				// A cancelled header read sets no status here, so status stays LOADING and the
				// caller's cancel check decides the outcome.
				if (! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// A max_age of 0 or below turns the age test off; a negative age means a
					// timestamp later than now, which also counts as stale.
					if (max_age > 0L && (age < 0L || age > max_age)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.readPlaylist(Audio142874_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}		// loadPlaylist
	
	
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.talritor.com.Audio142874.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	
	/**
	 * A null playlist or a null or empty filename fails before any write; otherwise a new
	 * PlaylistStore writes it and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new PlaylistStore(playlist);
		if (playlistStore != null) {
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction("com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(saved);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}	// savePlaylist

	
	
	/**
	 * The field is set before persisting so a broadcastError called next reports the new status;
	 * commit writes synchronously, so readStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.talritor.com.Audio142874.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}	// setStatus
	
	
	
	/**
	 * Reads the status field, so callers must call setStatus first; null arguments are left out of
	 * the intent.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent error = new Intent();
		error.setAction("com.talritor.com.Audio142874.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlist_id != null) {
			error.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		sendBroadcast(error);
	}		// broadcastError
	
	
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	
	
	@Override
	public void onDestroy() {
		// While SAVING, the store is left alone so a write in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistStore != null) {
			if (playlistStore.isRunning() || playlistStore.isPending()) {
				playlistStore.state = TaskState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
	     super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if ("com.talritor.com.Audio142874.PlaylistManager.action.LOAD".equals(action)) {
			// Persisted before any check, so isLoading reports true at once.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
			// Defaults to one day when the extra is absent.
			final long max_age = intent.getLongExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, max_age);
			// Checked after the load returns, so a cancel that arrives during it gives
			// CANCELLED_LOADING even if a playlist was read, and currentPlaylist keeps its old
			// value.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent loaded = new Intent();
					loaded.setAction("com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loaded.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(loaded);
				}
			}
			else {
				// Reached for STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra tells listeners
				// which one.
				Intent notloaded = new Intent();
				notloaded.setAction("com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notloaded.addCategory(Intent.CATEGORY_DEFAULT);
				notloaded.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());
				notloaded.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(notloaded);
			}
		}
		else if ("com.talritor.com.Audio142874.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Captured before playlist is reassigned, so the error broadcasts below can still name
			// the playlist after it becomes null.
			final String playlistId = playlist.getId();
			// A missing extra gives 0; getStringArray(0) throws, and the expansion ends in ERROR_EXPANDING.
			final int filesArrayID = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesArrayID = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsArrayID = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesArrayID = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
			// A missing or empty filename turns the save off.
			final boolean save_after_expanding = filename != null && ! "".equals(filename) ? intent.getBooleanExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
			// Only checked before the resources are read; a cancel during building is caught
			// through expander.isCancelled below.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.getId());
				playlist = null;
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The new builder keeps the same id and audio folder, receives the existing
					// tracks before those from the four resource arrays, and copies title,
					// description and category.
					expander = new PlaylistBuilder(playlist.getId(), playlist.getAudioFolder());
					if (expander != null) {
						try {
							String[] files = resources.getStringArray(filesArrayID);
							String[] titles = resources.getStringArray(titlesArrayID);
							String[] descriptions = resources.getStringArray(descriptionsArrayID);
							String[] trackTypes = resources.getStringArray(trackTypesArrayID);
							playlist = expander.addTracks(playlist.getTracks()).setTitle(playlist.getTitle()).setDescription(playlist.getDescription()).setCategory(playlist.getCategory()).addTracksFromArrays(files, titles, descriptions, trackTypes).build();
						}
						catch (Resources.NotFoundException e) {
							e.printStackTrace();
						}
					}
					else {
						playlist = null;
					}
				}
				else {
					playlist = null;
				}
			}
			// Checked first, so a cancelled builder outranks any playlist it built.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent expanded = new Intent();
					expanded.setAction("com.talritor.com.Audio142874.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expanded.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
					sendBroadcast(expanded);
				}
				// Runs only after PLAYLIST_EXPANDED was sent and only when a filename was given;
				// savePlaylist then moves status from EXPANDED to SAVING and on to SAVED or
				// ERROR_SAVING.
				if (save_after_expanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.talritor.com.Audio142874.PlaylistManager.action.SAVE".equals(action)) {
			// Set before savePlaylist so a CANCEL arriving from now on leaves playlistStore
			// untouched.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
			// Saves whatever the static currentPlaylist holds; if nothing was loaded or set,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.talritor.com.Audio142874.PlaylistManager.action.CANCEL".equals(action)) {
			/* handled in onStartCommand */
		}
	     return;
	}	// onHandleIntent
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Handled here on the main thread as the intent arrives, not after earlier queued
			// intents, so it can reach work already running on the worker; super still queues the
			// intent, and onHandleIntent then ignores it.
			if ("com.talritor.com.Audio142874.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (status != PlaylistStatus.SAVING && playlistStore != null) {
					playlistStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
