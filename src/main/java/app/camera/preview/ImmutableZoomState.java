/*
 * An immutable ZoomInfo holding four zoom floats. It is built either from the constructor
 * arguments or copied field by field from a ZoomValues. Only zoomRatio and linearZoom are exposed
 * through the interface. Equality and hashing use all four fields by their bit patterns.
 */
package app.camera.preview;

import capture.ZoomInfo;
import zoom.ZoomValues;

public final class ImmutableZoomState implements ZoomInfo {
    public final float linearZoom;
    public final float maxZoomRatio;
    public final float minZoomRatio;
    public final float zoomRatio;

    /**
     * The argument order is zoomRatio, maxZoomRatio, minZoomRatio, linearZoom, the same order of()
     * uses.
     */
    public ImmutableZoomState(float zoomRatio, float maxZoomRatio, float minZoomRatio, float linearZoom) {
        this.zoomRatio = zoomRatio;
        this.maxZoomRatio = maxZoomRatio;
        this.minZoomRatio = minZoomRatio;
        this.linearZoom = linearZoom;
    }

    public static ImmutableZoomState of(ZoomValues values) {
        return new ImmutableZoomState(values.zoomRatio, values.maxZoomRatio, values.minZoomRatio, values.linearZoom);
    }

    @Override // capture.ZoomInfo
    public final float getZoomRatio() {
        return this.zoomRatio;
    }

    @Override // capture.ZoomInfo
    public final float getLinearZoom() {
        return this.linearZoom;
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ImmutableZoomState)) {
            return false;
        }
        ImmutableZoomState immutableZoomState = (ImmutableZoomState) obj;
        // Comparing with floatToIntBits treats NaN as equal to NaN, and 0.0 as different from
        // -0.0. This matches hashCode, so equal states always hash alike.
        if (Float.floatToIntBits(this.zoomRatio) == Float.floatToIntBits(immutableZoomState.zoomRatio) && Float.floatToIntBits(this.maxZoomRatio) == Float.floatToIntBits(immutableZoomState.maxZoomRatio) && Float.floatToIntBits(this.minZoomRatio) == Float.floatToIntBits(immutableZoomState.minZoomRatio) && Float.floatToIntBits(this.linearZoom) == Float.floatToIntBits(immutableZoomState.linearZoom)) {
            return true;
        }
        return false;
    }

    public final int hashCode() {
        // Each field's bits are XORed in and multiplied by 1000003, in field order, with int
        // overflow wrapping. Because of this, swapping max and min gives a different hash.
        return ((((((Float.floatToIntBits(this.zoomRatio) ^ 1000003) * 1000003) ^ Float.floatToIntBits(this.maxZoomRatio)) * 1000003) ^ Float.floatToIntBits(this.minZoomRatio)) * 1000003) ^ Float.floatToIntBits(this.linearZoom);
    }

    public final String toString() {
        float f = this.zoomRatio;
        float f2 = this.maxZoomRatio;
        float f3 = this.minZoomRatio;
        float f4 = this.linearZoom;
        // The output lists all four fields, for example ImmutableZoomState{zoomRatio=2.0,
        // maxZoomRatio=8.0, minZoomRatio=1.0, linearZoom=0.5}.
        StringBuilder sb = new StringBuilder("ImmutableZoomState{zoomRatio=");
        sb.append(f);
        sb.append(", maxZoomRatio=");
        sb.append(f2);
        sb.append(", minZoomRatio=");
        sb.append(f3);
        sb.append(", linearZoom=");
        sb.append(f4);
        sb.append("}");
        return sb.toString();
    }
}
