/*
 * Tracks candidate physical networks for MainActivity in a map that is shared and guarded by a
 * shared lock. Each capability update either records the network with its newest capabilities and
 * counts down the discovery latch, or drops the network. Losing a network also drops it. A thread
 * waiting on the latch can therefore continue as soon as any qualifying network appears.
 */
package app.bridge;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.LinkedHashMap;
import java.util.concurrent.CountDownLatch;

import ru.daltarex.daltarex_flutter_app.MainActivity;

public final class PhysicalNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final Object stateLock;
    public final MainActivity activity;
    public final LinkedHashMap<Network, NetworkCapabilities> networks;
    public final CountDownLatch discovered;

    public PhysicalNetworkCallback(Object stateLock, MainActivity activity, LinkedHashMap<Network, NetworkCapabilities> networks, CountDownLatch discovered) {
        this.stateLock = stateLock;
        this.activity = activity;
        this.networks = networks;
        this.discovered = discovered;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        // All map changes happen while holding stateLock, the object passed to the constructor.
        // Code that reads the map while holding the same object sees it only between updates.
        synchronized (stateLock) {
            // Keep only internet-capable networks that are not VPNs.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                // put replaces older capabilities for the same network and keeps the network's
                // original position in the LinkedHashMap. countDown on a latch that is already at
                // zero has no effect, so repeated updates do no harm.
                networks.put(network, networkCapabilities);
                discovered.countDown();
            } else {
                // A network that loses a required capability, or becomes a VPN, is removed even if
                // it was listed before.
                networks.remove(network);
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        synchronized (stateLock) {
            // The removed value is not used. Removing a network that is not in the map changes
            // nothing.
            networks.remove(network);
        }
    }
}
