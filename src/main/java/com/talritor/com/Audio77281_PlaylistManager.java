/*
 * Provides the same playlist service for the Audio77281 set, with its own preferences file and
 * action and broadcast names. The worker thread takes LOAD, EXPAND and SAVE intents in turn
 * through onHandleIntent. Each writes a PlaylistStatus before broadcasting, and all three share
 * the static currentPlaylist. A CANCEL sets flags from onStartCommand that the running job checks
 * when its step ends.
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

public class Audio77281_PlaylistManager extends IntentService
{
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile boolean cancelled;

	/**
	 * Replaced by each loadPlaylist and savePlaylist, so CANCEL and onDestroy always reach the
	 * store of the latest job.
	 */
	private volatile PlaylistStore store = null;
	/**
	 * Builder of the latest EXPAND, kept in a field so a CANCEL on the main thread can stop it
	 * mid-build.
	 */
	private volatile PlaylistBuilder expander = null;
	private static Playlist currentPlaylist = null;
	
	public Audio77281_PlaylistManager()
	{
		super("Audio77281_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return(currentPlaylist);
	}
	
	private Playlist loadPlaylist(String filename,long maxAgeMillis)
	{
		Playlist playlist = null;
		
		this.store = new PlaylistStore();
		
		if ( this.store != null )
		{
			try
			{
				// Taken before the header read, so time spent reading does not add to the measured
				// age.
				long currTimeMillis = System.currentTimeMillis();

				store.readHeader(this,filename);
				
				if ( !(store.isCancelled() || store.hasFailed()) )
				{
					long age = currTimeMillis - store.timestamp;
					
					// Example: a header stamped 30 minutes ago against the default one-day limit
					// gives age 1,800,000 ≤ 86,400,000, so the playlist is read; a negative age
					// from a future stamp counts as STALE.
					if ( (maxAgeMillis <= 0) || ((0 <= age) && (age <= maxAgeMillis)) )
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
			catch(FileNotFoundException e)
			{
				// Caught ahead of its parent IOException so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return(playlist);
	}
	
	static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sp = ctx.getSharedPreferences("com.talritor.com.Audio77281.PlaylistManager",Context.MODE_PRIVATE);
		
		if (sp != null)
		{
			if ( sp.contains("STATUS") )
			{
				status = PlaylistStatus.valueOf(sp.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return(status);
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist,String filename)
	{
		// Both a usable playlist and a non-empty filename are needed; otherwise ERROR_SAVING is
		// broadcast with no write attempted.
		if ( (playlist != null) && (filename != null) && !"".equals(filename) )
		{
			setStatus(PlaylistStatus.SAVING);
			
			this.store = new PlaylistStore(playlist);
			
			if ( this.store == null )
			{
				return;
			}
			else
			{
				try
				{
					// SAVED and the PLAYLIST_SAVED broadcast happen only if write returns
					// normally; an IOException leads to ERROR_SAVING instead.
					store.write(this,filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME",filename);
					this.sendBroadcast(intent);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename,null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		// Same preferences file and key that getStatus reads, so the two must change together.
		SharedPreferences sp = getSharedPreferences("com.talritor.com.Audio77281.PlaylistManager",Context.MODE_PRIVATE);
		
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null)
			{
				editor.putString("STATUS",status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status name as it stands, so callers set the failure status first; filename and
	 * playlistId are added only when non-null.
	 */
	private void broadcastError(String filename,String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.talritor.com.Audio77281.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.talritor.com.PlaylistManager.extra.STATUS",status.name());
		
		if ( filename != null )
		{
			intent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME",filename);
		}
		
		if ( playlistId != null )
		{
			intent.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID",playlistId);
		}
		
		this.sendBroadcast(intent);
	}
	
	//
	// Utility methods for other users of PlaylistManager.
	///
	static boolean isExpanding(ContextWrapper ctx)
	{
		// These checks read the persisted value, so they show the last step recorded, which may
		// belong to a job that has since ended or been stopped.
		return(getStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return( (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING) );
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		return( (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING) );
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		//
		// If a load and/or expand operation is running, cancel it.
		///
		if ( (status != PlaylistStatus.SAVING) && (store != null) )
		{
			if ( store.isPending() || store.isRunning() )
			{
				store.state = TaskState.CANCELLED;
			}
		}

		if ( (expander != null) && (expander.isPending() || expander.isRunning()) )
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			if ( "com.talritor.com.Audio77281.PlaylistManager.action.LOAD".equals(action) )							// .LOAD action
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.talritor.com.PlaylistManager.extra.MAX_AGE_MILLISECS",DateUtils.DAY_IN_MILLIS);
				
				if ( (filename != null) && !"".equals(filename) )
				{
					Playlist playlist = loadPlaylist(filename,maxAgeMillis);
					
					// The store's flag is checked too, because a CANCEL can land while loadPlaylist is
					// running.
					if ( cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()) )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					}
					else if ( playlist != null )
					{
						if ( playlist != null )
						{
							Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so a receiver reading getCurrentPlaylist
							// sees the loaded playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME",filename);
							this.sendBroadcast(loadedIntent);
						}
					}
					else
					{
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.talritor.com.PlaylistManager.extra.STATUS",status.name());
						notLoadedIntent.putExtra("com.talritor.com.PlaylistManager.extra.FILENAME",filename);
						this.sendBroadcast(notLoadedIntent);
					}
				}
				else
				{
					// A null or empty filename fails at once; the store is not touched.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if ( "com.talritor.com.Audio77281.PlaylistManager.action.EXPAND".equals(action) )					// .EXPAND action
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// With no current playlist there is nothing to extend, so ERROR_EXPANDING is
				// broadcast with no playlist id.
				playlist = currentPlaylist;
				
				if ( playlist != null )
				{
					final String playlistId = playlist.getId();
					
					// Zero means no extra was given; getStringArray then throws because no such
					// resource exists, and the expansion ends in ERROR_EXPANDING.
					final int filesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.FILES_RES_ID",0) ;
					final int titlesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TITLES_RES_ID",0);
					final int descriptionsResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
					final int trackTypesResId = intent.getIntExtra("com.talritor.com.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
					final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");
					// A missing or empty filename turns the save off.
					final boolean saveAfterExpanding = (filename != null && !"".equals(filename)) && intent.getBooleanExtra("com.talritor.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING",false);

					// Checked before any building, so an EXPAND queued after a CANCEL stops here
					// and skips the save too.
					if ( cancelled )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.getId());
						playlist = null;
						return;
					}
					else if ( playlist != null )
					{
						final Resources res = this.getResources();
						
						if ( res != null )
						{
							// A new builder for each EXPAND, replacing the previous one in the
							// field.
							expander = new PlaylistBuilder(playlist.getId(),playlist.getAudioFolder());
							
							if ( expander != null )
							{
								try
								{
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
								
									// Old tracks, title, description and track types go in first,
									// then the resource arrays, so new tracks follow the existing
									// ones.
									playlist = expander.addTracks(playlist.getTracks()).setTitle(playlist.getTitle()).setDescription(playlist.getDescription()).setTrackTypes(
											playlist.getTrackTypes()).addTracksFromArrays(files,titles,descriptions,trackTypes).build();
								}
								catch (Resources.NotFoundException e)
								{
									// The caught exception leaves playlist as the original current
									// playlist, so a missing array still ends in EXPANDED with
									// nothing added.
									e.printStackTrace();
								}
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}

					// A cancelled build is reported and its result discarded; currentPlaylist
					// keeps its earlier value.
					if ( (expander != null) && expander.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					else if ( playlist != null )
					{
						setStatus(PlaylistStatus.EXPANDED);

						if ( playlist != null )
						{
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.talritor.com.Audio77281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.talritor.com.PlaylistManager.extra.PLAYLIST_ID",playlist.getId());
							this.sendBroadcast(expandedIntent);
						}

						if ( saveAfterExpanding )
						{
							// Runs after the EXPANDED broadcast, moving status on to SAVING and
							// then SAVED or ERROR_SAVING.
							savePlaylist(playlist,filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			else if ( "com.talritor.com.Audio77281.PlaylistManager.action.SAVE".equals(action) )					// .SAVE action
			{
				// savePlaylist sets SAVING again on valid input; with no current playlist or
				// filename it ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.talritor.com.PlaylistManager.extra.FILENAME");

				savePlaylist(currentPlaylist,filename);
			}
			else if ( "com.talritor.com.Audio77281.PlaylistManager.action.CANCEL".equals(action) )				// .CANCEL action
			{
				//
				// Cancellation is done in onStartCommand().
				///
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		if ( intent != null )
		{
			final String action = intent.getAction();
			
			// Handled here on the main thread rather than in onHandleIntent, which would see this
			// intent only after the job it means to stop has finished.
			if ( "com.talritor.com.Audio77281.PlaylistManager.action.CANCEL".equals(action) )				// .CANCEL action
			{
				//
				// Cancel all current and pending load, expand, and/or save operations,
				// and all subsequently enqueued requests
				///
				cancelled = true;
				
				if ( status != PlaylistStatus.SAVING && store != null )
				{
					store.state = TaskState.CANCELLED;
				}
				
				if ( expander != null )
				{
					expander.cancel();
				}
				
				// stopSelf asks the service to stop; onDestroy then cancels any store or builder
				// still pending or running.
				stopSelf();
			}
		}
		
		return(super.onStartCommand(intent,flags,startId));
	}
}
