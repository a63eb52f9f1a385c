// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/** Wi-Fi state the platform may report; the project reports none. */
public final class WIFIState {
}
