/*
 * Holds every service of the test in static maps shared by all ContextImpl instances: running
 * controllers by component, the latest start id per component, and the component each connection
 * is bound to. Starts and bind callbacks are posted to the main looper rather than run in the
 * caller, so nothing reaches the service until the test runs settle or idles the looper. settle
 * drives counted AsyncTasks, the main looper and worker loopers in rounds, and destroys one
 * self-stopped, unbound service per round. Every entry point first calls forThisTest, which clears
 * the maps when Robolectric hands out a new application.
 */
package com.albetro.Hi1Music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does Android's part for the app's own services under Robolectric: a started intent is handed to
 * the real service's onStartCommand, a bind is answered with the real service's binder, and a
 * service that stopped itself with no client bound is destroyed. Use with
 * {@code @Config(shadows = ServiceHost.class)} and call {@link #settle()} to let the work run.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class ServiceHost extends ShadowContextImpl {

    /**
     * A service stays here from its first start or bind until settle, stopService or stopAll
     * destroys it.
     */
    private static final Map<ComponentName, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * A stopSelf(id) or stopSelfResult(id) counts only when id equals this value. For example,
     * after starts 1 and 2, stopSelf(1) leaves the service running because 1 is not 2.
     */
    private static final Map<ComponentName, Integer> lastStartIds = new HashMap<>();
    /**
     * Keyed by connection so unbind can drop it; while any connection maps to a component, that
     * service is neither destroyed by settle nor by stopService.
     */
    private static final Map<ServiceConnection, ComponentName> bindings = new HashMap<>();
    /**
     * One counter for all services, so ids rise across components: starts of A, then B, then A get
     * ids 1, 2 and 3.
     */
    private static int startId;
    /**
     * The application seen last; a different one marks a new test.
     */
    private static Application application;
    /**
     * Tasks handed to countingExecutor and not yet finished.
     */
    private static final AtomicInteger asyncTasks = new AtomicInteger();
    /**
     * AsyncTasks still run one at a time on a background thread, but are counted so that settle
     * can wait for them.
     */
    private static final Executor countingExecutor = new Executor() {
        @Override
        public void execute(final Runnable task) {
            // Counted before the hand-off, so settle can never see zero between submission and the
            // start of the task.
            asyncTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.run();
                    } finally {
                        // In a finally block, so a task that throws still lowers the count;
                        // otherwise settle would spin forever.
                        asyncTasks.decrementAndGet();
                    }
                }
            });
        }
    };

    /**
     * Destroys the running services and forgets them, and the local receivers with them, as the
     * end of the process would; every test that used the services calls this when it ends.
     */
    public static void stopAll() {
        // Walks a copy, because destroy() runs the main looper, whose posts may start services and
        // change running mid-loop.
        for (ServiceController<? extends Service> controller : new ArrayList<>(running.values())) {
            controller.destroy();
        }
        clear();
        // LocalBroadcastManager keeps its instance in this static field; clearing it makes the
        // next getInstance build a new manager with no receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void clear() {
        running.clear();
        lastStartIds.clear();
        bindings.clear();
        startId = 0;
    }

    /**
     * Robolectric calls no resetter of a shadow named in @Config, so a new test (a new
     * application) is told by the application and starts with no services. Its AsyncTasks are
     * counted unless the test hands them to an executor of its own.
     */
    private static void forThisTest() {
        if (application != RuntimeEnvironment.getApplication()) {
            clear();
            application = RuntimeEnvironment.getApplication();
            ShadowPausedAsyncTask.overrideExecutor(countingExecutor);
        }
    }

    /**
     * The running instance of the class, or null.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T get(Class<T> serviceClass) {
        forThisTest();
        // Matches the exact class, so a subclass does not count; with several matches, the first
        // in map order wins.
        for (ServiceController<? extends Service> controller : running.values()) {
            if (controller.get().getClass() == serviceClass) {
                return (T) controller.get();
            }
        }
        return null;
    }

    /**
     * Runs the services' worker loopers (waiting for the work under way), the AsyncTasks and the
     * main looper until none has work left, destroying the services that stopped themselves.
     */
    public static void settle() {
        forThisTest();
        // At most 100 rounds, so services that keep restarting each other end the loop instead of
        // hanging, possibly with work left.
        for (int round = 0; round < 100; round++) {
            // An AsyncTask that never finishes blocks settle here.
            while (asyncTasks.get() > 0) {
                Thread.yield();
            }
            // The main looper first: a worker may wait for what it brings, such as a cancel.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            runWorkers();
            // Workers may post back to the main looper; that makes the round busy, so another
            // round runs it.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            for (ComponentName name : new ArrayList<>(running.keySet())) {
                ShadowService shadow = shadowOf(running.get(name).get());
                // Stopped means a plain stopSelf(), or a stopSelf or stopSelfResult carrying the
                // latest start id.
                boolean stopped = shadow.isStoppedBySelf() || shadow.getStopSelfId() == lastStartIds.get(name)
                        || shadow.getStopSelfResultId() == lastStartIds.get(name);
                if (stopped && !bindings.containsValue(name)) {
                    // destroy() runs the main looper, which may start a service of this list
                    // again: the others wait for the next round, after the workers.
                    running.remove(name).destroy();
                    busy = true;
                    // One destroy per round; the loop restarts so the services that destroy()
                    // started get their workers run before the next check.
                    break;
                }
            }
            // The loop ends at the first round with no main-looper work before or after the
            // workers and no destroy.
            if (!busy) {
                return;
            }
        }
    }

    /**
     * Runs the services' worker loopers, waiting for the work under way; the main looper waits.
     */
    public static void runWorkers() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers of threads that have already ended are skipped, since they can take no more
            // work.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static Service service(Intent intent) {
        forThisTest();
        // The intent must name a component: its class name is loaded to build the service, and a
        // missing class surfaces as IllegalArgumentException.
        ComponentName name = intent.getComponent();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // onCreate is called directly: the controller's create() would also run the main
                // looper, in the middle of the caller's code.
                controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class),
                        intent);
                controller.get().onCreate();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            running.put(name, controller);
            // Zero means created but never started; start() overwrites it.
            lastStartIds.put(name, 0);
        }
        return controller.get();
    }

    private static ComponentName start(final Intent intent) {
        final Service service = service(intent);
        // The id is taken and recorded at once, before onStartCommand runs, so a second start
        // before settle makes the first id stale.
        final int id = ++startId;
        lastStartIds.put(intent.getComponent(), id);
        // Posted rather than called, so a service built in service() receives its command only
        // when the main looper runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                service.onStartCommand(intent, 0, id);
            }
        });
        return intent.getComponent();
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        return start(intent);
    }

    @Implementation
    protected ComponentName startForegroundService(Intent intent) {
        return start(intent);
    }

    @Implementation
    protected boolean stopService(Intent intent) {
        ServiceController<? extends Service> controller = running.get(intent.getComponent());
        // A bound service is left running; the return value only tells whether the service was
        // running at all.
        if (controller != null && !bindings.containsValue(intent.getComponent())) {
            running.remove(intent.getComponent()).destroy();
        }
        return controller != null;
    }

    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        // onBind is called at once on every bind, including a second bind to the same service.
        final IBinder binder = service(intent).onBind(intent);
        bindings.put(connection, intent.getComponent());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Checked when the post runs, so a connection unbound before the main looper idles
                // never gets onServiceConnected.
                if (bindings.containsKey(connection)) {
                    connection.onServiceConnected(intent.getComponent(), binder);
                }
            }
        });
        return true;
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
        // Only forgets the connection; a later settle destroys the service if it has also stopped
        // itself.
        bindings.remove(connection);
    }
}
