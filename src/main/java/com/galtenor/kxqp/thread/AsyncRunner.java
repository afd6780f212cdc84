/*
 * Runs each task on one shared cached thread pool, which reuses idle threads and starts new ones
 * when all are busy.
 */
package com.galtenor.kxqp.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncRunner {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * Runs the task on a background thread.
     */
    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
