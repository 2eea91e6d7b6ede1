/*
 * Drives the app's services under Robolectric for the runs in this source set. A run builds one
 * AppHost, which resets static state and routes AudioCacheService's binding to the instance the
 * host keeps. launch starts the launcher activity, and settle then loops: deliver passes queued
 * start intents to service instances cached per class, IntentService worker loopers and the main
 * looper run, the AsyncTask pool drains, and services that stopped themselves are destroyed and
 * forgotten.
 */
package com.velvevia.lagupeterpan.lengkapoffline;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the system's part for the app under Robolectric, which runs no service by itself: it
 * creates the services that the app starts or binds and hands them their start commands, destroys
 * those that stopped themselves, and lets the loopers and worker threads run. Every source plays,
 * as it would on a device.
 */
public final class AppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class; an entry lives until the service stops itself, and
     * service() then builds a new instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter shared by every service's start ids, so the first command delivered gets 1.
     */
    private int startId;

    public AppHost() throws ReflectiveOperationException {
        // A new process: the support library's and the app's statics start empty.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        Field caches = AudioCacheService.class.getDeclaredField("cacheRegistry");
        caches.setAccessible(true);
        caches.set(null, null);
        PlaylistManager.setSharedPlaylist(null);
        Method glide = Glide.class.getDeclaredMethod("tearDown");
        glide.setAccessible(true);
        glide.invoke(null);
        // The provider answers for any source with a duration of 60,000 ms and no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Workers end as soon as they are idle, so settle() waits until the pool has none: an idle
        // worker that took a task would not yet count as active, and settle() could stop early.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        pool.setKeepAliveTime(0, TimeUnit.SECONDS);
        pool.setCorePoolSize(0);
        // The binder comes from the same instance that service() keeps, so clients that bind and
        // intents that start AudioCacheService reach one object.
        Intent bind = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(bind));
    }

    /**
     * Starts the manifest's launcher activity and settles.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast to T is unchecked; a caller naming the wrong activity type gets a
        // ClassCastException where it uses the result.
        Class<T> screen = (Class<T>) Class.forName(launcher.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible, and
        // settle then runs what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launcher).setup();
        settle();
        return controller;
    }

    /**
     * The running instance of a service, created when it is not running.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // create() runs onCreate once, when the class is first asked for; later calls return the
        // same object until settle removes it.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create()).get();
    }

    /**
     * Hands every start command sent so far to its service, at once.
     */
    public boolean deliver() {
        boolean delivered = false;
        // The update clause also runs after continue, so a skipped bind intent still counts as
        // delivered and makes settle take another round.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
            if (intent.getAction() == null && intent.getExtras() == null) {
                continue; // Robolectric lists bindService's intent too; the app starts none so bare.
            }
            try {
                // A component whose class is not a Service fails in asSubclass with a
                // ClassCastException.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return delivered;
    }

    /**
     * Delivers start commands and runs the main looper, the services' worker loopers and the
     * AsyncTask pool until a whole round finds nothing left to do.
     */
    public void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stops only after two quiet rounds in a row, and any busy round resets the count, so
        // busy, quiet, busy, quiet, quiet ends after the fifth round.
        for (int quiet = 0; quiet < 2; ) {
            boolean busy = deliver();
            for (ServiceController<? extends Service> controller : services.values()) {
                if (controller.get() instanceof IntentService) {
                    shadowOf(workerLooper((IntentService) controller.get())).idle();
                }
            }
            // Busy-waits, yielding, while tasks are queued or workers remain, so it blocks for as
            // long as any task body is still running.
            while (pool.getPoolSize() > 0 || !pool.getQueue().isEmpty()) {
                busy = true;
                Thread.yield();
            }
            // Checked before idle() so that work pending on the main looper marks the round busy.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            // Each removed controller is destroyed first, so onDestroy runs, and the next
            // service() call for that class builds a fresh instance.
            services.values().removeIf(controller -> {
                boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
                if (stopped) {
                    controller.destroy();
                }
                return stopped;
            });
            quiet = busy ? 0 : quiet + 1;
        }
    }

    static Looper workerLooper(IntentService service) {
        try {
            // Reads IntentService's private worker looper by reflection; a missing field becomes
            // an IllegalStateException.
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            return (Looper) looper.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
