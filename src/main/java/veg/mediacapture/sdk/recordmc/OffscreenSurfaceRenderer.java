/*
 * Renders frames into an offscreen GL texture and fans each frame out to up to three texture video
 * encoders and an optional audio encoder. Setup, start, stop and close run as tasks posted to one
 * dedicated handler thread, so those encoder calls happen in posting order. The constructor posts
 * the creation of the surface and encoders to that thread and blocks until they exist or creation
 * fails, then passes the surface texture to the internal callback. FrameAvailable latches each new
 * image and notifies every encoder. Encoders report back through the Owner callbacks, which count
 * started video encoders to decide when audio may begin.
 */
package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.cts.OutputSurface;
import android.media.cts.OutputSurface16;
import android.media.cts.OutputSurface18;
import android.media.projection.MediaProjection;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;

/**
 * The Owner callbacks are synchronized on this instance, so the started-encoder count and the
 * audio encoder calls are not interleaved between encoder threads.
 */
public class OffscreenSurfaceRenderer implements VideoEncoderCore.Owner {

    private static final String TAG = OffscreenSurfaceRenderer.class.getName();
    private static final boolean VERBOSE = false;

    public static final int LOG_LEVEL = 2;
    static MLog Log = new MLog(TAG, LOG_LEVEL);

    private HandlerThread mCaptureThread = null;
    private Handler mCaptureHandler = null;

    /**
     * Volatile because the constructor's thread polls this field while the capture thread assigns
     * it.
     */
    private volatile TextureMovieEncoder mVideoEncoderMain = null;
    private TextureMovieEncoder mVideoEncoderSec = null;
    private TextureMovieEncoder mVideoEncoderTrans = null;
    private AudioEncoderCore mAudioEncoder = null;
    /**
     * Number of video encoders that have reported a start and not yet stopped; Close and
     * onVideoEncoderQuit reset it to zero.
     */
    private int mStartedEncoders = 0;
    private volatile OutputSurface mOutputSurface = null;
    /**
     * Set only by the capture thread when surface creation throws; it ends the constructor's wait
     * loop and suppresses OnCameraSurfaceReady.
     */
    private volatile boolean mOutputSurfaceFailed = false;

    private MediaCaptureConfig mConfig;
    Context mContext;
    private MediaProjection mMediaProjection;
    private InternalDataCallback mCallback_internal;
    private MediaCaptureCallback mCallback;

    /**
     * Static reference to the most recently constructed renderer, overwritten by each new
     * instance.
     */
    static OffscreenSurfaceRenderer sVDSRender  = null;

