/*
 * Holds download tasks in a list whose methods are all synchronized on the instance, so tasks can
 * be added, removed and looked up from different threads.
 */
package org.sytavik.wbpalmstar.plugin.uexappstoremgr.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The download tasks now running, one per app id.
 */
public class AppTaskList {

    private final List<AppDownTask> tasks = new ArrayList<AppDownTask>();

    public synchronized void addTask(AppDownTask task) {
        // Null and duplicate tasks, as judged by equals, are ignored.
        if (task != null && !tasks.contains(task)) {
            tasks.add(task);
        }
    }

    public synchronized void removeTask(AppDownTask task) {
        tasks.remove(task);
    }

    public synchronized AppDownTask getTask(int index) {
        // An out-of-range index gives null instead of throwing.
        return index >= 0 && index < tasks.size() ? tasks.get(index) : null;
    }

    public synchronized int size() {
        return tasks.size();
    }

    public synchronized boolean isEmpty() {
        return tasks.isEmpty();
    }

    public synchronized boolean isExistTask(String appId, Context context) {
        for (AppDownTask task : tasks) {
            // Every task's id must be non-null, or this throws.
            if (task.getTaskId().equals(appId)) {
                return true;
            }
        }
        return false;
    }
}
