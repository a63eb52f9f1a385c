/*
 * A mutable pair of r0_2 values; both are null until assigned.
 */
package app.camera.preview;

import androidx.camera.core.impl.r0_2;

public final class ConfigPair {
    public r0_2 first;
    public r0_2 second;
}
