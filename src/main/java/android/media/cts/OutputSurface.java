/*
 * Declares the abstract operations of a surface that receives decoded frames as a texture and is
 * also notified when a new frame becomes available.
 */
package android.media.cts;

import android.graphics.SurfaceTexture;
import android.view.Surface;

/**
 * Handles decoded frame buffer as a Texture.
 */
public abstract class OutputSurface implements SurfaceTexture.OnFrameAvailableListener {
	public abstract Surface getSurface();
	public abstract void release();
	public abstract boolean awaitNewImage();
	public abstract void drawImage();
	public abstract SurfaceTexture getSurfaceTexture();
	public abstract int getTextureId();
}
