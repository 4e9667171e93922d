/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and announces each result with a broadcast whose action starts with the Audio144909 prefix.
 * Every step records its PlaylistStatus in a field and in a private SharedPreferences file, which
 * the static isExpanding, isLoading and isSavingOrExpanding read. LOAD and EXPAND store their
 * result in the static currentPlaylist, which EXPAND and SAVE take as input, so a load or
 * setCurrentPlaylist has to come first. CANCEL is handled in onStartCommand on the main thread, so
 * the fields it touches are volatile.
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

public class Audio144909_PlaylistManager extends IntentService {

	/**
	 * Only ever set to true, by CANCEL, and never cleared within this instance; LOAD checks it
	 * after reading and EXPAND before building.
	 */
	private volatile boolean cancelled;
	/**
	 * Latest value passed to setStatus; broadcasts report it, and cancellation reads it to leave a
	 * running save alone.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Holds the store started most recently, so the main thread can mark it cancelled while the
	 * worker is still reading.
	 */
	private volatile PlaylistStore playlistStore;
	/**
	 * Holds the builder of the last expansion, so it can be cancelled from the main thread.
	 */
	private volatile PlaylistBuilder expander;
	/**
	 * Static, so it survives this service instance and is shared within the process; it changes
	 * only on a successful load or expansion.
	 */
	private static Playlist currentPlaylist;

	
	
	public Audio144909_PlaylistManager() {
		super("Audio144909_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	
	/**
	 * Reads the header, applies the age test to its timestamp, and reads the body only when the
	 * test passes; null comes back otherwise, with the reason in status. Example: max_age
	 * 3,600,000 ms and a timestamp 7,200,000 ms old give STALE without reading the body.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist playlist = null;
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.readHeader(Audio144909_PlaylistManager.this, filename);
				// A cancelled header read leaves status at LOADING, and the caller's cancel check
				// settles the outcome.
				if (! playlistStore.isCancelled() && ! playlistStore.hasFailed()) {
					long age = now - playlistStore.timestamp;
					// max_age of 0 or less disables the test; a negative age, from a timestamp
					// ahead of the clock, is stale too.
					if (max_age > 0L && (age < 0L || age > max_age)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistStore.readPlaylist(Audio144909_PlaylistManager.this);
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
	 * UNKNOWN when no status was stored yet; Enum.valueOf throws IllegalArgumentException for a
	 * stored name that matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.talritor.com.Audio144909.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	
	/**
	 * Rejects a null playlist or a null or empty filename before writing; on success
	 * PLAYLIST_SAVED carries the filename, and an IOException becomes ERROR_SAVING.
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
				saved.setAction("com.talritor.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * Field first, so broadcastError right after reports this status; commit is synchronous, so
	 * readStatus sees it as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.talritor.com.Audio144909.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}	// setStatus
	
	
	
	/**
	 * Uses the status field, so setStatus must run before it; null arguments are not added as
	 * extras.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent error = new Intent();
		error.setAction("com.talritor.com.Audio144909.PlaylistManager.broadcast.ERROR");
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
	 * An expansion also counts as loading.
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
		// A save in progress is never marked cancelled here.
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

		if ("com.talritor.com.Audio144909.PlaylistManager.action.LOAD".equals(action)) {
			// Stored before validation, so isLoading is true while the request runs.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
			// One day when the extra is missing.
			final long max_age = intent.getLongExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, max_age);
			// Tested after loading, so a cancel during the read wins over a playlist already read,
			// and currentPlaylist is not replaced.
			if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					Intent loaded = new Intent();
					loaded.setAction("com.talritor.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_LOADED");
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loaded.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(loaded);
				}
			}
			else {
				// Covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra says which.
				Intent notloaded = new Intent();
				notloaded.setAction("com.talritor.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notloaded.addCategory(Intent.CATEGORY_DEFAULT);
				notloaded.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());
				notloaded.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(notloaded);
			}
		}
		else if ("com.talritor.com.Audio144909.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Kept aside because playlist may be set to null below, and the error broadcasts still
			// need the id.
			final String playlistId = playlist.getId();
			// An absent extra yields 0, for which getStringArray throws
			// Resources.NotFoundException; the expansion then ends in ERROR_EXPANDING.
			final int filesArrayID = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", 0);
			final int titlesArrayID = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int descriptionsArrayID = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int trackTypesArrayID = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
			// A missing or empty filename turns the save off.
			final boolean save_after_expanding = filename != null && ! "".equals(filename) ? intent.getBooleanExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
			// Cancellation is checked here only before building; later cancels show up through
			// expander.isCancelled.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.getId());
				playlist = null;
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Same id and audio folder as the current playlist; its tracks go in before
					// those from the resource arrays, and title, description and category carry
					// over.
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
			// Tested first, so a cancelled builder overrides whatever it built.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					Intent expanded = new Intent();
					expanded.setAction("com.talritor.com.Audio144909.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					expanded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					expanded.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
					sendBroadcast(expanded);
				}
				// Only after PLAYLIST_EXPANDED was sent and only with a filename; savePlaylist
				// then takes status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
				if (save_after_expanding) {
					savePlaylist(playlist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.talritor.com.Audio144909.PlaylistManager.action.SAVE".equals(action)) {
			// Setting SAVING this early stops a CANCEL arriving meanwhile from marking
			// playlistStore cancelled.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
			// Uses the static currentPlaylist; with nothing loaded or set, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		else if ("com.talritor.com.Audio144909.PlaylistManager.action.CANCEL".equals(action)) {
			/* handled in onStartCommand */
		}
	     return;
	}	// onHandleIntent
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread when the intent arrives, ahead of queued work, so it can
			// stop the job now on the worker; super still queues it, and onHandleIntent does
			// nothing with it.
			if ("com.talritor.com.Audio144909.PlaylistManager.action.CANCEL".equals(action)) {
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
