/*
 * Shared by a stop and its watchdog: whichever sets flag first completes the stop, the other does
 * nothing.
 */
package latch;

import java.util.concurrent.atomic.AtomicBoolean;

public final class StopLatch {
    public final AtomicBoolean flag = new AtomicBoolean(false);
}
