/*
 * The cut-off for starts: a start or bootstrap requested at or before latestRequestedAtNanos
 * (SystemClock.elapsedRealtimeNanos) is refused. An untagged stop raises it.
 */
package gate;

public final class StartGate {
    public volatile long latestRequestedAtNanos;
}
