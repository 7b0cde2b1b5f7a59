package com.priterex.essentialkit.taskservices;

/**
 * Options for a runtime task: delay is in seconds.
 */
public class BackgroundTaskOptions {
    public float delay;

    public boolean executeOnCallingThread;
}
