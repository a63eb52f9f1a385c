/*
 * Completes a method callback with a value, which may be null (a latency Integer, a preflight
 * response map or flag); callers post it with runOnUiThread. Both mode values complete the
 * callback with the stored value.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

public final class ResultDelivery implements Runnable {
    public final int mode;
    public final MethodChannel.Result result;
    public final Object value;

    public ResultDelivery(MethodChannel.Result result, Object value, int mode) {
        this.mode = mode;
        this.result = result;
        this.value = value;
    }

    @Override
    public final void run() {
        // Both branches do the same work; mode only records which caller posted the task.
        switch (this.mode) {
            case 0:
                result.success(value);
                return;
            default:
                result.success(value);
                return;
        }
    }
}
