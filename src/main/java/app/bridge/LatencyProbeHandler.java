/*
 * Receives libbox command-client updates and pulls out one latency figure. Only group updates
 * matter. In the group tagged latency-probe it looks for the item tagged game-transport whose URL
 * test delay is positive and whose test time is not older than phaseStartedAt. It stores that
 * delay in latencyResult.element and counts down measured. All other handler callbacks do nothing.
 */
package app.bridge;

import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroup;
import io.nekohasekai.libbox.OutboundGroupItem;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.Ref;

public final class LatencyProbeHandler implements CommandClientHandler {
    /**
     * Read on every group update, so a new value set by its owner applies from the next update
     * onward.
     */
    public final AtomicLong phaseStartedAt;
    public final Ref.ObjectRef latencyResult;
    public final CountDownLatch measured;

    public LatencyProbeHandler(AtomicLong phaseStartedAt, Ref.ObjectRef latencyResult, CountDownLatch measured) {
        this.phaseStartedAt = phaseStartedAt;
        this.latencyResult = latencyResult;
        this.measured = measured;
    }

    @Override
    public final void clearLogs() {
    }

    @Override
    public final void connected() {
    }

    @Override
    public final void disconnected(String str) {
    }

    @Override
    public final void initializeClashMode(StringIterator stringIterator, String str) {
    }

    @Override
    public final void setDefaultLogLevel(int i) {
    }

    @Override
    public final void updateClashMode(String str) {
    }

    @Override
    public final void writeConnectionEvents(ConnectionEvents connectionEvents) {
    }

    @Override
    public final void writeGroups(OutboundGroupIterator outboundGroupIterator) {
        // A null iterator is ignored without any effect.
        if (outboundGroupIterator != null) {
            while (outboundGroupIterator.hasNext()) {
                OutboundGroup group = outboundGroupIterator.next();
                if ("latency-probe".equals(group.getTag())) {
                    OutboundGroupItemIterator items = group.getItems();
                    while (items.hasNext()) {
                        OutboundGroupItem item = items.next();
                        // Only results measured since the current phase started count.
                        if ("game-transport".equals(item.getTag()) && item.getURLTestDelay() > 0 && item.getURLTestTime() >= this.phaseStartedAt.get()) {
                            // Each matching item overwrites the previous value, so when several
                            // match, the last one seen wins. The latch is counted down each time.
                            this.latencyResult.element = Integer.valueOf(item.getURLTestDelay());
                            this.measured.countDown();
                        }
                    }
                }
            }
            return;
        }
    }

    @Override
    public final void writeLogs(LogIterator logIterator) {
    }

    @Override
    public final void writeStatus(StatusMessage statusMessage) {
    }
}
