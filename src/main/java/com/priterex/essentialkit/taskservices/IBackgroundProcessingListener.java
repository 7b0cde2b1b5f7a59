package com.priterex.essentialkit.taskservices;

/**
 * The host's listener for a proxy task, told by ProxyTaskWorker and BackgroundTaskManager.
 */
public interface IBackgroundProcessingListener {
    void onBegin();

    void onUpdate();

    void onCancel();

    void onExpiry();
}
