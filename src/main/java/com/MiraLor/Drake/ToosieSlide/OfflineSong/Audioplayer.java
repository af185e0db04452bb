/*
 * Drives an audio player screen. On create it registers a local receiver for the playlist
 * manager's and cache service's broadcasts, starts the cache service, and binds AudioService and
 * the cache service through one connection. It then asks the manager to load the playlist file, or
 * shows the playlist it already holds. When the manager reports the file missing, it sends an
 * EXPAND request with the subclass's track arrays. Playback goes through AudioService, with
 * sourceOf choosing a cached file or the URL; the context menu drives the track info and cache
 * actions. The static helpers let subclass listeners fill and show the info dialog.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;


/**
 * The shared work of the audio players: the track list of the player's playlist, playback through
 * AudioService, the track-info dialogs and the offline cache. Each player names its own playlist
 * manager, track arrays and listener classes.
 */
public abstract class Audioplayer extends AppCompatActivity {

    /**
     * Key prefix for the extras of the EXPAND request, so a key reads as the prefix followed by
     * e.g. FILES_RES_ID.
     */
    private static final String EXTRA_PREFIX = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.";

    /**
     * The info fields are filled by the subclass listeners, reset together by clearPreviousState
     * and composed into infoText by updateDisplay.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    String infoLocation;
    boolean infoLoaded;
    /** What dialog 2 shows, composed by updateDisplay. */
    String infoText;

    /**
     * Both references are set in onServiceConnected and stay null until their service is bound, so
     * every use checks for null first.
     */
    AudioService audioService;
    AudioCacheControl cache;

    private TextView nowPlaying;
    private Button playPause;
    private ArrayAdapter<AudioItem> tracks;

    /** The manager's load intent for this player's playlist file. */
    abstract Intent loadIntent();

    /** The manager's prefix of its actions and broadcasts, ending with a dot. */
    abstract String actionPrefix();

    /**
     * The service class that the EXPAND request is sent to.
     */
    abstract Class<?> manager();

    /**
     * Read on create and on each LOADED or EXPANDED broadcast; null on create means the playlist
     * file still has to be loaded.
     */
    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    /** The files, titles, descriptions and track types arrays. */
    abstract int[] trackArrays();

    /**
     * Called by AudioService.play for each track it starts; the listener it returns hears that
     * track's load result and focus-loss messages.
     */
    abstract PlayerEvents.Listener createLoadListener(AudioItem item);

    abstract InfoListener createInfoListener(AudioItem item);

    /**
     * Runs on the UI thread when the track is not cached and no tags are read.
     */
    abstract Runnable createResetRunnable(AudioItem item);

    abstract Runnable createToastRunnable();

    /**
     * For a subclass named Foo this yields "Foo.playlist", the same base name the cache file and
     * the empty playlist use.
     */
    String playlistFile() {
        return getClass().getSimpleName() + ".playlist";
    }

