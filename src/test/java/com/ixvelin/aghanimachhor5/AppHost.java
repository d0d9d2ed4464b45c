package com.ixvelin.aghanimachhor5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The part of Android that Robolectric leaves to a test: it starts each service the app starts
 * (one instance a class, as Android keeps), runs the IntentServices' workers and the AsyncTasks
 * on their own threads, and lets the main thread deliver the broadcasts.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final PausedExecutorService tasks = new PausedExecutorService();
    private int startId;

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(this.tasks);
    }

    /**
     * Creates the intent's service unless it runs already, then hands it the intent.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = this.services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(name, e);
            }
            this.services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++this.startId);
        return (ServiceController<T>) controller;
    }

    <T extends Service> ServiceController<T> start(Class<T> service, String action) {
        return start(new Intent(action).setClass(this.app, service));
    }

    /**
     * Runs the main thread once and starts the services it started; true if it did anything.
     */
    private boolean step() {
        boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        while ((next = shadowOf(this.app).getNextStartedService()) != null) {
            start(next);
            busy = true;
        }
        return busy;
    }

    /**
     * Runs everything the app set going, on every thread, until nothing is left.
     */
    void runUntilIdle() {
        boolean busy = true;
        while (busy) {
            busy = step();
            for (ServiceController<? extends Service> controller : new ArrayList<>(this.services.values())) {
                if (controller.get() instanceof IntentService) {
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    shadowOf(worker).idle();
                }
            }
            busy |= this.tasks.runAll() > 0;
            busy |= !shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(this.app).peekNextStartedService() != null;
        }
    }

    /**
     * Runs the main thread, leaving the workers to their own pace, until check holds.
     */
    void runUntil(BooleanSupplier check) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            step();
            Thread.sleep(5);
        }
    }

    List<Intent> broadcasts() {
        return shadowOf(this.app).getBroadcastIntents();
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * The last broadcast of the action, or null.
     */
    Intent last(String action) {
        Intent found = null;
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }
}
