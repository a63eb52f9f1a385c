/*
 * Exposes one shared, process-wide monitor object for synchronized blocks.
 */
package app.bridge;

/**
 * Holds a shared lock object.
 */
public abstract class VpnStateLock {
    public static final Object interfaceLock = new Object();
}
