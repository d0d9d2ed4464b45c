/*
 * Runs playlist jobs one at a time on the IntentService worker thread: a load intent reads a
 * stored playlist and checks its age, an expand intent appends tracks from string-array resources
 * to the in-memory playlist and may then save it, and a save intent writes that playlist to a
 * file. Every step records its outcome through setStatus, which keeps it in a field and in
 * SharedPreferences so the static getStatus helpers can poll it from any context. Outcomes reach
 * other components only as broadcasts, while the playlist itself lives in the static
 * currentPlaylist. Cancel intents act in onStartCommand, on the main thread.
 */
package com.ixvelin.aghanimachhor5;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio66954_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by a cancel intent and read on the worker thread, hence volatile;
	 * nothing resets it, so every later load or expand job of this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistFileStore fileStore;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared with static callers through getCurrentPlaylist and setCurrentPlaylist; while it is
	 * null, expand ends as ERROR_EXPANDING and save as ERROR_SAVING.
	 */
	private static Playlist currentPlaylist;

	public Audio66954_PlaylistManager() {
		super("Audio66954_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the file loads and is young enough; otherwise returns null with
	 * the reason left in status, or with LOADING unchanged when the store reports cancelled
	 * without failing, which the caller turns into CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		fileStore = new PlaylistFileStore();
		if (fileStore != null) {
			try {
				long currentTimeMillis = System.currentTimeMillis();
				fileStore.load(Audio66954_PlaylistManager.this, filename);
				if (!fileStore.isCancelled() && !fileStore.isFailed()) {
					long fileAgeMillis = currentTimeMillis - fileStore.timestamp;
					// A maxAgeMillis of zero or less switches the age check off, and a negative
					// age (timestamp ahead of the clock) counts as stale. Example: maxAgeMillis
					// 1000, clock 5000, timestamp 3500 gives age 1500 > 1000, so STALE and null.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = fileStore.getPlaylist(Audio66954_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (fileStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Maps the stored enum name back to a status; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * On success sets SAVED and broadcasts the filename; a null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileStore = new PlaylistFileStore(playlist);
			if (fileStore == null) {
				return;
			}
			try {
				fileStore.save(Audio66954_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(Audio66954_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(Audio66954_PlaylistManager.EXTRA_FILENAME, filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first so a following broadcastError reports it; commit writes
	 * synchronously, so pollers see the new value before any broadcast sent after this call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Copies the current status into EXTRA_STATUS, so callers must set the error status first;
	 * filename and playlistId are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio66954_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio66954_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio66954_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio66954_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, so they reflect the last recorded step even after
	 * the job has finished.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * When the service is torn down, a pending or running store is flagged cancelled unless status
	 * is SAVING, so an interrupted save is not marked cancelled; a pending or running expander is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = TaskState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Sets LOADING, EXPANDING or SAVING before any work, so pollers see the job as started; each
	 * branch ends with exactly one outcome broadcast, or two when expand also saves.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Audio66954_PlaylistManager.EXTRA_FILENAME);
				// With no extra, the limit is 86400000 ms, so a file 90000000 ms old is reported
				// STALE.
				long maxAgeMillis = intent.getLongExtra(Audio66954_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of the cancel flag, the store's state, or an expander still held from an
					// earlier expand job marks the load cancelled, and a playlist that did load is
					// then dropped.
					if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(Audio66954_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcastIntent.putExtra(Audio66954_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio66954_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(Audio66954_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(Audio66954_PlaylistManager.EXTRA_FILENAME, filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy shadows the static field, so the null check and the expander use
				// one playlist even if setCurrentPlaylist runs meanwhile.
				final Playlist currentPlaylist = Audio66954_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.getId();
					// Each id must name a string-array resource; an absent extra yields 0, which
					// is passed to getStringArray unchanged.
					final int filesResId = intent.getIntExtra(Audio66954_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Audio66954_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Audio66954_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Audio66954_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(Audio66954_PlaylistManager.EXTRA_FILENAME);
					// A null filename passes the empty test, so save-after-expand without a
					// filename still calls savePlaylist, which reports ERROR_SAVING.
					boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.getId());
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(currentPlaylist.getId(), currentPlaylist.getTitle());
							if (expander != null) {
								String[] filePaths = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = expander
										.setDescription(currentPlaylist.getDescription())
										.setTracks(currentPlaylist.getTracks())
										.setTimestamp(currentPlaylist.getTimestamp())
										.setTags(currentPlaylist.getTags())
										.addTracks(filePaths, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A cancel that arrives while build runs is caught here, so the expanded
					// result is discarded and the static playlist stays as it was.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio66954_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio66954_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(Audio66954_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.getId());
							sendBroadcast(broadcastIntent);
						}
						// Saving follows the EXPANDED broadcast, so status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = Audio66954_PlaylistManager.currentPlaylist;
				String filename = intent.getStringExtra(Audio66954_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the job the worker is
	 * running instead of waiting in the queue behind it; the cancel intent is still queued and
	 * onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) {
					fileStore.state = TaskState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String PREFS_NAME = "com.ixvelin.aghanimachhor5.Audio66954.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.ixvelin.aghanimachhor5.Audio66954.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixvelin.aghanimachhor5.Audio66954.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixvelin.aghanimachhor5.Audio66954.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixvelin.aghanimachhor5.Audio66954.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixvelin.aghanimachhor5.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * All broadcasts carry CATEGORY_DEFAULT; receivers tell outcomes apart by action and read
	 * EXTRA_FILENAME, EXTRA_PLAYLIST_ID or EXTRA_STATUS as each sender adds them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.ixvelin.aghanimachhor5.Audio66954.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.ixvelin.aghanimachhor5.Audio66954.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.ixvelin.aghanimachhor5.Audio66954.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.ixvelin.aghanimachhor5.Audio66954.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.ixvelin.aghanimachhor5.Audio66954.PlaylistManager.broadcast.ERROR";
}
