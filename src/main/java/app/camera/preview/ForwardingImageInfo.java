/*
 * Adapts an o_2 to FrameInfo. Metadata comes from the delegate's a(), the timestamp from its c(),
 * and the rotation is always reported as zero degrees.
 */
package app.camera.preview;

import androidx.camera.core.impl.n0_2;
import androidx.camera.core.impl.o_2;

import capture.FrameInfo;

public final class ForwardingImageInfo implements FrameInfo {
    public final o_2 delegate;

    public ForwardingImageInfo(o_2 delegate) {
        this.delegate = delegate;
    }

    @Override // capture.FrameInfo
    public final n0_2 getMetadata() {
        return this.delegate.a();
    }

    @Override // capture.FrameInfo
    public final int getRotationDegrees() {
        return 0;
    }

    @Override // capture.FrameInfo
    public final long getTimestamp() {
        return this.delegate.c();
    }
}
