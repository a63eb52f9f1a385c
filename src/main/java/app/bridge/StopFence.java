/*
 * The session a stop, start or timeout belongs to: the value of the service's session counter when
 * it was made. A task acts only while its fence still matches the counter, so a newer session makes
 * older tasks do nothing.
 */
package app.bridge;

public final class StopFence {
    public final long sessionId;

    public StopFence(long sessionId) {
        this.sessionId = sessionId;
    }

    public final boolean matches(long sessionId) {
        return this.sessionId == sessionId;
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof StopFence && ((StopFence) other).sessionId == this.sessionId;
    }

    @Override
    public final int hashCode() {
        return Long.hashCode(this.sessionId);
    }

    @Override
    public final String toString() {
        return "StopFence(sessionId=" + this.sessionId + ')';
    }
}
