/*
 * Mutable holder for the latest capabilities and link properties seen for one network; each field
 * stays null until a callback fills it. Equality compares both fields through Intrinsics.areEqual.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import android.net.LinkProperties;
import android.net.NetworkCapabilities;

public final class NetworkSnapshot {
    public NetworkCapabilities capabilities = null;
    public LinkProperties linkProperties = null;

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NetworkSnapshot)) {
            return false;
        }
        NetworkSnapshot that = (NetworkSnapshot) other;
        if (!Intrinsics.areEqual(capabilities, that.capabilities)) {
            return false;
        }
        if (!Intrinsics.areEqual(linkProperties, that.linkProperties)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null field adds 0: capabilities hashing to c with no link properties give c*31, and
        // link properties hashing to l alone give l.
        int result = 0;
        if (capabilities != null) {
            result = capabilities.hashCode();
        }
        result = result * 31;
        if (linkProperties != null) {
            result += linkProperties.hashCode();
        }
        return result;
    }

    @Override
    public final String toString() {
        return "NetworkSnapshot(capabilities=" + capabilities + ", linkProperties=" + linkProperties + ")";
    }
}
