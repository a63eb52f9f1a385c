/*
 * Shared by a stop and its watchdog: whichever sets flag first completes the stop, the other does
 * nothing. The constructor's number is the caller's tag and does not change the latch.
 */
package latch;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ArrayLatch {
    public final AtomicBoolean flag = new AtomicBoolean(false);

    public ArrayLatch(int kind) {
    }
}
