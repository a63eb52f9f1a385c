/*
 * Receives Android DnsResolver results for a name lookup and finishes the lookup through
 * ConnectivityCallback's lookup helper. An answer's address collection and rcode are wrapped in an
 * AnswerAction together with the name, so filtering and the reply happen when that action runs. An
 * error is logged at a limited rate and wrapped in a FailureAction of kind 3 that carries the
 * DnsException itself.
 */
package app.bridge;

import android.net.DnsResolver;
import android.os.CancellationSignal;

import app.actions.FailureAction;

import io.nekohasekai.libbox.ExchangeContext;

import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LookupCallback implements DnsResolver.Callback {
    public final ConnectivityCallback callback;
    public final String name;
    public final ExchangeContext context;
    public final AtomicBoolean completed;
    public final CountDownLatch latch;
    public final CancellationSignal signal;
    public final AtomicBoolean permitReleased;

    public LookupCallback(ConnectivityCallback connectivityCallback, String str, ExchangeContext exchangeContext, AtomicBoolean atomicBoolean, CountDownLatch countDownLatch, CancellationSignal cancellationSignal, AtomicBoolean atomicBoolean2) {
        this.callback = connectivityCallback;
        this.name = str;
        this.context = exchangeContext;
        this.completed = atomicBoolean;
        this.latch = countDownLatch;
        this.signal = cancellationSignal;
        this.permitReleased = atomicBoolean2;
    }

    /**
     * Takes Object to match the generic DnsResolver callback, and reads it only as a Collection of
     * addresses.
     */
    public final void onAnswer(Object obj, int i) {
        Collection collection = (Collection) obj;
        ConnectivityCallback.finishLookupWithDefaults$default(this.completed, this.callback, this.latch, this.signal, this.permitReleased, false, new AnswerAction(i, this.callback, collection, this.name, this.context), 32);
    }

    public final void onError(DnsResolver.DnsException dnsException) {
        // The log line leaves out the name and the exception details; those details travel only
        // inside the FailureAction.
        this.callback.logRateLimited("lookup failed; returning bounded error");
        ConnectivityCallback.finishLookupWithDefaults$default(this.completed, this.callback, this.latch, this.signal, this.permitReleased, false, new FailureAction(dnsException, 3, this.context), 32);
    }
}
