/*
 * Runs a video encoder on its own Looper thread that callers drive by posting messages to its
 * Handler. On start the thread creates a VideoEncoderCore, an EGL context shared with the given
 * one, and a window surface on the encoder's input Surface. On each frame message it draws the
 * shared texture there with the stored transform and swaps with that frame's timestamp.
 * startRecording creates the thread, waits until its handler exists, then posts the start message;
 * setTextureId and frameAvailable do nothing before that. A stop message drains and releases the
 * encoder and quits the looper, after which run reports QUIT through VideoEncoderCore.report.
 */
package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.render.FullFrameRect;
import veg.mediacapture.sdk.render.Texture2dProgram;

/**
 * Encodes a texture shared with the caller's EGL context: its own thread holds an EGL context
 * shared with the caller's and a window surface on the VideoEncoderCore's input Surface, and
 * draws the texture there on each frameAvailable.
 */
public class TextureMovieEncoder implements Runnable {
    private static final MLog Log = new MLog("TextureMovieEncoder", 2);

    /**
     * Values of Message.what handled by EncoderHandler.
     */
    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 4;

    /** Held while the shared texture is drawn; the renderer holds it while updating the texture. */
    public Object mReadyFence = new Object();

    /**
     * Guards mReady, mRunning and the publication of mHandler between caller threads and the
     * encoder thread.
     */
    private final Object mThreadLock = new Object();
    /**
     * Volatile so stopRecording and updateSharedContext can read it without the lock; it is null
     * before the thread runs and after its looper exits.
     */
    private volatile Handler mHandler;
    /**
     * mReady is true from handler creation until the looper exits; mRunning is true from
     * startRecording until then.
     */
    private boolean mReady;
    private boolean mRunning;

    private EncoderConfig mEncoderConfig;
    private VideoEncoderCore mVideoEncoder;
    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private FullFrameRect mFullScreen;
    private int mTextureId;
    /**
     * Filled on the caller's thread in frameAvailable and read on the encoder thread when drawing.
     */
    private final float[] mTransform = new float[16];
    /**
     * Reset to the config's rate by each start and changed at any time by setFramerate, hence
     * volatile.
     */
    private volatile int mFramerate = 0;
    /**
     * -1 means no frame has been kept yet, so the first frame always passes the rate check.
     */
    private long mLastFrameNs = -1;

    /**
     * Settings of one encoder: size, bitrate in bit/s, frame rate, key-frame interval in s, the
     * EGL context to share, and where the output goes.
     */
    public static class EncoderConfig {
        final File mOutputFile;
        final int mWidth;
        final int mHeight;
        final int mBitRate;
        final int mFramerate;
        final int mKeyFrameInterval;
        final EGLContext mEglContext;
        final Context mContext;
        final MediaCaptureConfig mConfig;
        final InternalDataCallback mCallbackInternal;
        final MediaCaptureCallback mCallback;
        /**
         * TranscodeVideo passes a null file, a null internal callback, isSec false and isTrans
         * true.
         */
        final boolean mIsSec;
        final boolean mIsTrans;

        public EncoderConfig(File outputFile, int width, int height, int bitRate, int framerate, int keyFrameInterval,
                             EGLContext sharedEglContext, Context context, MediaCaptureConfig config,
                             InternalDataCallback callbackInternal, MediaCaptureCallback callback,
                             boolean isSec, boolean isTrans) {
            mOutputFile = outputFile;
            mWidth = width;
            mHeight = height;
            mBitRate = bitRate;
            mFramerate = framerate;
            mKeyFrameInterval = keyFrameInterval;
            mEglContext = sharedEglContext;
            mContext = context;
            mConfig = config;
            mCallbackInternal = callbackInternal;
            mCallback = callback;
            mIsSec = isSec;
            mIsTrans = isTrans;
        }
    }

