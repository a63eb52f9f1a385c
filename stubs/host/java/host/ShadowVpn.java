/*
 * Stand-in for the device's VpnService (a Robolectric shadow): protecting a socket and setting
 * the underlying networks succeed, as they do for the app that holds the VPN.
 */
package host;

import android.net.Network;
import android.net.VpnService;

import java.net.DatagramSocket;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpn extends ShadowVpnService {
    @Implementation
    protected boolean protect(int fd) {
        return true;
    }

    @Implementation
    protected boolean protect(Socket socket) {
        return true;
    }

    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }

    @Implementation
    protected boolean setUnderlyingNetworks(Network[] networks) {
        return true;
    }
}
