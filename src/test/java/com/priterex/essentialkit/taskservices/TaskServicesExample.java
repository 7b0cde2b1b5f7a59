/*
 * Runs every job of BackgroundTaskManager in turn on one manager. It also holds the helpers that
 * BackgroundTaskManagerTest imports statically. Task and Listener count the calls made on them,
 * and idleUntil pumps the main looper so posted work advances. state, finished and runningTaskId
 * read WorkManager's records. Each stage waits for the previous one to reach a visible point
 * before printing, so the output follows the order of the calls.
 */
package com.priterex.essentialkit.taskservices;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does the host app's part under Robolectric, which stands in for the device: calls each job of
 * BackgroundTaskManager and prints what WorkManager and the listeners report. It asserts nothing.
 * Run it with: mvn test -Dtest=TaskServicesExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TaskServicesExample.App.class)
public class TaskServicesExample {

    /** WorkManager initialises on demand from this; each running worker holds a thread. */
    public static class App extends Application implements Configuration.Provider {
        @Override
        public Configuration getWorkManagerConfiguration() {
            // A cached pool adds a thread for each worker that needs one, so workers that poll
            // until cancelled, such as "first" and "second", do not hold back later ones.
            return new Configuration.Builder().setExecutor(Executors.newCachedThreadPool()).build();
        }
    }

    /**
     * Serves as both the polled task and its listener. completed is volatile because the test
     * thread sets it while a worker thread reads it in isCompleted, and polls counts every check.
     */
    static class Task implements IRunningTask, ITaskListener {
        final AtomicInteger polls = new AtomicInteger();
        volatile boolean completed;

        @Override
        public boolean isCompleted() {
            polls.incrementAndGet();
            return completed;
        }
    }

    /**
     * Keeps its counts in atomic counters and updateLooper in a volatile field, because the test
     * thread reads them while callbacks run on whichever thread calls them.
     */
    static class Listener implements IBackgroundProcessingListener {
        final AtomicInteger begins = new AtomicInteger(), updates = new AtomicInteger();
        final AtomicInteger cancels = new AtomicInteger(), expiries = new AtomicInteger();
        volatile Looper updateLooper;

        public void onBegin() { begins.incrementAndGet(); }

        /**
         * Records the calling thread's looper, or null on a thread without one, so a test can
         * check which looper ran the update.
         */
        public void onUpdate() { updateLooper = Looper.myLooper(); updates.incrementAndGet(); }

        public void onCancel() { cancels.incrementAndGet(); }

        public void onExpiry() { expiries.incrementAndGet(); }

        public String toString() {
            // Concatenating the AtomicIntegers prints their current values.
            return "onBegin " + begins + ", onUpdate " + updates + ", onCancel " + cancels + ", onExpiry " + expiries;
        }
    }

    static BackgroundTaskManager startHost() {
        // setup drives the Activity through create, start and resume, so the manager receives one
        // in a usable state.
        return new BackgroundTaskManager(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** The task id of the running RuntimeTaskWorker, read off the main thread as Room requires. */
    static String runningTaskId() {
        // Reads the running work specs on a pool thread, waits with join and keeps the first one
        // whose worker class is RuntimeTaskWorker, then returns its TASK_ID input. With no such
        // work, get on the empty Optional throws NoSuchElementException.
        return CompletableFuture.supplyAsync(() -> WorkManagerImpl.getInstance(RuntimeEnvironment.getApplication()).getWorkDatabase()
                .workSpecDao().getRunningWork()).join().stream().filter(spec -> spec.workerClassName.equals(RuntimeTaskWorker.class.getName()))
                .findFirst().get().input.getString(RuntimeTaskWorker.TASK_ID);
    }

    /** The state of the newest work under the unique name; null when there is none. */
    static WorkInfo.State state(String uniqueName) {
        try {
            List<WorkInfo> infos = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork(uniqueName).get();
            // The last entry is taken as the newest; an empty list, as for a name never queued,
            // gives null.
            return infos.isEmpty() ? null : infos.get(infos.size() - 1).getState();
        } catch (Exception exp) {
            // Wrapping the checked exceptions of get lets state be called inside the
            // BooleanSupplier lambdas passed to idleUntil.
            throw new RuntimeException(exp);
        }
    }

    /** Runs the main looper as the host's UI thread would, until done or about 5 s have passed. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each round advances Robolectric's main-looper clock by 10 ms, running whatever falls
        // due, then sleeps 10 ms of real time for the worker threads. 500 rounds come to about 5
        // s. On timeout it returns without error and leaves any failure to the caller's check.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    static WorkInfo.State finished(String uniqueName) throws InterruptedException {
        // Waits until the state is SUCCEEDED, FAILED or CANCELLED, then reads it again so the
        // returned value is a finished one.
        idleUntil(() -> state(uniqueName).isFinished());
        return state(uniqueName);
    }

    @Test
    public void run() throws Exception {
        BackgroundTaskManager manager = startHost();
        Task plain = new Task(), now = new Task(), later = new Task();
        // No id is given, so the id printed below is read from the running work by runningTaskId.
        manager.queueTask(plain);
        idleUntil(() -> plain.polls.get() > 20);
        String id = runningTaskId();
        System.out.println("queueTask(task): " + state(id) + " after " + plain.polls + " polls");
        plain.completed = true;
        System.out.println("completed: " + finished(id));

        BackgroundTaskOptions options = new BackgroundTaskOptions();
        // "now" gets the caller's looper, here the main looper, which the print below checks by
        // identity.
        options.executeOnCallingThread = true;
        manager.queueTask("now", now, options, now);
        // A fresh options object keeps the 1 s delay off the one passed for "now".
        options = new BackgroundTaskOptions();
        options.delay = 1;
        manager.queueTask("later", later, options, later);
        idleUntil(() -> now.polls.get() > 0);
        System.out.println("queueTask(\"now\"): " + state("now") + ", on the caller's looper: "
                + (RuntimeTaskDetailsCache.getTaskDetails("now").looper == getMainLooper()) + "; \"later\", 1 s: " + state("later"));
        // Completing both lets each worker's next poll end its work.
        now.completed = later.completed = true;
        System.out.println("completed: \"now\" " + finished("now") + ", \"later\" " + finished("later"));

        Listener first = new Listener(), second = new Listener(), kept = new Listener(), dropped = new Listener();
        // Two proxy tasks run side by side, each on its own pool thread, until both show three
        // updates.
        manager.queueProxyTask("first", first);
        manager.queueProxyTask("second", second);
        idleUntil(() -> first.updates.get() >= 3 && second.updates.get() >= 3);
        System.out.println("queueProxyTask(\"first\"): " + state("first") + ", " + first);
        // cancelTask ends "first" alone; cancelAllTasks then ends "second", whose listener is
        // awaited for onExpiry before printing.
        manager.cancelTask("first");
        System.out.println("cancelTask(\"first\"): " + finished("first") + ", " + first);
        manager.cancelAllTasks();
        idleUntil(() -> second.expiries.get() > 0);
        System.out.println("cancelAllTasks(), \"second\": " + finished("second") + ", " + second);

        // Queueing "twice" again while the first runs keeps the first details, so dropped is
        // expected to show no begin.
        manager.queueProxyTask("twice", kept);
        manager.queueProxyTask("twice", dropped);
        idleUntil(() -> kept.updates.get() >= 3);
        System.out.println("queueProxyTask(\"twice\") twice: " + kept + "; the second's: " + dropped);
        // Cancelling everything leaves no proxy work running after the example.
        manager.cancelAllTasks();
    }
}
