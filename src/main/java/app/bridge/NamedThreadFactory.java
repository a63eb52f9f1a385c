/*
 * Creates daemon threads named after the kind chosen at construction, so threads from this factory
 * never keep the process alive and can be told apart in thread dumps.
 */
package app.bridge;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;


    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        // Kind 0 gives a control-plane name and 1 a DNS name. Every other value, negative ones
        // included, gives the legacy DNS name.
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "acme-control-plane");
                thread.setDaemon(true);
                return thread;
            case 1:
                Thread thread2 = new Thread(runnable, "acme-dns");
                thread2.setDaemon(true);
                return thread2;
            default:
                Thread thread3 = new Thread(runnable, "acme-dns-legacy");
                thread3.setDaemon(true);
                return thread3;
        }
    }
}
