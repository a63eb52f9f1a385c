// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/** DNS served by the platform: raw packets through exchange, or name lookups through lookup. */
public interface LocalDNSTransport {
    boolean raw();

    void exchange(ExchangeContext ctx, byte[] message);

    void lookup(ExchangeContext ctx, String network, String domain);
}
