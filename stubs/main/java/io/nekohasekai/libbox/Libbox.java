// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

import java.io.File;
import java.io.IOException;

/**
 * Entry points of the core. The command server that is started and not yet closed is kept here,
 * so that a command client in the same process finds it (on a device it goes through a socket).
 */
public final class Libbox {
    private static CommandServer runningServer;

    private Libbox() {
    }

    /** Creates the base, working and temp directories. */
    public static void setup(SetupOptions options) throws Exception {
        for (String path : new String[] {options.getBasePath(), options.getWorkingPath(), options.getTempPath()}) {
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create directory " + dir);
            }
        }
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    public static CommandClient newCommandClient(CommandClientHandler handler) {
        return new CommandClient(handler);
    }

    static synchronized void serverStarted(CommandServer server) {
        runningServer = server;
    }

    static synchronized void serverClosed(CommandServer server) {
        if (runningServer == server) {
            runningServer = null;
        }
    }

    static synchronized CommandServer runningServer() {
        return runningServer;
    }
}
