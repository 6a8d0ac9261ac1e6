/*
 * Runs tasks one at a time on one background thread, once or repeatedly, through a static executor
 * guarded by the class lock; after shutdown, the next scheduling call creates a fresh executor.
 */
package com.zendarel.data.android.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * task scheduler
 */
public class TaskScheduler {

    private static ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    public static synchronized void shutdown() {
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }

    public static synchronized void execute(Runnable runnable) {
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        executor.schedule(runnable, 0, TimeUnit.SECONDS);
    }

    /**
     * @param runnable runnable
     * @param interval unit: seconds
     */
    public static synchronized void scheduleRepeating(Runnable runnable, long interval) {
        if (executor.isShutdown()) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        // The first run comes one second after the call, and each later run starts interval
        // seconds after the previous run finishes.
        executor.scheduleWithFixedDelay(runnable, 1, interval, TimeUnit.SECONDS);
    }
}
