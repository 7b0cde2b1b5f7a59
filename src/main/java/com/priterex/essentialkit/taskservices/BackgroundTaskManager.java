/*
 * Runs tasks through WorkManager, keyed by a task id. Each queue method first stores the task's
 * details in a static cache under that id. It then enqueues a one-time request that carries only
 * the id, as unique work named by the id and tagged with WorkerTag. The worker class reads the id
 * back and fetches the details from the cache, so the cache entry must exist before the enqueue.
 * cancelTask notifies and drops a proxy listener before cancelling the named work, while
 * cancelAllTasks cancels every request carrying the tag.
 */
package com.priterex.essentialkit.taskservices;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.priterex.essentialkit.utilities.Logger;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class BackgroundTaskManager {

    private Context context;

    /**
     * Every request built here gets this tag, which is what lets cancelAllTasks reach all three
     * kinds at once.
     */
    private final String WorkerTag = "EssentialKit.BackgroundTaskManager";

    public BackgroundTaskManager(Activity context) {
        this.context = context;
    }

    public void queueTask(IRunningTask task) {
        // A fresh random id makes each call its own unique work, so REPLACE in practice finds
        // nothing to replace.
        String taskId = UUID.randomUUID().toString();

        // Only the task is cached: without a looper, options or listener the worker can do no more
        // than wait for the task to finish.
        RuntimeTaskDetailsCache.AddTask(taskId, new RuntimeTaskDetails(null, task, null, null));

        Data input = new Data.Builder().putString(RuntimeTaskWorker.TASK_ID, taskId).build();
        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(RuntimeTaskWorker.class)
                .setInputData(input)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(WorkerTag)
                .build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork(taskId, ExistingWorkPolicy.REPLACE, worker);
    }

    /**
     * Because the caller chooses the id, queuing again with an id that is still enqueued replaces
     * that work under REPLACE.
     */
    public void queueTask(String taskId, IRunningTask task, BackgroundTaskOptions options, ITaskListener listener) {
        Looper looper = null;

        if (options.executeOnCallingThread) {
            // Looper.myLooper() returns null on a thread that has no looper, so the stored looper
            // can still be null here.
            looper = Looper.myLooper();
        }

        RuntimeTaskDetailsCache.AddTask(taskId, new RuntimeTaskDetails(looper, task, options, listener));

        Data input = new Data.Builder().putString(RuntimeTaskWorker.TASK_ID, taskId).build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(RuntimeTaskWorker.class)
                .setInputData(input)
                .setInitialDelay((long)(options.delay * 1000), TimeUnit.MILLISECONDS)
                .addTag(WorkerTag);
        // WorkManager refuses expedited work with a delay.
        if (options.delay <= 0) {
            builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        }
        OneTimeWorkRequest worker = builder.build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork(taskId, ExistingWorkPolicy.REPLACE, worker);
    }

    /**
     * Only the proxy cache is touched. If the entry has no listener it returns early and leaves
     * the entry in the cache.
     */
    private void notifyTaskCancelAndCleanup(String taskId) {
        BackgroundProcessingTaskDetails details = ProxyTaskDetailsCache.getDetails(taskId);
        if (null == details) {
            return;
        }

        IBackgroundProcessingListener listener = details.listener;
        if (null == listener) {
            return;
        }

        listener.onCancel();
        ProxyTaskDetailsCache.remove(taskId);
    }

    public void cancelAllTasks() {
        WorkManager.getInstance(context)
                .cancelAllWorkByTag(WorkerTag);
    }

    public void cancelTask(String taskId) {
        notifyTaskCancelAndCleanup(taskId);
        // The listener is notified and its entry removed before the work is cancelled.
        WorkManager.getInstance(context).cancelUniqueWork(taskId);
    }

    public void queueProxyTask(String taskId, IBackgroundProcessingListener listener) {
        Logger.debug("queueProxyTask with Id: " + taskId);
        Looper currLooper = Looper.myLooper();

        // The entry is written before enqueueing, whether or not KEEP later leaves an existing
        // request with this id in place.
        ProxyTaskDetailsCache.add(taskId, new BackgroundProcessingTaskDetails(currLooper, listener));

        Data input = new Data.Builder().putString(ProxyTaskWorker.TASK_ID, taskId).build();
        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(ProxyTaskWorker.class)
                .setInputData(input)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag(WorkerTag)
                .build();

        WorkManager.getInstance(context)
                .enqueueUniqueWork(taskId, ExistingWorkPolicy.KEEP, worker);
    }
}
