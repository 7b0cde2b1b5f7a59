package com.priterex.essentialkit.taskservices;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Proxy task details by task id, written on the caller's thread and read on WorkManager's. An id
 * that is present keeps its details, as KEEP keeps its work; a null id, as onStopped may give
 * before doWork has run, finds nothing.
 */
public class ProxyTaskDetailsCache {
    private final static Map<String, BackgroundProcessingTaskDetails> tasks = Collections.synchronizedMap(new HashMap<String, BackgroundProcessingTaskDetails>());

    public static void add(String taskId, BackgroundProcessingTaskDetails details) {
        tasks.putIfAbsent(taskId, details);
    }

    public static BackgroundProcessingTaskDetails getDetails(String taskId) {
        return tasks.get(taskId);
    }

    public static void remove(String taskId) {
        tasks.remove(taskId);
    }
}
