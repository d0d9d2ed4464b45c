package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService handles each queued Intent in turn on one worker thread and stops itself once
 * the queue is empty. The status is persisted so that the static helpers can read it from any
 * context, even when no instance is running.
 */
public class Audio66847_PlaylistManager extends IntentService {

	// Define constants for accessing SharedPreferences
	private static final String PREFERENCE_FILE = "com.ixvelin.aghanimachhor5.Audio66847.PlaylistManager";
	/**
	 * Holds an enum name. readStatus converts it back with valueOf, so only PlaylistStatus
	 * constant names may be stored under this key. The preference file name includes this
	 * manager's own segment, so each manager keeps a separate status.
	 */
	private static final String PREF_TAG_STATUS = "STATUS";

	// Actions handled by this service
	private static final String ACTION_LOAD_PLAYLIST = "com.ixvelin.aghanimachhor5.Audio66847.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.ixvelin.aghanimachhor5.Audio66847.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.ixvelin.aghanimachhor5.Audio66847.PlaylistManager.action.SAVE";
	/**
	 * Cancel is acted on in onStartCommand on the main thread. In onHandleIntent it would wait
	 * until the running task had finished.
	 */
	private static final String ACTION_CANCEL_PROCESSING = "com.ixvelin.aghanimachhor5.Audio66847.PlaylistManager.action.CANCEL";

	// Broadcasts sent by this service
	private static final String ACTION_PLAYLIST_LOADED_BROADCAST = "com.ixvelin.aghanimachhor5.Audio66847.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.ixvelin.aghanimachhor5.Audio66847.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.ixvelin.aghanimachhor5.Audio66847.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED_BROADCAST = "com.ixvelin.aghanimachhor5.Audio66847.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR_BROADCAST = "com.ixvelin.aghanimachhor5.Audio66847.PlaylistManager.broadcast.ERROR";

	// Intent extras
	private static final String EXTRA_FILENAME = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME";
	/**
	 * Unlike the action and preference names, these extra keys have no per-manager segment.
	 */
	private static final String EXTRA_STATUS = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Default maximum age of a loaded playlist: one day
	private static final long PLAYLIST_FOR_ONE_DAY = 86400000L;
	
	// The PlaylistManager's current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Reads and writes playlist files
	private volatile PlaylistFileStore fileStore;
	
	// Expands the current playlist
	private volatile PlaylistExpander expander;
	
	// Flag to indicate whether a cancel action is received
	private volatile boolean cancelled = false;
	
	// Provide static access to the currently managed playlist
	private static Playlist currentPlaylist;

	

