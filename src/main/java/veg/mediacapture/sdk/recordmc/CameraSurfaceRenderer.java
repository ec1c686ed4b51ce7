/*
 * Renders camera frames on the GL thread of a GLSurfaceView and feeds them to up to three video
 * encoders and an optional audio encoder. onSurfaceCreated builds a shader program, an external
 * texture and a SurfaceTexture, then hands that SurfaceTexture to the internal callback so the
 * camera can write into it. Each onDrawFrame latches the newest image and advances the recording
 * state machine from mRecordingEnabled, which the main thread sets. It then passes the texture id
 * and a frame notice to each encoder and draws the frame through the current filter program.
 * Encoder threads call back to start audio once every counted video encoder has registered its
 * muxer.
 */
package veg.mediacapture.sdk.recordmc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Surface;

import au.cymemex.jjmpeg.AVCodecContext;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCapture;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.render.FullFrameRect;
import veg.mediacapture.sdk.render.Texture2dProgram;

/**
 * Renders the camera preview texture and feeds its frames to the video encoders.
 */
public class CameraSurfaceRenderer
    implements GLSurfaceView.Renderer, VideoEncoderCore.Owner
{
    private static final String TAG = "CameraSurfaceRenderer";
    private static final boolean VERBOSE = false;
    public static final int LOG_LEVEL = 2;

    static MLog Log = new MLog(TAG, LOG_LEVEL);

    /**
     * Actual recording states, advanced only in onDrawFrame and the stop paths. mRecordingEnabled
     * holds the requested state.
     */
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;

    /**
     * Null until onSurfaceCreated runs and again after notifyPausing. updateFilter and onDrawFrame
     * use it without a null check, so they rely on the surface having been created.
     */
    private FullFrameRect mFullScreen;
    
    /**
     * A 4x4 matrix that the SurfaceTexture refills before every draw.
     */
    private final float[] mSTMatrix = new float[16];
    private int mTextureId;

    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private boolean mRecordingEnabled;
    private int mRecordingStatus;
    /**
     * Tells the next onDrawFrame to push mIncomingWidth and mIncomingHeight into the program. It
     * is set when the size changes or when a new program is compiled.
     */
    private boolean mIncomingSizeUpdated;
    private int mIncomingWidth;
    private int mIncomingHeight;

    /**
     * mCurrentFilter is the filter the program was last set up for. onDrawFrame calls updateFilter
     * whenever it differs from mNewFilter, which the main thread writes.
     */
    private int mCurrentFilter;
    private int mNewFilter;

    /**
     * The main encoder is created up front. The secondary and trans encoders are created on demand
     * in _internal_startRecording and reuse its mReadyFence lock.
     */
    private TextureMovieEncoder mVideoEncoderMain = new TextureMovieEncoder();
    private TextureMovieEncoder mVideoEncoderSec = null;
    private TextureMovieEncoder mVideoEncoderTrans = null;
    private AudioEncoderCore mAudioEncoder = null;

    Context mContext;
    private MediaCaptureConfig mConfig;
    private InternalDataCallback mCallback_internal;
    private MediaCaptureCallback mCallback;

    private AVCodecContext mAVCodecContext = null;

    /**
     * Points at the most recently constructed renderer, because each constructor overwrites it.
     */
    public static CameraSurfaceRenderer sCSRenderer;

    public CameraSurfaceRenderer(Context context, MediaCaptureConfig config, InternalDataCallback callback_internal, MediaCaptureCallback callback) {
        mContext = context;
        sCSRenderer = this;

        mConfig = config;
        mCallback_internal = callback_internal;
        mCallback = callback;

        mTextureId = -1;

        // -1 matches no RECORDING_* state, so onDrawFrame would throw if it ran before
        // onSurfaceCreated sets RECORDING_OFF.
        mRecordingStatus = -1;
        mRecordingEnabled = false;

        mIncomingSizeUpdated = false;
        mIncomingHeight = mIncomingWidth = -1;
        mCurrentFilter = -1;
        mNewFilter = MediaCapture.FILTER_NONE;

        // The audio encoder exists only when the config captures audio, so every later audio call
        // checks it for null.
        if(mConfig.isCaptureAudio()) {
            mAudioEncoder = new AudioEncoderCore(mContext, mConfig, mCallback_internal, mCallback);
        }
    }

    /**
     * Notifies the renderer thread that the activity is pausing.
     * <p>
     * For best results, call this *after* disabling Camera preview.
     */
    public void notifyPausing() {
        Log.d("=>notifyPausing mSurfaceTexture=" + mSurfaceTexture);
        if (mSurface != null) {
            Log.d("renderer pausing -- releasing Surface");

            // The Surface wraps mSurfaceTexture, so it is released first, before the texture it
            // draws into.
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            Log.d("renderer pausing -- releasing SurfaceTexture");
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release(false);     // assume the GLSurfaceView EGL context is about
            mFullScreen = null;             //  to be destroyed
        }

        // Encoders are stopped here only while a recording is live, in the order audio, secondary,
        // main, trans, and the listener is then told the state is OFF.
        if ((mRecordingStatus == RECORDING_ON) || (mRecordingStatus == RECORDING_RESUMED))  {
            Log.d("=>notifyPausing STOP recording");
            
            if(mAudioEncoder != null) {
                mAudioEncoder.stop();
            }

            if (mVideoEncoderSec != null) {
                mVideoEncoderSec.stopRecording();
            }
            if (mVideoEncoderMain != null) {
                mVideoEncoderMain.stopRecording();
            }
            if (mVideoEncoderTrans != null) {
                mVideoEncoderTrans.stopRecording();
            }

            mRecordingStatus = RECORDING_OFF;

            if (mCallback_internal != null)
                mCallback_internal.OnRenderStateChanged(mRecordingStatus);

            Log.d("<=notifyPausing STOP recording");
        }
        // Resetting the sizes to -1 makes onDrawFrame skip drawing until setCameraPreviewSize
        // supplies a size again.
        mIncomingHeight = mIncomingWidth = -1;
        Log.d("<=notifyPausing");
    }

    /**
     * Enables recording; it starts on the next drawn frame.
     */
    public void startRecord() {
        // note: main thread
        mRecordingEnabled = true;
    }

    /**
     * Audio is released at once. In PP_MODE_SURFACE a live recording also has its video encoders
     * stopped here, and because the status becomes OFF, onDrawFrame will not stop them again. This
     * path does not fire OnRenderStateChanged. In other modes, the video stop happens on the next
     * onDrawFrame.
     */
    public void stopRecord() {
        // note: main thread
        mRecordingEnabled = false;
        if(mAudioEncoder != null) {
            mAudioEncoder.release();
        }
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()) {
            if ((mRecordingStatus == RECORDING_ON) || (mRecordingStatus == RECORDING_RESUMED)) {
                Log.d("stopRecord STOP recording");

                if (mVideoEncoderSec != null)
                    mVideoEncoderSec.stopRecording();
                if (mVideoEncoderMain != null)
                    mVideoEncoderMain.stopRecording();
                if (mVideoEncoderTrans != null)
                    mVideoEncoderTrans.stopRecording();

                mRecordingStatus = RECORDING_OFF;
            }
        }
    }

    /**
     * Changes the filter that we're applying to the camera preview.
     */
    public void changeFilterMode(int filter) {
        // note: main thread
        mNewFilter = filter;
    }

    /**
     * Updates the filter program.
     */
    public void updateFilter() {
        // Runs on the GL thread from onDrawFrame and dereferences mFullScreen, so the surface must
        // already exist.
        Texture2dProgram.ProgramType programType;
        float[] kernel = null;
        float colorAdj = 0.0f;
        boolean need_flip = false;
        boolean custom_texture = false;
        String customV = "", customF = "";

        Log.d("Updating filter to " + mNewFilter);
        switch (mNewFilter) {
            case MediaCapture.FILTER_NONE:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT;
                // The camera filter setting is read as flags: exactly 1 means flip, bit 2 selects
                // the custom vertex shader and bit 4 the custom fragment shader. For example, 6
                // gives a custom program with both shaders, 5 gives a custom fragment shader only,
                // and 3 is not equal to 1, so it gives a custom vertex shader rather than a flip.
                need_flip = (mConfig == null) ? false : (mConfig.getCameraFilter() == 1);
                custom_texture = (mConfig == null) ? false : (0 != (mConfig.getCameraFilter() & (2 | 4)));
                
                if(need_flip)
                    programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FLIP;
                else if(custom_texture){
                    programType = Texture2dProgram.ProgramType.TEXTURE_EXT_CUSTOM;
                    
                    customV =  (0 == (mConfig.getCameraFilter() & 2)) ? "" : mConfig.getCameraCustomVertexShader();
                    customF =  (0 == (mConfig.getCameraFilter() & 4)) ? "" : mConfig.getCameraCustomFragmentShader();
                }    
                break;
            
            case MediaCapture.FILTER_BLACK_WHITE:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_BW;
                break;
            case MediaCapture.FILTER_BLUR:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                // 3x3 kernels are written row by row. The blur weights sum to 16/16 = 1, and the
                // sharpen weights sum to 5 - 4 = 1.
                kernel = new float[] {
                    1f/16f, 2f/16f, 1f/16f,
                    2f/16f, 4f/16f, 2f/16f,
                    1f/16f, 2f/16f, 1f/16f };
                break;
            case MediaCapture.FILTER_SHARPEN:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                kernel = new float[] {
                     0f, -1f,  0f,
                    -1f,  5f, -1f,
                     0f, -1f,  0f };
                break;
            case MediaCapture.FILTER_EDGE_DETECT:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                // These weights sum to 8 - 8 = 0, so areas of uniform colour produce zero.
                kernel = new float[] {
                    -1f, -1f, -1f,
                    -1f,  8f, -1f,
                    -1f, -1f, -1f };
                break;
            case MediaCapture.FILTER_EMBOSS:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                // The emboss weights sum to 2 - 1 - 1 = 0, and this is the only case that passes a
                // non-zero colorAdj with its kernel.
                kernel = new float[] {
                     2f,  0f,  0f,
                     0f, -1f,  0f,
                     0f,  0f, -1f };
                colorAdj = 0.5f;
                break;
            default:
                // An unrecognised filter throws on the GL thread during onDrawFrame.
                throw new RuntimeException("Unknown filter mode " + mNewFilter);
        }

        // Do we need a whole new program?  (We want to avoid doing this if we don't have
        // too -- compiling a program could be expensive.)
        if (programType != mFullScreen.getProgram().getProgramType()) {
            // The program is rebuilt only when its type changes. Blur, sharpen, edge detect and
            // emboss share TEXTURE_EXT_FILT, so switching between them only replaces the kernel
            // below.
            mFullScreen.changeProgram(new Texture2dProgram(programType, customV, customF));
            // If we created a new program, we need to initialize the texture width/height.
            mIncomingSizeUpdated = true;
        }

        // Update the filter kernel (if any).
        if (kernel != null) {
            mFullScreen.getProgram().setKernel(kernel, colorAdj);
        }

        mCurrentFilter = mNewFilter;
    }

    /**
     * Records the size of the incoming camera preview frames.
     * <p>
     * It's not clear whether this is guaranteed to execute before or after onSurfaceCreated(),
     * so we assume it could go either way.
     */
    public void setCameraPreviewSize(int width, int height) {
        // Runs on the main thread. The new size takes effect at the next draw, unless the branch
        // below applies it at once.
        Log.d("setCameraPreviewSize width=" + width + " height=" + height);
        // note: main thread

        mIncomingWidth = width;
        mIncomingHeight = height;
        mIncomingSizeUpdated = true;
        
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()) {
            if(null != mFullScreen) {
                // In PP_MODE_SURFACE with a program already built, the size is pushed straight
                // into the program and the pending flag is cleared.
                mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
                mIncomingSizeUpdated = false;
            }
        }            
    }
    
    /**
     * Applied only in PP_MODE_SURFACE while a program exists; otherwise the viewport is not stored
     * anywhere and is lost.
     */
    public void setCameraPreviewViewport(int v_left, int v_top, int v_width, int v_height){
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val())
        {
            if(null != mFullScreen) {
                mFullScreen.getProgram().setViewport(v_left, v_top, v_width, v_height);
            }
        }
    }    

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d("onSurfaceCreated");

        // We're starting up or coming back.  Either way we've got a new EGLContext that will
        // need to be shared with the video encoder, so figure out if a recording is already
        // in progress.
        mRecordingEnabled = false;
        if (mRecordingEnabled) {
            mRecordingStatus = RECORDING_RESUMED;
        } else {
            mRecordingStatus = RECORDING_OFF;
        }

        // Set up the texture blitter that will be used for on-screen display.
        Texture2dProgram.ProgramType programType;
        String customV = "", customF = "";
        
        // The initial program follows the same flag rules as the FILTER_NONE branch of
        // updateFilter, whatever mNewFilter currently holds.
        boolean need_flip = (mConfig == null) ? false : (mConfig.getCameraFilter() == 1);
        boolean custom_texture = (mConfig == null) ? false : (0 != (mConfig.getCameraFilter() & (2 | 4)));
        if(need_flip)
            programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FLIP;
        else if(custom_texture){
            programType = Texture2dProgram.ProgramType.TEXTURE_EXT_CUSTOM;
            
            customV =  (0 == (mConfig.getCameraFilter() & 2)) ? "" : mConfig.getCameraCustomVertexShader();
            customF =  (0 == (mConfig.getCameraFilter() & 4)) ? "" : mConfig.getCameraCustomFragmentShader();
        } else {
            programType = Texture2dProgram.ProgramType.TEXTURE_EXT;
        }
        mFullScreen = new FullFrameRect(
                new Texture2dProgram(programType,customV, customF));
        // The texture object belongs to the current GL context, and the SurfaceTexture below is
        // bound to it, so both must be recreated whenever this callback runs.
        mTextureId = mFullScreen.createTextureObject();

        // Create a SurfaceTexture, with an external texture, in this EGL context.
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        // The Surface is created only in PP_MODE_SURFACE, so getSurface returns null in every
        // other mode.
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val())
            mSurface = new Surface(mSurfaceTexture);

        if(mCallback_internal != null)
            mCallback_internal.OnCameraSurfaceReady(mSurfaceTexture);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("onSurfaceChanged " + width + "x" + height);
        // The whole surface is used as the viewport, and the callback receives the SurfaceTexture
        // together with the new size.
        gl.glViewport(0, 0, width, height);

        if(mCallback_internal != null)
            mCallback_internal.OnCameraSurfaceChanged(mSurfaceTexture, width, height);
    }


    /**
     * Returns null before the surface is created, after notifyPausing, or outside PP_MODE_SURFACE.
     */
    public Surface getSurface() {
        return mSurface;
    }

    @SuppressLint("NewApi")
    /**
     * In APIs >= 18
     */
    private void _internal_startRecording() {
        // These defaults are overwritten from the config before each encoder is started. Each
        // configured bitrate is multiplied by 1000, so a setting of 2000 becomes 2000000.
        int resX = 1280;
        int resY = 720;
        int bitrate = 1000000;

        if (mConfig.isUseSec()) {
            if (mVideoEncoderSec == null) {
                mVideoEncoderSec = new TextureMovieEncoder();
                // Secondary and trans encoders share the main encoder's fence, so a single
                // lock orders texture updates against all of their draws.
                mVideoEncoderSec.mReadyFence = mVideoEncoderMain.mReadyFence;
            }

            resX = mConfig.getSecVideoWidth();
            resY = mConfig.getSecVideoHeight();
            bitrate = mConfig.getSecVideoBitrate() * 1000;
            // This runs on the GL thread, so eglGetCurrentContext returns the renderer's context,
            // which is then handed to the encoder.
            mVideoEncoderSec.startRecording(new TextureMovieEncoder.EncoderConfig(
                    null, resX, resY, bitrate,
                    mConfig.getSecVideoFramerate(), mConfig.getSecVideoKeyFrameInterval(), EGL14.eglGetCurrentContext(),
                    mContext, mConfig, mCallback_internal, mCallback, true, false));
        } else {
            // Clearing the field stops later draws from feeding this encoder and keeps it out of
            // the count in onVideoEncoderStarted.
            mVideoEncoderSec = null;
        }
        if (mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_RND_WND) {
            if (mVideoEncoderTrans == null) {
                mVideoEncoderTrans = new TextureMovieEncoder();
                mVideoEncoderTrans.mReadyFence = mVideoEncoderMain.mReadyFence;
            }

            resX = mConfig.getTransWidth();
            resY = mConfig.getTransHeight();
            // The trans encoder uses the main bitrate together with the secondary frame rate
            // and key-frame interval.
            bitrate = mConfig.getVideoBitrate() * 1000;

            mVideoEncoderTrans.startRecording(new TextureMovieEncoder.EncoderConfig(
                    null, resX, resY, bitrate,
                    mConfig.getSecVideoFramerate(), mConfig.getSecVideoKeyFrameInterval(), EGL14.eglGetCurrentContext(),
                    mContext, mConfig, mCallback_internal, mCallback, false, true));
        } else {
            mVideoEncoderTrans = null;
        }
        // The main encoder starts last, after any secondary and trans encoders, with its trailing
        // flags both false.
        resX = mConfig.getVideoWidth();
        resY = mConfig.getVideoHeight();
        bitrate = mConfig.getVideoBitrate() * 1000;

        Log.i("=>_internal_startRecording resX=" + resX + " resY=" + resY + " bitrate=" + bitrate);
        mVideoEncoderMain.startRecording(new TextureMovieEncoder.EncoderConfig(
                null, resX, resY, bitrate,
                mConfig.getVideoFramerate(), mConfig.getVideoKeyFrameInterval(), EGL14.eglGetCurrentContext(),
                mContext, mConfig, mCallback_internal, mCallback, false, false));
        Log.i("<=_internal_startRecording OK");
    }

    // NOTE:This is called from video encoder thread, not the GLSurface thread
    public synchronized void onVideoEncoderStarted(VideoEncoderCore video_encoder) {
        if(mAudioEncoder == null)
            return;

        if( video_encoder != null )
            mAudioEncoder.addMuxer(video_encoder);
        int cnt = 0, mc;

        // Only the secondary and main encoders are counted, not the trans one. Audio starts
        // once every counted encoder has added its muxer. For example, with a secondary encoder
        // enabled, cnt is 2 and audio starts on the second call.
        if(mVideoEncoderSec != null)
            cnt++;
        if(mVideoEncoderMain != null)
            cnt++;

        mc = mAudioEncoder.getMuxerCount();

        Log.i("=onVideoEncoderStarted mc=" + mc + " cnt=" + cnt);
        if(mAudioEncoder.getMuxerCount() == cnt)
        {
            try
            {
                if(mAudioEncoder != null)
                    mAudioEncoder.start();
            }catch(Exception e)
            {
                // A failure to start audio is only logged, and video recording continues without
                // it.
                Log.e("Audio encoder not started due to error");
            }
        }
    }

    // NOTE:This is called from video encoder thread, not the GLSurface thread
    public synchronized void onVideoEncoderStartFailed() {
        Log.e("Video encoder start failed");

        // A failed video encoder start is reported to the internal callback as the camera having
        // died.
        if(mCallback_internal != null)
            mCallback_internal.OnCameraDied();
    }

    // NOTE:This is called from video encoder thread, not the GLSurface thread
    public void onVideoEncoderStopped(VideoEncoderCore video_encoder) {
        // This is called once for each stopping encoder and releases audio each time that audio
        // exists.
        if(mAudioEncoder != null)
            mAudioEncoder.release();
    }

    // NOTE:This is called from video encoder thread, not the GLSurface thread
    public void onVideoEncoderQuit() {
        if(mCallback_internal != null)
            mCallback_internal.OnRenderStateChanged(RECORDING_OFF);
    }

    @SuppressLint("NewApi")
    /**
     * Updates the context
     */
    private void _internal_resumeRecording() {
    	
    	// On resume, the existing encoders receive the new EGL context instead of being restarted.
    	if (mVideoEncoderSec != null)
    		mVideoEncoderSec.updateSharedContext(EGL14.eglGetCurrentContext());
    	if (mVideoEncoderMain != null)
    		mVideoEncoderMain.updateSharedContext(EGL14.eglGetCurrentContext());
    	if (mVideoEncoderTrans != null)
    		mVideoEncoderTrans.updateSharedContext(EGL14.eglGetCurrentContext());
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Latch the latest frame.  If there isn't anything new, we'll just re-use whatever
        // was there before.
        if (null != mVideoEncoderMain) {
            // The texture is updated while holding the lock shared by all encoders, the same lock
            // the draw below holds.
            synchronized (mVideoEncoderMain.mReadyFence) {
                mSurfaceTexture.updateTexImage();
            }
        } else {
            mSurfaceTexture.updateTexImage();
        }
        // Requested and actual state are reconciled as follows. When recording is enabled, OFF
        // starts the encoders and RESUMED swaps their context. When it is disabled, ON or RESUMED
        // stops everything. Below API 18 the status still moves to ON, but no encoder is started.
        if (mRecordingEnabled) {
            switch (mRecordingStatus) {
                case RECORDING_OFF:
                    Log.d("START recording");
                    if(Build.VERSION.SDK_INT >= 18)
                        _internal_startRecording();
                    mRecordingStatus = RECORDING_ON;

                    if (mCallback_internal != null)
                        mCallback_internal.OnRenderStateChanged(mRecordingStatus);
                    break;

                case RECORDING_RESUMED:
                    Log.d("RESUME recording");

                    if(Build.VERSION.SDK_INT >= 18)
                        _internal_resumeRecording();
                    mRecordingStatus = RECORDING_ON;
                    break;

                case RECORDING_ON:
                    break;
                default:
                    // A status of -1 lands here, which happens if a draw precedes
                    // onSurfaceCreated.
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }

        } else {
            switch (mRecordingStatus) {
                case RECORDING_ON:
                case RECORDING_RESUMED:
                    Log.d("STOP recording");
                    if(mAudioEncoder != null)
                        mAudioEncoder.stop();
                    if (mVideoEncoderSec != null)
                        mVideoEncoderSec.stopRecording();
                    if (mVideoEncoderMain != null)
                        mVideoEncoderMain.stopRecording();
                    if (mVideoEncoderTrans != null)
                        mVideoEncoderTrans.stopRecording();

                    mRecordingStatus = RECORDING_OFF;

                    if (mCallback_internal != null)
                        mCallback_internal.OnRenderStateChanged(mRecordingStatus);
                    break;
                case RECORDING_OFF:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        }

        // Every live encoder first receives the texture id and then a frame notice, in the order
        // secondary, main, trans.
        if (mRecordingStatus == RECORDING_ON) {
            // notify the encoder that we have a new frame.
            if (mVideoEncoderSec != null) {
                mVideoEncoderSec.setTextureId(mTextureId);
            }
            if (mVideoEncoderMain != null) {
                mVideoEncoderMain.setTextureId(mTextureId);
            }
            if (mVideoEncoderTrans != null) {
                mVideoEncoderTrans.setTextureId(mTextureId);
            }

            // Tell the video encoder thread that a new frame is available.
            if (mVideoEncoderSec != null) {
                mVideoEncoderSec.frameAvailable(mSurfaceTexture);
            }
            if (mVideoEncoderMain != null) {
                mVideoEncoderMain.frameAvailable(mSurfaceTexture);
            }
            if (mVideoEncoderTrans != null) {
                mVideoEncoderTrans.frameAvailable(mSurfaceTexture);
            }
        }

        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            // Texture size isn't set yet, so skip drawing until it is.
            Log.i("Drawing before incoming texture size set; skipping");
            return;
        }

        // Filter changes requested from the main thread are applied here on the GL thread, which
        // can compile a new program.
        if (mCurrentFilter != mNewFilter) {
            updateFilter();
        }

        // This applies sizes that setCameraPreviewSize deferred, as well as the size needed after
        // updateFilter builds a new program.
        if (mIncomingSizeUpdated) {
            mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
            mIncomingSizeUpdated = false;
        }

        // The screen is drawn only while a main encoder object exists, and the draw holds the same
        // lock as the texture update.
        if (null != mVideoEncoderMain) {
            synchronized (mVideoEncoderMain.mReadyFence) {
                // Draw the camera frame on the GL surface.
                mSurfaceTexture.getTransformMatrix(mSTMatrix);
                mFullScreen.drawFrame(mTextureId, mSTMatrix);
            }
        }
    }

    public void ApplyBitrate(int bitrate, boolean is_secondary) {
        // A request for the secondary encoder falls back to the main one when there is no
        // secondary. For example, (3000, true) with no secondary encoder sets the main bitrate to
        // 3000.
        if (is_secondary && (mVideoEncoderSec != null)) {
            mVideoEncoderSec.setBitrate(bitrate);
        } else if (mVideoEncoderMain != null) {
            mVideoEncoderMain.setBitrate(bitrate);
        }
    }

    public void ApplyFramerate(int fps, boolean is_secondary) {
        // This follows the same fallback as ApplyBitrate, so with no secondary encoder a secondary
        // frame-rate request changes the main encoder.
        if (is_secondary && (mVideoEncoderSec != null)) {
            mVideoEncoderSec.setFramerate(fps);
        } else if (mVideoEncoderMain != null) {
            mVideoEncoderMain.setFramerate(fps);
        }
    }
}
