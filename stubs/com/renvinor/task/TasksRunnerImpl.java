// Stand-in for the outside map-rendering library (renamed package, no served artifact).
package com.renvinor.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/** A queue of pending tasks drained by worker threads. */
public class TasksRunnerImpl implements TasksRunner {
    private static final int WORKER_COUNT = 2;

    private final ConcurrentLinkedQueue<Runnable> queue = new ConcurrentLinkedQueue<Runnable>();
    private final List<Thread> workers = new ArrayList<Thread>();

    public ConcurrentLinkedQueue<Runnable> getQueue() {
        return queue;
    }

    public void enqueue(Runnable task) {
        queue.add(task);
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    public synchronized void startWorker() {
        for (int i = workers.size() - 1; i >= 0; i--) {
            if (!workers.get(i).isAlive()) {
                workers.remove(i);
            }
        }
        while (workers.size() < WORKER_COUNT) {
            Worker w = new Worker(queue);
            workers.add(w);
            w.start();
        }
    }

    public synchronized void quit() {
        for (Thread t : workers) {
            ((Worker) t).quit();
        }
        workers.clear();
    }

    /** A worker thread; quit() makes it end promptly. */
    public static class Worker extends Thread {
        private final ConcurrentLinkedQueue<Runnable> queue;
        private volatile boolean running = true;

        public Worker(ConcurrentLinkedQueue<Runnable> queue) {
            super("map-worker");
            setDaemon(true);
            this.queue = queue;
        }

        public void quit() {
            running = false;
            interrupt();
        }

        public void run() {
            while (running) {
                Runnable task = queue.poll();
                if (task == null) {
                    synchronized (queue) {
                        try {
                            queue.wait(500);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    continue;
                }
                try {
                    task.run();
                } catch (RuntimeException e) {
                    com.renvinor.log.Log.error("task failed: " + e);
                }
            }
        }
    }
}
