package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * The three players that have their own listener classes: opening, playing and track info.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioplayerTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> players() {
        // Each function casts to its own player type and reads the field that player fills on
        // focus loss.
        Function<Audioplayer, String> a = p -> ((Audioplayer_1586407154_c87624e556) p).interruptedPlayerId;
        Function<Audioplayer, String> b = p -> ((Audioplayer_1586407816_7674cbfe95) p).errorMessage;
        Function<Audioplayer, String> c = p -> ((Audioplayer_1586406401_9c8b0ef983) p).loadErrorMessage;
        return Arrays.asList(new Object[][] {
                {Audioplayer_1586407154_c87624e556.class, a},
                {Audioplayer_1586407816_7674cbfe95.class, b},
                {Audioplayer_1586406401_9c8b0ef983.class, c}});
    }

    private final Class<? extends Audioplayer> type;
    private final Function<Audioplayer, String> keptMessage;
    private Host host;
    private HttpServer server;
    private ActivityController<? extends Audioplayer> controller;

    public AudioplayerTest(Class<? extends Audioplayer> type, Function<Audioplayer, String> keptMessage) {
        this.type = type;
        this.keptMessage = keptMessage;
    }

    /** The songs' web host: serves stubs/audio on the port that the players' URLs name. */
    @Before
    public void setUp() throws IOException {
        host = new Host();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", exchange -> {
            // The request path is appended to stubs/audio, so each track URL's path has to match a
            // file under that directory.
            byte[] body = Files.readAllBytes(new File("stubs/audio" + exchange.getRequestURI().getPath()).toPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audioplayer open() {
        return open(type);
    }

    private Audioplayer open(Class<? extends Audioplayer> player) {
        // setup takes the activity through create, start and resume. host.run follows before the
        // player is handed back.
        controller = Robolectric.buildActivity(player).setup();
        host.run();
        return controller.get();
    }

    /** Leaves the player last opened, then starts a new process; the app's files stay. */
    private void stopAndRestart() {
        // The player is paused and stopped, and host.run is called, before the Host is replaced,
        // so whatever the stop queues is done in the old process.
        controller.pause().stop();
        host.run();
        host = new Host();
    }

    private static String row(Audioplayer player, int position) {
        // Reads the second text line of a visible row, where downloaded tracks end with
        // "(offline)".
        return ((TextView) list(player).getChildAt(position).findViewById(android.R.id.text2)).getText().toString();
    }

    private static ListView list(Audioplayer player) {
        return player.findViewById(R.id.track_list);
    }

    private static void tap(Audioplayer player, int position) {
        ListView list = list(player);
        // The position also serves as the row id. Idling the main looper lets the work the click
        // posted run.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void longPressMenu(Audioplayer player, int position, int itemId) {
        // Builds the menu info that a long press on that row would carry and calls the activity's
        // context-item handler directly. The tests use item 1 for track info, 2 for download and 3
        // for delete.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list(player).getChildAt(position), position, position);
        player.onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, then fails the test if the condition
        // still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Downloads the first track through its long-press menu; gives its cached file. */
    private String downloadFirstTrack(Audioplayer player) {
        // Item 2 downloads the track, and host.run completes the download before the checks.
        longPressMenu(player, 0, 2);
        host.run();
        AudioItem item = (AudioItem) list(player).getItemAtPosition(0);
        assertTrue(player.cache.isPlayable(item.location));
        return player.cache.getFilePath(item.location);
    }

    private String nowPlaying(Audioplayer player) {
        return ((TextView) player.findViewById(R.id.now_playing)).getText().toString();
    }

    @Test
    public void opensAndListsItsTracks() {
        Audioplayer player = open();
        // The list has one row per entry of the array at index 1 of trackArrays.
        String[] titles = player.getResources().getStringArray(player.trackArrays()[1]);
        assertEquals(titles.length, list(player).getCount());
        assertEquals(titles[0], ((AudioItem) list(player).getItemAtPosition(0)).title);
        // The playlist id is the player's own class's simple name.
        assertEquals(type.getSimpleName(), player.currentPlaylist().id);
    }

    /** The other player lists the downloaded track too, but keeps its own cache. */
    @Test
    public void eachPlayerKeepsItsOwnCacheFile() {
        downloadFirstTrack(open());
        // Opens a different player: Audioplayer_1586406401_9c8b0ef983 when testing
        // Audioplayer_1586407154_c87624e556, otherwise Audioplayer_1586407154_c87624e556.
        Audioplayer other = open(type == Audioplayer_1586407154_c87624e556.class
                ? Audioplayer_1586406401_9c8b0ef983.class : Audioplayer_1586407154_c87624e556.class);
        for (int i = 0; i < list(other).getChildCount(); i++) {
            assertFalse(row(other, i).endsWith("(offline)"));
        }
        // The first player's cache file is named after its class, followed by .cache.
        assertTrue(host.app.getFileStreamPath(type.getSimpleName() + ".cache").isFile());
    }

    @Test
    public void downloadStaysAndDeletedDownloadStaysGoneInANewProcess() throws InterruptedException {
        Audioplayer player = open();
        String location = ((AudioItem) list(player).getItemAtPosition(0)).location;
        downloadFirstTrack(player);
        stopAndRestart();
        // After the restart, the first row still shows "(offline)", read back from the player's
        // cache file.
        assertTrue(row(open(), 0).endsWith("(offline)"));

        // Item 3 deletes the track. The deletion finishes in the background, hence the await.
        longPressMenu(controller.get(), 0, 3);
        await(() -> !controller.get().cache.isPlayable(location));
        stopAndRestart();
        assertFalse(open().cache.isPlayable(location));
    }

    @Test
    public void tapPlaysTrackAndFocusLossPausesIt() {
        Audioplayer player = open();
        tap(player, 1);
        AudioItem item = (AudioItem) list(player).getItemAtPosition(1);
        assertEquals(player.getString(R.string.now_playing, item.title), nowPlaying(player));
        assertTrue(player.audioService.isPlaying());

        // The listener the player registered with the audio manager is called directly to stand in
        // for focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) player.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        // A transient loss pauses without keeping a message. A permanent loss keeps the track's
        // location in the player's field.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.audioService.isPlaying());
        assertNull(keptMessage.apply(player));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(item.location, keptMessage.apply(player));

        // The play/pause button resumes playback after the permanent loss.
        player.findViewById(R.id.play_pause).performClick();
        assertTrue(player.audioService.isPlaying());
    }

    @Test
    public void unplayableTrackToasts() {
        Audioplayer player = open();
        server.stop(0);
        AudioItem item = (AudioItem) list(player).getItemAtPosition(0);
        // The server is down and setting this URL as a data source throws, so tapping the row
        // fails and the player toasts unable_to_play with the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(item.location), new IOException("gone"));
        tap(player, 0);
        assertEquals(player.getString(R.string.unable_to_play, item.title), ShadowToast.getTextOfLatestToast());
    }

    /** First from the playlist just expanded, then from the one loaded from its saved file. */
    @Test
    public void nextTrackOfTheExpandedOrLoadedPlaylistPlaysWhenOneEnds() {
        for (int run = 0; run < 2; run++) {
            Audioplayer player = open();
            tap(player, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            AudioItem second = (AudioItem) list(player).getItemAtPosition(1);
            assertEquals(player.getString(R.string.now_playing, second.title), nowPlaying(player));
            // Clearing the current playlist at the end of a pass leaves only the saved file for
            // the next open.
            player.setCurrentPlaylist(null);
        }
    }

    @Test
    public void trackInfoOfACachedTrackShowsItsTags() throws InterruptedException {
        Audioplayer player = open();
        // The shadow retriever returns this artist for the downloaded file's path.
        ShadowMediaMetadataRetriever.addMetadata(downloadFirstTrack(player),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Someone");

        // Item 1 shows track info, which loads in the background until infoLoaded is set.
        longPressMenu(player, 0, 1);
        await(() -> player.infoLoaded);
        assertEquals("Someone", player.infoArtist);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // After reset, the same request gives an empty artist and still counts as loaded.
        ShadowMediaMetadataRetriever.reset();
        longPressMenu(player, 0, 1);
        await(() -> "".equals(player.infoArtist));
        assertTrue(player.infoLoaded);
    }

    @Test
    public void trackInfoOfATrackNotCachedShowsTheItem() throws InterruptedException {
        Audioplayer player = open();
        // Row 1 was never downloaded, so the artist comes back empty while the dialog still opens.
        longPressMenu(player, 1, 1);
        await(() -> player.infoLoaded);
        assertEquals("", player.infoArtist);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void unreadableTrackInfoToasts() throws InterruptedException {
        Audioplayer player = open();
        // Reading the cached file's tags throws, so the player toasts unable_to_get_track_info and
        // infoLoaded stays false.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(downloadFirstTrack(player)),
                new IllegalArgumentException("unreadable"));
        longPressMenu(player, 0, 1);
        await(() -> player.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(player.infoLoaded);
    }
}
