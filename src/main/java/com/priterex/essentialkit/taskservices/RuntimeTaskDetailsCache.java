package com.priterex.essentialkit.taskservices;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Runtime task details by task id, written on the caller's thread and read on WorkManager's.
 */
public class RuntimeTaskDetailsCache {
    private final static Map<String, RuntimeTaskDetails> tasks = Collections.synchronizedMap(new HashMap<String, RuntimeTaskDetails>());

    public static void AddTask(String taskId, RuntimeTaskDetails details) {
        tasks.put(taskId, details);
    }

    public static RuntimeTaskDetails getTaskDetails(String taskId) {
        return tasks.get(taskId);
    }

    public static void removeTask(String taskId) {
        tasks.remove(taskId);
    }
}
