/*
 * Performs one latency measurement on a dedicated thread and then tears down the probe client,
 * coordinating with LatencyProbe through shared latches and flags. The measured value, or null on
 * any failure, is stored in measured before finished is counted down, so the waiting thread reads
 * it only after it is set. Teardown always runs: the client is disconnected, this thread waits up
 * to 250 ms for the disconnect to complete, and the client reference is cleared. Then
 * workerFinished is set and releaseIfDone is called with the lease flags.
 */
package app.bridge;

import kotlin.Result;
import kotlin.ResultKt;

import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ru.daltarex.daltarex_flutter_app.MainActivity;

public final class LatencyWorker implements Runnable {
    public final MainActivity activity;
    public final AtomicBoolean disconnectIssued;
    public final CountDownLatch disconnectCompleted;
    public final AtomicReference clientRef;
    public final CountDownLatch finished;
    public final AtomicBoolean workerFinished;
    /**
     * Budget passed to measureQuicRtt; LatencyProbe passes 8000.
     */
    public final long timeoutMs;
    public final AtomicBoolean leaseReleased;
    public final AtomicReference measured;

    public LatencyWorker(AtomicReference measured, MainActivity activity, AtomicBoolean disconnectIssued, CountDownLatch disconnectCompleted, AtomicReference clientRef, CountDownLatch finished, AtomicBoolean workerFinished, long timeoutMs, AtomicBoolean leaseReleased) {
        this.measured = measured;
        this.activity = activity;
        this.disconnectIssued = disconnectIssued;
        this.disconnectCompleted = disconnectCompleted;
        this.clientRef = clientRef;
        this.finished = finished;
        this.workerFinished = workerFinished;
        this.timeoutMs = timeoutMs;
        this.leaseReleased = leaseReleased;
    }

    @Override
    public final void run() {
        try {
            Object rtt;
            try {
                rtt = MainActivity.measureQuicRtt(timeoutMs, clientRef, disconnectIssued, disconnectCompleted);
            } catch (Throwable measureError) {
                // Catching every throwable keeps the worker from ending with an uncaught
                // exception; the failure is only logged, and only by class name.
                rtt = ResultKt.createFailure(measureError);
            }
            Throwable e = rtt instanceof Result.Failure ? ((Result.Failure) rtt).exception : null;
            if (e != null) {
                Log.w("Acme-VPN", "Latency command failed (" + e.getClass().getSimpleName() + ")");
            }
            // Failures are stored as null, so LatencyProbe delivers null to the callback.
            measured.set(rtt instanceof Result.Failure ? null : rtt);
        } finally {
            // disconnectProbeClient is also called by LatencyProbe on timeout; disconnectIssued is
            // how the two calls tell whether a disconnect was started.
            MainActivity.disconnectProbeClient(clientRef, disconnectIssued, activity, disconnectCompleted, workerFinished, leaseReleased);
            // When no disconnect was issued, nothing else counts down this latch, so it is
            // released here and the await below returns at once.
            if (!disconnectIssued.get()) {
                disconnectCompleted.countDown();
            }
            // Wait briefly for the disconnect, then restore any interrupt cleared here.
            boolean wasInterrupted = Thread.interrupted();
            try {
                disconnectCompleted.await(250, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e2) {
                Thread.currentThread().interrupt();
            } catch (Throwable th) {
                if (wasInterrupted) {
                    Thread.currentThread().interrupt();
                }
                throw th;
            }
            if (wasInterrupted) {
                Thread.currentThread().interrupt();
            }
            // Cleared before signalling, so no reference to the client remains once the probe is
            // reported finished.
            clientRef.set(null);
            // Releases LatencyProbe's await; on the timeout path LatencyProbe has already stopped
            // waiting.
            finished.countDown();
            workerFinished.set(true);
            // Called last, after workerFinished is set, so that it sees this worker as done.
            MainActivity.releaseIfDone(workerFinished, disconnectCompleted, leaseReleased, activity);
        }
    }
}
