/*
 * Stand-in for the device's DNS resolver (a Robolectric shadow of DnsResolver), answering from
 * this machine: names through the JVM's resolver, raw queries forwarded over UDP to the resolver
 * that the system property daltarex.host.dns names (host:port, default 127.0.0.1:53).
 */
package host;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(DnsResolver.class)
public class ShadowDns {
    public static final String RESOLVER = "daltarex.host.dns";
    private static final int NXDOMAIN = 3;

    /**
     * Network and flags are ignored and the name resolves through this machine's resolver, unlike
     * Android, which resolves on the given network.
     */
    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor,
            CancellationSignal cancel, DnsResolver.Callback<? super List<InetAddress>> callback) {
        lookup(domain, -1, executor, cancel, callback);
    }

    @Implementation
    protected void query(Network network, String domain, int nsType, int flags, Executor executor,
            CancellationSignal cancel, DnsResolver.Callback<? super List<InetAddress>> callback) {
        lookup(domain, nsType, executor, cancel, callback);
    }

    /**
     * Network and flags are ignored: the query goes over UDP to the fixed resolver whatever
     * network is given, and cancellation is checked only before the answer is handed over.
     */
    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
            CancellationSignal cancel, DnsResolver.Callback<? super byte[]> callback) {
        new Thread(() -> {
            String[] resolver = System.getProperty(RESOLVER, "127.0.0.1:53").split(":");
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(5000);
                socket.send(new DatagramPacket(query, query.length,
                        new InetSocketAddress(resolver[0], Integer.parseInt(resolver[1]))));
                DatagramPacket reply = new DatagramPacket(new byte[4096], 4096);
                socket.receive(reply);
                byte[] answer = Arrays.copyOf(reply.getData(), reply.getLength());
                answer(executor, cancel, () -> callback.onAnswer(answer, answer.length > 3 ? answer[3] & 15 : 0));
            } catch (IOException e) {
                answer(executor, cancel, () -> callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, e)));
            }
        }, "host-dns").start();
    }

    private static void lookup(String domain, int type, Executor executor, CancellationSignal cancel,
            DnsResolver.Callback<? super List<InetAddress>> callback) {
        new Thread(() -> {
            List<InetAddress> found = new ArrayList<>();
            int rcode = 0;
            try {
                for (InetAddress address : InetAddress.getAllByName(domain)) {
                    if (type == -1 || (type == DnsResolver.TYPE_A) == (address instanceof Inet4Address)
                            && (type == DnsResolver.TYPE_AAAA) == (address instanceof Inet6Address)) {
                        found.add(address);
                    }
                }
            } catch (UnknownHostException e) {
                rcode = NXDOMAIN;
            }
            int code = rcode;
            answer(executor, cancel, () -> callback.onAnswer(found, code));
        }, "host-dns").start();
    }

    private static void answer(Executor executor, CancellationSignal cancel, Runnable reply) {
        if (cancel == null || !cancel.isCanceled()) {
            executor.execute(reply);
        }
    }
}
