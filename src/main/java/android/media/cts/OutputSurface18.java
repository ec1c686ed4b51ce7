/*
 * Sets up an offscreen OpenGL ES 2 context on a pbuffer and creates an external texture with a
 * SurfaceTexture and Surface bound to it. A consumer then waits for each frame that a producer
 * posts and draws it. The constructor runs eglSetup, which a subclass may replace, before any GL
 * object is made, so the context is current on the constructing thread; awaitNewImage and
 * drawImage need that same thread. onFrameAvailable and awaitNewImage share mFrameAvailable under
 * mFrameSyncObject. release tears down EGL first and then the surfaces.
 */
package android.media.cts;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import veg.mediacapture.sdk.render.FullFrameRect;
import veg.mediacapture.sdk.render.Texture2dProgram;

/**
 * An offscreen EGL14 pbuffer context, current on the creating thread, with an external texture
 * and the SurfaceTexture and Surface that producers (a decoder, a virtual display) draw into.
 */
public class OutputSurface18 extends OutputSurface {
    /**
     * awaitNewImage gives up after this many ms in total, not per wait.
     */
    private static final long FRAME_TIMEOUT_MS = 2500;

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    private FullFrameRect mFullScreen;
    private int mTextureId;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private final Object mFrameSyncObject = new Object();
    /**
     * This is a single flag, not a count. Frames that arrive before awaitNewImage runs merge into
     * one wakeup, and updateTexImage then latches the newest of them.
     */
    private boolean mFrameAvailable;
    private final float[] mTransform = new float[16];

    public OutputSurface18(int width, int height) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException("size " + width + "x" + height);
        // Must come first: the shader program and the texture object below need a current GL
        // context.
        eglSetup(width, height);
        mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT, "", ""));
        mTextureId = mFullScreen.createTextureObject();
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        // Producers get buffers of the pbuffer's size by default.
        mSurfaceTexture.setDefaultBufferSize(width, height);
        // onFrameAvailable sets the flag that awaitNewImage waits for.
        mSurfaceTexture.setOnFrameAvailableListener(this);
        mSurface = new Surface(mSurfaceTexture);
    }

    /** Makes the pbuffer context and makes it current. */
    protected void eglSetup(int width, int height) {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1))
            throw new RuntimeException("unable to initialize EGL14");
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, 1, numConfigs, 0);
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        mEGLSurface = EGL14.eglCreatePbufferSurface(mEGLDisplay, configs[0],
                new int[]{EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE}, 0);
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
    }

    protected void eglRelease() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            // Frees this thread's EGL state before the display is terminated.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        // Reset outside the branch so that a second call skips the teardown.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    }

    @Override
    public Surface getSurface() {
        return mSurface;
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return mSurfaceTexture;
    }

    @Override
    public int getTextureId() {
        return mTextureId;
    }

    @Override
    public void release() {
        eglRelease();
        mSurface.release();
        mSurfaceTexture.release();
        mFullScreen = null;
    }

    /**
     * Waits for the next frame and latches it into the texture; false when none came in time.
     */
    @Override
    public boolean awaitNewImage() {
        synchronized (mFrameSyncObject) {
            // The deadline is fixed once, and each wait gets only what is left. An early wakeup at
            // 1000 ms leaves 1500 ms for the next wait, not a fresh 2500.
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!mFrameAvailable) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    return false;
                try {
                    mFrameSyncObject.wait(left);
                } catch (InterruptedException e) {
                    // An interrupt is reported the same way as a timeout, with false.
                    return false;
                }
            }
            // Cleared while the lock is still held, so a frame posted right after this sets the
            // flag again and is not lost.
            mFrameAvailable = false;
        }
        // Runs outside the lock on the GL thread; the texture now holds the frame that drawImage
        // will draw.
        mSurfaceTexture.updateTexImage();
        return true;
    }

    @Override
    public void drawImage() {
        // Read for each frame, since the SurfaceTexture may change the matrix from one latched
        // buffer to the next.
        mSurfaceTexture.getTransformMatrix(mTransform);
        mFullScreen.drawFrame(mTextureId, mTransform);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // May run on a thread other than the GL thread, hence the lock and notifyAll.
        synchronized (mFrameSyncObject) {
            mFrameAvailable = true;
            mFrameSyncObject.notifyAll();
        }
    }
}
