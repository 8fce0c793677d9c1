/*
 * Keeps a FIFO of runnables and lets at most one drain job at a time run them on the executor.
 * add() schedules a drain only while none is pending, and that drain empties the queue, so tasks
 * never overlap.
 */
package com.apptimize;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

/**
 * Runs tasks one after another, in the order they were added, on an executor.
 */
final class TaskQueue {
    private final Executor executor;
    private final Queue<Runnable> tasks = new LinkedList<Runnable>();
    /**
     * Set under the lock when a drain is scheduled and cleared under that same lock together with
     * the empty poll. An add() racing with the end of a drain is therefore either polled by it or
     * starts a new drain.
     */
    private boolean running;

    TaskQueue(Executor executor) {
        this.executor = executor;
    }

    synchronized void add(Runnable task) {
        tasks.add(task);
        if (!running) {
            running = true;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    drain();
                }
            });
        }
    }

    private void drain() {
        while (true) {
            final Runnable next;
            synchronized (this) {
                next = tasks.poll();
                if (next == null) {
                    running = false;
                    return;
                }
            }
            // A failing task is logged and the loop goes on, so one exception neither stops later
            // tasks nor leaves running stuck true.
            try {
                next.run();
            } catch (RuntimeException e) {
                Logger.error(TaskQueue.class.getSimpleName(), String.valueOf(e.getMessage()), e);
            }
        }
    }
}
