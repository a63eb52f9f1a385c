/*
 * Stops the VPN service and then finishes the stop once. While holding the main lock it calls
 * stopService unless the service is already stopping. Then, if it wins the compareAndSet on the
 * shared finished flag, it cancels the watchdog, runs the stopped callback and, when a stop was
 * requested or the service is destroyed, posts a VpnStopTask 150 ms later.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

import latch.StopLatch;

import ru.daltarex.daltarex_flutter_app.DaltaRexVpnService;

import tasks.StopTimeoutTask;

public final class StopTask implements Runnable {
    public final DaltaRexVpnService service;
    public final String reason;
    /**
     * Passed to stopService and also decides whether the delayed VpnStopTask is posted. It is
     * separate from the service's own stopping flag, which is checked while holding the lock.
     */
    public final boolean stopping;
    public final StopFence stopFence;
    public final StopLatch stoppedOnce;
    public final Runnable timeout;
    public final Function0 stopped;

    public StopTask(DaltaRexVpnService service, String reason, boolean stopping, StopFence stopFence, StopLatch stopOutcome, StopTimeoutTask watchdogTask, Function0 stopped) {
        this.service = service;
        this.reason = reason;
        this.stopping = stopping;
        this.stopFence = stopFence;
        this.stoppedOnce = stopOutcome;
        this.timeout = watchdogTask;
        this.stopped = stopped;
    }

    @Override
    public final void run() {
        synchronized (service.stateLock) {
            // Skipping when the service is already stopping avoids calling stopService a second
            // time for the same stop.
            if (!service.stopping) {
                service.stopService(reason, this.stopping, stopFence);
            }
        }
        // Only the first of this task and the watchdog completes the stop.
        if (stoppedOnce.flag.compareAndSet(false, true)) {
            // The watchdog is removed from mainHandler before the callback runs, so it is not left
            // pending after this task has completed the stop.
            service.mainHandler.removeCallbacks(timeout);
            stopped.invoke();
            if (this.stopping || service.destroyed) {
                // The delayed VpnStopTask gets kind 0 and the same fence that was passed to
                // stopService.
                service.mainHandler.postDelayed(new VpnStopTask(stopFence, service, 0), 150L);
            }
        }
    }
}
