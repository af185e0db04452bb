/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each phase is also saved as a status name in
 * private shared preferences, so other components can query it through the static is* helpers.
 * Loading reads a file through PlaylistFile and checks its age. Expanding builds a new playlist
 * from the static currentPlaylist plus four resource string arrays, and can then save it. Saving
 * writes currentPlaylist. Cancel requests are caught in onStartCommand on the main thread, because
 * the worker thread may still be busy with an earlier request; there they set a flag and cancel
 * the file or expander in flight.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audioplayer_1586407154_c87624e556_PlaylistManager extends IntentService {
	/**
	 * actionPrefix builds the action names, the broadcast names and the preferences file name;
	 * extraPrefix is a different string and is used only for extra keys.
	 */
	private static final String actionPrefix ="com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586407154_c87624e556.PlaylistManager";
	private static final String extraPrefix = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager";
	private static final String ACTION_LOAD = actionPrefix + ".action.LOAD";
	private static final String ACTION_EXPAND = actionPrefix + ".action.EXPAND";
	private static final String ACTION_SAVE = actionPrefix + ".action.SAVE";
	private static final String ACTION_CANCEL = actionPrefix + ".action.CANCEL";
	
	private static final String BCAST_PL_LOADED = actionPrefix + ".broadcast.PLAYLIST_LOADED";
	private static final String BCAST_PL_NOT_LOADED = actionPrefix + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BCAST_PL_SAVED = actionPrefix + ".broadcast.PLAYLIST_SAVED";
	private static final String BCAST_PL_EXPANDED = actionPrefix + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BCAST_ERROR = actionPrefix + ".broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = extraPrefix + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = extraPrefix + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PL_ID = extraPrefix + ".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RESID = extraPrefix + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RESID = extraPrefix + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RESID = extraPrefix + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESID = extraPrefix + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = extraPrefix + ".extra.STATUS";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = extraPrefix + ".extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * readStatus and saveStatus open preferences under this same name, so the status written by
	 * the service is what the static helpers read.
	 */
	private static final String SHARED_PREFS	= actionPrefix;
	private static final String KEY_STATUS		= "STATUS";
	
	/**
	 * Static, so it is shared by callers and every service instance. It is replaced by
	 * setCurrentPlaylist and by successful load or expand broadcasts, and it is read by the expand
	 * and save actions.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Mirrors the last value persisted by setStatus; the not-loaded and error broadcasts send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request; in the shown code it stays true for the rest of this service
	 * instance, so later load and expand requests are reported as cancelled.
	 */
	private volatile boolean cancelled;
	
    public Audioplayer_1586407154_c87624e556_PlaylistManager() {
        super("Audioplayer_1586407154_c87624e556_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Targets this service class explicitly with the load action, so onHandleIntent takes the
        // load branch.
        Intent intent = new Intent(ACTION_LOAD, null,
        		context, Audioplayer_1586407154_c87624e556_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		
        return intent;
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Must run before any request is handled, because every broadcast method uses
		// localBroadcastManager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish writing; otherwise a pending or running file
		// operation is marked cancelled. A pending or running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING
				&& playlistFile != null) {
			if(playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if(expander != null)
		{
			if(expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if(expander != null)
				{
					expander.cancel();
				}
				// Make sure we go away.
				stopSelf();
			}
		}
		// The cancel intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
     * In the current thread, loads a playlist using the settings provided as a parameter.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) { 
		// Returns null whenever the file is stale, cancelled, failed, missing or unreadable; the
		// status records which of these happened.
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null)
		{
			try {
				// The time is taken before opening the file. With maxAgeMillis 86,400,000 and a
				// file stamped 90,000,000 ms earlier, the age exceeds the limit and the status
				// becomes STALE. A future timestamp gives a negative age, which is also STALE
				// unless maxAgeMillis is 0 or less.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if(!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{ // was not cancelled and did not fail
					long ageMillis = now - playlistFile.timestamp;
					if(maxAgeMillis <= 0
						|| (ageMillis >= 0 && ageMillis <= maxAgeMillis))
					{
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else // the file we read was obsolete
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if(playlistFile.hasFailed())
				{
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
	 * Returns UNKNOWN when the key is absent. The stored string goes through valueOf, which throws
	 * IllegalArgumentException for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextProvider)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = contextProvider.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(sharedPrefs != null && sharedPrefs.contains(KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * The trailing dot lets callers match action and broadcast names by prefix.
	 */
	public static String getActionPrefix() { return actionPrefix + "."; }

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Handle action Save in the provided background thread with the provided
	 * parameters.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and ends in ERROR_SAVING
		// plus an error broadcast.
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if(playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				// fall through to the error handling below
			}
		}
		// Reached either through invalid arguments or through an IOException from the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
     * Handles the load, expand and save actions on the worker thread.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets its in-progress status first, so isLoadingOrExpanding and similar
        // helpers see it while the work runs.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms (24 hours) when the extra is absent; createLoadIntent
				// always supplies it.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000l * 60 * 60 * 24);
				Playlist playlist = null;
				if(filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Report the result only if nothing was cancelled meanwhile

				if(!cancelled
						&& (playlistFile == null  || !playlistFile.isCancelled())
						&& (expander == null || !expander.isCancelled()))
				{
					if(playlist != null)
					{
						broadcastPlaylistLoaded(playlist, filename);
					}
					else // the playlist was not loaded
					{
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else
				{
					// Overrides whatever status loadPlaylist set.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a local copy, so later changes to the static field do not affect this
				// expansion.
				Playlist prevPlaylist = currentPlaylist;
				if(prevPlaylist != null)
				{
					Playlist playlist = null;
					String playlistId = prevPlaylist.id;
					// Callers must supply all four resource ids; a missing extra yields 0, which
					// getStringArray cannot resolve.
					final int filesResid = intent.getIntExtra(EXTRA_FILES_RESID, 0);
					final int titlesResid = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
					final int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
					final int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RESID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, prevPlaylist.id);
					}
					else if(prevPlaylist != null)
					{
						Resources r = getResources();
						if(r != null)
						{
							// The new expander starts from the previous playlist's id and title;
							// path, author, description and artwork are copied onto it next.
							expander = new Playlist.PlaylistExpander(prevPlaylist.id, prevPlaylist.title);
							if(expander != null)
							{
								final String[] audioFiles = r.getStringArray(filesResid);
								final String[] audioTitles = r.getStringArray(titlesResid);
								final String[] audioDescriptions = r.getStringArray(descriptionsResid);
								final String[] audioTrackTypes = r.getStringArray(trackTypesResid);
								expander.path = prevPlaylist.path;
								expander.author = prevPlaylist.author;
								expander.description = prevPlaylist.description;
								expander.artwork = prevPlaylist.artwork;
								playlist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).build();
							}
						}
					}
					// Checked before the result, because a cancel on the main thread can stop the
					// expander while it builds.
					if(expander != null && expander.isCancelled())
					{ // it was cancelled, so we need to abort
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified first; the broadcast then replaces
						// currentPlaylist with the expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null)
						{
							broadcastPlaylistExpanded(playlist);
						}
						// On save, the status moves from EXPANDED to SAVING and then to SAVED or
						// ERROR_SAVING.
						if(saveAfterExpanding) {
							// Save the expanded playlist after broadcasting it.
							savePlaylist(playlist, filename);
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
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the static currentPlaylist, not data carried by the intent.
				savePlaylist(
						getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
				return;
            } else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			}
        }
    }

	private void saveStatus(String statusPrefKey, PlaylistStatus newStatus)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if(sharedPrefs == null) return;
		SharedPreferences.Editor editor = sharedPrefs.edit();
		if(editor == null) return;
		editor.putString(statusPrefKey, newStatus.name());
		// commit writes synchronously, so a readStatus call right after setStatus sees the new
		// value.
		editor.commit();
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the service field, so they work without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextProvider) {
		PlaylistStatus status = readStatus(contextProvider);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextProvider) {
		PlaylistStatus status = readStatus(contextProvider);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextProvider) {
		PlaylistStatus status = readStatus(contextProvider);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_PL_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending, so receivers calling getCurrentPlaylist get this playlist.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PL_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_PL_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_PL_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_PL_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PL_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Load errors pass a filename and expand errors pass a playlist id; a null value is left
		// out of the intent.
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PL_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}
}
