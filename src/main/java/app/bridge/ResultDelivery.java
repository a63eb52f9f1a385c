/*
 * Completes a method callback with an Integer, which may be null; the latency probes post it with
 * runOnUiThread. Both mode values complete the callback with the stored value, and the callback
 * must be a MethodResult or the cast throws ClassCastException.
 */
package app.bridge;

import A1.MethodResult;
import F1.ArgChecks;
import N1.ResultCallback;

import ru.daltarex.daltarex_flutter_app.MainActivity;

public final class ResultDelivery implements Runnable {
    public final int mode;
    public final ResultCallback result;
    public final Integer value;

    public ResultDelivery(ResultCallback methodResult, Integer num, int i) {
        this.mode = i;
        this.result = methodResult;
        this.value = num;
    }

    @Override
    public final void run() {
        int m = this.mode;
        Integer value = this.value;
        ResultCallback res = this.result;
        // Both branches do the same work; mode only records which probe posted the task.
        switch (m) {
            case 0:
                int i = MainActivity.FLAG_NONE;
                ArgChecks.checkNotNullParameter(res, "$result");
                ((MethodResult) res).complete(value);
                return;
            default:
                int i2 = MainActivity.FLAG_NONE;
                ArgChecks.checkNotNullParameter(res, "$result");
                ((MethodResult) res).complete(value);
                return;
        }
    }
}
