/*
 * Starts the VPN service on a worker thread, holding the service's stateLock throughout. It first
 * decides whether an existing TUN interface can be kept. If it can, the TUN is re-pointed at a
 * newly chosen underlying network; if not, whatever is running is stopped first. It then creates a
 * libbox command server, starts it and loads the profile into it. The start succeeds only if the
 * service has a TUN interface afterwards; any exception stops the service and reports the failure
 * under the caller's fence.
 */
package app.bridge;

import android.net.Network;
import android.util.Log;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;

import kotlin.Pair;

import ru.daltarex.daltarex_flutter_app.DaltaRexVpnService;

public final class StartServiceTask implements Runnable {
    public final DaltaRexVpnService service;
    public final String profileContent;
    public final String attempt;
    public final boolean dnsOnly;
    public final StopFence startFence;

    public StartServiceTask(DaltaRexVpnService service, String profileContent, String attempt, boolean dnsOnly, StopFence startFence) {
        this.service = service;
        this.profileContent = profileContent;
        this.attempt = attempt;
        this.dnsOnly = dnsOnly;
        this.startFence = startFence;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // A task that runs after the service is destroyed returns without taking the lock or
        // changing any state.
        if (service.destroyed) {
            return;
        }
        synchronized (service.stateLock) {
            // An existing TUN may be kept when no command server is running yet
            boolean reuseExistingTun = false;
            // Reuse needs all four conditions: an active bootstrap handover, a live TUN, no command
            // server and no start in progress. A half-finished start never reuses its TUN.
            if (service.handoverActive && service.tunDescriptor != null && service.commandServer == null && !service.startRequested) {
                reuseExistingTun = true;
            }
            // Any leftover state (starting, a server or a TUN) is stopped before this start unless
            // reuse was chosen, so starting again acts as a restart.
            if ((service.startRequested || service.commandServer != null || service.tunDescriptor != null) && !reuseExistingTun) {
                service.stopService("restart", false, startFence);
            }
            // These flags are set before the try, so this attempt's flag and attempt id are
            // recorded even if the start fails.
            service.stopping = false;
            service.startRequested = true;
            service.dnsOnly = dnsOnly;
            service.bootstrapAttempts.current = attempt;
            try {
                if (reuseExistingTun) {
                    // The bootstrap network is passed as the hint. The pair holds the chosen
                    // Network first and its transport label second.
                    Pair selection = service.selectPhysicalUnderlay(service.defaultNetwork);
                    Network network = (Network) selection.getFirst();
                    String interfaceName = (String) selection.getSecond();
                    // The chosen network is applied directly, as startDefaultMonitor does.
                    long generation = service.resetUnderlyingGeneration(network);
                    service.dnsTransport().setPreferredNetwork(network);
                    service.notifyUnderlyingNetwork(network, generation);
                    // openTun keeps the handover TUN until libbox's TUN is established, then closes it.
                    service.handoverPending = true;
                }
                // The service itself is passed as both arguments. The new server is started before
                // the profile is loaded into it, and each call is skipped if the field is null.
                service.commandServer = Libbox.newCommandServer(service, service);
                OverrideOptions overrideOptions = new OverrideOptions();
                CommandServer commandServer = service.commandServer;
                if (commandServer != null) {
                    commandServer.start();
                }
                CommandServer commandServer2 = service.commandServer;
                if (commandServer2 != null) {
                    commandServer2.startOrReloadService(profileContent, overrideOptions);
                }
                // Loading the profile must leave tunDescriptor set on the service. If it is still
                // null, this exception goes to the catch below like any other failure.
                if (service.tunDescriptor == null) {
                    throw new IllegalStateException("libbox did not establish a TUN");
                }
                // startRequested is cleared only on success. After a failure, that state is left to
                // stopService.
                service.startRequested = false;
            } catch (Exception e) {
                Log.e("Acme-VPN", "Libbox service start failed", e);
                service.stopService("start_failure", true, startFence);
            }
        }
    }
}
