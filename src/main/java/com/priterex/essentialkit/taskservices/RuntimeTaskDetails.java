/*
 * Holds, fixed once built, the looper, the polled task, its options and the host's listener for
 * one runtime task, as RuntimeTaskDetailsCache stores them under its task id.
 */
package com.priterex.essentialkit.taskservices;

import android.os.Looper;

/**
 * What RuntimeTaskWorker needs of a queued runtime task.
 */
public class RuntimeTaskDetails {
    public final Looper looper;
    public final IRunningTask task;
    public final BackgroundTaskOptions options;
    public final ITaskListener listener;

    public RuntimeTaskDetails(Looper looper, IRunningTask task, BackgroundTaskOptions options, ITaskListener listener) {
        this.looper = looper;
        this.task = task;
        this.options = options;
        this.listener = listener;
    }
}
