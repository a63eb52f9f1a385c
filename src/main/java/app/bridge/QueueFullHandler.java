/*
 * Handles a full raw-query callback executor by dropping the task. It increments the callback's
 * queryCounter and logs a rate-limited note, leaving the query to end by its timeout instead of
 * blocking or throwing RejectedExecutionException.
 */
package app.bridge;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public final class QueueFullHandler implements RejectedExecutionHandler {
    public final ConnectivityCallback callback;

    public QueueFullHandler(ConnectivityCallback connectivityCallback) {
        this.callback = connectivityCallback;
    }

    @Override
    public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        ConnectivityCallback connectivityCallback = this.callback;
        connectivityCallback.queryCounter.incrementAndGet();
        connectivityCallback.logRateLimited("raw query callback queue is full; waiting for timeout");
    }
}
