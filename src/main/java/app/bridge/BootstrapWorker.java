/*
 * Runs one of two deferred jobs picked by kind, and casts its four untyped arguments back to the
 * types that job needs. Kind 0 disconnects a libbox CommandClient for MainActivity. It then always
 * counts down the disconnect latch and calls MainActivity.finishCommandClientShutdown, even when
 * the disconnect throws. Any other kind starts a bootstrap session on the VPN service while
 * holding its main lock: it tears down any earlier session, resets the bootstrap flags, builds a
 * TUN interface that only installed games may use, records the underlying network and schedules a
 * 90-second timeout task. Any failure during setup stops the service.
 */
package app.bridge;

import android.content.ContextWrapper;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import io.nekohasekai.libbox.CommandClient;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.ResultKt;

import ru.daltarex.daltarex_flutter_app.MainActivity;
import ru.daltarex.daltarex_flutter_app.DaltaRexVpnService;

import tasks.DelayedTask;

/**
 * The arguments are stored as plain Objects so that one Runnable class can carry either job. The
 * caller must pass an owner and arguments that match kind, or the casts in run throw
 * ClassCastException.
 */
public final class BootstrapWorker implements Runnable {
    public final int kind;
    public final ContextWrapper owner;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public BootstrapWorker(ContextWrapper owner, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.owner;
                CountDownLatch disconnectCompleted = (CountDownLatch) this.first;
                CommandClient client = (CommandClient) this.second;
                AtomicBoolean workerFinished = (AtomicBoolean) this.third;
                AtomicBoolean leaseReleased = (AtomicBoolean) this.fourth;
                // Disconnect failures are swallowed; the latch and lease are released either way.
                try {
                    client.disconnect();
                } catch (Throwable e) {
                    // If the call to createFailure also throws, the latch is still counted down and the
                    // shutdown still finishes before rethrowing, so a thread waiting on
                    // disconnectCompleted is not left blocked by a failed disconnect.
                    try {
                        ResultKt.createFailure(e);
                    } catch (Throwable e1) {
                        disconnectCompleted.countDown();
                        MainActivity.finishCommandClientShutdown(workerFinished, disconnectCompleted, leaseReleased, activity);
                        throw e1;
                    }
                }
                // The latch is counted down before finishCommandClientShutdown runs, so it is
                // already at zero when the shutdown work starts.
                disconnectCompleted.countDown();
                MainActivity.finishCommandClientShutdown(workerFinished, disconnectCompleted, leaseReleased, activity);
                return;
            }
            default: {
                DaltaRexVpnService service = (DaltaRexVpnService) this.owner;
                String attempt = (String) this.first;
                Network network = (Network) this.second;
                NetworkCapabilities capabilities = (NetworkCapabilities) this.third;
                StopFence startFence = (StopFence) this.fourth;
                // A destroyed service gets no bootstrap; only a warning is logged.
                if (!service.destroyed) {
                    synchronized (service.stateLock) {
                        // Any sign of a live or starting session forces a teardown tagged
                        // bootstrap_restart first: the started flag, the starting flag, a running
                        // session or an open TUN. The new attempt therefore begins from a
                        // torn-down state and uses the same fence.
                        if (service.startRequested || service.commandServer != null
                                || service.tunDescriptor != null) {
                            service.stopService("bootstrap_restart", false, startFence);
                        }
                        // The flags are reset before validation. If a check below throws,
                        // startRequested stays true until the catch clears it and calls
                        // stopService.
                        service.stopping = false;
                        service.startRequested = true;
                        service.handoverPending = false;
                        service.handoverActive = false;
                        service.bootstrapAttempts.current = attempt;
                        try {
                            // The network and its capabilities come from the activity process. A
                            // missing value, or a network that is not physical internet, jumps to
                            // the catch below without building any interface.
                            if (network == null) {
                                throw new IllegalArgumentException("No physical network was supplied by the activity process");
                            }
                            if (capabilities == null) {
                                throw new IllegalArgumentException("No physical network capabilities were supplied by the activity process");
                            }
                            if (!DaltaRexVpnService.isUsableCapabilities(capabilities)) {
                                throw new IllegalStateException("Bootstrap requires a physical internet network");
                            }
                            ArrayList<String> list = service.installedGamePackages(false);
                            if (list.isEmpty()) {
                                throw new IllegalStateException("No supported mobile games are installed");
                            }
                            // The interface uses MTU 1500, one IPv4 /32 address, one IPv6 /128
                            // address and default routes for both families, so all traffic from
                            // allowed apps enters the TUN. setUnderlyingNetworks ties the
                            // interface to the supplied physical network.
                            VpnService.Builder builder = service.new Builder()
                                    .setSession("SampleNet \u2014 \u043f\u0435\u0440\u0435\u0434\u0430\u0447\u0430 VPN")
                                    .setMtu(1500).addAddress("10.251.254.1", 32)
                                    .addAddress("fd73:6e65:646e::1", 128).addRoute("0.0.0.0", 0).addRoute("::", 0)
                                    .setUnderlyingNetworks(new Network[]{network});
                            // On API 29 and later the interface is also marked unmetered before the
                            // allowed applications are added.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                builder.setMetered(false);
                            }
                            // Only the installed game packages are routed through the interface.
                            for (String packageName : list) {
                                builder.addAllowedApplication(packageName);
                            }
                            // establish returns null when the app is not prepared for VPN use.
                            // That case is turned into an exception so the catch path stops the
                            // service.
                            ParcelFileDescriptor descriptor = builder.establish();
                            if (descriptor == null) {
                                throw new IllegalStateException("Android failed to establish the SampleNet handover interface");
                            }
                            service.tunDescriptor = descriptor;
                            service.defaultNetwork = network;
                            // The capabilities are stored as a copy made with the
                            // NetworkCapabilities copy constructor, not as the caller's object.
                            service.defaultCapabilities = new NetworkCapabilities(capabilities);
                            service.handoverActive = true;
                            service.startRequested = false;
                            // The timeout is a DelayedTask of kind 11 bound to this attempt and
                            // fence. It is posted on the lifecycle handler to run after 90000 ms,
                            // and a reference is kept in handoverTimeout.
                            DelayedTask timeout = service.handoverTimeout = new DelayedTask(service, attempt, startFence, 11);
                            Handler handler = service.lifecycleHandler;
                            handler.postDelayed(timeout, 90000L);
                        } catch (Exception e) {
                            // Any exception in setup, including the validation ones above, is
                            // logged with its class name and message. The catch then clears
                            // startRequested and stops the service with
                            // bootstrap_start_failure, using the same fence.
                            Log.e("SampleNet-VPN",
                                    "Bootstrap TUN failed type=" + e.getClass().getSimpleName() + " message="
                                    + e.getMessage());
                            service.startRequested = false;
                            service.stopService("bootstrap_start_failure", true, startFence);
                        }
                    }
                } else {
                    Log.w("SampleNet-VPN", "Bootstrap worker skipped because service is destroyed");
                }
                return;
            }
        }
    }
}
