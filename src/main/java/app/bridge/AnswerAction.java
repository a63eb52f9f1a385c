/*
 * Sends the result of a name lookup to libbox. On rcode 0 it filters the addresses by family for
 * the queried name and replies with their host addresses, or sends errorCode 2 if none remain. A
 * nonzero rcode is passed through as the error code.
 */
package app.bridge;

import io.nekohasekai.libbox.ExchangeContext;

import java.util.Collection;
import java.util.List;

public final class AnswerAction extends kotlin.jvm.internal.Lambda implements kotlin.jvm.functions.Function0 {
    public final int resultCode;
    public final ConnectivityCallback callback;
    public final Collection addresses;
    public final String name;
    public final ExchangeContext context;

    public AnswerAction(int i, ConnectivityCallback connectivityCallback, Collection collection, String str, ExchangeContext exchangeContext) {
        super(0);
        this.resultCode = i;
        this.callback = connectivityCallback;
        this.addresses = collection;
        this.name = str;
        this.context = exchangeContext;
    }

    @Override
    public final Object invoke() {
        int i;
        ExchangeContext exchangeContext = this.context;
        int i2 = this.resultCode;
        if (i2 == 0) {
            // getClass throws NullPointerException if callback is null, before the static filter
            // runs.
            this.callback.getClass();
            List filterAddressesByFamily = ConnectivityCallback.filterAddressesByFamily(this.addresses, this.name);
            if (!filterAddressesByFamily.isEmpty()) {
                // One host address per line.
                exchangeContext.success(V1.n_2.x((Iterable) filterAddressesByFamily, "\n", null, null, NetworkPriority.ADDRESS, 30));
            } else {
                i = 2;
                exchangeContext.errorCode(i);
            }
        } else {
            exchangeContext.errorCode(i2);
        }
        return kotlin.Unit.INSTANCE;
    }
}
