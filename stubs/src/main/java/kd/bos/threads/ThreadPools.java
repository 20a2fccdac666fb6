/* Stand-in for the host platform's ThreadPools: runs a task once on a new daemon thread. */
package kd.bos.threads;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public class ThreadPools {
    public static Future<?> executeOnce(String name, Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Thread t = new Thread(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        }, name);
        t.setDaemon(true);
        t.start();
        return done;
    }
}
