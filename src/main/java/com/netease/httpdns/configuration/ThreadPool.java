package com.netease.httpdns.configuration;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one executor that runs every background lookup of the SDK.
 */
public class ThreadPool {

    /**
     * Threads are made as needed with no upper bound; idle ones are reused.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
