package com.alnolix.mpos.sdk.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs runnables on a fixed pool of four threads.
 */
public class Runner {

    public final Executor executor;

    /**
     * One shared instance backs getInstance, so all callers share the same four threads.
     */
    public static Runner instance;

    public Runner() {
        // With four threads, at most four runnables run at once and the rest wait in the executor
        // queue.
        executor = Executors.newFixedThreadPool(4);
    }

    /**
     * Returns the shared instance, creating it on first use.
     * @return Runner
     */
    public static synchronized Runner getInstance() {
        if (instance == null) instance = new Runner();
        return instance;
    }

    /**
     * Run a runnable in the executor.
     * @param runnable the runnable to run
     */
    public void run(Runnable runnable) {
        // execute returns at once; exceptions thrown by the runnable surface on the worker thread,
        // not to the caller.
        executor.execute(runnable);
    }

}
