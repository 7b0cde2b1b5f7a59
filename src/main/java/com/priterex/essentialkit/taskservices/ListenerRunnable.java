package com.priterex.essentialkit.taskservices;

/**
 * Posted by ProxyTaskWorker to the queuing thread's looper; tells the listener of an update.
 */
public class ListenerRunnable implements Runnable {
    private final IBackgroundProcessingListener listener;

    public ListenerRunnable(IBackgroundProcessingListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onUpdate();
    }
}
