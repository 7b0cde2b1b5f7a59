/*
 * Drives BackgroundTaskManager the way the host does and checks each outcome in three places:
 * WorkManager's state under each unique name, the two detail caches, and the counts kept by
 * TaskServicesExample's Task and Listener. Every wait goes through idleUntil or finished, which
 * pump the main looper. That lets posted updates and state changes arrive while the test thread
 * waits.
 */
package com.priterex.essentialkit.taskservices;

import static android.os.Looper.getMainLooper;
import static androidx.work.WorkInfo.State.*;
import static com.priterex.essentialkit.taskservices.TaskServicesExample.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each job of BackgroundTaskManager as the host calls it, then the rules that the jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TaskServicesExample.App.class)
public class BackgroundTaskManagerTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets a manager tied to
     * its own freshly set-up Activity.
     */
    private final BackgroundTaskManager manager = TaskServicesExample.startHost();

    @Test
    public void taskRunsUntilItReportsCompletedThenDropsItsDetails() throws Exception {
        Task task = new Task();
        manager.queueTask(task);
        // More than 20 polls shows the worker keeps polling an incomplete task rather than
        // finishing after one check. queueTask(task) takes no id, so the id is read from the
        // running work.
        idleUntil(() -> task.polls.get() > 20);
        String taskId = runningTaskId();
        assertEquals(RUNNING, state(taskId));
        task.completed = true;
        // Completing the task lets a later poll end the work with SUCCEEDED, after which its
        // details are expected to be gone from the cache.
        assertEquals(SUCCEEDED, finished(taskId));
        assertNull(RuntimeTaskDetailsCache.getTaskDetails(taskId));
    }

    @Test
    public void delayedTaskReplacesTheRunningOneUnderItsIdThenRunsOnItsOptions() throws Exception {
        Task earlier = new Task(), task = new Task();
        task.completed = true;
        // earlier is never completed, so it stays RUNNING under "delayed" until the second
        // queueTask replaces it; each Task serves as its own listener.
        manager.queueTask("delayed", earlier, new BackgroundTaskOptions(), earlier);
        idleUntil(() -> earlier.polls.get() > 0);
        BackgroundTaskOptions options = new BackgroundTaskOptions();
        options.delay = 1;
        options.executeOnCallingThread = true;
        long start = System.currentTimeMillis();
        manager.queueTask("delayed", task, options, task);
        // Under Robolectric the test thread owns the main looper, so executeOnCallingThread is
        // expected to store that looper as the task's.
        assertSame(getMainLooper(), RuntimeTaskDetailsCache.getTaskDetails("delayed").looper);
        // After replacement the work leaves RUNNING and shows ENQUEUED while the delay runs. It
        // then succeeds, since task was completed beforehand.
        idleUntil(() -> state("delayed") != RUNNING);
        assertEquals(ENQUEUED, state("delayed"));
        assertEquals(SUCCEEDED, finished("delayed"));
        // delay is in seconds, so a delay of 1 means at least 1000 ms pass before the work
        // finishes.
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void proxyTaskBeginsOnceAndUpdatesOnTheQueuingLooper() throws Exception {
        Listener listener = new Listener();
        manager.queueProxyTask("proxy", listener);
        // Three updates show onUpdate is called repeatedly, while onBegin stays at one and each
        // update runs on the main looper.
        idleUntil(() -> listener.updates.get() >= 3);
        assertEquals(1, listener.begins.get());
        assertSame(getMainLooper(), listener.updateLooper);
        // Cancelling ends the proxy work so it does not outlive the test.
        manager.cancelTask("proxy");
    }

    @Test
    public void cancelTaskTellsOnCancelAndNoExpiryAfterTheSameIdAgainIsDropped() throws Exception {
        Listener listener = new Listener(), dropped = new Listener();
        manager.queueProxyTask("cancelled", listener);
        idleUntil(() -> listener.begins.get() > 0);
        // The second queue under a running id is dropped: ProxyTaskDetailsCache keeps the first
        // details, and dropped is checked below as never begun nor cancelled.
        manager.queueProxyTask("cancelled", dropped);
        idleUntil(() -> listener.updates.get() >= 3);
        manager.cancelTask("cancelled");
        // cancelTask is expected to remove the cached details and tell onCancel exactly once,
        // never onExpiry.
        assertNull(ProxyTaskDetailsCache.getDetails("cancelled"));
        assertEquals(CANCELLED, finished("cancelled"));
        assertEquals(1, listener.cancels.get());
        assertEquals(0, listener.expiries.get());
        assertEquals(0, dropped.begins.get() + dropped.cancels.get());
    }

    @Test
    public void cancelAllTasksStopsAllTaggedWorkAndTellsOnExpiry() throws Exception {
        Listener listener = new Listener();
        Task task = new Task();
        manager.queueProxyTask("expired", listener);
        manager.queueTask("running", task, new BackgroundTaskOptions(), null);
        idleUntil(() -> listener.begins.get() > 0 && task.polls.get() > 0);
        manager.cancelAllTasks();
        assertEquals(CANCELLED, finished("expired"));
        assertEquals(CANCELLED, finished("running"));
        // Equal poll counts 100 ms apart show the runtime worker stopped polling once its work was
        // cancelled.
        Thread.sleep(100);
        int polls = task.polls.get();
        Thread.sleep(100);
        assertEquals(polls, task.polls.get());
        // cancelAllTasks reports onExpiry to the proxy listener, not onCancel as cancelTask does.
        idleUntil(() -> listener.expiries.get() > 0);
        assertEquals(1, listener.expiries.get());
        assertEquals(0, listener.cancels.get());
    }

    @Test
    public void workersFailWithoutCachedDetails() throws Exception {
        manager.queueProxyTask("lostProxy", new Listener());
        // Removing the details right after queueing leaves each worker nothing to find under its
        // id, and both works are expected to end FAILED.
        ProxyTaskDetailsCache.remove("lostProxy");
        manager.queueTask("lostTask", new Task(), new BackgroundTaskOptions(), null);
        RuntimeTaskDetailsCache.removeTask("lostTask");
        assertEquals(FAILED, finished("lostProxy"));
        assertEquals(FAILED, finished("lostTask"));
    }
}
