/*
 * Ends a pending DNS operation without an answer when run as a libbox Func. Kind 0 ends a name
 * lookup through finishLookupWithDefaults$default; any other kind ends a raw query through
 * finishQueryWithDefaults$default. Each passes the same shared state: the completion flag, latch,
 * cancellation signal and permit flag. It passes true and no action, whereas the DNS result
 * callbacks pass false and an action that carries the reply.
 */
package app.bridge;

import android.os.CancellationSignal;

import io.nekohasekai.libbox.Func;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ReleaseAction implements Func {
    public final int kind;
    public final AtomicBoolean completed;
    public final ConnectivityCallback callback;
    public final CountDownLatch latch;
    public final CancellationSignal signal;
    /**
     * Handed on to the finish helper along with the other fields; this class never reads it
     * itself.
     */
    public final AtomicBoolean permitReleased;

    public ReleaseAction(AtomicBoolean atomicBoolean, ConnectivityCallback connectivityCallback, CountDownLatch countDownLatch, CancellationSignal cancellationSignal, AtomicBoolean atomicBoolean2, int i) {
        this.kind = i;
        this.completed = atomicBoolean;
        this.callback = connectivityCallback;
        this.latch = countDownLatch;
        this.signal = cancellationSignal;
        this.permitReleased = atomicBoolean2;
    }

    @Override
    public final void invoke() {
        switch (this.kind) {
            // The same completed flag and latch are also held by the matching DNS callback. This
            // action and that callback therefore end one operation through shared state.
            case 0:
                AtomicBoolean atomicBoolean = this.completed;
                ConnectivityCallback connectivityCallback = this.callback;
                CountDownLatch countDownLatch = this.latch;
                CancellationSignal cancellationSignal = this.signal;
                AtomicBoolean atomicBoolean2 = this.permitReleased;
                ConnectivityCallback.finishLookupWithDefaults$default(atomicBoolean, connectivityCallback, countDownLatch, cancellationSignal, atomicBoolean2, true, null, 64);
                return;
            default:
                AtomicBoolean atomicBoolean3 = this.completed;
                ConnectivityCallback connectivityCallback2 = this.callback;
                CountDownLatch countDownLatch2 = this.latch;
                CancellationSignal cancellationSignal2 = this.signal;
                AtomicBoolean atomicBoolean4 = this.permitReleased;
                ConnectivityCallback.finishQueryWithDefaults$default(atomicBoolean3, connectivityCallback2, countDownLatch2, cancellationSignal2, atomicBoolean4, true, null, 64);
                return;
        }
    }
}
