/*
 * Watchdog that stopVpn arms on the main thread 2.5 s before its StopTask runs. If the stop task
 * has not finished by then, this task sets the shared flag and completes the stop itself: it stops
 * the service and drops a pending start under the stop's fence (VpnStopTask kind 1). It never runs
 * the stop's callback, so a caller waiting for the stop result gets no confirmation.
 */
package tasks;

import android.util.Log;

import app.bridge.StopFence;
import app.bridge.VpnStopTask;

import latch.StopLatch;

import ru.daltarex.daltarex_flutter_app.DaltaRexVpnService;

public final class StopTimeoutTask implements Runnable {
    public final StopLatch latch;
    public final String reason;
    public final DaltaRexVpnService service;
    public final StopFence fence;

    public StopTimeoutTask(StopLatch latch, String reason, DaltaRexVpnService service, StopFence fence) {
        this.latch = latch;
        this.reason = reason;
        this.service = service;
        this.fence = fence;
    }

    @Override
    public final void run() {
        if (!latch.flag.compareAndSet(false, true)) {
            return;
        }
        Log.w(DaltaRexVpnService.TAG, "VPN stop timed out reason=" + reason);
        new VpnStopTask(fence, service, 1).run();
    }
}
