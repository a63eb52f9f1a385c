/*
 * Supplies sort keys and string forms for network entries, addresses and interfaces; kind selects
 * the behaviour. The static instances are shared singletons passed around as function objects.
 * rank returns integer ranks, and invoke maps an object to a key or a label.
 */
package app.bridge;

import android.net.NetworkCapabilities;

import io.nekohasekai.libbox.NetworkInterface;

import java.net.InetAddress;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class NetworkPriority extends Lambda implements Function1 {
    /**
     * Kinds 0 and 5 go through rank, kind 1 uses the inline transport ranking, kinds 2 and 3 give
     * host-address strings, and kind 4 gives the interface name.
     */
    public static final NetworkPriority CAPABILITY = new NetworkPriority(0);
    public static final NetworkPriority TRANSPORT = new NetworkPriority(1);
    public static final NetworkPriority ADDRESS_ALT = new NetworkPriority(2);
    public static final NetworkPriority ADDRESS = new NetworkPriority(3);
    public static final NetworkPriority INTERFACE_NAME = new NetworkPriority(4);
    public static final NetworkPriority ENTRY_RANK = new NetworkPriority(5);
    public final int kind;

    public NetworkPriority(int kind) {
        super(1);
        this.kind = kind;
    }

    // Lower ranks are preferred.
    public final Comparable rank(Pair networkEntry) {
        Integer num;
        switch (this.kind) {
            case 0: {
                NetworkCapabilities networkCapabilities = (NetworkCapabilities) networkEntry.getSecond();
                // Unmetered networks first.
                if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                    num = 0;
                } else {
                    num = 1;
                }
                return num;
            }
            case 1: {
                NetworkCapabilities networkCapabilities = (NetworkCapabilities) networkEntry.getSecond();
                // Wi-Fi, then Ethernet, then cellular, then anything else.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    num = 0;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    num = 1;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    num = 2;
                } else {
                    num = 3;
                }
                return num;
            }
            default: {
                // Reached through ENTRY_RANK. equals is called on the literal, so a null or
                // unknown string ranks 2 without throwing.
                String str = (String) networkEntry.getSecond();
                if ("wifi".equals(str)) {
                    num = 0;
                } else if ("ethernet".equals(str)) {
                    num = 1;
                } else {
                    num = 2;
                }
                return num;
            }
        }
    }

    @Override
    public final Object invoke(Object obj) {
        String hostAddress;
        String str = "";
        switch (this.kind) {
            case 0:
            case 5:
                return rank((Pair) obj);
            case 1: {
                Pair networkEntry = (Pair) obj;
                // Same ordering as the kind 1 branch of rank, repeated inline.
                NetworkCapabilities networkCapabilities = (NetworkCapabilities) networkEntry.getSecond();
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return 0;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return 1;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return 2;
                } else {
                    return 3;
                }
            }
            case 2: {
                InetAddress inetAddress = (InetAddress) obj;
                // Both address kinds return the textual host address and fall back to an empty
                // string when it is null, so a sort or join built on them never receives null.
                hostAddress = inetAddress.getHostAddress();
                if (hostAddress == null) {
                    return str;
                }
                return hostAddress;
            }
            case 3: {
                InetAddress inetAddress2 = (InetAddress) obj;
                hostAddress = inetAddress2.getHostAddress();
                if (hostAddress == null) {
                    return str;
                }
                return hostAddress;
            }
            case 4: {
                NetworkInterface networkInterface = (NetworkInterface) obj;
                return networkInterface.getName();
            }
            default: {
                Pair entry = (Pair) obj;
                // Any other kind formats an entry as first=second; for example, "key" and "value" give
                // key=value.
                return entry.getFirst() + "=" + entry.getSecond();
            }
        }
    }
}
