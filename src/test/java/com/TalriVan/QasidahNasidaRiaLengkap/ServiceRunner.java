/*
 * A Robolectric test helper that plays Android's role in starting and binding services. The
 * constructor creates one AudioService controller and registers its binder, so binds made after
 * construction reach that instance. run() then repeatedly takes the next started-service intent,
 * sends AudioService intents to that shared controller, and builds, starts and finishes a fresh
 * controller for every other service. The main looper is idled after each delivery, so services
 * started along the way are delivered before the loop ends.
 */
package com.TalriVan.QasidahNasidaRiaLengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The system's part for the screens: AudioService runs for the whole test and answers their binds,
 * and each service they start gets its intent, then its work runs to the end.
 */
final class ServiceRunner {
    private final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    private int startId;

    ServiceRunner() {
        Intent bind = new Intent(app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, bind).create();
        // The binder comes from the same controller that run() later starts, so bound and started
        // calls reach one AudioService object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
            audio.get().onBind(bind));
    }

    /** Delivers every started service's intent, and what those start in turn, with the broadcasts they send. */
    void run() throws Exception {
        // The first idle runs main-thread work posted before run(), so services it starts are
        // queued before the loop polls.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                // One startId counter serves all services, so ids rise across services: the first
                // intent gets 1, the next 2, and so on.
                audio.withIntent(intent).startCommand(0, ++startId);
            } else {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
                finish(Robolectric.buildService(type, intent).create().startCommand(0, ++startId));
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets a started service's worker finish what was queued, ends the service, then delivers its broadcasts. */
    static void finish(ServiceController<? extends Service> service) {
        // A started service's queued work runs on a looper other than the main one, and idling
        // each such looper runs that work to completion.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        // The service is destroyed before the main looper is idled, so broadcasts sent while it
        // ran or from onDestroy are delivered by that idle.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
