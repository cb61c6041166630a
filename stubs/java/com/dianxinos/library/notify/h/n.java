// Stand-in for an outside SDK's task executor, which is not available here. Only the one call
// the app makes is provided: n.a(Runnable) runs the task on a single background thread, so tasks
// run one at a time, in the order given, off the main thread.
package com.dianxinos.library.notify.h;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class n {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "notify-executor");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void a(Runnable task) {
        executor.execute(task);
    }
}
