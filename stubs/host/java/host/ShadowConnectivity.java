/*
 * Stand-in for the device's connectivity service (a Robolectric shadow of ConnectivityManager).
 * The device has one validated physical Wi-Fi network with internet, which is the default
 * network; another app's VPN when the system property daltarex.host.otherVpn is "true"; and one
 * VPN network owned by this app for each TUN that VpnService.Builder.establish() handed out, for
 * as long as its descriptor stays open. Registering a callback delivers the matching networks on
 * the callback's handler, as the system does.
 */
package host;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@Implements(ConnectivityManager.class)
public class ShadowConnectivity extends ShadowConnectivityManager {
    public static final String OTHER_VPN = "daltarex.host.otherVpn";

    static final Map<Network, NetworkCapabilities> capabilities = new LinkedHashMap<>();
    static final Map<Network, LinkProperties> links = new LinkedHashMap<>();
    static final Map<Network, ParcelFileDescriptor> tuns = new LinkedHashMap<>();
    static Network physical;
    static Network bound;
    static int nextNetId;

    static {
        defaults();
    }

    @Resetter
    public static void reset() {
        ShadowConnectivityManager.reset();
        defaults();
    }

    static synchronized void defaults() {
        capabilities.clear();
        links.clear();
        tuns.clear();
        bound = null;
        nextNetId = 300;
        physical = ShadowNetwork.newInstance(100);
        NetworkCapabilities wifi = physicalCapabilities();
        wifi.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        capabilities.put(physical, wifi);
        links.put(physical, linkProperties(hostInterfaceName()));
        if (Boolean.getBoolean(OTHER_VPN)) {
            Network other = ShadowNetwork.newInstance(200);
            // The system hides the owner of a VPN from every app but its owner.
            capabilities.put(other, vpnCapabilities(Process.INVALID_UID));
            links.put(other, linkProperties("tun9"));
        }
    }

    /** Registers the VPN network of a TUN that this app established; it lasts while fd is open. */
    static synchronized Network addVpn(ParcelFileDescriptor descriptor) {
        Network network = ShadowNetwork.newInstance(nextNetId++);
        capabilities.put(network, vpnCapabilities(Process.myUid()));
        links.put(network, linkProperties("tun0"));
        tuns.put(network, descriptor);
        return network;
    }

    static NetworkCapabilities physicalCapabilities() {
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        for (int capability : new int[]{NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
                NetworkCapabilities.NET_CAPABILITY_NOT_METERED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
                ShadowNetworkCapabilities.NET_CAPABILITY_NOT_BANDWIDTH_CONSTRAINED}) {
            c.addCapability(capability);
        }
        return c;
    }

    static NetworkCapabilities vpnCapabilities(int owner) {
        NetworkCapabilities c = ShadowNetworkCapabilities.newInstance();
        c.addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        c.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        c.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        c.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        c.setOwnerUid(owner);
        return c;
    }

    static LinkProperties linkProperties(String interfaceName) {
        LinkProperties properties = new LinkProperties();
        properties.setInterfaceName(interfaceName);
        try {
            properties.addDnsServer(InetAddress.getByName("127.0.0.1"));
            NetworkInterface nif = NetworkInterface.getByName(interfaceName);
            if (nif != null) {
                nif.getInterfaceAddresses().forEach(a ->
                        properties.addLinkAddress(new LinkAddress(a.getAddress(), a.getNetworkPrefixLength())));
            }
        } catch (IOException ignored) {
        }
        return properties;
    }

