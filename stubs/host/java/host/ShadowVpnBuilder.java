/*
 * Stand-in for the device's VPN builder (a Robolectric shadow of VpnService.Builder). It records
 * the configuration it is given; establish() opens a real descriptor and registers a VPN network
 * owned by this app, which lasts until the descriptor is closed. As on a device, an allowed
 * application that is not installed is refused.
 */
package host;

import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder of the newest established TUN. */
    public static volatile ShadowVpnBuilder established;

    @RealObject VpnService.Builder builder;
    public String session;
    public int mtu;
    public boolean metered = true;
    public Network[] underlyingNetworks;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> allowedApplications = new ArrayList<>();
    public final List<Integer> allowedFamilies = new ArrayList<>();
    public ParcelFileDescriptor descriptor;

    @Resetter
    public static void reset() {
        established = null;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        this.metered = metered;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        underlyingNetworks = networks;
        return builder;
    }

    /**
     * No address or prefix length is checked here; Android throws IllegalArgumentException for an
     * invalid one.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(InetAddress address, int prefixLength) {
        return addAddress(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(InetAddress address, int prefixLength) {
        return addRoute(address.getHostAddress(), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(InetAddress address) {
        return addDnsServer(address.getHostAddress());
    }

    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        allowedFamilies.add(family);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        allowedApplications.add(packageName);
        return builder;
    }

    /**
     * Never returns null and does not check that the app is prepared, unlike Android, which
     * returns null when it is not; the descriptor is a temporary file of this machine, not a TUN
     * interface, so no packets arrive on it.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        descriptor = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        ShadowConnectivity.addVpn(descriptor);
        established = this;
        return descriptor;
    }
}
