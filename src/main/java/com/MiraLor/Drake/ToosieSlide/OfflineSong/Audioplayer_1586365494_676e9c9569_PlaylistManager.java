/*
 * Runs playlist jobs one at a time as an IntentService: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. Each job records its
 * progress through setStatus. setStatus keeps the status in a field and in shared preferences, so
 * the static getStatus and is… helpers can read it from any ContextWrapper. The static
 * currentPlaylist is shared with callers and with the expand and save jobs. Results go out as
 * local broadcasts. A CANCEL intent is acted on in onStartCommand on the main thread, while the
 * other jobs run on the worker thread.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service manages playlists.
 */
public class Audioplayer_1586365494_676e9c9569_PlaylistManager extends IntentService {

	// Intent actions handled by this service
	private final static String ACTION_LOAD = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586365494_676e9c9569.PlaylistManager.action.LOAD";
	private final static String ACTION_EXPAND = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586365494_676e9c9569.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586365494_676e9c9569.PlaylistManager.action.SAVE";
	private final static String ACTION_CANCEL = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586365494_676e9c9569.PlaylistManager.action.CANCEL";

	// Broadcast intent actions
	private final static String PLAYLIST_SAVED_INTENT = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586365494_676e9c9569.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String PLAYLIST_LOADED_INTENT = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586365494_676e9c9569.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String PLAYLIST_EXPANDED_INTENT = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586365494_676e9c9569.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String PLAYLIST_NOT_LOADED_INTENT = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586365494_676e9c9569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_MANAGER_ERROR_INTENT = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586365494_676e9c9569.PlaylistManager.broadcast.ERROR";

	// Intent extra keys
	private final static String EXTRA_FILENAME = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_STATUS = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.STATUS";
	private final static String EXTRA_PLAYLIST_ID = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILES_RES_ID = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Shared preferences holding the status
	private final static String PREFS_NAME = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586365494_676e9c9569.PlaylistManager";
	private final static String STATUS = "STATUS";

	/**
	 * Every action and broadcast string above begins with this prefix, but the extra keys do not,
	 * so receivers can match actions by prefix through getActionPrefix.
	 */
	private final static String ACTION_PREFIX = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586365494_676e9c9569.PlaylistManager.";

	// One day
	private final static long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance and is seen by every caller of getCurrentPlaylist
	 * and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager = null;
	/**
	 * Volatile so that onStartCommand and onDestroy on the main thread see the loader or expander
	 * the worker thread is using, and can cancel it.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set only by a CANCEL intent in onStartCommand, and checked by the load and expand jobs.
	 */
	private volatile boolean cancelled = false;

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audioplayer_1586365494_676e9c9569_PlaylistManager() {
		super("Audioplayer_1586365494_676e9c9569_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1586365494_676e9c9569_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check:
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the loader is cancelled
	 * or fails. When cancelled, the status stays LOADING, as set by the caller. Example:
	 * timestamp 1000, now 90000000, max age 86400000 gives an age of 89999000, which is more than
	 * one day, so STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		long currentTime;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the file is opened, so the time spent opening does not
				// add to the computed age.
				currentTime = System.currentTimeMillis();
				loader.open(this, filename);
				if ((!loader.isCancelled()) && (!loader.hasFailed())) {
					long loadedTime = loader.timestamp;
					// A timestamp later than now gives a negative age, which also counts as STALE
					// while a max age is set.
					long playlistAgeMilliseconds = currentTime - loadedTime;
					// Ensure the playlist isn't too old:
					if ((maxAgeMilliseconds > 0)
							&& ((playlistAgeMilliseconds < 0) || (playlistAgeMilliseconds > maxAgeMilliseconds))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist body is read only after the freshness check passes, and
						// AudioService hears of it before onHandleIntent sends the loaded
						// broadcast.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns the current status for the playlist manager for the given context.
	 * 
	 * @param context
	 *            The Context in which the service components were created.
	 * @return Either the current status or PlaylistStatus.UNKNOWN if no
	 *         status has been saved.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statusData = context
				.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// A missing key returns UNKNOWN without calling valueOf. A stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		if ((statusData != null) && (statusData.contains(STATUS))) {
			playlistStatus = PlaylistStatus.valueOf(statusData.getString(
					STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Replaces the playlist that later SAVE and EXPAND intents work on.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1586365494_676e9c9569_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename ends at ERROR_SAVING. Otherwise the status goes
	 * SAVING, then SAVED or ERROR_SAVING, each end followed by a broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field comes first so that broadcastError, which reads the field, reports this value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(PLAYLIST_SAVED_INTENT);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void saveStatus(String key, PlaylistStatus newStatus) {
		SharedPreferences statusData = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (statusData != null) {
			SharedPreferences.Editor editor = statusData.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes before returning, so a getStatus call made right after sees the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(PLAYLIST_MANAGER_ERROR_INTENT);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra comes from the field, so callers call setStatus before this method.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status, so it works without a reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is writing during SAVING is left alone, so the write can finish. An
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			Playlist.PlaylistFile loader = this.loader;
			if ((loader != null)
					&& ((loader.isRunning()) || (loader.isPending()))) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		Playlist.PlaylistExpander expander = this.expander;
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The worker thread takes intents one at a time in arrival order, so a LOAD queued after
		// an EXPAND sees the playlist that EXPAND produced.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Load the playlist
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMilliseconds = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// The status is LOADING only briefly here, then ERROR_LOADING before the error
				// broadcast.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked before the result, so a cancelled run reports
				// CANCELLED_LOADING even if a playlist came back.
				if (cancelled
						|| ((loader != null) && (loader.isCancelled()))
						|| ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(PLAYLIST_LOADED_INTENT);
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The shared playlist is replaced only when a load succeeds; a failed or stale
					// load keeps the previous one.
					currentPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, filename);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_INTENT);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS,
							status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// A local copy of the static field, so a setCurrentPlaylist call from another
				// thread cannot change the playlist in the middle of this job.
				Playlist currentPlaylist = Audioplayer_1586365494_676e9c9569_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					boolean saveAfterSuccessfulExpansion = false;
					// A missing resource id extra becomes 0.
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					if ((!"".equals(filename))
							&& (intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false))) {
						saveAfterSuccessfulExpansion = true;
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the id, title, author, artwork, genre and comment
							// from the current playlist, then adds tracks from the four resource
							// arrays.
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								// getStringArray throws Resources.NotFoundException for an id that
								// names no array resource.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = currentPlaylist.author;
								expander.artwork = currentPlaylist.artwork;
								expander.genre = currentPlaylist.genre;
								expander.comment = currentPlaylist.comment;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before success, so an expander cancelled mid-run
					// reports CANCELLED_EXPANDING even if build returned a playlist.
					if ((expander != null) && (expander.isCancelled())) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// Broadcast an expanded intent
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the shared playlist is replaced and the
						// expanded broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_INTENT);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1586365494_676e9c9569_PlaylistManager.currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterSuccessfulExpansion) {
							// Runs inside the same job, so the status moves EXPANDED, SAVING, then
							// SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There was no current playlist to expand, so the error broadcast has no
					// playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or filename is
				// missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audioplayer_1586365494_676e9c9569_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, not after the queued jobs, so a running
		// load or expansion can be stopped. The CANCEL intent still reaches the queue through the
		// super call, and onHandleIntent ignores it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// Flag the cancellation, stop any running file operation or expansion and stop the service.
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which also checks the loader and expander.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
