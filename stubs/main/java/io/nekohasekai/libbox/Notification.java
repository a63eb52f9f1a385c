// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/** A notification libbox asks the platform to show; the project ignores it. */
public final class Notification {
}
