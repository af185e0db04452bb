/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * such as isLoadingOrExpanding() can read progress from any ContextWrapper without binding to the
 * service. A successful load or expand replaces the static currentPlaylist, and expand and save
 * read it, so they need an earlier load or setCurrentPlaylist() call. Cancel intents are handled
 * in onStartCommand() on the main thread, which flags the running file loader or expander and
 * stops the service.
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
 * Background service which loads, expands and saves playlists
 * and holds a reference to the current one.
 *
 * Cancel requests are handled right away in onStartCommand().
 */
public class Audioplayer_1586407816_7674cbfe95_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names are built from ACTION_PREFIX while extra keys use EXTRA_PREFIX,
     * so a receiver must build the extra keys from EXTRA_PREFIX.
     */
    private static final String ACTION_PREFIX = "com.MiraLor.Drake.ToosieSlide.OfflineSong.Audioplayer_1586407816_7674cbfe95.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX+".broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX+".extra.STATUS";

    /**
     * Maximum accepted file age in milliseconds; 0 or less accepts any age (see loadPlaylist()),
     * and a missing extra defaults to one day in onHandleIntent().
     */
    private static final String EXTRA_MAX_AGE_MS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * The preferences file is named after ACTION_PREFIX; readStatus() and putStatus() must use the
     * same name and key or the static readers see only UNKNOWN.
     */
    private static final String SHARED_PREFS_NAME = ACTION_PREFIX;
    private static final String STATUS_KEY = "STATUS";

    /**
     * Volatile because onStartCommand() writes cancellation from the main thread while
     * onHandleIntent() reads these fields on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus(); broadcastError() and the NOT_LOADED broadcast
     * copy it into EXTRA_STATUS, so the status must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so the playlist outlives one service instance: the service stops when its queue
     * empties, and a later intent runs in a new instance that still sees this value within the
     * same process.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an intent for action Load with the given file name
     * that loads the playlist regardless of its age.
     *
     * @see IntentService
     */
    static Intent loadIntent(Context context, String fileName) {
        // The action string is what onHandleIntent() dispatches on, and the explicit class targets
        // this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1586407816_7674cbfe95_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A maximum age of 0 turns off the age check in loadPlaylist().
        intent.putExtra(EXTRA_MAX_AGE_MS, 0l);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been committed yet; otherwise it returns the enum named
     * by the stored string.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        String statusName;
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public Audioplayer_1586407816_7674cbfe95_PlaylistManager() {
        super("Audioplayer_1586407816_7674cbfe95_PlaylistManager");
    }

    /**
     * Returns the playlist only when the file opens and is fresh enough; a stale file, a missing
     * file or an IOException leaves the matching status and returns null. Example: now 10,000,
     * timestamp 4,000 gives age 6,000, which is read with maxAge 86,400,000 but marked STALE with
     * maxAge 5,000. A negative age, meaning a timestamp after now, is only accepted when maxAge is
     * 0 or less.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist playlist = null;
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // The time is taken before open(), so the time spent opening does not add to the
                // age.
                long now = System.currentTimeMillis();
                fileLoader.open(this, fileName);
                // A cancel returns null without setting a status; onHandleIntent() reports it.
                if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
                    if (fileLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long age = now - fileLoader.timestamp;
                if (maxAge <= 0l || (age >= 0l && age <= maxAge)) {
                    playlist = fileLoader.readPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist before onHandleIntent() stores it in
                    // currentPlaylist and broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    // stale
                    setStatus(PlaylistStatus.STALE);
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
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING; otherwise the
     * status moves SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Replacing fileLoader with the writer means onDestroy() sees this object; because the
            // status is SAVING, it is not cancelled there.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }

            try {
                fileLoader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so the static readers (isLoadingOrExpanding(), isSavingOrExpanding(),
     * isExpanding()) see the new state as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    /**
     * Carries only the file name; receivers read the saved playlist through getCurrentPlaylist().
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes before it returns, so a readStatus() call from another component right after
     * sees the new value.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored status rather than the instance field, so it works without a reference to
     * the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ;
    }

    /**
     * The status name is always attached; the file name and playlist id only when they are not
     * null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets callers choose the playlist that a later expand or save acts on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The trailing dot lets receivers build the full broadcast action names from this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through this manager, which exists only from onCreate() on; IntentService
        // handles intents only after that.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel running operations, but let a save finish
        if(status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isRunning() || fileLoader.isPending()) {
                    fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
            }
        }

        // Unlike the file loader, a running expander is cancelled whatever the status is.
        if(expander != null) {
            if(expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding() is
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // default maximum age is one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
                // A missing or empty file name ends the load with ERROR_LOADING and an error
                // broadcast, without touching currentPlaylist.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);
                // Cancellation wins over a result: even a playlist that loaded is dropped. The
                // cancelled flag is not cleared, so it stays true for any later intent this same
                // instance handles.
                if( cancelled ||
                        (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if(playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is only replaced on a successful load, so failed loads
                        // keep the previous playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Reached for STALE, NOT_FOUND or ERROR_LOADING. EXTRA_STATUS tells them apart.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion reads the current playlist, adds tracks from four string-array
                // resources given by id, and can save the result to a file.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = playlist != null ? playlist.id : null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    // Each id defaults to 0; Resources.getStringArray() throws
                    // Resources.NotFoundException for an id it cannot find, and nothing here
                    // catches it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a file name other than the empty string; a
                    // null name passes this test, and savePlaylist() then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(
                                        playlist.id,
                                        playlist.title);
                                if (expander != null) {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // set up expander with playlist metadata
                                    expander.description = playlist.description;
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;
                                    expander.website = playlist.website;

                                    // add files to expander
                                    expandedPlaylist = expander.addTracks(fileNames, titles, descriptions,
                                            trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel that arrives during addTracks() or build() discards the result with
                    // CANCELLED_EXPANDING, and no save runs.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before currentPlaylist is replaced and the
                        // expanded broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs in the same intent, so the status moves EXPANDED, SAVING,
                        // then SAVED or ERROR_SAVING, and receivers get the expanded broadcast
                        // before the saved one.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, fileName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever is current, whether it came from a load, an expand or
                // setCurrentPlaylist().
                Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // a load or expand is still running on the worker thread; the intent is then still passed
        // to super and reaches onHandleIntent(), where it does nothing.
        if(intent != null) {
            if(ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // cancel all ops
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping triggers onDestroy(), which cancels the loader and expander again
                // unless a save is running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent,flags,startId);
    }
}
