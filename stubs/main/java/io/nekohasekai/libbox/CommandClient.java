// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/**
 * A client of the running command server: after connect() it receives the outbound groups
 * through its handler, now and after each URL test, until disconnect().
 */
public final class CommandClient {
    private final CommandClientHandler handler;
    private CommandServer server;

    CommandClient(CommandClientHandler handler) {
        this.handler = handler;
    }

    /** Fails when no started command server runs a service. */
    public void connect() throws Exception {
        CommandServer running = Libbox.runningServer();
        if (running == null) {
            throw new IllegalStateException("no command server is running");
        }
        OutboundGroupIterator groups = running.addClient(this);
        synchronized (this) {
            server = running;
        }
        handler.connected();
        handler.writeGroups(groups);
    }

    /** Tests the group's URL; the result arrives through writeGroups. */
    public void urlTest(String groupTag) throws Exception {
        CommandServer connected;
        synchronized (this) {
            connected = server;
        }
        if (connected == null) {
            throw new IllegalStateException("command client is not connected");
        }
        connected.urlTest(groupTag);
    }

    public void disconnect() {
        CommandServer connected;
        synchronized (this) {
            connected = server;
            server = null;
        }
        if (connected != null) {
            connected.removeClient(this);
            handler.disconnected(null);
        }
    }

    void serverClosed() {
        synchronized (this) {
            if (server == null) {
                return;
            }
            server = null;
        }
        handler.disconnected("command server closed");
    }

    void deliverGroups(OutboundGroupIterator groups) {
        synchronized (this) {
            if (server == null) {
                return;
            }
        }
        handler.writeGroups(groups);
    }
}
