/*
 * Listens to libbox command-client callbacks and reacts only to outbound group updates, pulling a
 * fresh delay for one probe item out of them; every other callback does nothing. It shares a
 * timestamp threshold, a result holder and a latch with whoever constructs it, and signals that
 * caller through the latch.
 */
package ru.daltarex.daltarex_flutter_app

import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator

import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

private class LatencyProbeHandler(
    private val since: AtomicLong,
    private val result: Ref.IntRef,
    private val latch: CountDownLatch,
) : CommandClientHandler {
    override fun connected() {}
    override fun disconnected(message: String?) {}
    override fun setDefaultLogLevel(level: Int) {}
    override fun clearLogs() {}
    override fun writeLogs(messageList: LogIterator?) {}
    override fun writeStatus(message: StatusMessage) {}
    override fun writeConnectionEvents(events: ConnectionEvents?) {}
    override fun initializeClashMode(modeList: StringIterator, currentMode: String) {}
    override fun updateClashMode(newMode: String) {}
    override fun writeGroups(groups: OutboundGroupIterator?) {
        val iterator = groups ?: return
        while (iterator.hasNext()) {
            val group = iterator.next()
            if (group.tag != "latency-probe") {
                continue
            }
            val items = group.items
            while (items.hasNext()) {
                val item = items.next()
                // Accepts only a positive delay measured at or after the current threshold: with
                // since=1000, a test time of 1200 and a delay of 85 stores 85 and counts down,
                // while a test time of 900 is skipped as stale.
                if (item.tag == "game-transport" && item.uRLTestDelay > 0 && item.uRLTestTime >= since.get()) {
                    result.element = item.uRLTestDelay
                    latch.countDown()
                }
            }
        }
    }
}
