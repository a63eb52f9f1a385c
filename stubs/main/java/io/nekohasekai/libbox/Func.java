// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/** A callback that libbox runs later, e.g. when a DNS exchange is cancelled. */
public interface Func {
    void invoke();
}
