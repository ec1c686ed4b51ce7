/*
 * Replaces the EGL14 setup and teardown of OutputSurface18 with the same offscreen pbuffer context
 * built through the older EGL10 interface. The parent's texture, SurfaceTexture and frame waiting
 * run unchanged on top of it. The parent constructor calls eglSetup before it builds any GL
 * object, and release calls eglRelease first.
 */
package android.media.cts;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * OutputSurface18 on EGL10, for systems below API 18.
 */
public class OutputSurface16 extends OutputSurface18 {
    /**
     * EGL10 declares neither constant, so both are given here with the values the EGL standard
     * assigns them.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * These fields must stay without initializers. eglSetup assigns them while the parent
     * constructor runs, and an initializer here would run after that and wipe them.
     */
    private EGL10 mEGL;
    private EGLDisplay mEGLDisplay;
    private EGLContext mEGLContext;
    private EGLSurface mEGLSurface;

    /**
     * The parent constructor calls the eglSetup override below before this constructor's body
     * runs.
     */
    public OutputSurface16(int width, int height) {
        super(width, height);
    }

    @Override
    protected void eglSetup(int width, int height) {
        mEGL = (EGL10) EGLContext.getEGL();
        mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (!mEGL.eglInitialize(mEGLDisplay, null))
            throw new RuntimeException("unable to initialize EGL10");
        int[] attribList = {
                EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        mEGL.eglChooseConfig(mEGLDisplay, attribList, configs, 1, new int[1]);
        mEGLContext = mEGL.eglCreateContext(mEGLDisplay, configs[0], EGL10.EGL_NO_CONTEXT,
                new int[]{EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE});
        mEGLSurface = mEGL.eglCreatePbufferSurface(mEGLDisplay, configs[0],
                new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE});
        mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
    }

    @Override
    protected void eglRelease() {
        // Setting mEGL to null at the end makes a second call do nothing.
        if (mEGL != null) {
            mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
            mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
            mEGL.eglTerminate(mEGLDisplay);
            mEGL = null;
        }
    }
}