    /** The cached file when the cache can play the track, else its URL. */
    String sourceOf(AudioItem item) {
        // A null cache, before binding or after a disconnect, and an item the cache cannot play
        // both fall back to streaming the URL.
        return cache != null && cache.isPlayable(item.location)
                ? cache.getFilePath(item.location) : item.location;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // On LOADED and EXPANDED the tracks are read back from currentPlaylist(), not from the
            // intent.
            if (action.equals(actionPrefix() + "broadcast.PLAYLIST_LOADED")
                    || action.equals(actionPrefix() + "broadcast.PLAYLIST_EXPANDED")) {
                showTracks(currentPlaylist());
            } else if (action.equals(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED")) {
                // The empty playlist is named after the class and the screen title; the EXPAND
                // request below fills it from resources.
                setCurrentPlaylist(new Playlist(Audioplayer.this.getClass().getSimpleName(), getTitle().toString()));
                // The arrays are used in the order files, titles, descriptions, track types, so
                // trackArrays must return them in that order.
                int[] arrays = trackArrays();
                Intent expand = new Intent(actionPrefix() + "action.EXPAND", null, Audioplayer.this, manager());
                expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0]);
                expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1]);
                expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2]);
                expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3]);
                expand.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile());
                expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
            } else if (action.equals(actionPrefix() + "broadcast.ERROR")) {
                Toast.makeText(Audioplayer.this, R.string.unable_to_load_playlist, Toast.LENGTH_LONG).show();
            } else {
                // The only other actions in the filter are the four cache broadcasts; redrawing
                // the rows keeps each row's offline label in step with the cache.
                tracks.notifyDataSetChanged();
            }
        }
    };

    /**
     * One connection serves both bindings, and the bound object is told apart by its type. Both
     * binders must therefore be CacheBinder, or the cast throws.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Object service = ((CacheBinder<?>) binder).getService();
            if (service instanceof AudioService) {
                audioService = (AudioService) service;
            } else {
                // Any service other than AudioService is taken as the cache control.
                cache = (AudioCacheControl) service;
                cache.switchCacheFile(Audioplayer.this.getClass().getSimpleName() + ".cache");
                // Rows are redrawn because their offline labels depend on the cache that has just
                // arrived.
                tracks.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect of either service clears both references; each is set again only when
            // its service reconnects.
            audioService = null;
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        nowPlaying = findViewById(R.id.now_playing);
        playPause = findViewById(R.id.play_pause);
        // The label is read from isPlaying after the toggle, so it shows the state the player
        // actually reached.
        playPause.setOnClickListener(v -> {
            if (audioService == null) {
                return;
            }
            if (audioService.isPlaying()) {
                audioService.pause();
            } else {
                audioService.resume();
            }
            playPause.setText(audioService.isPlaying() ? R.string.pause : R.string.play);
        });
        // Rows use the two-line system layout: text1 holds the title, and text2 holds the
        // description, wrapped in the offline string when the cache can play the track.
        tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                AudioItem item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(item.title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        cache != null && cache.isPlayable(item.location)
                                ? getString(R.string.track_offline, item.description) : item.description);
                return row;
            }
        };
        ListView list = findViewById(R.id.track_list);
        list.setAdapter(tracks);
        // A click before AudioService is bound does nothing; once bound, this activity is handed
        // over as the client whose listeners hear the result.
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (audioService != null) {
                audioService.play(this, tracks.getItem(position));
            }
        });
        registerForContextMenu(list);

        // The filter holds the manager's four broadcasts plus four cache broadcasts. Broadcasts
        // carrying CATEGORY_DEFAULT match only because the filter lists that category.
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "ERROR"}) {
            filter.addAction(actionPrefix() + "broadcast." + broadcast);
        }
        filter.addAction(AudioCacheService.BROADCAST_STATUS_CHANGE);
        filter.addAction(AudioCacheService.BROADCAST_DOWNLOADED);
        filter.addAction(AudioCacheService.BROADCAST_DELETED);
        filter.addAction(AudioCacheService.BROADCAST_LOADED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Starting the cache service as well as binding it keeps it running after this activity
        // unbinds, until it is stopped.
        startService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioService.class), connection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);

        // Without a playlist, the result of the load request comes back through the receiver as
        // LOADED, NOT_LOADED or ERROR.
        if (currentPlaylist() == null) {
            startService(loadIntent());
        } else {
            showTracks(currentPlaylist());
        }
    }

    @Override
    protected void onStop() {
        // Each time the screen stops, the cache service is asked to save, with the flag limiting
        // that to a changed cache.
        startService(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, this, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        super.onDestroy();
    }

    /**
     * The list is cleared first, so a null playlist leaves it empty rather than stale.
     */
    private void showTracks(Playlist playlist) {
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 1 to 4 are the ones onContextItemSelected matches.
        menu.add(0, 1, 0, R.string.track_info);
        menu.add(0, 2, 1, R.string.download);
        menu.add(0, 3, 2, R.string.delete_download);
        menu.add(0, 4, 3, R.string.cancel_download);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item = tracks.getItem(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
        if (menuItem.getItemId() == 1) {
            showTrackInfo(item);
        } else if (cache != null && menuItem.getItemId() == 2) {
            cache.download(item.location);
        } else if (cache != null && menuItem.getItemId() == 3) {
            cache.deleteItem(item.location);
        } else if (cache != null && menuItem.getItemId() == 4) {
            cache.cancelDownload(item.location);
        }
        return true;
    }

    /**
     * Shows dialog 3 while the tags of a cached track are read on a worker thread; a track that is
     * not cached shows what its item holds.
     */
    private void showTrackInfo(AudioItem item) {
        // Whether the track is cached, and its path, are read on the UI thread before the worker
        // starts, so the worker never touches the cache.
        showDialog(3);
        boolean cached = cache != null && cache.isPlayable(item.location);
        String path = cached ? cache.getFilePath(item.location) : null;
        new Thread(() -> {
            if (!cached) {
                runOnUiThread(createResetRunnable(item));
                return;
            }
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                TrackInfo info = new TrackInfo(
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                // The track counts as tagged when any one of the four tags is present; otherwise
                // the listener gets null and can fall back to the item's own fields.
                boolean tagged = info.title != null || info.artist != null || info.album != null || info.genre != null;
                InfoListener listener = createInfoListener(item);
                runOnUiThread(() -> listener.onTrackInfo(tagged ? info : null));
            } catch (RuntimeException e) {
                runOnUiThread(createToastRunnable());
            } finally {
                // Errors thrown by release are ignored, so they cannot hide the result already
                // posted.
                try {
                    retriever.release();
                } catch (Exception ignored) {
                    // nothing to release
                }
            }
        }).start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress shown while tags are read. Dialog 2 takes infoTitle and
        // infoText only when built, so prepareDialog must drop the old one before new info is
        // shown.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Resets every info field before new track info is gathered, so no value from an earlier track
     * leaks into the next dialog.
     */
    static void clearPreviousState(Audioplayer player) {
        player.infoTitle = null;
        player.infoArtist = null;
        player.infoAlbum = null;
        player.infoGenre = null;
        player.infoComment = null;
        player.infoDescription = null;
        player.infoLocation = null;
        player.infoText = null;
        player.infoLoaded = false;
    }

    /** Composes what dialog 2 shows from the info fields, leaving out the empty ones. */
    static void updateDisplay(Audioplayer player) {
        // With artist "A", album "" and the rest null, only the artist line is kept, and trim
        // drops its trailing newline. infoTitle is not listed, because it is the dialog's title.
        StringBuilder text = new StringBuilder();
        String[] values = {player.infoArtist, player.infoAlbum, player.infoGenre, player.infoComment,
                player.infoDescription, player.infoLocation};
        int[] labels = {R.string.info_artist, R.string.info_album, R.string.info_genre,
                R.string.info_comment, R.string.info_description, R.string.info_location};
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(player.getString(labels[i], values[i])).append('\n');
            }
        }
        player.infoText = text.toString().trim();
    }

    /** Drops the dialog 2 built before, so that showDialog(2) builds it from the new info. */
    static void prepareDialog(Audioplayer player) {
        player.removeDialog(2);
    }

    /** Shows the track that now plays, or a toast when it could not be played. */
    static void handleLoadResult(Audioplayer player, AudioItem item, LoadResult result) {
        // On failure only a toast appears; the now-playing text and the button label keep their
        // earlier state.
        if (result.success) {
            player.nowPlaying.setText(player.getString(R.string.now_playing, item.title));
            player.playPause.setText(R.string.pause);
        } else {
            Toast.makeText(player, player.getString(R.string.unable_to_play, item.title), Toast.LENGTH_LONG).show();
        }
    }
}
