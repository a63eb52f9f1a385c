// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TUN device a config asks for, read from its inbound of type "tun": "address" (CIDRs),
 * "mtu" (9000 when absent), "auto_route" and "route_address" (CIDRs). The route ranges are the
 * route addresses of each family. The DNS server is the first IPv4 address of the device plus one.
 */
public final class TunOptions {
    private final List<RoutePrefix> inet4Address = new ArrayList<>();
    private final List<RoutePrefix> inet6Address = new ArrayList<>();
    private final List<RoutePrefix> inet4RouteAddress = new ArrayList<>();
    private final List<RoutePrefix> inet6RouteAddress = new ArrayList<>();
    private final int mtu;
    private final boolean autoRoute;
    private final StringBox dnsServerAddress;

    TunOptions(JSONObject inbound) throws Exception {
        for (String cidr : strings(inbound, "address")) {
            RoutePrefix prefix = RoutePrefix.parse(cidr);
            (prefix.isIPv6() ? inet6Address : inet4Address).add(prefix);
        }
        for (String cidr : strings(inbound, "route_address")) {
            RoutePrefix prefix = RoutePrefix.parse(cidr);
            (prefix.isIPv6() ? inet6RouteAddress : inet4RouteAddress).add(prefix);
        }
        mtu = inbound.optInt("mtu", 9000);
        autoRoute = inbound.optBoolean("auto_route", false);
        dnsServerAddress = inet4Address.isEmpty() ? null : new StringBox(nextAddress(inet4Address.get(0).address()));
    }

    /** A field that holds a list of strings, or one string. */
    private static List<String> strings(JSONObject object, String key) throws JSONException {
        List<String> result = new ArrayList<>();
        Object value = object.opt(key);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } else if (value instanceof String) {
            result.add((String) value);
        }
        return result;
    }

    /** The address that follows the given one, e.g. 172.19.0.1 -> 172.19.0.2. */
    private static String nextAddress(String address) throws Exception {
        byte[] bytes = InetAddress.getByName(address).getAddress();
        for (int i = bytes.length - 1; i >= 0; i--) {
            bytes[i]++;
            if (bytes[i] != 0) {
                break;
            }
        }
        return InetAddress.getByAddress(bytes).getHostAddress();
    }

    private static RoutePrefixIterator iterate(List<RoutePrefix> prefixes) {
        Iterator<RoutePrefix> iterator = prefixes.iterator();
        return new RoutePrefixIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public RoutePrefix next() {
                return iterator.next();
            }
        };
    }

    public int getMtu() {
        return mtu;
    }

    public boolean getAutoRoute() {
        return autoRoute;
    }

    public RoutePrefixIterator getInet4Address() {
        return iterate(inet4Address);
    }

    public RoutePrefixIterator getInet6Address() {
        return iterate(inet6Address);
    }

    public RoutePrefixIterator getInet4RouteAddress() {
        return iterate(inet4RouteAddress);
    }

    public RoutePrefixIterator getInet6RouteAddress() {
        return iterate(inet6RouteAddress);
    }

    public RoutePrefixIterator getInet4RouteRange() {
        return iterate(inet4RouteAddress);
    }

    public RoutePrefixIterator getInet6RouteRange() {
        return iterate(inet6RouteAddress);
    }

    public StringBox getDnsServerAddress() {
        return dnsServerAddress;
    }
}
