/*
 * Immutable value for the default interface last published: the network handle, the callback epoch
 * and generation it was seen under, its Wi-Fi and cellular flags, and the interface name and
 * index. Equality and hashing cover all seven fields, so two publications differ whenever any of
 * them changes, including only the epoch or generation.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class PublishedDefaultInterface {
    public final long callbackEpoch;
    public final boolean cellular;
    public final long generation;
    public final int interfaceIndex;
    public final String interfaceName;
    public final long networkHandle;
    public final boolean wifi;

    /**
     * Parameter order differs from field order: handle, epoch, generation, the two flags, then
     * name and index; swapping two longs or two booleans still compiles.
     */
    public PublishedDefaultInterface(
            long networkHandle,
            long callbackEpoch,
            long generation,
            boolean wifi,
            boolean cellular,
            String interfaceName,
            int interfaceIndex
    ) {
        this.callbackEpoch = callbackEpoch;
        this.cellular = cellular;
        this.interfaceIndex = interfaceIndex;
        this.interfaceName = interfaceName;
        this.generation = generation;
        this.networkHandle = networkHandle;
        this.wifi = wifi;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PublishedDefaultInterface)) {
            return false;
        }
        PublishedDefaultInterface that = (PublishedDefaultInterface) other;
        if (this.networkHandle != that.networkHandle) {
            return false;
        }
        if (this.callbackEpoch != that.callbackEpoch) {
            return false;
        }
        if (this.generation != that.generation) {
            return false;
        }
        if (this.wifi != that.wifi) {
            return false;
        }
        if (this.cellular != that.cellular) {
            return false;
        }
        if (!Intrinsics.areEqual(this.interfaceName, that.interfaceName)) {
            return false;
        }
        return this.interfaceIndex == that.interfaceIndex;
    }

    @Override
    public final int hashCode() {
        int result = 0;
        // Starting from 0, the first step leaves just Long.hashCode(networkHandle); each later
        // field is added after multiplying by 31, in the order equals compares them.
        result = result * 31 + Long.hashCode(this.networkHandle);
        result = result * 31 + Long.hashCode(this.callbackEpoch);
        result = result * 31 + Long.hashCode(this.generation);
        result = result * 31 + Boolean.hashCode(this.wifi);
        result = result * 31 + Boolean.hashCode(this.cellular);
        result = result * 31 + this.interfaceName.hashCode();
        return result * 31 + this.interfaceIndex;
    }

    @Override
    public final String toString() {
        // Fields are listed in constructor parameter order.
        return "PublishedDefaultInterface(networkHandle=" + this.networkHandle + ", callbackEpoch=" + this.callbackEpoch + ", generation=" + this.generation + ", wifi=" + this.wifi + ", cellular=" + this.cellular + ", interfaceName=" + this.interfaceName + ", interfaceIndex=" + this.interfaceIndex + ")";
    }
}
