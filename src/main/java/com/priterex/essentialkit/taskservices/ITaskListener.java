package com.priterex.essentialkit.taskservices;

/**
 * The host's listener for a runtime task; it is stored with the task's details.
 */
public interface ITaskListener {
}
