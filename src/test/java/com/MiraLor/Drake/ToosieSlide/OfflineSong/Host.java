package com.MiraLor.Drake.ToosieSlide.OfflineSong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The Android host's part under Robolectric, for the tests and the launcher: it runs the services
 * that the app starts (one instance per class, as Android keeps; an IntentService's work is waited
 * for and the service then ends), hands over the binders of the services that the app binds, and
 * gives MediaPlayer the media that the players play (the songs' URLs and files on disk).
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    private int startId;

    Host() {
        // A new process: Robolectric keeps static state from one test to the next, so the
        // process-wide singletons start empty, or earlier tests' receivers, caches and playlists
        // would act in this one.
        clear(LocalBroadcastManager.class, "mInstance");
        clear(AudioCacheService.class, "cacheMap");
        clear(AudioService.class, "playlist");
        for (Class<?> manager : new Class<?>[] {Audioplayer_1586407154_c87624e556_PlaylistManager.class,
                Audioplayer_1586407816_7674cbfe95_PlaylistManager.class, Audioplayer_1586406401_9c8b0ef983_PlaylistManager.class,
                Audioplayer_1586365494_676e9c9569_PlaylistManager.class}) {
            clear(manager, "currentPlaylist");
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String path;
            try {
                Field name = DataSource.class.getDeclaredField("dataSource");
                name.setAccessible(true);
                path = (String) name.get(source);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return path.startsWith("http://localhost:8080/") || new File(path).isFile()
                    ? new ShadowMediaPlayer.MediaInfo(1000, 0) : null;
        });
        bind(AudioService.class);
        bind(AudioCacheService.class);
    }

    private static void clear(Class<?> type, String staticField) {
        try {
            Field field = type.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Makes bindService hand over the binder of this class's live instance. */
    private void bind(Class<? extends Service> type) {
        Service service = service(type);
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }

    /** The live instance of a service class, created as Android would on its first start. */
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = live.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            live.put(type, controller);
        }
        return type.cast(controller.get());
    }

    /** Delivers one intent to its service; with wait, an IntentService's work is waited for. */
    void deliver(Intent intent, boolean wait) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            Service service = service(type);
            service.onStartCommand(intent, 0, ++startId);
            if (wait && service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
                live.remove(type).destroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs every service that the app has started, and what they start, until none is left. */
    void run() {
        for (int round = 0; round < 1000; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            // Robolectric records a bindService as a start too; a bind is no start command.
            boolean bind = next.getAction() == null && (next.getComponent().getClassName().equals(AudioService.class.getName())
                    || next.getComponent().getClassName().equals(AudioCacheService.class.getName()));
            if (!bind) {
                deliver(next, true);
            }
        }
    }
}
