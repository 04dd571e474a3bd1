package com.dallarix.klasikdj.populer;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays Android's part for started services, which Robolectric only records: each start intent
 * goes to the live instance of its service (created first if there is none), an IntentService
 * works off its queue on its own thread and is then destroyed, and the local broadcasts are
 * delivered on the main looper.
 */
final class StartedServices {
    private final Map<Class<?>, ServiceController<?>> live = new LinkedHashMap<>();
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private int startId;

    StartedServices() {
        // The singleton outlives a test's application; a fresh one keeps old receivers out.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Delivers a start intent as Android would, without waiting for an IntentService's work. */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ServiceController<T> controller = (ServiceController<T>) live.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                live.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers the start intents recorded so far, without waiting. */
    void startRecorded() {
        Intent intent;
        while ((intent = app.getNextStartedService()) != null)
            start(intent);
    }

    /**
     * Delivers every recorded start intent, lets each IntentService finish and stop, and delivers
     * the broadcasts, until no start intent is left.
     */
    void runAll() {
        do {
            startRecorded();
            for (Iterator<ServiceController<?>> it = live.values().iterator(); it.hasNext(); ) {
                ServiceController<?> controller = it.next();
                if (controller.get() instanceof IntentService) {
                    Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(looper).idle();
                    controller.destroy();
                    it.remove();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (app.peekNextStartedService() != null);
    }
}
