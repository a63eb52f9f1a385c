// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/** An address with its prefix length, parsed from CIDR text such as "172.19.0.1/30". */
public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    /** Parses "address/prefix"; without a prefix the whole address (32 or 128 bits) is meant. */
    static RoutePrefix parse(String cidr) {
        String text = cidr.trim();
        int slash = text.indexOf('/');
        if (slash < 0) {
            return new RoutePrefix(text, text.contains(":") ? 128 : 32);
        }
        return new RoutePrefix(text.substring(0, slash), Integer.parseInt(text.substring(slash + 1).trim()));
    }

    boolean isIPv6() {
        return address.contains(":");
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