    /** The physical network is named after a real interface of this machine, so it can be listed. */
    static String hostInterfaceName() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) {
                    return nif.getName();
                }
            }
        } catch (IOException ignored) {
        }
        return "lo";
    }

    /** Forgets the VPN networks whose TUN descriptor has been closed. */
    static synchronized void dropClosedTuns() {
        tuns.entrySet().removeIf(entry -> {
            if (!Boolean.TRUE.equals(org.robolectric.util.ReflectionHelpers.getField(
                    Shadow.extract(entry.getValue()), "closed"))) {
                return false;
            }
            capabilities.remove(entry.getKey());
            links.remove(entry.getKey());
            return true;
        });
    }

    static synchronized List<Network> networks() {
        dropClosedTuns();
        return new ArrayList<>(capabilities.keySet());
    }

    @Implementation
    protected Network[] getAllNetworks() {
        return networks().toArray(new Network[0]);
    }

    /**
     * Always the physical network, even while VPN networks are registered; the app's own VPN is
     * never reported as active here.
     */
    @Implementation
    protected Network getActiveNetwork() {
        return physical;
    }

    @Implementation
    protected NetworkCapabilities getNetworkCapabilities(Network network) {
        synchronized (ShadowConnectivity.class) {
            dropClosedTuns();
            NetworkCapabilities c = capabilities.get(network);
            return c == null ? null : new NetworkCapabilities(c);
        }
    }

    @Implementation
    protected LinkProperties getLinkProperties(Network network) {
        synchronized (ShadowConnectivity.class) {
            LinkProperties properties = links.get(network);
            return properties == null ? null : new LinkProperties(properties);
        }
    }

    /**
     * Only records the network and always returns true; Android binds the process's new sockets to
     * that network and can return false, but here sockets are unaffected.
     */
    @Implementation
    protected boolean bindProcessToNetwork(Network network) {
        bound = network;
        return true;
    }

    @Implementation
    protected Network getBoundNetworkForProcess() {
        return bound;
    }

    @Implementation
    protected void registerNetworkCallback(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        registerNetworkCallback(request, callback, null);
    }

    /**
     * Matching networks are delivered once, at registration; a VPN added later by establish() gets
     * no onAvailable and a closed TUN gets no onLost, whereas Android reports both to a registered
     * callback.
     */
    @Implementation
    protected void registerNetworkCallback(
            NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerNetworkCallback(request, callback, handler);
        for (Network network : networks()) {
            NetworkCapabilities c = getNetworkCapabilities(network);
            if (c != null && request.canBeSatisfiedBy(c)) {
                deliver(network, callback, handler);
            }
        }
    }

    /**
     * Behaves as a plain registration: no network is brought up, and a request that no existing
     * network satisfies simply never hears back.
     */
    @Implementation
    protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
        registerNetworkCallback(request, callback, null);
    }

    @Implementation
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback) {
        registerDefaultNetworkCallback(callback, null);
    }

    /**
     * Always reports the physical network once and never a later change of default network.
     */
    @Implementation
    protected void registerDefaultNetworkCallback(ConnectivityManager.NetworkCallback callback, Handler handler) {
        super.registerDefaultNetworkCallback(callback, handler);
        deliver(physical, callback, handler);
    }

    void deliver(Network network, ConnectivityManager.NetworkCallback callback, Handler handler) {
        NetworkCapabilities c = getNetworkCapabilities(network);
        LinkProperties properties = getLinkProperties(network);
        Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
        target.post(() -> {
            callback.onAvailable(network);
            callback.onCapabilitiesChanged(network, c);
            callback.onLinkPropertiesChanged(network, properties);
        });
    }

    /**
     * The owner of a TCP (6) or UDP (17) IPv4 connection, read from /proc/net as the system does:
     * this app's uid when the socket belongs to this process, -1 when no such connection exists.
     */
    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) {
        // No caller check is made, unlike Android, which throws SecurityException unless the
        // caller is the active VPN app; protocols other than 6 and 17 give -1 here, and only the
        // IPv4 tables are read, while Android also finds IPv6 connections.
        String table = protocol == 6 ? "/proc/net/tcp" : protocol == 17 ? "/proc/net/udp" : null;
        if (table == null) {
            return Process.INVALID_UID;
        }
        String wanted = hex(local) + " " + hex(remote);
        try {
            for (String line : Files.readAllLines(Path.of(table))) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 9 && (fields[1] + " " + fields[2]).equalsIgnoreCase(wanted)) {
                    String socket = "socket:[" + fields[9] + "]";
                    try (var fds = Files.list(Path.of("/proc/self/fd"))) {
                        if (fds.anyMatch(fd -> {
                            try {
                                return Files.readSymbolicLink(fd).toString().equals(socket);
                            } catch (IOException e) {
                                return false;
                            }
                        })) {
                            return Process.myUid();
                        }
                    }
                    // A socket of another process gives the uid column of /proc/net, a user id of
                    // this machine rather than an Android app uid.
                    return Integer.parseInt(fields[7]);
                }
            }
        } catch (IOException ignored) {
        }
        return Process.INVALID_UID;
    }

    static String hex(InetSocketAddress address) {
        byte[] b = address.getAddress().getAddress();
        return String.format("%02X%02X%02X%02X:%04X", b[3], b[2], b[1], b[0], address.getPort());
    }
}
