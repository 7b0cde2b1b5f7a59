package com.priterex.essentialkit.taskservices;

/**
 * A task that runs elsewhere; the host implements it and RuntimeTaskWorker polls it.
 */
public interface IRunningTask {
    boolean isCompleted();
}
