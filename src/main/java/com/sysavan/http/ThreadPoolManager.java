/*
 * Eagerly created singleton around a cached thread pool. The pool starts threads as needed, reuses
 * idle ones and has no fixed upper count, and every request shares it.
 */
package com.sysavan.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolManager {
    private static ThreadPoolManager instance = new ThreadPoolManager();

    private ExecutorService executor;

    private ThreadPoolManager() {
        executor = Executors.newCachedThreadPool();
    }

    public static ThreadPoolManager getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
