// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.task;

/** Runs the library's background tasks (tile fetches) on worker threads. */
public interface TasksRunner {
    void enqueue(Runnable task);

    void startWorker();

    void quit();
}