    /**
     * Starts the encoder thread and asks it to start encoding; returns once the thread runs.
     */
    public void startRecording(EncoderConfig config) {
        synchronized (mThreadLock) {
            // mRunning is cleared only when the previous thread's looper exits, so a second call
            // before then starts no new thread.
            if (mRunning) {
                Log.w("Encoder thread already running");
                return;
            }
            mRunning = true;
            new Thread(this, "TextureMovieEncoder").start();
            // The loop guards against spurious wakeups; interrupts are swallowed, so this returns
            // only after run has set mReady and mHandler.
            while (!mReady) {
                try {
                    mThreadLock.wait();
                } catch (InterruptedException e) {
                    // keep waiting for the thread to come up
                }
            }
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, config));
    }

    /** Finishes the stream and ends the thread once the frames before are encoded. */
    public void stopRecording() {
        // Read once into a local because run nulls mHandler when the thread ends; with no thread,
        // nothing is sent.
        Handler h = mHandler;
        if (h != null)
            h.sendMessage(h.obtainMessage(MSG_STOP_RECORDING));
    }

    public boolean isRecording() {
        synchronized (mThreadLock) {
            return mRunning;
        }
    }

    /** The caller's EGL context changed: the encoder's context is made again, shared with it. */
    public void updateSharedContext(EGLContext sharedContext) {
        Handler h = mHandler;
        if (h != null)
            h.sendMessage(h.obtainMessage(MSG_UPDATE_SHARED_CONTEXT, sharedContext));
    }

    /** A new frame is in the shared texture; its timestamp is the SurfaceTexture's. */
    public void frameAvailable(SurfaceTexture st) {
        Handler h = readyHandler();
        if (h == null)
            return;
        // The transform is copied now, on the caller's thread, while the SurfaceTexture still
        // holds this frame.
        st.getTransformMatrix(mTransform);
        long timestamp = st.getTimestamp();
        // A zero timestamp is replaced by System.nanoTime().
        if (timestamp == 0)
            timestamp = System.nanoTime();
        // The 64-bit nanosecond timestamp is split into two ints, the high half in arg1 and the
        // low half in arg2; for example, 0x100000005 gives arg1 1 and arg2 5.
        h.sendMessage(h.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp));
    }

    public void setTextureId(int id) {
        Handler h = readyHandler();
        if (h != null)
            h.sendMessage(h.obtainMessage(MSG_SET_TEXTURE_ID, id, 0));
    }

    /** The thread's handler once it runs, else null. */
    private Handler readyHandler() {
        synchronized (mThreadLock) {
            return mReady ? mHandler : null;
        }
    }

    /** The running encoder's bitrate, in kbit/s. */
    public void setBitrate(int kbps) {
        // mVideoEncoder is set on the encoder thread; before a start or after a stop it is null
        // and the call is ignored.
        VideoEncoderCore encoder = mVideoEncoder;
        if (encoder != null)
            encoder.setBitrate(kbps);
    }

    /** Frames that come sooner than this rate allows are dropped; 0 keeps every frame. */
    public void setFramerate(int fps) {
        mFramerate = fps;
    }

    @Override
    public void run() {
        // The looper must exist before the Handler is built on it.
        Looper.prepare();
        synchronized (mThreadLock) {
            mHandler = new EncoderHandler(Looper.myLooper());
            mReady = true;
            mThreadLock.notifyAll();
        }
        // Blocks, handling messages, until the stop message quits the looper.
        Looper.loop();
        synchronized (mThreadLock) {
            // Clearing both flags lets a later startRecording create a new thread.
            mReady = mRunning = false;
            mHandler = null;
        }
        // mEncoderConfig is the last config that was started, or null if no start message was
        // handled.
        VideoEncoderCore.report(mEncoderConfig, null, VideoEncoderCore.QUIT);
    }

    private class EncoderHandler extends Handler {
        EncoderHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORDING:
                    handleStartRecording((EncoderConfig) msg.obj);
                    break;
                case MSG_STOP_RECORDING:
                    handleStopRecording();
                    // Looper.quit drops any messages still queued behind the stop.
                    Looper.myLooper().quit();
                    break;
                case MSG_FRAME_AVAILABLE:
                    // Masking arg2 keeps its sign bit from filling the high half, so arg2 -1 adds
                    // 0xFFFFFFFF rather than -1.
                    handleFrameAvailable(((long) msg.arg1 << 32) | (msg.arg2 & 0xffffffffL));
                    break;
                case MSG_SET_TEXTURE_ID:
                    mTextureId = msg.arg1;
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    // The context is rebuilt on the new shared context, and the window surface and
                    // drawing program are made again with it.
                    releaseEgl();
                    prepareEgl((EGLContext) msg.obj);
                    break;
            }
        }
    }

    private void handleStartRecording(EncoderConfig config) {
        mEncoderConfig = config;
        mFramerate = config.mFramerate;
        mLastFrameNs = -1;
        try {
            mVideoEncoder = new VideoEncoderCore(config);
            prepareEgl(config.mEglContext);
        } catch (Exception e) {
            Log.e("encoder start failed: " + e);
            releaseEncoder();
            VideoEncoderCore.report(config, null, VideoEncoderCore.START_FAILED);
            return;
        }
        VideoEncoderCore.report(config, mVideoEncoder, VideoEncoderCore.STARTED);
    }

    private void handleFrameAvailable(long timestampNanos) {
        if (mVideoEncoder == null)
            return;
        int fps = mFramerate;
        // a frame is kept once a frame interval has passed, with a tenth of it to spare
        if (fps > 0 && mLastFrameNs >= 0 && timestampNanos - mLastFrameNs < 900000000L / fps)
            return;
        mLastFrameNs = timestampNanos;
        // Pending output is drained before the next frame is submitted.
        mVideoEncoder.drainEncoder(false);
        synchronized (mReadyFence) {
            mFullScreen.drawFrame(mTextureId, mTransform);
        }
        // The presentation time must be set before the swap; it becomes this frame's timestamp in
        // the encoder.
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, timestampNanos);
        EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
    }

    private void handleStopRecording() {
        if (mVideoEncoder == null)
            return;
        // Drains with end of stream, then reports STOPPED with the core after releasing it.
        mVideoEncoder.drainEncoder(true);
        VideoEncoderCore stopped = mVideoEncoder;
        releaseEncoder();
        VideoEncoderCore.report(mEncoderConfig, stopped, VideoEncoderCore.STOPPED);
    }

    private void releaseEncoder() {
        // EGL goes first because its window surface is built on the encoder's input Surface.
        releaseEgl();
        if (mVideoEncoder != null) {
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
    }

    private void prepareEgl(EGLContext sharedContext) {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor versions are written to version[0] and version[1].
        if (!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1))
            throw new RuntimeException("unable to initialize EGL14");
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        EGL14.eglChooseConfig(mEGLDisplay, attribList, 0, configs, 0, 1, numConfigs, 0);
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0],
                sharedContext == null ? EGL14.EGL_NO_CONTEXT : sharedContext, contextAttribs, 0);
        int[] surfaceAttribs = {EGL14.EGL_NONE};
        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mVideoEncoder.getInputSurface(), surfaceAttribs, 0);
        // drawFrame and eglSwapBuffers in handleFrameAvailable need this context to be current on
        // this thread.
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
        // TEXTURE_EXT samples external textures, the kind a SurfaceTexture fills.
        mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT, "", ""));
    }

    private void releaseEgl() {
        if (mFullScreen != null) {
            mFullScreen.release(true);
            mFullScreen = null;
        }
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context and surface are unbound before they are destroyed.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mEGLSurface != EGL14.EGL_NO_SURFACE)
                EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        // Resetting the handles makes a second releaseEgl call do nothing.
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
    }
}
