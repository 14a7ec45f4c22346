package com.telbevik.jassmanaknewsongs;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part that Robolectric leaves out, for the start run and the tests alike: it
 * delivers the intents the app starts services with to the app's real services, one instance
 * per service as Android keeps them; it answers bindService with the real service's binder; and
 * it tells MediaPlayer how long every track is.
 */
final class Host {
    static final int TRACK_MILLIS = 2000;
    private static final Map<Class<?>, Object> services = new HashMap<>();
    /** Every intent delivered to a service, in order. */
    static final List<Intent> delivered = new ArrayList<>();
    private static int startId;

    private Host() {
    }

    static void install() {
        services.clear();
        delivered.clear();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(AudioService.class, "com.telbevik.jassmanaknewsongs.audio.action.START");
        bindable(AudioService.class, AudioService.ACTION_PLAY);
        bindable(AudioCacheService.class, "com.telbevik.jassmanaknewsongs.AudioCache.action.START");
    }

    private static void bindable(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Object controller = services.get(type);
        if (controller == null) {
            controller = IntentService.class.isAssignableFrom(type)
                    ? Robolectric.buildIntentService((Class<? extends IntentService>) type).create()
                    : Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) (controller instanceof IntentServiceController
                ? ((IntentServiceController<?>) controller).get() : ((ServiceController<?>) controller).get());
    }

    /** Ends a service as the system does once its last client has gone. */
    static void destroy(Class<? extends Service> type) {
        ((ServiceController<?>) services.remove(type)).destroy();
    }

    /** Delivers every started service intent and runs the main thread until nothing is left. */
    static void run() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = app.getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            delivered.add(intent);
            try {
                Class<?> type = Class.forName(intent.getComponent().getClassName());
                service(type.asSubclass(Service.class));
                Object controller = services.get(type);
                if (controller instanceof IntentServiceController) {
                    Method handler = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handler.setAccessible(true);
                    handler.invoke(service(type.asSubclass(Service.class)), intent);
                } else {
                    ((ServiceController<?>) controller).withIntent(intent).startCommand(0, ++startId);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Runs the host until the condition holds; false when it still fails after ten seconds. */
    static boolean runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            run();
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
