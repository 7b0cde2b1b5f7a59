package com.priterex.essentialkit.taskservices;

import android.os.Looper;

/**
 * What ProxyTaskWorker needs of a queued proxy task: the queuing thread's looper and the listener.
 */
public class BackgroundProcessingTaskDetails {
    public final Looper looper;
    public final IBackgroundProcessingListener listener;

    public BackgroundProcessingTaskDetails(Looper looper, IBackgroundProcessingListener listener) {
        this.looper = looper;
        this.listener = listener;
    }
}
