/*
 * An IntentService that loads, expands and saves one playlist on its worker thread. Progress is
 * published as a status name in private shared preferences, and results go out as broadcasts. LOAD
 * reads a stored playlist if it is young enough. EXPAND builds a full playlist from the current
 * compact one plus four string-array resources, and can then save it. SAVE writes the current
 * playlist. The result lands in the static currentPlaylist. CANCEL is caught in onStartCommand on
 * the main thread, which flags the running store or builder; the worker checks those flags after
 * each step.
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

public class Audio77320_PlaylistManager extends IntentService
{
	/**
	 * Replaced on every load or save. It is volatile because onStartCommand and onDestroy read and
	 * mark it from the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile PlaylistStore store;
	private volatile PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so every later LOAD or EXPAND in the
	 * same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared across service instances and with callers of getCurrentPlaylist.
	 * LOAD and EXPAND write it, and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	/**
	 * In-memory copy of the persisted status. onStartCommand and onDestroy check it so that a save
	 * in progress is not cancelled. broadcastError sends its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	/**
	 * Updates the field and the preference together. commit writes synchronously, so getStatus in
	 * another component sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences("com.talritor.com.Audio77320.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns null unless the header reads without cancel or failure and the age check passes.
	 * With maxAge 86400000 and a timestamp 2 hours old, the age is 7200000, so the result is
	 * FRESH. A timestamp in the future gives a negative age, which counts as STALE. A maxAge of 0
	 * or less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilli)
	{
		Playlist playlist = null;
		
		store = new PlaylistStore();

		if (store != null)
		{
			try
			{

				// Taken before the header is read, so time spent reading does not add to the
				// measured age.
				long now = System.currentTimeMillis();

				store.readHeader(this, filename);
				
				// A store that is cancelled but has not failed sets no status here, so the status
				// stays LOADING. The caller then sees store.isCancelled.
				if (!store.isCancelled() && !store.hasFailed())
				{
					long ageInMilli = now - store.timestamp;

					if (maxAgeInMilli <= 0 || ((ageInMilli >= 0) && (ageInMilli <= maxAgeInMilli)))
					{
						playlist = store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
					
				}
				else if (store.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	public Audio77320_PlaylistManager()
	{
		super("Audio77320_PlaylistManager");
	}

	/**
	 * These static helpers let other components ask about the service's state from the persisted
	 * status alone.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio77320_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return Audio77320_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = Audio77320_PlaylistManager.getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	/**
	 * valueOf throws IllegalArgumentException if the stored string is not the name of a
	 * PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		final SharedPreferences prefs = context.getSharedPreferences("com.talritor.com.Audio77320.PlaylistManager", Context.MODE_PRIVATE);

		return (prefs != null && prefs.contains("STATUS"))
														?	PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()))
														:	PlaylistStatus.UNKNOWN;
	}

	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast. The return on success skips that shared tail.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !filename.equals(""))
		{
			// Set before writing, so a CANCEL or onDestroy that arrives during the write leaves
			// this store untouched.
			setStatus(PlaylistStatus.SAVING);

			store = new PlaylistStore(playlist);

			if (store != null)
			{
				try
				{
					store.write(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction("com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	// *******************************************************************************************************
	//  B R O A D C A S T S    . . .
	
	private void broadcastError(String filename, String playlistId)
	{
		// Receivers tell the kind of error from the STATUS extra. For that reason callers set the
		// status before calling this.
		Intent intent = new Intent();

		intent.setAction("com.talritor.com.Audio77320.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}

	
	// *******************************************************************************************************
	//  L I F E C Y C L E     C A L L B A C K S

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	
	/**
	 * Marks pending or running work as cancelled when the service dies. A save in progress is the
	 * one case left alone.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (store != null && (store.isPending() || store.isRunning()))
			{
				store.state = TaskState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
				expander.cancel();
		}
		
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Runs intents one at a time on the service's worker thread.
		if (intent != null)
		{
			final String action = intent.getAction();

			// **************************************************************************************************

			if ("com.talritor.com.Audio77320.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
				// With no MAX_AGE extra, a stored playlist older than one day counts as stale.
				final long maxAgeInMilli = intent.getLongExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (filename != null && !filename.equals(""))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMilli);

					// Cancellation wins over a result, even when a playlist was loaded.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent bcast = new Intent();
								bcast.setAction("com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);

								currentPlaylist = playlist;

								bcast.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);

								sendBroadcast(bcast);
							}
						}
						else
						{
							// The STATUS extra tells the receiver why nothing loaded: NOT_FOUND,
							// STALE or ERROR_LOADING.
							Intent bcast = new Intent();
							bcast.setAction("com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);

							bcast.putExtra("com.talritor.com.PlaylistManager.extra.STATUS", status.name());
							bcast.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(bcast);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// **************************************************************************************************

			else if ("com.talritor.com.Audio77320.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Copied into a local so that a concurrent setCurrentPlaylist cannot swap the
				// source in the middle of the expansion.
				final Playlist compact = currentPlaylist;
				
				if (compact != null)
				{
					Playlist playlist = null;

					final String compactPlaylistId = compact.getId();

					// A missing resource id stays 0, and getStringArray throws on 0. That
					// exception ends the expansion in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
					// A missing or empty filename turns the save off.
					final boolean saveAfterExpanding = filename != null && !"".equals(filename)
												&& intent.getBooleanExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// Checked before any resources are read, so a CANCEL that has already arrived
					// skips the build entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compact.getId());
						return;
					}
					else
					{
						if (compact == null)
						{
							playlist = null;
						}
						else
						{
							Resources resources = getResources();

							if (resources == null)
							{
								playlist = null;
							}
							else
							{
								// A new builder is made for every EXPAND, so onStartCommand always
								// cancels the one in use.
								expander = new PlaylistBuilder(compact.getId(), compact.getAudioFolder());

								if (expander == null)
								{
									playlist = null;
								}
								else
								{
									try
									{
										String[] files = resources.getStringArray(filesResId);
										String[] titles = resources.getStringArray(titlesResId);
										String[] descrs = resources.getStringArray(descriptionsResId);
										String[] trackTypes = resources.getStringArray(trackTypesResId);
									
										// The builder copies the compact playlist's metadata and
										// adds tracks from the four resource arrays.
										playlist = expander	.setDescription(compact.getDescription())
													.setLanguage(compact.getLanguage())
													.setVersion(compact.getVersion())
													.setCreationTime(compact.getCreationTime())
													.addTracksFromArrays(files, titles, descrs, trackTypes)
													.build();
									}
									catch (Resources.NotFoundException e)
									{
										e.printStackTrace();
									}
									
								}
							}
						}
					}
						
					// Checked after the build, because a CANCEL can reach the expander while it
					// runs.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compactPlaylistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							if (playlist != null)
							{
								Intent bcast = new Intent();
								bcast.setAction("com.talritor.com.Audio77320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);

								// The expanded playlist replaces the compact one, so a later SAVE
								// writes the full version.
								currentPlaylist = playlist;

								bcast.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());

								sendBroadcast(bcast);
							}

							// Runs after the EXPANDED broadcast, so the status then moves on to
							// SAVING and ends as SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, compactPlaylistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}

			// **************************************************************************************************

			else if ("com.talritor.com.Audio77320.PlaylistManager.action.SAVE".equals(action))
			{
				// savePlaylist sets SAVING again. If the filename is missing, it moves straight to
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME"));
			}

			// **************************************************************************************************

			else if ("com.talritor.com.Audio77320.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand
			}

			// **************************************************************************************************
		}
	}

	
	/**
	 * Runs on the main thread before the intent is queued, which lets a CANCEL reach work that is
	 * still running. The CANCEL intent is still passed to super, so it is queued and later reaches
	 * onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && "com.talritor.com.Audio77320.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;

			// A store doing a save is spared, matching the rule in onDestroy.
			if (status != PlaylistStatus.SAVING && store != null)
			{
				store.state = TaskState.CANCELLED;
			}
			
			if (expander != null)
			{
				expander.cancel();
			}

			// Asks the service to stop, which leads to onDestroy and its own cancel checks.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
