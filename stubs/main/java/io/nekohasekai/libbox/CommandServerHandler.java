// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/** The app side of a command server: service control and system proxy state. */
public interface CommandServerHandler {
    void serviceStop();

    void serviceReload();

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled);
}
