// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/** One outbound of a group, with its last URL test result (delay 0 when none or failed). */
public final class OutboundGroupItem {
    private final String tag;
    /** Also readable as fields: the Kotlin callers write item.uRLTestDelay / item.uRLTestTime. */
    public final int uRLTestDelay;
    public final long uRLTestTime;

    OutboundGroupItem(String tag, int urlTestDelay, long urlTestTime) {
        this.tag = tag;
        this.uRLTestDelay = urlTestDelay;
        this.uRLTestTime = urlTestTime;
    }

    public String getTag() {
        return tag;
    }

    /** Milliseconds the last test took. */
    public int getURLTestDelay() {
        return uRLTestDelay;
    }

    /** When the last test ended, in System.currentTimeMillis() time. */
    public long getURLTestTime() {
        return uRLTestTime;
    }
}
