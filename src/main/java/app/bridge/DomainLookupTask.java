/*
 * Resolves a domain through whichever Network callback.selectUnderlyingNetwork returns, and
 * returns every address getAllByName finds. A name that cannot be resolved throws
 * UnknownHostException out of call.
 */
package app.bridge;

import java.net.UnknownHostException;
import java.util.concurrent.Callable;

public final class DomainLookupTask implements Callable {
    public final ConnectivityCallback callback;
    public final String domain;

    public DomainLookupTask(ConnectivityCallback connectivityCallback, String str) {
        this.callback = connectivityCallback;
        this.domain = str;
    }

    @Override
    public final Object call() throws UnknownHostException {
        return this.callback.selectUnderlyingNetwork().getAllByName(this.domain);
    }
}
