/*
 * Drives each of the four playlist managers through identical scenarios: an intent is started on
 * Host and run to completion, then the broadcasts heard and the status the manager reads back are
 * compared. Manager bundles, per class, the action prefix, the load-intent factory, the status
 * reader, the current-playlist accessors and the metadata fields that expansion keeps, so each
 * test loops over MANAGERS with the same checks. setUp gives every test a fresh Host and registers
 * one local receiver that records each broadcast. check clears that record, starts the intent, and
 * runs Host until no started service is left.
 */
package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The four playlist managers, started by intent as their players start them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The prefix of every extra key; all four managers read and write their extras under it.
     */
    private static final String EXTRA = "com.MiraLor.Drake.ToosieSlide.OfflineSong.PlaylistManager.extra.";
    /**
     * The public Playlist fields compared by reflection; before expanding, each one is set to its
     * own name plus "!".
     */
    private static final String[] FIELDS = {"id", "title", "author", "description", "artwork", "path",
            "website", "category", "genre", "comment"};
    /**
     * One day in milliseconds, the default max age that the stale checks rely on.
     */
    private static final long DAY = 86400000L;

    /** One manager's statics as its player uses them, and the metadata its expansion keeps. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        /**
         * The fields that keep their value after expansion; id and title are always among them.
         */
        final List<String> keeps;
        /**
         * Builds the manager's load intent for a context and file name.
         */
        final BiFunction<Context, String, Intent> load;
        final Function<ContextWrapper, PlaylistStatus> status;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(Class<? extends Service> type, String prefix, String keeps, BiFunction<Context, String, Intent> load,
                Function<ContextWrapper, PlaylistStatus> status, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.type = type;
            this.prefix = prefix;
            // For example, "path author description artwork" becomes [id, title, path, author,
            // description, artwork].
            this.keeps = asList(("id title " + keeps).split(" "));
            this.load = load;
            this.status = status;
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    /**
     * The entries differ in which metadata their expansion keeps, and two of them expose
     * differently named load or status methods.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audioplayer_1586407154_c87624e556_PlaylistManager.class,
                Audioplayer_1586407154_c87624e556_PlaylistManager.getActionPrefix(), "path author description artwork",
                Audioplayer_1586407154_c87624e556_PlaylistManager::createLoadIntent,
                Audioplayer_1586407154_c87624e556_PlaylistManager::readStatus,
                Audioplayer_1586407154_c87624e556_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586407154_c87624e556_PlaylistManager::setCurrentPlaylist),
        new Manager(Audioplayer_1586407816_7674cbfe95_PlaylistManager.class,
                Audioplayer_1586407816_7674cbfe95_PlaylistManager.getActionPrefix(), "description author artwork website",
                Audioplayer_1586407816_7674cbfe95_PlaylistManager::loadIntent,
                Audioplayer_1586407816_7674cbfe95_PlaylistManager::readStatus,
                Audioplayer_1586407816_7674cbfe95_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586407816_7674cbfe95_PlaylistManager::setCurrentPlaylist),
        new Manager(Audioplayer_1586406401_9c8b0ef983_PlaylistManager.class,
                Audioplayer_1586406401_9c8b0ef983_PlaylistManager.getActionPrefix(), "description artwork author category",
                Audioplayer_1586406401_9c8b0ef983_PlaylistManager::createLoadIntent,
                Audioplayer_1586406401_9c8b0ef983_PlaylistManager::readStatus,
                Audioplayer_1586406401_9c8b0ef983_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586406401_9c8b0ef983_PlaylistManager::setCurrentPlaylist),
        new Manager(Audioplayer_1586365494_676e9c9569_PlaylistManager.class,
                Audioplayer_1586365494_676e9c9569_PlaylistManager.getActionPrefix(), "author artwork genre comment",
                Audioplayer_1586365494_676e9c9569_PlaylistManager::createLoadIntent,
                Audioplayer_1586365494_676e9c9569_PlaylistManager::getStatus,
                Audioplayer_1586365494_676e9c9569_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1586365494_676e9c9569_PlaylistManager::setCurrentPlaylist),
    };

    /**
     * Replaced in setUp before each test, so each test starts with cleared statics and fresh
     * service instances.
     */
    private Host host;
    /**
     * Entries read like "PLAYLIST_SAVED" or "PLAYLIST_NOT_LOADED STALE": the action after
     * "broadcast.", then the STATUS extra if one was sent.
     */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // A filter accepts an intent only if it lists every category the intent carries, so
        // broadcasts tagged with the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (Manager m : MANAGERS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                    "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction(m.prefix + "broadcast." + b);
            }
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                // For example, an ERROR broadcast carrying status ERROR_SAVING is recorded as
                // "ERROR ERROR_SAVING".
                heard.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status == null ? "" : " " + status));
            }
        }, filter);
    }

    @Test
    public void expandSavesThenLoadReadsItBackAndSaveNeedsACurrentPlaylist() throws Exception {
        for (Manager m : MANAGERS) {
            Playlist original = new Playlist("id", "title");
            for (String f : FIELDS) {
                Playlist.class.getField(f).set(original, f + "!");
            }
            m.setCurrent.accept(original);
            // Expanding with save-after-expanding must broadcast EXPANDED and then SAVED, in that
            // order, and leave the status SAVED.
            check(m, expand(m, "saved.json"), asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), PlaylistStatus.SAVED);
            Playlist expanded = m.current.get();
            assertEquals(arrayTracks(m), tracks(expanded));
            for (String f : FIELDS) {
                // A field outside keeps must be null after expansion; the message carries the
                // prefix, so a failure names the manager.
                assertEquals(m.prefix + f, m.keeps.contains(f) ? f + "!" : null, Playlist.class.getField(f).get(expanded));
            }

            // Clearing the current playlist proves that the load reads the file rather than
            // reusing the one in memory.
            m.setCurrent.accept(null);
            check(m, m.load.apply(host.app, "saved.json"), singletonList("PLAYLIST_LOADED"), PlaylistStatus.FRESH);
            assertEquals(describe(expanded), describe(m.current.get()));

            check(m, action(m, "SAVE").putExtra(EXTRA + "FILENAME", "copy.json"),
                    singletonList("PLAYLIST_SAVED"), PlaylistStatus.SAVED);
            // The delete must succeed, which proves SAVE wrote copy.json; then, with no current
            // playlist, SAVE must fail with ERROR_SAVING and write no file.
            assertTrue(new File(host.app.getFilesDir(), "copy.json").delete());
            m.setCurrent.accept(null);
            check(m, action(m, "SAVE").putExtra(EXTRA + "FILENAME", "copy.json"),
                    singletonList("ERROR ERROR_SAVING"), PlaylistStatus.ERROR_SAVING);
            assertFalse(new File(host.app.getFilesDir(), "copy.json").exists());
        }
    }

    @Test
    public void maxAgeZeroTakesAnyAgeAndTheDefaultDayRejectsOldAndFutureFiles() throws Exception {
        long now = System.currentTimeMillis();
        // The files are two days old, one hour ahead and one minute old.
        write("old.json", now - 2 * DAY);
        write("future.json", now + DAY / 24);
        write("recent.json", now - 60000);
        for (Manager m : MANAGERS) {
            // With the factory's own max age the two-day-old file still loads; once defaultAge
            // strips it, one minute old loads, while two days old and one hour ahead are both
            // STALE.
            check(m, m.load.apply(host.app, "old.json"), singletonList("PLAYLIST_LOADED"), PlaylistStatus.FRESH);
            check(m, defaultAge(m, "recent.json"), singletonList("PLAYLIST_LOADED"), PlaylistStatus.FRESH);
            check(m, defaultAge(m, "old.json"), singletonList("PLAYLIST_NOT_LOADED STALE"), PlaylistStatus.STALE);
            check(m, defaultAge(m, "future.json"), singletonList("PLAYLIST_NOT_LOADED STALE"), PlaylistStatus.STALE);
        }
    }

    @Test
    public void missingUnreadableAndUnnamedFilesAreNotLoaded() throws Exception {
        // The content is not JSON, so parsing must fail.
        write("bad.json", "not a playlist");
        for (Manager m : MANAGERS) {
            Playlist kept = new Playlist("kept", "kept");
            m.setCurrent.accept(kept);
            // A missing file gives NOT_FOUND, unparsable content gives ERROR_LOADING, and a null
            // name is reported through ERROR instead; in all three cases the same kept playlist
            // must remain current.
            check(m, m.load.apply(host.app, "none.json"), singletonList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                    PlaylistStatus.NOT_FOUND);
            check(m, m.load.apply(host.app, "bad.json"), singletonList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                    PlaylistStatus.ERROR_LOADING);
            check(m, m.load.apply(host.app, null), singletonList("ERROR ERROR_LOADING"), PlaylistStatus.ERROR_LOADING);
            assertSame(kept, m.current.get());
        }
    }

    @Test
    public void aCancelDuringALoadOrAnExpansionWins() throws Exception {
        write("recent.json", System.currentTimeMillis());
        for (Manager m : MANAGERS) {
            Playlist kept = new Playlist("kept", "kept");
            m.setCurrent.accept(kept);
            // It is called before each request, so that the instance serving that request is the
            // wrapped one.
            cancelMidway(m);
            check(m, m.load.apply(host.app, "recent.json"), singletonList("ERROR CANCELLED_LOADING"),
                    PlaylistStatus.CANCELLED_LOADING);
            cancelMidway(m);
            check(m, expand(m, "expanded.json"), singletonList("ERROR CANCELLED_EXPANDING"),
                    PlaylistStatus.CANCELLED_EXPANDING);
            assertSame(kept, m.current.get());
            // A cancelled expansion must neither replace the current playlist nor save its file.
            assertFalse(new File(host.app.getFilesDir(), "expanded.json").exists());
        }
    }

    /** Starts the intent as a player does, runs it, and checks what was broadcast and stored. */
    private void check(Manager m, Intent intent, List<String> broadcasts, PlaylistStatus status) {
        // Cleared first, so only this request's broadcasts are compared.
        heard.clear();
        // Robolectric only records the start; host.run delivers it and waits for the service's
        // work before the assertions.
        host.app.startService(intent);
        host.run();
        assertEquals(m.prefix, broadcasts, heard);
        // The status is read through the application context, so it reflects what the service
        // stored, not any in-memory state of the test.
        assertEquals(m.prefix, status, m.status.apply(host.app));
    }

    private Intent action(Manager m, String name) {
        // For example, prefix + "action.SAVE", addressed explicitly to the manager class.
        return new Intent(m.prefix + "action." + name, null, host.app, m.type);
    }

    /** The players' EXPAND: their four arrays, a file name and save-after-expanding. */
    private Intent expand(Manager m, String filename) {
        Intent intent = action(m, "EXPAND").putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String kind : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Each of the four arrays is passed as a resource id that the manager resolves itself.
            intent.putExtra(EXTRA + kind + "_RES_ID", array(m, kind));
        }
        return intent;
    }

    /** A load with no max age given, so the manager's default applies. */
    private Intent defaultAge(Manager m, String filename) {
        Intent intent = m.load.apply(host.app, filename);
        intent.removeExtra(EXTRA + "MAX_AGE_MILLISECS");
        return intent;
    }

    private int array(Manager m, String kind) {
        // For example, Audioplayer_1586407154_c87624e556_PlaylistManager gives
        // "audioplayer_1586407154_c87624e556", and kind FILES then names the array
        // "audioplayer_1586407154_c87624e556_files".
        String player = m.type.getSimpleName().replace("_PlaylistManager", "").toLowerCase();
        return host.app.getResources().getIdentifier(player + "_" + kind.toLowerCase(), "array",
                host.app.getPackageName());
    }

    /**
     * Builds one line per track, "file|title|description|type", the same form that tracks builds,
     * so the expanded tracks must match the arrays one for one and in order.
     */
    private String arrayTracks(Manager m) {
        Resources r = host.app.getResources();
        String[] files = r.getStringArray(array(m, "FILES"));
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < files.length; i++) {
            s.append(files[i]).append('|').append(r.getStringArray(array(m, "TITLES"))[i]).append('|')
                    .append(r.getStringArray(array(m, "DESCRIPTIONS"))[i]).append('|')
                    .append(r.getStringArray(array(m, "TRACK_TYPES"))[i]).append('\n');
        }
        return s.toString();
    }

    private static String tracks(Playlist p) {
        StringBuilder s = new StringBuilder();
        for (AudioItem item : p.tracks) {
            s.append(item.location).append('|').append(item.title).append('|').append(item.description)
                    .append('|').append(item.type).append('\n');
        }
        return s.toString();
    }

    /**
     * Covers every public field and every track, so a loaded playlist can be compared with the
     * expanded one by value rather than by identity.
     */
    private static String describe(Playlist p) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String f : FIELDS) {
            s.append(f).append('=').append(Playlist.class.getField(f).get(p)).append('\n');
        }
        return s.append(tracks(p)).toString();
    }

    private void write(String filename, long timestamp) throws Exception {
        // A minimal playlist with the given timestamp, an id, a title and no tracks.
        write(filename, "{\"timestamp\":" + timestamp + ",\"id\":\"p\",\"title\":\"P\",\"tracks\":[]}");
    }

    private void write(String filename, String text) throws Exception {
        // openFileOutput writes into getFilesDir, where the managers read and where the File
        // checks look.
        try (FileOutputStream out = host.app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * The next request of the manager's live instance gets a CANCEL, delivered as the player would,
     * while it opens its file or reads its track arrays: mid-way through the work.
     */
    private void cancelMidway(Manager m) throws Exception {
        Service service = host.service(m.type);
        Intent cancel = action(m, "CANCEL");
        // mBase is ContextWrapper's delegate; replacing it reroutes the service's openFileInput
        // and getResources calls through the wrappers below.
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        Context context = (Context) base.get(service);
        Resources r = context.getResources();
        Resources cancelling = new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Delivered without waiting, CANCEL's start command runs immediately, before the
                // interrupted read returns its data.
                host.deliver(cancel, false);
                return r.getStringArray(id);
            }
        };
        // A load reaches openFileInput and an expansion reaches getStringArray, so either request
        // is cancelled mid-way; each such call delivers one more CANCEL.
        base.set(service, new ContextWrapper(context) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                host.deliver(cancel, false);
                return super.openFileInput(name);
            }

            @Override
            public Resources getResources() {
                return cancelling;
            }
        });
    }
}
