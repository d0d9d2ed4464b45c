package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**This class takes care of anything that has to do with an Audio66860 playlist.
 * Requests to load, expand or save playlists are handled in the background,
 * and their results are reported through broadcasts.
 */

public class Audio66860_PlaylistManager extends IntentService
{
	/**
	 * Set on the main thread by onStartCommand and read on the IntentService worker thread, hence
	 * volatile. Nothing in this class resets it, so once set it stays set for every later intent
	 * this instance handles.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistExpander expander;

	/**
	 * Static, so it outlives each service instance and is shared across the process. LOAD and
	 * EXPAND replace it only on success, and SAVE and EXPAND read it.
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
	 * Mirrored into shared preferences by setStatus. broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast send this field, so it must be set before broadcasting.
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
				// Taken before the load, so the age counts from when loading began and does not
				// include the time spent reading the file.
				long now = System.currentTimeMillis();

				this.playlistStore.load(this, playlistFilePathname);
				// A failure sets ERROR_LOADING. On cancel no status is set here, for the caller
				// to set. Either way null is returned.
				if (!(this.playlistStore.isCancelled()
						|| this.playlistStore.hasFailed()))
				{
					long playlistAgeInMillisecs =
							now - this.playlistStore.timestamp;
					// With the default max age of 86400000 ms (24 hours), a playlist saved 25
					// hours ago has an age of 90000000 ms and is STALE. A negative age, from a
					// save time later than now, is also STALE unless the max age is 0 or less.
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
				// FileNotFoundException is a subclass of IOException, so this handler must stay
				// before the general one for NOT_FOUND to be reported.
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

		// Same preferences file and key as setStatus, so the status can be read without a running
		// service.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null)
				&& prefs.contains("STATUS"))
		{
			String statusFromPrefs =
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
			// constant, so renaming a constant makes older stored values unreadable.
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
		Audio66860_PlaylistManager.currentPlaylist =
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

			// Replaces the store from any earlier load, so onDestroy and CANCEL reach only the
			// store of the latest operation.
			this.playlistStore = new PlaylistFileStore(playlistToSave);
			if (this.playlistStore != null)
			{
				try
				{
					this.playlistStore.save(this, playlistFilePathname);
					this.setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction("com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME",
							playlistFilePathname);
					sendBroadcast(broadcast);
					// Returning here limits the error path below to invalid arguments and
					// IOException.
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		// Reached for a null playlist, a null or empty path, or a failed save. A null path is
		// passed on, and the FILENAME extra is then omitted.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(playlistFilePathname, null);
	}

	// The status is also kept in shared preferences so that it can be read by readStatus().
	private void setStatus(PlaylistStatus s)
	{
		// The field is set first so a broadcast right after this call carries the new status.
		this.status = s;

		SharedPreferences prefs = this.getSharedPreferences(
				"com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("STATUS", s.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as this
				// returns.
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
		broadcast.setAction("com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever setStatus stored last, so callers set the specific error status before
		// calling.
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
	 * the expansion might have been started by a previous instance of {@code Audio66860_PlaylistManager}.
	 * 
	 * @param context context within which this method is called.
	 * @return true if a playlist expansion is under way; false otherwise.
	 */

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted value, which stays EXPANDING until a later setStatus overwrites it.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}


	/** Says whether playlist load or expansion is under way (by reading shared preferences, even though
	 * the load or expansion might have been started by a previous instance of {@code Audio66860_PlaylistManager}.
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
	 * the save or expansion might have been started by a previous instance of {@code Audio66860_PlaylistManager}.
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


	public Audio66860_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio66860_PlaylistManager.class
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
		// A store used for saving is not marked cancelled. Load stores that are pending or running
		// are.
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
			if ("com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager.action.LOAD".equals(action))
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
					// && binds tighter than ||, so this reads as: cancel requested, or the store
					// was cancelled, or an expander from an earlier EXPAND was cancelled.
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
							broadcast.setAction("com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sendBroadcast so receivers of PLAYLIST_LOADED can read it
							// through getCurrentPlaylist.
							Audio66860_PlaylistManager.currentPlaylist =
								loadedPlaylist;

							broadcast.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME",
									playlistFilePathname);
							this.sendBroadcast(broadcast);
						}
					}
					else
					{
						Intent broadcast = new Intent();
						broadcast.setAction("com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Gives the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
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
			else if ("com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager.action.EXPAND".equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlistToExpand = Audio66860_PlaylistManager.currentPlaylist;
				if (playlistToExpand != null)
				{
					// Captured before expansion so error broadcasts name the playlist the request
					// started from.
					String playlistIDBeforeExpansion = playlistToExpand.getId();

					// These IDs default to 0. Resources.getStringArray throws
					// Resources.NotFoundException for an ID with no array, so each one must be
					// supplied.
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
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
							(!("".equals(filePathnameForSavedExpandedPlaylist))
									&& intent.getBooleanExtra(
											"com.ixvelin.aghanimachhor5.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false));
					Playlist expandedPlaylist = null;
					// A CANCEL can arrive while this intent waits in the queue. Checking here
					// skips the expansion entirely.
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
					// The expander may be left over from an earlier EXPAND, and its cancelled
					// state also yields CANCELLED_EXPANDING.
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
									"com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as for LOAD, so receivers see the
							// expanded playlist.
							Audio66860_PlaylistManager.currentPlaylist =
									expandedPlaylist;

							broadcast.putExtra("com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.getId());
							this.sendBroadcast(broadcast);
						}

						// Runs after PLAYLIST_EXPANDED is sent, so receivers get that first and
						// then PLAYLIST_SAVED or ERROR. The status moves on from EXPANDED.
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
			else if ("com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager.action.SAVE".equals(action))
			{
				this.setStatus(PlaylistStatus.SAVING);

				String playlistFilePathname = 
						intent.getStringExtra(
								"com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME");

				// Saves the static current playlist. If none is set, savePlaylist reports
				// ERROR_SAVING.
				this.savePlaylist(Audio66860_PlaylistManager.currentPlaylist,
						playlistFilePathname);
			}
			else if ("com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while earlier intents are still being handled.
		if ((intent != null)
				&& "com.ixvelin.aghanimachhor5.Audio66860.PlaylistManager.action.CANCEL".equals(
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
		
		// The CANCEL intent is still queued here, and onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
