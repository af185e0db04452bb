/*
 * Runs playlist load, expand and save requests one at a time on a background worker. It reports
 * each result as a local broadcast and stores progress as a PlaylistStatus in shared preferences,
 * which the static is... helpers read from any component. The loaded or expanded playlist is kept
 * in a static field that expand and save requests read. A load or setCurrentPlaylist call must
 * therefore come first, or those requests end in ERROR_EXPANDING or ERROR_SAVING. Cancel requests
 * are caught in onStartCommand on the main thread; they flag the running loader or expander, and
 * the worker checks that flag once its step returns.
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

public class Audioplayer_1586406401_9c8b0ef983_PlaylistManager extends IntentService
{
	// ----------------------------------------------------------------------------
	// Static data
	// ----------------------------------------------------------------------------

	private static final String ACTION_PREFIX = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586406401_9c8b0ef983.PlaylistManager";

	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

	/**
	 * EXTRA_FILENAME is read from load, expand and save requests and also written into the loaded,
	 * not-loaded, saved and error broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Static so it outlives the service instance, which IntentService stops once its queue is
	 * empty; written by a successful load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// ----------------------------------------------------------------------------
	// Instance data
	// ----------------------------------------------------------------------------

	private volatile Playlist.PlaylistFile loader;
	/**
	 * These are volatile because onStartCommand and onDestroy touch them on the main thread while
	 * onHandleIntent uses them on the worker thread; loader holds the file object of the latest
	 * load or save.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request; load and expand check it after their work returns.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	// ----------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------

	static Intent createLoadIntent(Context context, String filename)
	{
		// A max age of 0 makes loadPlaylist accept a saved file of any age, so the default age
		// read in onHandleIntent only applies to load intents built without this extra.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586406401_9c8b0ef983_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; the stored value is an enum name,
	 * turned back into a constant with valueOf.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefs = context.getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX + ".";
	}

	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status rather than the status field, so they work from any
	 * component and still report the last state after the service has stopped.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Local broadcasts reach only receivers registered in this process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While a save is running the loader is left alone, so only a pending or running load is
		// marked cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
		{
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on IntentService's single worker thread, one intent at a time, so loads, expands and
	 * saves queued together run in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action))
		{
			// Set before the work starts, so isLoadingOrExpanding reports true while the file is
			// read.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			// A missing or empty filename goes straight to ERROR_LOADING with an error broadcast
			// and never touches the loader.
			if (filename != null && !"".equals(filename))
			{
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked first, so once a cancel was requested even a fully
				// loaded playlist is dropped, reported as CANCELLED_LOADING, and currentPlaylist
				// is left unchanged.
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (newPlaylist != null)
				{
					if (newPlaylist != null)
					{
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on this success path; the status at
						// this point is FRESH, set by loadPlaylist.
						currentPlaylist = newPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// The status carried here was set by loadPlaylist: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);

			// Copied to a local once, so later changes to currentPlaylist from another thread do
			// not affect this expand.
			final Playlist playlistToExpand = currentPlaylist;

			if (playlistToExpand != null)
			{
				final String playlistId = playlistToExpand.id;
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A save follows only when the boolean extra is set and the filename is not the
				// empty string; savePlaylist itself rejects a null filename.
				final boolean saveAfterExpanding = (!"".equals(saveFilename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist newPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
				}
				else if (playlistToExpand != null)
				{
					final Resources res = getResources();

					if (res != null)
					{
						// The expander takes the current playlist's id and title and copies its
						// description, artwork, author and category, so the built playlist keeps
						// that metadata; the four string arrays come from the resource ids in the
						// intent and are passed in that order to addTracks.
						expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);

						if (expander != null)
						{
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);

							expander.description = playlistToExpand.description;
							expander.artwork = playlistToExpand.artwork;
							expander.author = playlistToExpand.author;
							expander.category = playlistToExpand.category;

							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after expansion returns, so a cancel that arrived mid-expand discards
				// the result even if build produced one.
				if ((expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told before the expanded broadcast goes out.
					AudioService.onPlaylistExpanded(newPlaylist);

					if (newPlaylist != null)
					{
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

						broadcastManager.sendBroadcast(expandedIntent);
					}

					// savePlaylist moves the status on from EXPANDED to SAVING and then to SAVED
					// or ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, saveFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);

			final Playlist playlistToSave = Audioplayer_1586406401_9c8b0ef983_PlaylistManager.currentPlaylist;
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// If no playlist is current or the filename is null or empty, this ends in
			// ERROR_SAVING and an error broadcast.
			savePlaylist(playlistToSave, filename);
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued for onHandleIntent,
	 * which is how a cancel reaches a load or expand already running on the worker; stopSelf leads
	 * to onDestroy, which cancels them as well.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the file opens and is fresh enough; otherwise it returns null
	 * with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING if the loader
	 * was cancelled.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		if (loader != null)
		{
			try
			{
				// The time is taken before open, so time spent opening the file does not count
				// toward the playlist's age.
				long loadAttemptedMillisecs = System.currentTimeMillis();
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with a max age of 60000 and a file timestamp 90000 ms before the
					// attempt, the age is 90000, which exceeds 60000, so the result is STALE; a
					// timestamp later than the attempt gives a negative age, which is also STALE
					// when the max age is positive.
					long ageMillisecs = loadAttemptedMillisecs - loader.timestamp;

					// a non-positive maximum age accepts a saved playlist of any age
					if (maxAgeMillisecs <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs))
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before the caller sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fne)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Every failure (no playlist, a null or empty filename, or an IOException from write) falls
	 * through to ERROR_SAVING and an error broadcast; success returns early after SAVED and a
	 * saved broadcast.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename)
	{
		if (playlistToSave != null)
		{
			if (filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// Replacing loader here means onDestroy sees the save's file object, and with
				// status SAVING it leaves that object alone.
				loader = new Playlist.PlaylistFile(playlistToSave);

				if (loader != null)
				{
					try
					{
						loader.write(this, filename);

						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
						return;
					}
					catch (IOException ioe)
					{
						ioe.printStackTrace();
					}
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field feeds the status extra of broadcasts, and the stored copy feeds the static is...
	 * checks; both always get the same value.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;

		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(final String key, final PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as setStatus returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(final String savedFilename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, savedFilename);

		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * The status extra always carries the current status, so receivers can tell a cancelled
	 * request from a failed one; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	// ----------------------------------------------------------------------------
	// Construction
	// ----------------------------------------------------------------------------

	public Audioplayer_1586406401_9c8b0ef983_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1586406401_9c8b0ef983_PlaylistManager");
	}
}
