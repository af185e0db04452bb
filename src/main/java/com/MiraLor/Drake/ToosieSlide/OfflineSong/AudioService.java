package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.List;

/**
 * The playback service: one MediaPlayer that plays a player's tracks, bound by each player.
 * <p>
 * A prepared track starts and its player's load listener is told of the result. Losing the audio
 * focus pauses playback and passes the focus code to the listener. When a track ends, the next
 * track of the playlist that a playlist manager last handed over plays, if the ended one is in it.
 * </p>
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    /** The playlist last loaded or expanded by a playlist manager. */
    private static volatile Playlist playlist;

    private MediaPlayer mediaPlayer;
    private Audioplayer client;
    private AudioItem current;
    private PlayerEvents.Listener listener;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new CacheBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);
    }

    @Override
    public void onDestroy() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Plays a track for the given player, from the source that the player names (a cached file or
     * the track's URL). The player's load listener for this track hears the result.
     */
    void play(Audioplayer player, AudioItem item) {
        client = player;
        current = item;
        listener = player.createLoadListener(item);
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(player.sourceOf(item));
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            listener.onLoadResult(new LoadResult(false, e.getMessage()));
        }
    }

    boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    void pause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    void resume() {
        if (current != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        listener.onLoadResult(new LoadResult(true, null));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        listener.onLoadResult(new LoadResult(false, "MediaPlayer error " + what + "/" + extra));
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist kept = playlist;
        if (kept == null || current == null) {
            return;
        }
        List<AudioItem> tracks = kept.tracks;
        for (int i = 0; i + 1 < tracks.size(); i++) {
            if (tracks.get(i).location.equals(current.location)) {
                play(client, tracks.get(i + 1));
                return;
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange < 0) {
            pause();
            if (listener != null) {
                listener.onMessage(current.location, focusChange);
            }
        }
    }
}