	public Audio66847_PlaylistManager() {
		super("Audio66847_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives each service instance and lasts for the life of the
	 * process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	/*
	 * Load a playlist into memory from a file using PlaylistFileStore and set the status accordingly.
	 * Returns null if the file could not be loaded or its data is older than maxAgeMilliSecs.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		// If the store reports an error without throwing, the status is ERROR_LOADING. If it
		// reports cancellation, no status is set here: the caller sets one.
		Playlist playlist = null;
		
		// Load (read) the playlist from the file into memory. This may take some time, so is done on the
		// worker thread.
		fileStore = new PlaylistFileStore();
		
		// Kept in the field rather than a local so that onStartCommand or onDestroy can mark it
		// cancelled while readFile runs.
		if (fileStore != null) {
			// Read the file into memory, and build a Playlist from it then return it
			long now = System.currentTimeMillis();
			try {
				fileStore.readFile(this, fileName);
				// Check that we didn't get cancelled
				if (!fileStore.isCancelled() && !fileStore.hasError()) {
					// The file load succeeded, so check whether the loaded playlist data is still fresh or out of date
					long time = now - fileStore.timestamp;
					// A max age of zero or less turns the check off. Otherwise the age must lie
					// within 0..maxAge. With the 86400000 ms default, data 3600000 ms old is FRESH
					// and data 90000000 ms old is STALE. A timestamp later than now gives a
					// negative age and is also STALE.
					if ((maxAgeMilliSecs <= 0) || ((time >= 0) && (time <= maxAgeMilliSecs))) {
						// The playlist is still valid, so build a playlist from the loaded data and return it
						playlist = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStore.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e1) {
				// FileNotFoundException extends IOException, so this clause must come first.
				// Otherwise a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);        				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);        				
			}
		}

		return playlist;
	}


	/*
	 * Static method to read the current status from SharedPreferences and convert to an enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Retrieve the current status from SharedPreferences
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_TAG_STATUS)) {
			String savedStatus = settings.getString(PREF_TAG_STATUS, PlaylistStatus.UNKNOWN.name());
			// The result is UNKNOWN when the key is absent. valueOf throws
			// IllegalArgumentException if the stored string is not a constant name.
			status = PlaylistStatus.valueOf(savedStatus);
		}

		return status;
	}
	
	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	
	/**
	 * A null playlist, or a null or empty file name, skips the write and ends in ERROR_SAVING plus
	 * an error broadcast. The file name in that broadcast may be null.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean saveFailed = false;
		
		// Check we have a playlist to operate on
		if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
			saveFailed = true;
		} else {

			// Save the playlist into a file. This may take some time, so is done on the worker thread.
			this.setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFileStore(playlist);					// Create a PlaylistFileStore to write an in-memory playlist to file
			if (fileStore == null) {
				return;
			} else {
				try {
					// Attempt to write the playlist from memory into a file
					fileStore.writeFile(this, fileName);
					this.setStatus(PlaylistStatus.SAVED);
					// Broadcast our successful playlist save
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);

					intent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					saveFailed = true;
				}
			}
		}

		// Only an IOException becomes ERROR_SAVING. Other exceptions leave the status at SAVING
		// and propagate.
		if (saveFailed) {
			// Report an error
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);						
		}
	}


	/*
	 * Helper method to set and save the current status into SharedPreferences.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Save the current state into SharedPreferences
		SharedPreferences settings = getSharedPreferences(PREFERENCE_FILE, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_TAG_STATUS, status.name());
				// commit() writes synchronously, so other components calling readStatus see the
				// value once this returns.
				editor.commit();
			}
		}
		
	}
	

	/*
	 * Helper method to broadcast an error to the UI.
	 */
	private void broadcastError(String fileName, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the field status, so setStatus must be called before broadcastError.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		sendBroadcast(intent);
	}


	/**
	 * Static helper method to return whether the PlaylistManager is expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted value, which stays as last written after the service stops.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static helper method to return whether the PlaylistManager is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Static helper method to return whether the PlaylistManager is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	
	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A write in progress is left to finish. A pending or running read is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((fileStore != null) && (fileStore.isPending() || fileStore.isRunning())) {
				fileStore.state = TaskState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) { 
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Load the playlist at the specified file name into memory
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_FOR_ONE_DAY);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// Any cancellation wins, and the loaded playlist is dropped. The cancelled
					// flag is never reset, so once it is set every later load in this instance
					// reports CANCELLED_LOADING.
					if (cancelled || ((fileStore != null) && fileStore.isCancelled()) || (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);						
					} else if (playlist != null) {
						// We successfully loaded a playlist file
						if (playlist != null) {
							// Broadcast our loaded playlist
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Load successful, so keep the newly loaded playlist and broadcast the success
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(loadedIntent);
						}
					} else {
						// We failed to load the playlist file, so report the status
						Intent notFoundIntent = new Intent();
						// The status here is NOT_FOUND, STALE or ERROR_LOADING.
						notFoundIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
						notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Broadcast the status and the file that was not loaded
						notFoundIntent.putExtra(EXTRA_STATUS, status.name());
						notFoundIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(notFoundIntent);
					}
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expand the playlist in memory with the tracks listed in the given resource arrays
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				Playlist newPlaylist = null;
				// Read once into a local so that a setCurrentPlaylist call from another thread
				// cannot change the source during expansion.
				Playlist ownedPlaylist = currentPlaylist;
				if (ownedPlaylist == null) {
					// Cannot do a playlist expansion if there is no playlist currently loaded 
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					// Not using ownedPlaylist below so can exit early
					return;
				}

				// Extract the parameters we'll need to create the expander and expand a playlist from the intent bundle
				final String ownedPlaylistId = ownedPlaylist.getId();
				// A missing extra gives 0, which is not a valid resource id, so getStringArray
				// below throws Resources.NotFoundException.
				final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test. The save can still be requested and then
				// fails in savePlaylist with ERROR_SAVING.
				if (!("".equals(fileName))) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				// Check that the expansion hasn't been cancelled
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, ownedPlaylist.getId());
					return;
				} else if (ownedPlaylist != null) {
					// Retrieve the resources from which the filenames and metadata will be extracted
					Resources res = getResources();
					if (res != null) {
						// Kept in the field so that a cancel from onStartCommand can reach it
						// during the build.
						expander = new PlaylistExpander(ownedPlaylist.getId(), ownedPlaylist.getName());
						if (expander != null) {
							String[] urls = res.getStringArray(filesArrayResId);
							String[] titles = res.getStringArray(titlesArrayResId);
							String[] descriptions = res.getStringArray(descriptionsArrayResId);
							String[] trackTypes = res.getStringArray(trackTypesArrayResId);

							// Perform the expansion by adding the required items into a playlist object
							newPlaylist = expander.withDescription(ownedPlaylist.getDescription())
									.withCreated(ownedPlaylist.getCreated())
									.withImage(ownedPlaylist.getImage())
									.withTracks(ownedPlaylist.getTracks())
									.addTracks(urls, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// Check whether the expansion was cancelled or succeeded
				if ((expander != null) && expander.isCancelled()) {
					// Cancellation is checked before newPlaylist, so a playlist built after a
					// cancel is discarded and currentPlaylist is kept.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, ownedPlaylistId);					
				} else if (newPlaylist != null) {
					// We successfully expanded the current playlist
					setStatus(PlaylistStatus.EXPANDED);
					if (newPlaylist != null) {
						// Broadcast our successful playlist expansion
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Keep the newly expanded playlist and broadcast the success
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.getId());
						sendBroadcast(expandedIntent);
					}

					// Check whether we need to save the newly expanded playlist immediately
					if (saveAfterExpanding) {
						// Saving replaces EXPANDED with SAVING, then SAVED or ERROR_SAVING. The
						// expanded broadcast has already been sent.
						savePlaylist(newPlaylist, fileName);
					}

				} else {
					// We failed to expand the current playlist, so report the error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, ownedPlaylistId);
				}

			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				// Save the playlist currently held in memory to the specified file name
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist or no file name, this ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL_PROCESSING.equals(action)) {
				// Do nothing, as the cancellation is handled by the onStartCommand method
			}
		}
	}


	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Set a cancel flag according to whether this is a cancellation Intent
		if (intent != null && ACTION_CANCEL_PROCESSING.equals(intent.getAction())) {
			// This runs on the main thread before the intent is queued, so the flag and the cancel
			// calls reach work already running on the worker thread.
			cancelled = true;
			if (fileStore != null) {
				fileStore.state = TaskState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf() without a start id stops the service at once. IntentService then quits
			// its worker looper, so intents still queued are not handled.
			stopSelf();
		} 

		// The cancel intent is still queued. If it reaches onHandleIntent, it does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}


}
