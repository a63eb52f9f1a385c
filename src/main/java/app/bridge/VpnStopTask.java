/*
 * Runs one of two deferred shutdown steps, chosen by kind, and acts only while the given fence
 * still matches the service's static sessionCounter, so a counter change between scheduling and
 * running makes the task do nothing. Kind 0 kills the whole process when the service is neither
 * active nor starting. Any other kind asks the service to stop itself, then drops a pending start
 * accepted under this fence.
 */
package app.bridge;

import android.util.Log;

import ru.daltarex.daltarex_flutter_app.DaltaRexVpnService;

public final class VpnStopTask implements Runnable {
    public final int kind;
    public final StopFence stopFence;
    public final DaltaRexVpnService service;

    public VpnStopTask(StopFence stopFence, DaltaRexVpnService service, int kind) {
        this.kind = kind;
        this.stopFence = stopFence;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kill the process if it is still stopped under the same fence.
                if (stopFence.matches(DaltaRexVpnService.sessionCounter.get()) && service.tunDescriptor == null && !service.startRequested) {
                    Log.w("DaltaRex-VPN", "VPN process released after shutdown");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
                return;
            default:
                // Stop the service and drop a pending start that belongs to this fence.
                if (stopFence.matches(DaltaRexVpnService.sessionCounter.get())) {
                    try {
                        // stopSelfResult returns false when startId is not the newest start id;
                        // the task then returns and keeps the pending start.
                        if (!service.stopSelfResult(service.startId)) {
                            return;
                        }
                    } catch (Exception e) {
                        Log.w("DaltaRex-VPN", "Failed to stop service", e);
                        return;
                    }
                    AcceptedVpnStart pendingStart = service.pendingBootstrap;
                    if (pendingStart != null) {
                        StopFence fence = pendingStart.fence;
                        if (fence != null && fence.matches(stopFence.sessionId)) {
                            service.pendingBootstrap = null;
                        }
                    }
                }
                return;
        }
    }
}
