/*
 * Exposes one shared, process-wide monitor object for synchronized blocks.
 */
package app.bridge;

import java.util.LinkedHashMap;

/**
 * Holds a shared lock object.
 */
public abstract class VpnStateLock {
    public static final Object interfaceLock = new Object();

    static {
        new LinkedHashMap<>();
    }
}
