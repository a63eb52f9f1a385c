/*
 * Waits on a worker thread for a requested bootstrap to come up, as ReadinessCheck waits for a
 * start: it polls host.vpnState() for VpnPhase.BOOTSTRAP for up to 8000 ms. If the bootstrap is not
 * up, the host is asked to stop it with the attempt id. The outcome is posted to the UI thread on
 * every path, and that delivery releases the busy flag the bootstrap claimed.
 */
package tasks;

import android.os.SystemClock;

import app.bridge.VpnPhase;

import io.flutter.plugin.common.MethodChannel;

import ru.daltarex.daltarex_flutter_app.MainActivity;

public final class BootstrapReadyTask implements Runnable {
    public final MainActivity activity;
    public final String attemptId;
    public final MethodChannel.Result result;

    public BootstrapReadyTask(MainActivity activity, String attemptId, MethodChannel.Result result) {
        this.activity = activity;
        this.attemptId = attemptId;
        this.result = result;
    }

    @Override
    public final void run() {
        MainActivity host = this.activity;
        long deadline = SystemClock.elapsedRealtime() + 8000;
        boolean ready = false;
        while (SystemClock.elapsedRealtime() < deadline) {
            if (host.vpnState() == VpnPhase.BOOTSTRAP) {
                ready = true;
                break;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (!ready) {
            host.requestVpnStop("bootstrap_ready_timeout", this.attemptId);
        }
        boolean outcome = ready;
        host.runOnUiThread(() -> {
            host.vpnBusy.set(false);
            this.result.success(outcome);
        });
    }
}