    public OffscreenSurfaceRenderer(Context context,
                                    MediaCaptureConfig config,
                                    InternalDataCallback cb,
                                    MediaCaptureCallback mc_cb,
                                    MediaProjection mp) {
        Log.v("=>OffscreenSurfaceRenderer()");
        sVDSRender = this;
        mContext = context;
        mConfig = config;
        mCallback_internal = cb;
        mCallback = mc_cb;
        // The surface, the encoders and every later start, stop and close task run on this
        // thread's looper.
        mCaptureThread = new HandlerThread("VirtualDisplayConnectorThread");
        mCaptureThread.start();
        mCaptureHandler = new Handler(mCaptureThread.getLooper());

        mMediaProjection = mp;

        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {

                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                if (mOutputSurface == null) {

                    try {
                        // API 18 and up gets OutputSurface18, older devices OutputSurface16, both
                        // sized to the configured main video width and height.
                        if (Build.VERSION.SDK_INT >= 18) {
                            Log.i("Init Offscreen Rendering Surface18: width: " + mConfig.getVideoWidth() +
                                    ", height: " + mConfig.getVideoHeight() + ", bitrate: " + mConfig.getVideoBitrate());
                            mOutputSurface = new OutputSurface18(mConfig.getVideoWidth(), mConfig.getVideoHeight());
                        } else {
                            Log.i("Init Offscreen Rendering Surface16");
                            mOutputSurface = new OutputSurface16(mConfig.getVideoWidth(), mConfig.getVideoHeight());
                        }
                    }
                    catch (Exception e)
                    {
                        Log.e("Unable to create offscreen rendering output surface");
                        Log.e(android.util.Log.getStackTraceString(e));
                        // The constructor stops waiting first: the capture it runs in holds the
                        // lock that OnCameraDied takes.
                        mOutputSurfaceFailed = true;
                        if (mCallback_internal != null)
                            mCallback_internal.OnCameraDied();
                        // Returning here leaves all encoders null; the constructor's loop exits
                        // through the failure flag rather than waiting forever.
                        return;
                    }

                    // Created only after the surface exists because it needs the surface's texture
                    // id.
                    mVideoEncoderMain = new TextureMovieEncoder();
                    mVideoEncoderMain.setTextureId(mOutputSurface.getTextureId());

                    if (mConfig.isUseSec() && (mVideoEncoderSec == null)) {
                        mVideoEncoderSec = new TextureMovieEncoder();
                        // The secondary encoder shares the main encoder's fence object, so
                        // FrameAvailable's single lock on that object covers all encoders.
                        mVideoEncoderSec.mReadyFence = mVideoEncoderMain.mReadyFence;
                    }

                    // A transcoder exists only for the VT_RND_WND trans type.
                    if (mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_RND_WND && mVideoEncoderTrans == null) {
                        mVideoEncoderTrans = new TextureMovieEncoder();
                        mVideoEncoderTrans.mReadyFence = mVideoEncoderMain.mReadyFence;
                    }

                    if (mConfig.isCaptureAudio()) {
                        // Audio is created with the config but not started; onVideoEncoderStarted
                        // starts it once the video encoders are running.
                        mAudioEncoder = new AudioEncoderCore(mContext, mConfig, mCallback_internal, mCallback, mMediaProjection);
                    }
                }

                Log.i("=init_output_surface Lopper " + Looper.myLooper());
            }
        });

        // Wait until the capture thread has created the output surface and main encoder, or
        // failed to
        while (!mOutputSurfaceFailed && (mOutputSurface == null || mVideoEncoderMain == null)) {
            // Polls every 50 ms; an interrupt is only printed and polling continues, so the
            // constructor cannot be interrupted out of this wait.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Only a successfully created surface is reported; after a failure OnCameraDied has
        // already been sent from the capture thread.
        if (mCallback_internal != null && !mOutputSurfaceFailed)
            mCallback_internal.OnCameraSurfaceReady(mOutputSurface.getSurfaceTexture());

        Log.v("<=OffscreenSurfaceRenderer()");
    }

    public void notifyPausing() {
        Log.v("=notifyPausing()");
    }

    public synchronized void onVideoEncoderStarted(VideoEncoderCore video_encoder) {
        Log.i("=oonVideoEncoderStarted video_encoder=" + video_encoder);
        // Counts the expected video encoders from the main and secondary only; the transcoder is
        // not part of this count.
        int cnt = 0;

        if (mVideoEncoderSec != null) cnt++;
        if (mVideoEncoderMain != null) cnt++;

        if (mAudioEncoder != null) {
            // Every reporting encoder is added as a muxer before the count check, so all muxers
            // are attached before audio starts.
            mAudioEncoder.addMuxer(video_encoder);
        }

        mStartedEncoders++;
        // With main and secondary present cnt is 2: the first report brings the count to 1 and
        // does nothing, the second brings it to 2 and starts audio.
        if (mStartedEncoders == cnt) {
            try {
                if (mAudioEncoder != null) {
                    mAudioEncoder.start();
                }
            }
            catch (Exception e)
            {
                // A failed audio start is only logged; nothing here stops the video encoders.
                Log.e("Audio encoder not started due to error");
            }
        }
    }

    public synchronized void onVideoEncoderStartFailed() {
        Log.e("Video encoder start failed");
        // A video encoder start failure is reported to the internal callback as a camera death.
        if (mCallback_internal != null)
            mCallback_internal.OnCameraDied();
    }

    public synchronized void onVideoEncoderStopped(VideoEncoderCore video_encoder) {
        Log.i("=oonVideoEncoderStopped video_encoder=" + video_encoder);
        if (mAudioEncoder != null) {
            // The audio encoder is released on every stopped video encoder, not only on the last
            // one.
            mAudioEncoder.release();
        }
        mStartedEncoders--;
    }

    public synchronized void onVideoEncoderQuit() {
        Log.i("=onVideoEncoderQuit");
        // Resets the count outright, whatever number of encoders had reported a start.
        mStartedEncoders = 0;
    }

    /**
     * Needs a successfully constructed renderer, since the surface and the main encoder's fence
     * are used directly.
     */
    public void FrameAvailable() {
        if (mVideoEncoderMain != null)
            mVideoEncoderMain.setTextureId(mOutputSurface.getTextureId());

        if (mVideoEncoderSec != null)
            mVideoEncoderSec.setTextureId(mOutputSurface.getTextureId());

        if (mVideoEncoderTrans != null)
            mVideoEncoderTrans.setTextureId(mOutputSurface.getTextureId());

        // The texture is latched while holding the shared fence object, the same lock the
        // secondary and transcoder encoders were given.
        synchronized (mVideoEncoderMain.mReadyFence) {
            mOutputSurface.getSurfaceTexture().updateTexImage();
        }

        // Encoders are notified only after updateTexImage, so each one sees the newly latched
        // image.
        if (mVideoEncoderMain != null)
            mVideoEncoderMain.frameAvailable(mOutputSurface.getSurfaceTexture());

        if (mVideoEncoderSec != null)
            mVideoEncoderSec.frameAvailable(mOutputSurface.getSurfaceTexture());

        if (mVideoEncoderTrans != null)
            mVideoEncoderTrans.frameAvailable(mOutputSurface.getSurfaceTexture());
    }

    public SurfaceTexture getSurfaceTexture() {
        // With a failed surface mOutputSurface is null and this call throws a
        // NullPointerException.
        return mOutputSurface.getSurfaceTexture();
    }

    public Surface getSurface() {
        return mOutputSurface.getSurface();
    }

    /**
     * Returns at once; the encoders start later on the capture thread, in order behind any tasks
     * already posted there.
     */
    public synchronized void startRecord() {
        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("=>startRecord() start encoders");
                // Below API 17 the task only logs and no encoder is started.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                    if (mVideoEncoderMain != null) {
                        Log.i("startRecord: encoder main: width: " + mConfig.getVideoWidth() +
                                ", height: " + mConfig.getVideoHeight() + ", bitrate: " + mConfig.getVideoBitrate() +
                                ", framerate: " + mConfig.getVideoFramerate());

                        // The config bitrate is multiplied by 1000, e.g. 2000 becomes 2,000,000;
                        // the EGL context passed is the one current on the capture thread.
                        mVideoEncoderMain.startRecording(
                                new TextureMovieEncoder.EncoderConfig(null, mConfig.getVideoWidth(), mConfig.getVideoHeight(),
                                        mConfig.getVideoBitrate()*1000, mConfig.getVideoFramerate(), mConfig.getVideoKeyFrameInterval(), EGL14.eglGetCurrentContext(),
                                        mContext, mConfig, mCallback_internal, mCallback, false, false));
                    }

                    if (mVideoEncoderSec != null) {
                        Log.i("startRecord: encoder sec: width: " + mConfig.getVideoWidth() +
                                ", height: " + mConfig.getVideoHeight() + ", bitrate: " + mConfig.getVideoBitrate() +
                                ", framerate: " + mConfig.getVideoFramerate());

                        // Uses the secondary size, bitrate, framerate and key-frame interval; the
                        // first boolean after the callbacks is true only for this encoder.
                        mVideoEncoderSec.startRecording(
                                new TextureMovieEncoder.EncoderConfig(null, mConfig.getSecVideoWidth(), mConfig.getSecVideoHeight(),
                                        mConfig.getSecVideoBitrate()*1000, mConfig.getSecVideoFramerate(), mConfig.getSecVideoKeyFrameInterval(),
                                        EGL14.eglGetCurrentContext(),
                                        mContext, mConfig, mCallback_internal, mCallback, true, false));
                    }

                    if (mVideoEncoderTrans != null) {
                        Log.i("startRecord: transcoder: width: " + mConfig.getVideoWidth() +
                                ", height: " + mConfig.getVideoHeight() + ", bitrate: " + mConfig.getVideoBitrate() +
                                ", framerate: " + mConfig.getVideoFramerate());

                        // Uses the transcode size with the main bitrate but the secondary
                        // framerate and key-frame interval; the last boolean is true only here.
                        mVideoEncoderTrans.startRecording(
                                new TextureMovieEncoder.EncoderConfig(null, mConfig.getTransWidth(), mConfig.getTransHeight(),
                                        mConfig.getVideoBitrate()*1000, mConfig.getSecVideoFramerate(), mConfig.getSecVideoKeyFrameInterval(),
                                        EGL14.eglGetCurrentContext(),
                                        mContext, mConfig, mCallback_internal, mCallback, false, true));
                    }
                }
                Log.v("<=startRecord() start encoders");
            }
        });
    }

    public synchronized void stopRecord() {
        // Posted so the stops run after any pending start task on the same thread.
        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("=>stopRecord() stop encoders");
                if (mVideoEncoderMain != null)
                    mVideoEncoderMain.stopRecording();

                if (mVideoEncoderSec != null)
                    mVideoEncoderSec.stopRecording();

                if (mVideoEncoderTrans != null)
                    mVideoEncoderTrans.stopRecording();

                Log.v("<=stopRecord() stop encoders");
            }
        });
    }

    // Stops all encoders and releases the output surface on the capture thread
    public synchronized void Close() {
        // Audio is released first, then each video encoder is stopped, and the output surface is
        // released last, after nothing more is sent to the encoders.
        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("=>Close() close encoders");
                mStartedEncoders = 0;

                if (mAudioEncoder != null)
                    mAudioEncoder.release();

                if (mVideoEncoderMain != null)
                    mVideoEncoderMain.stopRecording();

                if (mVideoEncoderSec != null)
                    mVideoEncoderSec.stopRecording();

                if (mVideoEncoderTrans != null)
                    mVideoEncoderTrans.stopRecording();

                if (mOutputSurface != null)
                    mOutputSurface.release();

                Log.v("<=Close() close encoders");
            }
        });
        // The thread ends once the work posted above has run.
        mCaptureThread.quitSafely();
    }

    /**
     * A secondary request with no secondary encoder falls through to the main one, e.g. (1500,
     * true) without a secondary sets the main encoder to 1500.
     */
    public void ApplyBitrate(int bitrate, boolean is_secondary) {
        if (is_secondary && mVideoEncoderSec != null) {
            mVideoEncoderSec.setBitrate(bitrate);
        } else if (mVideoEncoderMain != null) {
            mVideoEncoderMain.setBitrate(bitrate);
        }
    }

    /**
     * Same routing as ApplyBitrate: without a secondary encoder a secondary framerate change is
     * applied to the main encoder.
     */
    public void ApplyFramerate(int fps, boolean is_secondary) {
        if (is_secondary && mVideoEncoderSec != null) {
            mVideoEncoderSec.setFramerate(fps);
        } else if (mVideoEncoderMain != null) {
            mVideoEncoderMain.setFramerate(fps);
        }
    }
}
