/*
 * Waits on a worker thread for the VPN to reach VpnPhase.ACTIVE and, for a DNS-only session, also
 * sends a hand-built DNS query to a resolver through the tunnel to see whether it answers. The run
 * method polls host.vpnState() for up to 8000 ms. Only if the state became active and dnsOnly is
 * set does it retry the UDP query within a 2500 ms budget. The final ready value is a fresh read of
 * the VPN state, and for a DNS-only session also needs the DNS probe to answer. If it is not ready,
 * the host is asked to stop the VPN with the attempt id, and in every case the outcome is posted
 * to the UI thread with the callback.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.Charsets;

import android.os.SystemClock;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;

import ru.daltarex.daltarex_flutter_app.MainActivity;

public final class ReadinessCheck implements Runnable {
    public final MainActivity activity;
    /**
     * Selects whether the DNS query probe runs after the VPN becomes active; a probe that gets no
     * valid answer makes the session not ready.
     */
    public final boolean dnsOnly;
    public final String attemptId;
    public final MethodChannel.Result result;

    public ReadinessCheck(MainActivity activity, boolean dnsOnly, String attemptId, MethodChannel.Result resultCallback) {
        this.activity = activity;
        this.dnsOnly = dnsOnly;
        this.attemptId = attemptId;
        this.result = resultCallback;
    }

    @Override
    public final void run() {
        MainActivity host = this.activity;
        // Polling ends at whichever comes first: the active state, 8000 ms of elapsed realtime, or
        // an interrupt. elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut
        // the wait.
        long deadline = SystemClock.elapsedRealtime() + 8000;
        boolean vpnActive = false;
        while (true) {
            if (SystemClock.elapsedRealtime() < deadline) {
                if (host.vpnState() == VpnPhase.ACTIVE) {
                    vpnActive = true;
                    break;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared and gives up polling;
                    // vpnActive stays false, so the VPN is stopped below.
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                break;
            }
        }
        // Mutable holder handed to the UI-thread delivery; it starts as the polling result.
        Ref.BooleanRef ready = new Ref.BooleanRef();
        ready.element = vpnActive;
        if (vpnActive && dnsOnly) {
            long syntheticDeadline = SystemClock.elapsedRealtime() + 2500L;
            List<String> labels = CollectionsKt.listOf(new String[]{"game", "brawlstarsgame", "com"});
            // The low 16 bits of the uptime serve as the DNS message id. For example, an uptime of
            // 70000 ms gives 70000 & 65535 = 4464.
            int queryId = ((int) SystemClock.elapsedRealtime()) & 65535;
            int nameLen = 0;
            for (String label : labels) {
                // Each label takes one length byte plus its characters, which gives 5 + 15 + 4 =
                // 24 bytes for these labels.
                nameLen += label.length() + 1;
            }
            // Hand-built DNS query: recursion desired, one question, type A, class IN.
            int syntheticLength = nameLen + 17;
            // The 17 extra bytes are the 12-byte header, the zero root byte and four bytes of type
            // and class, so the query is 41 bytes. Header bytes not written below stay zero from
            // array allocation.
            byte[] synthetic = new byte[syntheticLength];
            synthetic[0] = (byte) (queryId >>> 8);
            synthetic[1] = (byte) queryId;
            synthetic[2] = (byte) 1;
            synthetic[5] = (byte) 1;
            // The question name starts right after the 12-byte header. Each pass writes a length
            // byte, then the label's UTF-8 bytes. The length comes from String.length, which
            // equals the byte count for ASCII labels such as these.
            int cursor = 12;
            for (String label : labels) {
                int cursor2 = cursor + 1;
                synthetic[cursor] = (byte) label.length();
                byte[] labelBytes = label.getBytes(Charsets.UTF_8);
                System.arraycopy(labelBytes, 0, synthetic, cursor2, labelBytes.length);
                cursor = cursor2 + label.length();
            }
            // Writes the root terminator, then QTYPE 1 and QCLASS 1 big-endian. The cursor walks
            // from 36 to the last index, 40, of the 41-byte query.
            synthetic[cursor] = 0;
            synthetic[cursor + 1] = 0;
            synthetic[cursor + 2] = 1;
            synthetic[cursor + 3] = 0;
            synthetic[cursor + 4] = 1;
            // Rebuilds the id from the packet bytes, so the comparison uses exactly the 16 bits
            // that were sent.
            int responseId = ((synthetic[0] & 255) << 8) | (synthetic[1] & 255);
            boolean syntheticOk = false;
            while (true) {
                if (SystemClock.elapsedRealtime() < syntheticDeadline) {
                    // Each attempt gets the remaining budget clamped to 1..700 ms. For example,
                    // 2300 ms left gives 700, and 40 ms left gives 40.
                    long timeoutLong = syntheticDeadline - SystemClock.elapsedRealtime();
                    if (timeoutLong < 1) {
                        timeoutLong = 1;
                    }
                    if (timeoutLong > 700) {
                        timeoutLong = 700;
                    }
                    int timeout = (int) timeoutLong;
                    try {
                        // A new socket per attempt gets a new local port, so a late answer to an
                        // earlier query is not read by a later attempt.
                        DatagramSocket socket = new DatagramSocket();
                        Throwable failure = null;
                        try {
                            socket.setSoTimeout(timeout);
                            socket.send(new DatagramPacket(synthetic, syntheticLength, new InetSocketAddress(System.getProperty("daltarex.readiness.dns", "172.19.0.2"), 53)));
                            byte[] response = new byte[512];
                            DatagramPacket responsePacket = new DatagramPacket(response, 512);
                            socket.receive(responsePacket);
                            int responseLength = responsePacket.getLength();
                            // Replies shorter than the 12-byte header are ignored, and the loop
                            // retries.
                            if (responseLength >= 12) {
                                int receivedId = ((response[0] & 255) << 8) | (response[1] & 255);
                                // Accept only a matching response (QR set, RCODE 0) with at least one answer.
                                boolean responseValid = receivedId == responseId && (response[2] & 0x80) != 0 && (response[3] & 15) == 0 && (((response[6] & 255) << 8) | (response[7] & 255)) > 0;
                                if (responseValid) {
                                    syntheticOk = true;
                                }
                            }
                            if (syntheticOk) {
                                // Leaving the loop here still runs the finally block that closes
                                // the socket.
                                break;
                            }
                        } catch (Throwable throwable) {
                            // Recorded so closeFinally can pair any close failure with the
                            // original error. The rethrow reaches the empty catch below, which
                            // drops timeouts and I/O errors so the loop simply retries.
                            failure = throwable;
                            throw throwable;
                        } finally {
                            CloseableKt.closeFinally(socket, failure);
                        }
                    } catch (Exception e2) {
                    }
                    // Between attempts the loop waits at most 100 ms and never past the deadline.
                    // When a receive timeout used up the budget, the pause is skipped.
                    long pauseLong = syntheticDeadline - SystemClock.elapsedRealtime();
                    if (pauseLong > 100) {
                        pauseLong = 100;
                    }
                    if (pauseLong > 0) {
                        try {
                            Thread.sleep(pauseLong);
                        } catch (InterruptedException e3) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                } else {
                    break;
                }
            }
            if (!syntheticOk) {
                Log.e("Acme-VPN", "DNS-only readiness failed: synthetic DNS did not answer");
            }
            // Readiness needs the probe's answer and the state read now, so a VPN that dropped
            // during the probe is reported not ready too.
            ready.element = syntheticOk && host.vpnState() == VpnPhase.ACTIVE;
        }
        if (vpnActive && !dnsOnly) {
            // Re-read so that a state change after polling stopped is still reflected in the
            // result.
            ready.element = host.vpnState() == VpnPhase.ACTIVE;
        }
        if (!ready.element) {
            // ready_timeout is also sent when polling saw ACTIVE but the re-read or the DNS probe
            // did not.
            host.requestVpnStop("ready_timeout", attemptId);
        }
        // Posts the outcome to the UI thread on every path; the delivery releases the busy flag
        // that the start claimed.
        host.runOnUiThread(() -> {
            host.vpnBusy.set(false);
            result.success(ready.element);
        });
    }
}
