/*
 * A delayed task of the VPN service, picked by kind. Kind 11 is the bootstrap timeout that
 * BootstrapWorker posts 90 s ahead: if no later start or bootstrap has taken over the hand-over
 * session (its fence still matches the session counter), it stops the service. Any other kind is
 * the watchdog of stopWithTimeout: if the stop has not set the shared flag by then, it sets it and
 * logs that the stop timed out.
 */
package tasks;

import android.util.Log;

import app.bridge.StopFence;

import latch.StopLatch;

import ru.daltarex.daltarex_flutter_app.DaltaRexVpnService;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final StopLatch latch;
    /** The stop reason for the watchdog, the bootstrap attempt id for the timeout. */
    public final String reason;
    public final DaltaRexVpnService service;
    public final StopFence fence;

    public DelayedTask(StopLatch latch, String reason, DaltaRexVpnService service, int kind) {
        this.kind = kind;
        this.latch = latch;
        this.reason = reason;
        this.service = service;
        this.fence = null;
    }

    public DelayedTask(DaltaRexVpnService service, String attempt, StopFence fence, int kind) {
        this.kind = kind;
        this.latch = null;
        this.reason = attempt;
        this.service = service;
        this.fence = fence;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 11:
                synchronized (service.stateLock) {
                    if (!fence.matches(DaltaRexVpnService.sessionCounter.get())) {
                        return;
                    }
                    Log.w(DaltaRexVpnService.TAG, "Bootstrap handover timed out attempt=" + reason);
                    service.stopService("bootstrap_timeout", true, fence);
                }
                return;
            default:
                if (latch.flag.compareAndSet(false, true)) {
                    Log.w(DaltaRexVpnService.TAG, "VPN stop timed out reason=" + reason);
                }
        }
    }
}
