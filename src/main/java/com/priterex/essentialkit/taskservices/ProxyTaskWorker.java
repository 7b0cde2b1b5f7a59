/*
 * Keeps a work request running on behalf of a listener registered through queueProxyTask. doWork
 * fetches that listener and its looper from the cache by id and calls onBegin on the worker
 * thread. It then posts a ListenerRunnable to the looper every 100 ms until the work is stopped.
 * When no cached details exist, the work fails at once. onStopped calls onExpiry and drops the
 * cache entry.
 */
package com.priterex.essentialkit.taskservices;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.priterex.essentialkit.utilities.Logger;

public class ProxyTaskWorker extends Worker {
    public final static String TASK_ID = "TASK_ID";

    /**
     * Kept in a field so that onStopped, which receives no input, can find the same cache entry.
     */
    private String taskId;

    public ProxyTaskWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data input = getInputData();
        BackgroundProcessingTaskDetails details = null;
        if (null != input) {
            taskId = input.getString(ProxyTaskWorker.TASK_ID);
        }
        if (null != taskId) {
            details = ProxyTaskDetailsCache.getDetails(taskId);
        }

        // This is a runtime task and no details exist
        // This can happen when runtime is not around anymore
        if (null == details) {
            Logger.error("This is a runtime task and no details exist for the taskId: "
                        + taskId
                        + ". This can mean the runtime is not available anymore to execute this task as it requires runtime.");
            return ListenableWorker.Result.failure();
        }

        Handler handler = new Handler(details.looper);
        IBackgroundProcessingListener listener = details.listener;
        listener.onBegin();

        // A single runnable is reused, so if the looper falls behind, several posts of the same
        // instance can be waiting in its queue.
        Runnable notifyListener = new ListenerRunnable(listener);
        while (!isStopped()) {
            // Interrupts are swallowed, so the loop ends only when isStopped() turns true, and
            // Result.success() is returned only after a stop.
            try {
                handler.post(notifyListener);
                Thread.sleep(100);
            }
            catch (InterruptedException exp) {
            }
        }

        return Result.success();
    }

    @Override
    public void onStopped() {
        // After cancelTask the listener has already received onCancel and its entry was removed,
        // so onExpiry is normally skipped. After cancelAllTasks the entry remains and onExpiry
        // fires.
        BackgroundProcessingTaskDetails details = ProxyTaskDetailsCache.getDetails(taskId);
        if (null != details) {
            details.listener.onExpiry();
        }
        // Clean the cache entry
        ProxyTaskDetailsCache.remove(taskId);
    }
}
