/*
 * Receives Android DnsResolver results for a raw query and turns them into a finish call on
 * ConnectivityCallback. An answer wraps the bytes and rcode in a RawAnswerCallback. An error is
 * logged with its code, cause type and errno, then wrapped in a FailureAction of kind 2. Both
 * paths pass on the same completion flag, latch, cancellation signal and permit flag.
 */
package app.bridge;

import android.net.DnsResolver;
import android.os.CancellationSignal;
import android.system.ErrnoException;

import app.actions.FailureAction;

import io.nekohasekai.libbox.ExchangeContext;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RawQueryCallback implements DnsResolver.Callback {
    public final ExchangeContext context;
    public final AtomicBoolean completed;
    public final ConnectivityCallback callback;
    public final CountDownLatch latch;
    public final CancellationSignal signal;
    public final AtomicBoolean permitReleased;

    public RawQueryCallback(ExchangeContext exchangeContext, AtomicBoolean atomicBoolean, ConnectivityCallback connectivityCallback, CountDownLatch countDownLatch, CancellationSignal cancellationSignal, AtomicBoolean atomicBoolean2) {
        this.context = exchangeContext;
        this.completed = atomicBoolean;
        this.callback = connectivityCallback;
        this.latch = countDownLatch;
        this.signal = cancellationSignal;
        this.permitReleased = atomicBoolean2;
    }

    /**
     * Takes Object, matching DnsResolver.Callback for byte arrays, and casts back to bytes. The
     * int is the DNS rcode, which RawAnswerCallback treats as success only when it is 0.
     */
    public final void onAnswer(Object obj, int i) {
        byte[] bArr = (byte[]) obj;
        ConnectivityCallback.finishQueryWithDefaults$default(this.completed, this.callback, this.latch, this.signal, this.permitReleased, false, new RawAnswerCallback(i, this.context, bArr), 32);
    }

    public final void onError(DnsResolver.DnsException dnsException) {
        ErrnoException errnoException;
        // errno is read only when the cause is an ErrnoException; otherwise the log shows
        // errno=null. Example: an ErrnoException cause with errno 110 logs cause=ErrnoException
        // errno=110.
        Throwable cause = dnsException.getCause();
        Integer i = null;
        if (cause instanceof ErrnoException) {
            errnoException = (ErrnoException) cause;
        } else {
            errnoException = null;
        }
        if (errnoException != null) {
            i = Integer.valueOf(errnoException.errno);
        }
        this.callback.logRateLimited("raw query callback failed code=" + dnsException.code + " cause=" + (cause != null ? cause.getClass().getSimpleName() : null) + " errno=" + i);
        // The cause, not the DnsException, goes into the failure action, so that value may be
        // null.
        ConnectivityCallback.finishQueryWithDefaults$default(this.completed, this.callback, this.latch, this.signal, this.permitReleased, false, new FailureAction(cause, 2, this.context), 32);
    }
}
