package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**This class takes care of anything that has to do with an Audio66890 playlist.
 * Requests to load, expand or save playlists are handled in the background,
 * and their results are reported through broadcasts.
 */

public class Audio66890_PlaylistManager extends IntentService
{
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * This class never clears it, so later intents handled by this instance see it too.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistExpander expander;

	/**
	 * Static and shared across the process, so it survives each service instance. It is replaced
	 * only after a successful LOAD or EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	private volatile PlaylistFileStore playlistStore;

	/**
	 * Returns the current playlist as a Playlist instance.
	 * 
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	

	/**
	 * Kept in shared preferences by setStatus. Broadcasts read this field, so it is set before
	 * each one.
	 */
	private volatile PlaylistStatus status;


	/**Tries to load a playlist saved on a file.
	 * 
	 * @param playlistFilePathname path and name of file where the playlist is stored.
	 * @param maxAgeToLoadMillisecs those playlists older than this max age will not
	 * be reloaded. If set to 0 or less, the playlist is loaded, regardless of when it was
	 * saved.
	 *
	 * @return {@code Playlist} instance if load was successful; {@code null} otherwise
	 */

	private Playlist loadPlaylist(String playlistFilePathname,
			long maxAgeToLoadMillisecs)
	{
		Playlist loadedPlaylist = null;

		this.playlistStore = new PlaylistFileStore();
		if (this.playlistStore != null)
		{
			try
			{
				// Captured before loading so the age does not include the time taken by the load
				// itself.
				long now = System.currentTimeMillis();

				this.playlistStore.load(this, playlistFilePathname);
				// A failed store sets ERROR_LOADING. A cancelled one leaves the status for the
				// caller to set. Either way null is returned.
				if (!(this.playlistStore.isCancelled()
						|| this.playlistStore.hasFailed()))
				{
					long playlistAgeInMillisecs =
							now - this.playlistStore.timestamp;
					// With a max age of 86400000 ms, a save 2 hours ago gives an age of 7200000
					// ms, so it is FRESH and returned. A save time in the future gives a negative
					// age, which is STALE unless the max age is 0 or less.
					if ((maxAgeToLoadMillisecs<= 0l)
							|| ((playlistAgeInMillisecs >= 0l)
								&& (playlistAgeInMillisecs <= maxAgeToLoadMillisecs)))
					{
						loadedPlaylist = this.playlistStore.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						this.setStatus(PlaylistStatus.STALE);
					}
				}
				else if (this.playlistStore.hasFailed())
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Must stay ahead of the IOException handler, since FileNotFoundException is its
				// subclass.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}



	/**Reads shared preferences to determine what this service has been doing lately.
	 * 
	 * @param context {@code ContextWrapper} instance
	 * @return the status
	 */

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;

		// Uses the same preferences name and key that setStatus writes.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null)
				&& prefs.contains("STATUS"))
		{
			String statusFromPrefs =
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
			// constant.
			theStatus = PlaylistStatus.valueOf(statusFromPrefs);
		}

		return theStatus;
	}

	/** Sets the current playlist.
	 * 
	 * @param playlistToSetAsCurrent 
	 */
	static void setCurrentPlaylist(Playlist playlistToSetAsCurrent)
	{
		Audio66890_PlaylistManager.currentPlaylist =
				playlistToSetAsCurrent;
	}

	/**Saves a playlist instance to a file and broadcasts the result.
	 * 
	 * @param playlistToSave 
	 * @param playlistFilePathname
	 */

	private void savePlaylist(Playlist playlistToSave,
			String playlistFilePathname)
	{
		if ((playlistToSave!= null)
				&& (playlistFilePathname!= null)
				&& !"".equals(playlistFilePathname))
		{
			this.setStatus(PlaylistStatus.SAVING);

			// Overwrites the load store, so a later CANCEL or onDestroy acts on this save store.
			this.playlistStore = new PlaylistFileStore(playlistToSave);
			if (this.playlistStore != null)
			{
				try
				{
					this.playlistStore.save(this, playlistFilePathname);
					this.setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME",
							playlistFilePathname);
					sendBroadcast(broadcast);
					// Skips the error path below after a successful save.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Covers a null playlist, a null or empty path, and IOException. The FILENAME extra is
		// left out when the path is null.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(playlistFilePathname, null);
	}

	// The status is also kept in shared preferences so that it can be read by readStatus().
	private void setStatus(PlaylistStatus s)
	{
		this.status = s;

		SharedPreferences prefs = this.getSharedPreferences(
				"com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", s.name());
				// commit() is synchronous, so the status is stored before any broadcast that
				// follows.
				prefsEditor.commit();
			}
		}
	}

	/** Broadcasts an error together with the current status.
	 * 
	 * @param playlistFilename filename of playlist to broadcast data about.
	 * @param playlistID ID of playlist to broadcast data about.
	 */

	private void broadcastError(String playlistFilename,
			String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the last status set, so the caller sets the specific error first.
		broadcast.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS", 
				this.status.name());
		if (playlistFilename!= null)
		{
			broadcast.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME",
					playlistFilename);
		}
		if (playlistID != null)
		{
			broadcast.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID",
					playlistID);
		}
		this.sendBroadcast(broadcast);
	}


	/** Says whether playlist expansion is under way (by reading shared preferences, even though
	 * the expansion might have been started by a previous instance of {@code Audio66890_PlaylistManager}.
	 * 
	 * @param context context within which this method is called.
	 * @return true if a playlist expansion is under way; false otherwise.
	 */

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	/** Says whether playlist load or expansion is under way (by reading shared preferences, even though
	 * the load or expansion might have been started by a previous instance of {@code Audio66890_PlaylistManager}.
	 * 
	 * @param context context within which this method is called.
	 * @return true if a playlist load or expansion is under way; false otherwise.
	 */

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus theStatus = readStatus(context);

		return ((theStatus == PlaylistStatus.LOADING)
				|| (theStatus == PlaylistStatus.EXPANDING));
	}



	/** Says whether playlist saving or expansion is under way (by reading shared preferences, even though
	 * the save or expansion might have been started by a previous instance of {@code Audio66890_PlaylistManager}.
	 * 
	 * @param context context within which this method is called.
	 * @return true if a playlist save or expansion is under way; false otherwise.
	 */

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus theStatus = readStatus(context);

		return ((theStatus == PlaylistStatus.SAVING)
				|| (theStatus == PlaylistStatus.EXPANDING));
	}


	public Audio66890_PlaylistManager()
	{
		// IntentService names its worker thread with this string.
		super(Audio66890_PlaylistManager.class
				.getSimpleName());

		this.status = PlaylistStatus.UNKNOWN;

		this.cancelRequested = false;
		this.playlistStore = null;
		this.expander = null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}	

	@Override
	public void onDestroy()
	{
		// Skipped while saving so a running save is not marked cancelled.
		if ((status != PlaylistStatus.SAVING)
				&& (this.playlistStore != null))
		{
			if (this.playlistStore.isPending()
					|| this.playlistStore.isRunning())
			{
				this.playlistStore.state = TaskState.CANCELLED;						}
		}
		if ((this.expander != null)
				&& (this.expander.isPending()
						|| this.expander.isRunning()))
		{
			this.expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager.action.LOAD".equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);

				String playlistFilePathname =
						intent.getStringExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");
				long maxAgeToLoadMillisecs =
						intent.getLongExtra(
								"com.ixvelin.aghanimachhor5.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if ((playlistFilePathname != null)
						&& !"".equals(playlistFilePathname))
				{			
					Playlist loadedPlaylist = this.loadPlaylist(playlistFilePathname,
							maxAgeToLoadMillisecs);
					// Parsed as: cancel requested, or the store cancelled, or an earlier expander
					// cancelled, because && binds tighter than ||.
					if (this.cancelRequested
							|| (this.playlistStore != null)
							&& this.playlistStore.isCancelled()
							|| (this.expander != null)
							&& this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(playlistFilePathname, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction("com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Assigned before the broadcast so receivers can call
							// getCurrentPlaylist.
							Audio66890_PlaylistManager.currentPlaylist =
								loadedPlaylist;

							broadcast.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME",
									playlistFilePathname);
							this.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS",
								this.status.name());
						broadcast.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME",
								playlistFilePathname);
						this.sendBroadcast(broadcast);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(playlistFilePathname, null);
				}
			}
			else if ("com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = Audio66890_PlaylistManager.currentPlaylist;
				if (playlistToExpand != null)
				{
					// Kept so error broadcasts identify the playlist as it was before expansion.
					String playlistIDBeforeExpansion = playlistToExpand.getId();

					// Default 0 has no string array, and getStringArray would throw
					// Resources.NotFoundException, so every ID must be sent.
					int filesResourceID = intent.getIntExtra(
							"com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILES_RES_ID",
							0);
					int titlesResourceID = intent.getIntExtra(
							"com.ixvelin.aghanimachhor5.PlaylistManager.extra.TITLES_RES_ID",
							0);
					int descriptionsResourceID = intent.getIntExtra(
							"com.ixvelin.aghanimachhor5.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					int trackTypesResourceID = intent.getIntExtra(
							"com.ixvelin.aghanimachhor5.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);
					String filePathnameForSavedExpandedPlaylist = 
							intent.getStringExtra(
									"com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");
					// A null filename passes here, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding =
							(!("".equals(filePathnameForSavedExpandedPlaylist))
									&& intent.getBooleanExtra(
											"com.ixvelin.aghanimachhor5.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));
					Playlist expandedPlaylist = null;
					// Catches a CANCEL that came in while this intent was queued, before any
					// expansion work.
					if (cancelRequested)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistToExpand.getId());
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = this.getResources();
						if (res!= null)
						{
							this.expander = new PlaylistExpander(playlistToExpand.getId(),
									playlistToExpand.getName());
	
							if (this.expander != null)
							{
								String[] essenceFileNames = res.getStringArray(filesResourceID);
								String[] essenceTrackTitles = res.getStringArray(titlesResourceID);
								String[] essenceTrackDescriptions = res.getStringArray(descriptionsResourceID);
								String[] essenceTrackTypeNames = res.getStringArray(trackTypesResourceID);
								expandedPlaylist = this.expander
										.withTracks(playlistToExpand.getTracks())
										.withSettings(playlistToExpand.getSettings())
										.withDescription(playlistToExpand.getDescription())
										.withMetadata(playlistToExpand.getMetadata())
		
										.addTracks(essenceFileNames,
												essenceTrackTitles, essenceTrackDescriptions, essenceTrackTypeNames)
												.build();
							}
						}
					}
					// May test an expander from an earlier EXPAND, whose cancelled state still
					// yields CANCELLED_EXPANDING.
					if ((this.expander != null)
							&& this.expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlistIDBeforeExpansion);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(
									"com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before PLAYLIST_EXPANDED is sent so receivers see the expanded
							// playlist.
							Audio66890_PlaylistManager.currentPlaylist =
									expandedPlaylist;

							broadcast.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.getId());
							this.sendBroadcast(broadcast);
						}

						// Runs after PLAYLIST_EXPANDED, so receivers see expansion first, then the
						// save result.
						if (saveAfterExpanding)
						{
							this.savePlaylist(expandedPlaylist,
									filePathnameForSavedExpandedPlaylist);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlistIDBeforeExpansion);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}
			else if ("com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager.action.SAVE".equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				String playlistFilePathname = 
						intent.getStringExtra(
								"com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");

				// Saves the static current playlist, with ERROR_SAVING if none is set.
				this.savePlaylist(Audio66890_PlaylistManager.currentPlaylist,
						playlistFilePathname);
			}
			else if ("com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before queuing, so CANCEL is seen while earlier intents are
		// still in progress.
		if ((intent != null)
				&& "com.ixvelin.aghanimachhor5.Audio66890.PlaylistManager.action.CANCEL".equals(
						intent.getAction()))
		{
			this.cancelRequested = true;
			
			if (this.playlistStore != null)
			{
				this.playlistStore.state = TaskState.CANCELLED;
			}
			
			if (this.expander != null)
			{
				this.expander.cancel();
			}
			this.stopSelf();
		}
		
		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
