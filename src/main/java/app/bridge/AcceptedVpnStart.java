/*
 * Immutable record of a start request the service accepted: the start intent, the stop fence it
 * was accepted under, and the request time in nanoseconds. Value equality covers all three,
 * comparing the objects through Intrinsics.areEqual and the time by value.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import android.content.Intent;

public final class AcceptedVpnStart {
    public final Intent intent;
    public final StopFence fence;
    public final long requestTimeNanos;

    public AcceptedVpnStart(Intent intent, StopFence stopFence, long requestTimeNanos) {
        this.intent = intent;
        this.fence = stopFence;
        this.requestTimeNanos = requestTimeNanos;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AcceptedVpnStart)) {
            return false;
        }
        AcceptedVpnStart that = (AcceptedVpnStart) other;
        if (!Intrinsics.areEqual(this.intent, that.intent)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fence, that.fence)) {
            return false;
        }
        return this.requestTimeNanos == that.requestTimeNanos;
    }

    @Override
    public final int hashCode() {
        // Combines the fields with multiplier 31 in the order equals checks them, so equal records
        // also hash alike.
        int result = this.intent.hashCode();
        result = result * 31 + this.fence.hashCode();
        return result * 31 + Long.hashCode(this.requestTimeNanos);
    }

    @Override
    public final String toString() {
        return "AcceptedVpnStart(intent=" + this.intent + ", fence=" + this.fence + ", requestTimeNanos=" + this.requestTimeNanos + ')';
    }
}
