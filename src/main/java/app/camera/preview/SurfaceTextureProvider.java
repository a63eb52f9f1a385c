/*
 * Answers each surface request with a new Surface backed by a SurfaceTexture sized to the
 * requested resolution. The surface is handed over with the default executor and a SurfaceCleanup
 * holding both the surface and its texture.
 */
package app.camera.preview;

import android.graphics.SurfaceTexture;
import android.util.Size;
import android.view.Surface;

import capture.PendingSurface;
import capture.SurfaceRequestHandler;
import cleanup.SurfaceCleanup;
import executors.ExecutorProvider;

public final class SurfaceTextureProvider implements SurfaceRequestHandler {
    @Override // capture.SurfaceRequestHandler
    public final void onSurfaceRequested(PendingSurface request) {
        SurfaceTexture surfaceTexture = new SurfaceTexture(0);
        Size size = request.resolution;
        surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
        // The texture is detached from the calling thread's GL context, so a consumer can attach
        // it to its own context later.
        surfaceTexture.detachFromGLContext();
        Surface surface = new Surface(surfaceTexture);
        request.provideSurface(surface, ExecutorProvider.defaultExecutor(), new SurfaceCleanup(surface, 1, surfaceTexture));
    }
}
