package com.valnetia.roamreaderunifiedapi.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The library's one background thread: what is given to it runs in order, off the caller's
 * thread.
 */
public final class Runner {
    private static Runner instance;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Runner");
        thread.setDaemon(true);
        return thread;
    });

    public static synchronized Runner getInstance() {
        if (instance == null)
            instance = new Runner();
        return instance;
    }

    public void run(Runnable runnable) {
        executor.execute(runnable);
    }
}
