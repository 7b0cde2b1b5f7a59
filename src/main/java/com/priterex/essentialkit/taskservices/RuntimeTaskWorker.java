package com.priterex.essentialkit.taskservices;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.priterex.essentialkit.utilities.Logger;

/**
 * Blocks a worker thread until the cached IRunningTask reports completion, then drops its cache
 * entry, or until the work is stopped.
 */
public class RuntimeTaskWorker extends Worker {

    public final static String TASK_ID = "TASK_ID";

    private boolean taskFailed = false;

    public RuntimeTaskWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data input = getInputData();

        // Reset flag
        taskFailed = false;

        String taskId = null;
        RuntimeTaskDetails details = null;
        if (null != input) {
            taskId = input.getString(RuntimeTaskWorker.TASK_ID);
        }
        if (null != taskId) {
            details = RuntimeTaskDetailsCache.getTaskDetails(taskId);
        }

        // This is a runtime task and no details exist
        // This can happen when runtime is not around anymore
        if (null == details) {
            Logger.error("This is a runtime task and no details exist for the taskId: "
                        + taskId
                        + ". This can mean the runtime is not available anymore to execute this task as it requires runtime.");
            return ListenableWorker.Result.failure();
        }

        // The task runs elsewhere. This worker only keeps the work open, polling every 10 ms until
        // isCompleted() is true or the work is stopped.
        while (!details.task.isCompleted() && !isStopped()) {
            try {
                Thread.sleep(10);
            }
            catch (InterruptedException exp) {
            }
        }
        // Stopped work keeps the entry: a replacing task put its own, or the system reruns it.
        if (isStopped()) {
            return Result.failure();
        }

        // Remove the running task from the list

        RuntimeTaskDetailsCache.removeTask(taskId);
        // The result depends on the taskFailed flag, which is reset at the start of each doWork.
        if(taskFailed) {
            return Result.failure();
        }else {
            return Result.success();
        }
    }
}
