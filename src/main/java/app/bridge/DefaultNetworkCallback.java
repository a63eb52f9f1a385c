/*
 * Tracks the system default network for the VPN service and feeds each change into its DNS
 * transport, underlying-network notification, Wi-Fi locks, per-network state map and the libbox
 * interface listener. Every handler first checks that this callback is still the service's current
 * monitor for its epoch, then gets a generation: arrival, loss and unavailability advance it,
 * while capability and link changes only look up the one recorded for the network. The currency
 * checks repeat before the lock, inside it and after it, because another callback can become
 * current while this one calls out.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.util.LinkedHashMap;

import ru.daltarex.daltarex_flutter_app.DaltaRexVpnService;

/**
 * NetworkCallback that watches the system default network and publishes it into
 * the service for DNS and libbox interface listing.
 *
 * Each callback handles only its own registration epoch; observations from a
 * callback that is no longer current, or from a superseded generation, are discarded.
 *
 * The service's interface lock is held only for in-memory mutations of the
 * network state map; all other work happens outside the lock.
 */
public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final DaltaRexVpnService service;
    /**
     * Registration epoch this callback was created for, passed to every isMonitorCurrent check.
     */
    public final long epoch;
    public final InterfaceUpdateListener listener;

    public DefaultNetworkCallback(DaltaRexVpnService service, long epoch, InterfaceUpdateListener listener) {
        this.service = service;
        this.epoch = epoch;
        this.listener = listener;
    }

    private void onAvailableWithChecks(Network network) {
        DaltaRexVpnService vpnService = this.service;
        if (!vpnService.isMonitorCurrent(this, epoch)) {
            return;
        }
        vpnService.reportNetworkStatus();
        // When the helper returns null the handler stops; otherwise the returned value identifies
        // this arrival in every later check.
        Long generation = DaltaRexVpnService.advanceGenerationIfCurrent(vpnService, this, epoch, network);
        if (generation != null) {
            long currentGeneration = generation;
            if (!vpnService.isUnderlyingCurrent(network, currentGeneration)) {
                return;
            }
            // Binding happens before the state map is reset and outside the lock, so other
            // handlers can take interfaceLock meanwhile.
            vpnService.dnsTransport().setPreferredNetwork(network);
            if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(network, currentGeneration)) {
                // Rechecked inside the lock because a newer callback or generation may have taken
                // over during the bind.
                synchronized (vpnService.interfaceLock) {
                    if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(network, currentGeneration)) {
                        // Clear on each new underlying network: callbacks for the
                        // previous interface are no longer trusted.
                        vpnService.networkStates.clear();
                        vpnService.networkStates.put(network, new NetworkSnapshot());
                        vpnService.lastInterfaceInfo = null;
                    }
                }
                if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(network, currentGeneration)) {
                    vpnService.notifyUnderlyingNetwork(network, currentGeneration);
                    network.toString();
                }
            }
        }
    }

    private void onCapabilitiesChangedWithChecks(Network network, NetworkCapabilities networkCapabilities) {
        DaltaRexVpnService vpnService = this.service;
        if (!vpnService.isMonitorCurrent(this, epoch)) {
            return;
        }
        // Capability changes do not advance the generation; they reuse the one recorded for this
        // network, and a null result drops the update.
        Long generation = DaltaRexVpnService.generationForNetwork(vpnService, network);
        if (generation != null) {
            long currentGeneration = generation;
            if (!vpnService.isUnderlyingCurrent(network, currentGeneration)) {
                return;
            }
            vpnService.reportNetworkStatus();
            boolean transportChanged;
            synchronized (vpnService.interfaceLock) {
                transportChanged = false;
                // transportChanged is decided under the lock but acted on after it, so
                // updateWifiLocks runs without interfaceLock held.
                if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(network, currentGeneration)) {
                    LinkedHashMap networkStates = vpnService.networkStates;
                    Object state = networkStates.get(network);
                    if (state == null) {
                        state = new NetworkSnapshot();
                        networkStates.put(network, state);
                    }
                    NetworkSnapshot snapshot = (NetworkSnapshot) state;
                    NetworkCapabilities previous = snapshot.capabilities;
                    // A first observation or a Wi-Fi/cellular transport change counts as changed.
                    if (previous == null
                            || previous.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                            || previous.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) != networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        transportChanged = true;
                    }
                    // Stores a copy made with the NetworkCapabilities copy constructor rather than
                    // the caller's instance.
                    snapshot.capabilities = new NetworkCapabilities(networkCapabilities);
                    // Keep defaultCapabilities in sync with the default network.
                    if (Intrinsics.areEqual(network, vpnService.defaultNetwork)) {
                        vpnService.defaultCapabilities = new NetworkCapabilities(networkCapabilities);
                    }
                }
            }
            if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(network, currentGeneration)) {
                // Example: stored capabilities with Wi-Fi only and new ones with cellular only
                // differ, so updateWifiLocks gets false; a bandwidth-only change leaves
                // transportChanged false yet still dispatches.
                if (transportChanged) {
                    vpnService.updateWifiLocks(networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                }
                // Dispatch runs on every current capability update; the last argument is false
                // here and true from the link-properties path.
                vpnService.republishDefaultInterface(network, currentGeneration, this, epoch, false);
            }
        }
    }

    private void onLinkPropertiesChangedWithChecks(Network network, LinkProperties linkProperties) {
        DaltaRexVpnService vpnService = this.service;
        if (!vpnService.isMonitorCurrent(this, epoch)) {
            return;
        }
        Long generation = DaltaRexVpnService.generationForNetwork(vpnService, network);
        if (generation != null) {
            long currentGeneration = generation;
            if (!vpnService.isUnderlyingCurrent(network, currentGeneration)) {
                return;
            }
            vpnService.reportNetworkStatus();
            boolean changed;
            synchronized (vpnService.interfaceLock) {
                if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(network, currentGeneration)) {
                    LinkedHashMap networkStates = vpnService.networkStates;
                    Object state = networkStates.get(network);
                    if (state == null) {
                        state = new NetworkSnapshot();
                        networkStates.put(network, state);
                    }
                    NetworkSnapshot snapshot = (NetworkSnapshot) state;
                    changed = !Intrinsics.areEqual(snapshot.linkProperties, linkProperties);
                    snapshot.linkProperties = linkProperties;
                } else {
                    // changed is false whenever the lock-time check fails, so a callback that went
                    // stale meanwhile never dispatches.
                    changed = false;
                }
            }
            // Only publish when LinkProperties actually changed and the callback is still current.
            if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(network, currentGeneration)) {
                if (!changed) {
                    return;
                }
                vpnService.republishDefaultInterface(network, currentGeneration, this, epoch, true);
            }
        }
    }

    private void onLostWithChecks(Network network) {
        DaltaRexVpnService vpnService = this.service;
        if (!vpnService.isMonitorCurrent(this, epoch)) {
            return;
        }
        vpnService.reportNetworkStatus();
        // Loss uses its own helper, and later checks expect no underlying network, hence null in
        // every isUnderlyingCurrent call.
        Long generation = DaltaRexVpnService.advanceGenerationForCallback(vpnService, this, epoch, network);
        if (generation != null) {
            long currentGeneration = generation;
            if (!vpnService.isUnderlyingCurrent(null, currentGeneration)) {
                return;
            }
            synchronized (vpnService.interfaceLock) {
                if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(null, currentGeneration)) {
                    // Only the lost network's entry is removed; entries for other networks stay in
                    // the map.
                    vpnService.networkStates.remove(network);
                    vpnService.lastInterfaceInfo = null;
                }
            }
            // Only reset when the lost network was the active default.
            if (Intrinsics.areEqual(network, vpnService.defaultNetwork)) {
                vpnService.defaultNetwork = null;
                vpnService.defaultCapabilities = null;
            }
            if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(null, currentGeneration)) {
                // While still current the service drops to no network in this order: DNS unbound,
                // underlying network cleared, updateWifiLocks(false), then the listener.
                vpnService.dnsTransport().setPreferredNetwork(null);
                vpnService.notifyUnderlyingNetwork(null, currentGeneration);
                vpnService.updateWifiLocks(false);
                // Rechecked because the calls above run outside the lock; the listener then
                // receives an empty name, index -1 and both flags false.
                if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(null, currentGeneration)) {
                    listener.updateDefaultInterface("", -1, false, false);
                }
            }
        }
    }

    private void onUnavailableWithChecks() {
        DaltaRexVpnService vpnService = this.service;
        if (!vpnService.isMonitorCurrent(this, epoch)) {
            return;
        }
        vpnService.reportNetworkStatus();
        // Unavailability advances the generation with a null network, so every later check expects
        // no underlying network.
        Long generation = DaltaRexVpnService.advanceGenerationIfCurrent(vpnService, this, epoch, null);
        if (generation != null) {
            long currentGeneration = generation;
            if (!vpnService.isUnderlyingCurrent(null, currentGeneration)) {
                return;
            }
            // Unlike the loss path, outside effects come before the map update, and the whole map
            // is cleared rather than one entry.
            vpnService.dnsTransport().setPreferredNetwork(null);
            vpnService.notifyUnderlyingNetwork(null, currentGeneration);
            vpnService.updateWifiLocks(false);
            synchronized (vpnService.interfaceLock) {
                if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(null, currentGeneration)) {
                    vpnService.networkStates.clear();
                    vpnService.lastInterfaceInfo = null;
                }
            }
            if (vpnService.isMonitorCurrent(this, epoch) && vpnService.isUnderlyingCurrent(null, currentGeneration)) {
                listener.updateDefaultInterface("", -1, false, false);
            }
        }
    }

    /**
     * The public overrides only delegate; all gating lives in the private handlers.
     */
    @Override
    public final void onAvailable(Network network) {
        onAvailableWithChecks(network);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        onCapabilitiesChangedWithChecks(network, networkCapabilities);
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
        onLinkPropertiesChangedWithChecks(network, linkProperties);
    }

    @Override
    public final void onLost(Network network) {
        onLostWithChecks(network);
    }

    @Override
    public final void onUnavailable() {
        onUnavailableWithChecks();
    }
}
