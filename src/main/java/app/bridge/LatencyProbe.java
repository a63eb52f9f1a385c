/*
 * Measures network latency on a background thread in one of two modes and posts the result, or
 * null on failure, to the UI thread through ResultDelivery. Mode 0 times a plain TCP connect. Any
 * other mode takes a permit from the host's permitSemaphore, claims the ownershipPending flag, and
 * starts a LatencyWorker thread that does the measurement while this thread waits for it with an
 * 8000 ms limit. The worker and this thread share latches, atomic flags and the client reference,
 * and the host's sequence counter is bumped when a probe starts and again when it is abandoned.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import ru.daltarex.daltarex_flutter_app.MainActivity;

public final class LatencyProbe implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final MethodChannel.Result result;

    public LatencyProbe(MainActivity activity, MethodChannel.Result result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Integer latencyMs = null;
                Object probed;
                // TCP connect time in milliseconds, at least 1 and capped at Integer.MAX_VALUE.
                try {
                    // nanoTime is monotonic and fine-grained, so the measurement is not affected
                    // by clock changes; the 3500 ms connect timeout bounds the wait.
                    long startNanos = System.nanoTime();
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress("acme.example", 443), 3500);
                    } catch (Throwable connectError) {
                        // On connect failure the socket is closed with the error attached, and the
                        // rethrow is caught below and turned into a failure value.
                        CloseableKt.closeFinally(socket, connectError);
                        throw connectError;
                    }
                    CloseableKt.closeFinally(socket, null);
                    // Converts to whole milliseconds, rounded down. A 0.4 ms connect gives 0 and
                    // is raised to 1, so a success is never reported as 0.
                    long elapsedMs = (System.nanoTime() - startNanos) / 1000000L;
                    if (elapsedMs < 1L) {
                        elapsedMs = 1L;
                    }
                    probed = (int) (elapsedMs > Integer.MAX_VALUE ? Integer.MAX_VALUE : elapsedMs);
                } catch (Throwable probeError) {
                    probed = ResultKt.createFailure(probeError);
                }
                // Failure values become null, so the callback receives either a positive Integer
                // or null.
                if (!(probed instanceof Result.Failure)) {
                    latencyMs = (Integer) probed;
                }
                activity.runOnUiThread(new ResultDelivery(result, latencyMs, 0));
                return;
            default:
                Semaphore semaphore = activity.permitSemaphore;
                Integer rttMs = null;
                boolean acquired;
                try {
                    // Waits at most 100 ms for a permit. No permit, or an interrupt, means the
                    // result is null and no worker starts.
                    acquired = semaphore.tryAcquire(100L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e2) {
                    Thread.currentThread().interrupt();
                    acquired = false;
                }
                if (acquired) {
                    // Only one probe may own the slot at a time; the compare-and-set both checks
                    // and claims it in one step.
                    if (activity.ownershipPending.compareAndSet(false, true)) {
                        AtomicLong sequence = activity.sequence;
                        sequence.incrementAndGet();
                        CountDownLatch finished = new CountDownLatch(1);
                        AtomicReference<Integer> measured = new AtomicReference<>();
                        AtomicReference clientRef = new AtomicReference<>();
                        AtomicBoolean disconnectIssued = new AtomicBoolean(false);
                        CountDownLatch disconnectCompleted = new CountDownLatch(1);
                        AtomicBoolean workerFinished = new AtomicBoolean(false);
                        AtomicBoolean leaseReleased = new AtomicBoolean(false);
                        // These objects are shared with the worker and with disconnectProbeClient,
                        // so either side can carry out the teardown. The 8000 ms value is also the
                        // worker's own measurement budget.
                        LatencyWorker runnable = new LatencyWorker(measured, activity, disconnectIssued, disconnectCompleted, clientRef, finished, workerFinished, 8000L, leaseReleased);
                        Thread worker = new Thread(runnable, "acme-probe-worker");
                        worker.setDaemon(true);
                        worker.start();
                        boolean completed = false;
                        try {
                            // An interrupt while waiting leaves completed false, so it is handled
                            // like a timeout.
                            completed = finished.await(8000L, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        if (!completed) {
                            // On timeout this thread interrupts the worker, disconnects the client
                            // and bumps the sequence again. rttMs stays null even if the worker
                            // finishes later.
                            worker.interrupt();
                            MainActivity.disconnectProbeClient(clientRef, disconnectIssued, activity, disconnectCompleted, workerFinished, leaseReleased);
                            sequence.incrementAndGet();
                        } else {
                            // The worker counts down finished only after it stores its value, so
                            // this read sees that value; it is null if the measurement failed.
                            rttMs = measured.get();
                        }
                    } else {
                        // A probe already owns the slot: give the permit back.
                        semaphore.release();
                    }
                }
                // Mode tag 1 selects ResultDelivery's second branch, which completes the callback
                // in the same way.
                activity.runOnUiThread(new ResultDelivery(result, rttMs, 1));
                return;
        }
    }
}
