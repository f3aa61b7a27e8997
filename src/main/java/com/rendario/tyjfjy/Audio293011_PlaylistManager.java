/*
 * Runs playlist LOAD, EXPAND and SAVE requests as an IntentService and reports each outcome
 * through broadcasts. The static currentPlaylist is the shared hand-off: a successful LOAD or
 * EXPAND (or setPlaylist) fills it, and EXPAND and SAVE read it, so one of those must come first.
 * Every step records a PlaylistStatus both in a field and in SharedPreferences, so the static
 * query methods can report progress from any context. CANCEL is handled in onStartCommand, which
 * flags the request and cancels the active loader or expander; the worker checks for that after
 * each step.
 */
package com.rendario.tyjfjy;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.rendario.tyjfjy.Playlist.PlaylistExpander;
import com.rendario.tyjfjy.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio293011_PlaylistManager extends IntentService
{
	/**
	 * Static so it survives between intents and service instances; EXPAND and SAVE work on
	 * whatever it holds.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are written by onStartCommand and onDestroy and read by the worker inside
	 * onHandleIntent, hence volatile.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts copy its name
	 * into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns UNKNOWN when nothing is stored yet; the stored text is parsed with valueOf, which
	 * works because setStatus always writes status.name().
	 */
	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = cw.getSharedPreferences("com.rendario.tyjfjy.Audio293011.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return result;
	}
	
	/**
	 * EXPANDING counts here and also in isSaving, so both report true during an expansion.
	 */
	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper cw)
	{
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Updates the field, then commits synchronously so a static reader elsewhere sees the new
	 * state as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences("com.rendario.tyjfjy.Audio293011.PlaylistManager", 0);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns the read playlist only when the file opened and its age is within maxAge; otherwise
	 * returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status unchanged if the
	 * loader was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;	
		
		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
		// mid-load.
		loader = new PlaylistLoader();
		if (loader != null)
		{
			try 
			{
				long currentTime = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					/*
					 * 86400000 millisecs = 24 hours
					 */
					long age = currentTime - loader.timestamp;
					// Example: maxAge 86400000 with a timestamp one hour old gives age 3600000, so
					// the file is read and marked FRESH; a timestamp in the future gives a
					// negative age and STALE; maxAge 0 or less skips the check.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge))
					{
						result = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} 
			catch (FileNotFoundException fnf) 
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			/*
			 * Save to disk... 
			 */
			loader = new PlaylistLoader(playlist);
			if (loader != null)
			{
				try 
				{
					loader.write(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
		        	sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Reads the status field for the STATUS extra, so callers set the error status first; filename
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", playlistId);	
		
	 	sendBroadcast(intent);
	}

	public Audio293011_PlaylistManager()
	{
		super("Audio293011_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy() 
	{
		// While SAVING the loader is left alone so a write in progress can finish; the expander is
		// cancelled in any state.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();         
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Runs on the IntentService worker thread, one queued intent at a time, so LOAD, EXPAND
		// and SAVE never overlap.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.rendario.tyjfjy.Audio293011.PlaylistManager.action.LOAD".equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				
				String filename  = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; a value of 0 or less disables the
				// age check in loadPlaylist.
				long maxAgeMillisecs = intent.getLongExtra("com.rendario.tyjfjy.PlaylistManager.extra.MAX_AGE_MILLISECS",	86400000);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{	
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Checked after loading because a CANCEL may have arrived during the read;
					// cancellation takes precedence over any loaded result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist == null)
						{
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status set by loadPlaylist, such as STALE or NOT_FOUND,
							// so receivers can tell why nothing loaded.
							notLoadedIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
				        	sendBroadcast(notLoadedIntent);
						}
						else
						{
							if (playlist != null)
							{
								Intent loadedIntent  = new Intent();
								loadedIntent.setAction("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME", filename);
					        	sendBroadcast(loadedIntent);
							}
						}
					}
				}
			}
			else if ("com.rendario.tyjfjy.Audio293011.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					// Captured before expansion so error broadcasts name the original playlist
					// even after the local variable is replaced or nulled.
					String currentPlaylistId = playlist.id;
					
					// Each id defaults to 0 when missing, so callers must pass all four
					// string-array resource ids for getStringArray to find them.
					int filesResId  = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILES_RES_ID",        0);
					int titlesResId = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TITLES_RES_ID",       0);
					int descResId   = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId  = intent.getIntExtra("com.rendario.tyjfjy.PlaylistManager.extra.TRACK_TYPES_RES_ID",  0);
					
					String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
					
					boolean saveAfterExpanding = false;
					
					// Saving after expansion happens only when this extra is true; savePlaylist
					// then rejects a null filename with ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra("com.rendario.tyjfjy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Resources r = getResources();
							if (r != null)
							{
								expander = new PlaylistExpander(playlist.id, playlist.title);
								if (expander != null)
								{
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descResId);
									String[] types = r.getStringArray(typesResId);
																			
									expander.description = playlist.description;
									expander.category = playlist.category;
									expander.author = playlist.author;
									expander.image = playlist.image;							
									
									playlist = expander.expand(files, titles, descriptions, types).build();
								}
								else playlist = null;
							}
							else playlist = null;
						} 
						else playlist = null;
					}
					
					// A cancel during expansion discards the result and leaves currentPlaylist
					// unchanged.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							if (playlist != null)
							{
								Intent expandedIntent = new Intent();
								expandedIntent.setAction("com.rendario.tyjfjy.Audio293011.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								expandedIntent.putExtra("com.rendario.tyjfjy.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					        	sendBroadcast(expandedIntent);
							}
							
							// Saves the just-expanded playlist, so the status moves from EXPANDED
							// through SAVING to SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(playlist, filename);        		
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, currentPlaylistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.rendario.tyjfjy.Audio293011.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.rendario.tyjfjy.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.rendario.tyjfjy.Audio293011.PlaylistManager.action.CANCEL".equals(action))
			{	
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Handled here, before the intent is queued, because the worker may be busy with a long
		// load or expansion; the intent is still passed on afterwards.
		if (intent != null && "com.rendario.tyjfjy.Audio293011.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			
			if (expander != null)
				expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
