// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one service from a sing-box style JSON config. Loading a config opens the TUN that its
 * "tun" inbound describes through the platform, then starts the platform's default-interface
 * monitor. The config's "urltest" outbounds are the groups that command clients see and test.
 */
public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private final List<CommandClient> clients = new ArrayList<>();
    /** Set while a service runs. */
    private DefaultInterfaceListener listener;
    private List<UrlTestGroup> groups;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    public void start() {
        Libbox.serverStarted(this);
    }

    /** Loads the config; a service already running is closed first. */
    public void startOrReloadService(String configJson, OverrideOptions options) throws Exception {
        JSONObject config = new JSONObject(configJson);
        TunOptions tun = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (tun == null && "tun".equals(inbound.optString("type"))) {
                tun = new TunOptions(inbound);
            }
        }
        List<UrlTestGroup> configGroups = new ArrayList<>();
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.getJSONObject(i);
            if ("urltest".equals(outbound.optString("type"))) {
                configGroups.add(new UrlTestGroup(outbound));
            }
        }
        closeService();
        if (tun != null) {
            int fd = platform.openTun(tun);
            if (fd < 0) {
                throw new IllegalStateException("platform could not open the TUN (fd " + fd + ")");
            }
        }
        DefaultInterfaceListener newListener = new DefaultInterfaceListener();
        platform.startDefaultInterfaceMonitor(newListener);
        synchronized (this) {
            listener = newListener;
            groups = configGroups;
        }
        reportGroups();
    }

    /** Stops the running service, if any, and closes its default-interface monitor. */
    public void closeService() throws Exception {
        DefaultInterfaceListener oldListener;
        synchronized (this) {
            oldListener = listener;
            listener = null;
            groups = null;
        }
        if (oldListener != null) {
            platform.closeDefaultInterfaceMonitor(oldListener);
        }
    }

    /** Ends the server; its clients are disconnected. */
    public void close() {
        Libbox.serverClosed(this);
        List<CommandClient> connected;
        synchronized (this) {
            connected = new ArrayList<>(clients);
            clients.clear();
        }
        for (CommandClient client : connected) {
            client.serverClosed();
        }
    }

    /** Registers a client and returns the current groups; fails when no service runs. */
    synchronized OutboundGroupIterator addClient(CommandClient client) {
        if (groups == null) {
            throw new IllegalStateException("command server runs no service");
        }
        clients.add(client);
        return snapshot();
    }

    synchronized void removeClient(CommandClient client) {
        clients.remove(client);
    }

    /** Tests the group's URL once and reports the result to every client. */
    void urlTest(String groupTag) {
        UrlTestGroup group = null;
        synchronized (this) {
            for (UrlTestGroup candidate : groups == null ? List.<UrlTestGroup>of() : groups) {
                if (candidate.tag.equals(groupTag)) {
                    group = candidate;
                }
            }
        }
        if (group == null) {
            throw new IllegalArgumentException("unknown outbound group: " + groupTag);
        }
        int delay = measure(group.url);
        long time = System.currentTimeMillis();
        synchronized (this) {
            for (int i = 0; i < group.items.size(); i++) {
                group.delays[i] = delay;
                group.times[i] = time;
            }
        }
        reportGroups();
    }

    /** Milliseconds until the HTTP response to a GET of url arrives (at least 1), or 0 on failure. */
    private static int measure(String url) {
        try {
            long start = System.nanoTime();
            HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setUseCaches(false);
            try {
                connection.getResponseCode();
            } finally {
                connection.disconnect();
            }
            return (int) Math.max(1, (System.nanoTime() - start) / 1_000_000);
        } catch (Exception e) {
            return 0;
        }
    }

    private void reportGroups() {
        List<CommandClient> connected;
        synchronized (this) {
            connected = new ArrayList<>(clients);
        }
        for (CommandClient client : connected) {
            OutboundGroupIterator current;
            synchronized (this) {
                if (groups == null) {
                    return;
                }
                current = snapshot();
            }
            client.deliverGroups(current);
        }
    }

    private OutboundGroupIterator snapshot() {
        List<OutboundGroup> result = new ArrayList<>();
        for (UrlTestGroup group : groups) {
            List<OutboundGroupItem> items = new ArrayList<>();
            for (int i = 0; i < group.items.size(); i++) {
                items.add(new OutboundGroupItem(group.items.get(i), group.delays[i], group.times[i]));
            }
            result.add(new OutboundGroup(group.tag, items));
        }
        Iterator<OutboundGroup> iterator = result.iterator();
        return new OutboundGroupIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public OutboundGroup next() {
                return iterator.next();
            }
        };
    }

    /** A "urltest" outbound: its tag, its "outbounds" as items and its "url". */
    private static final class UrlTestGroup {
        final String tag;
        final String url;
        final List<String> items = new ArrayList<>();
        final int[] delays;
        final long[] times;

        UrlTestGroup(JSONObject outbound) throws JSONException {
            tag = outbound.optString("tag");
            url = outbound.optString("url", null);
            JSONArray members = outbound.optJSONArray("outbounds");
            for (int i = 0; members != null && i < members.length(); i++) {
                items.add(members.getString(i));
            }
            delays = new int[items.size()];
            times = new long[items.size()];
        }
    }

    /** Records the default interface the platform reports. */
    private static final class DefaultInterfaceListener implements InterfaceUpdateListener {
        private String interfaceName;
        private int interfaceIndex = -1;

        @Override
        public synchronized void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained) {
            this.interfaceName = interfaceName;
            this.interfaceIndex = interfaceIndex;
        }
    }
}
