// Stand-in for the libbox VPN core: own code written from this project's callers, not the real library.
package io.nekohasekai.libbox;

/**
 * One DNS request handed to a LocalDNSTransport. It records the reply the transport gives
 * (addresses, raw packet, rcode or errno) and runs the cancel callback the transport registered
 * when cancel() is called.
 */
public class ExchangeContext {
    private String answer;
    private byte[] rawAnswer;
    private Integer rcode;
    private Integer errno;
    private Func cancelCallback;

    /** Addresses of a lookup, one per line. */
    public synchronized void success(String result) {
        answer = result;
    }

    /** The reply packet of a raw exchange. */
    public synchronized void rawSuccess(byte[] result) {
        rawAnswer = result;
    }

    /** A DNS response code, e.g. 2 SERVFAIL or 3 NXDOMAIN. */
    public synchronized void errorCode(int code) {
        rcode = code;
    }

    /** A system error number. */
    public synchronized void errnoCode(int code) {
        errno = code;
    }

    public synchronized void onCancel(Func callback) {
        cancelCallback = callback;
    }

    /** Cancels the request: runs the callback registered through onCancel, if any. */
    public void cancel() {
        Func callback;
        synchronized (this) {
            callback = cancelCallback;
        }
        if (callback != null) {
            callback.invoke();
        }
    }

    public synchronized String getAnswer() {
        return answer;
    }

    public synchronized byte[] getRawAnswer() {
        return rawAnswer;
    }

    /** The response code given through errorCode, or null when none was given. */
    public synchronized Integer getRcode() {
        return rcode;
    }

    /** The errno given through errnoCode, or null when none was given. */
    public synchronized Integer getErrno() {
        return errno;
    }
}
