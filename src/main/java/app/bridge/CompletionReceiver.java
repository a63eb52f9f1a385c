/*
 * Releases a latch when a result with code 1 arrives; the result is delivered on the given
 * handler's thread. Any other code is ignored and leaves the latch unchanged.
 */
package app.bridge;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import java.util.concurrent.CountDownLatch;

public final class CompletionReceiver extends ResultReceiver {
    public final CountDownLatch completed;

    public CompletionReceiver(CountDownLatch completed, Handler handler) {
        super(handler);
        this.completed = completed;
    }

    @Override
    public final void onReceiveResult(int resultCode, Bundle resultData) {
        if (resultCode == 1) {
            this.completed.countDown();
        }
    }
}
