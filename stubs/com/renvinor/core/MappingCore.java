// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.core;

import com.renvinor.task.TasksRunner;
import com.renvinor.task.TasksRunnerImpl;

/** The process-wide core holding the shared task runner. */
public class MappingCore {
    private static MappingCore instance;

    private TasksRunner tasksRunner;

    public static synchronized MappingCore getInstance() {
        if (instance == null) {
            instance = new MappingCore();
        }
        return instance;
    }

    public synchronized TasksRunner getTasksRunner() {
        if (tasksRunner == null) {
            tasksRunner = new TasksRunnerImpl();
        }
        return tasksRunner;
    }
}
