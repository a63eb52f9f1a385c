/*
 * Runs a delayed interface update, but only if this retry is still the service's pendingRetry.
 * retry.value is compared by identity with pendingRetry, so a retry that was replaced or cleared
 * does nothing. The update also needs the service to be neither stopping nor destroyed and to
 * still have a command server.
 */
package app.bridge;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.util.concurrent.atomic.AtomicLong;

import ref.ObjectHolder;
import ru.daltarex.daltarex_flutter_app.DaltaRexVpnService;

public final class RetryInterfaceUpdateTask implements Runnable {
    public final DaltaRexVpnService service;
    public final InterfaceUpdateListener listener;
    public final int retryCount;
    public final ObjectHolder retry;

    public RetryInterfaceUpdateTask(DaltaRexVpnService daltaRexVpnService, InterfaceUpdateListener interfaceUpdateListener, int retryCount, ObjectHolder retry) {
        this.service = daltaRexVpnService;
        this.listener = interfaceUpdateListener;
        this.retryCount = retryCount;
        this.retry = retry;
    }

    @Override // java.lang.Runnable
    public final void run() {
        boolean shouldUpdate;
        DaltaRexVpnService daltaRexVpnService = this.service;
        InterfaceUpdateListener listener = this.listener;
        int retryCount = this.retryCount;
        ObjectHolder retry = this.retry;
        AtomicLong atomicLong = DaltaRexVpnService.START_COUNTER;
        synchronized (daltaRexVpnService.retryLock) {
            Runnable runnable = daltaRexVpnService.pendingRetry;
            Object obj = retry.value;
            shouldUpdate = false;
            // Only the retry that is still pending may run the update
            if (runnable == ((Runnable) obj)) {
                // The pending slot is cleared under retryLock, so this retry cannot match again
                // and a new retry can be registered.
                daltaRexVpnService.pendingRetry = null;
                if (!daltaRexVpnService.stopRequested && !daltaRexVpnService.destroyed && daltaRexVpnService.commandServer != null) {
                    shouldUpdate = true;
                }
            }
        }
        // updateInterfaces is called after the lock is released, so retryLock is not held during
        // the update.
        if (shouldUpdate) {
            daltaRexVpnService.updateInterfaces(listener, retryCount);
        }
    }
}
