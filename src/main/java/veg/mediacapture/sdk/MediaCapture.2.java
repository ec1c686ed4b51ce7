package veg.mediacapture.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import veg.mediacapture.sdk.camera.ExternalCameraDelegate;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.SessionBuilder;
import veg.mediacapture.sdk.streaming.video.VideoQuality;

public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener,
        SurfaceHolder.Callback, InternalDataCallback {
    public static boolean DISABLE_CAMERA = false;

    static MLog Log;
    public boolean USE_RTSP_SERVER = false;

    public MediaCaptureCallback mCallback = null;

    private ExternalCameraDelegate mExternalCameraDelegate;

    protected static transient Context mContext;
    protected MediaCaptureConfig mConfig = null;
    protected Thread mCaptureThread = null;
    private MediaCaptureWorker captureWorker = null;
    protected MediaCapture.WaitNotify waitStartOpenThread = new WaitNotify();
    private GLSurfaceView mSurfaceView2 = null;
    private CameraSurfaceRenderer mRenderer;
    public MediaCaptureHandler handler_msg = null;

    private Session session;
    private StreamThread rtmp_thread = null, rtmp_thread_sec = null, rtsp_thread = null;

    // only on-screen capture:
    private static MediaProjectionManager mProjectionManager = null;
    private static int mPermissionRequestResult = -1;
    private static Intent mPermissionRequestData = null;

    public boolean mIS_WINDOW = true;

    CaptureState statePlayer;
    AudioEncoderCore audioCapture = null;
    OffscreenSurfaceRenderer mOffscreenRenderer = null;

    public enum CaptureState {
        Opening(0),
        Opened(1),
        Started(2),
        Paused(3),
        Stopped(4),
        Closing(5),
        Closed(6);

        private static final Map<Integer, CaptureState> typesByValue;
        private final int value;

        static {
            typesByValue = new HashMap<>();
            for (CaptureState type : values()) {
                typesByValue.put(type.value, type);
            }
        }

        CaptureState(int value) {
            this.value = value;
        }

        /**
         * Values with no matching constant give null.
         */
        public static CaptureState forValue(int value) {
            return typesByValue.get(value);
        }

        public static int forType(CaptureState type) {
            return type.value;
        }
    }

    private void load_defaults() {
        // The audio encoder id depends only on whether the API level is below 14. The bitrate from
        // config is multiplied by 1000 for VideoQuality, so 2000 becomes 2,000,000.
        int audio_encoder = Build.VERSION.SDK_INT < 14 ? 3 : 5;
        int video_encoder = 1;
        VideoQuality videoQuality = new VideoQuality(mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoFramerate(), mConfig.getVideoBitrate() * 1000, mConfig.getVideoOrientation());
        Log.v("=load_defaults videoQuality.orient=" + videoQuality.orientation);

        SessionBuilder.getInstance()
                .setContext(mContext)
                .setConfig(mConfig)
                .setInternalDataCallback(this)
                .setAudioEncoder(audio_encoder)
                .setVideoEncoder(video_encoder)
                .setVideoQuality(videoQuality);

        // Projection data goes to the builder only for virtual-display capture. Both values come
        // from the static fields set by the permission calls.
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
            SessionBuilder.getInstance().setProjectionManager(mProjectionManager);
            SessionBuilder.getInstance().setPermissionRequestResult(mPermissionRequestResult, mPermissionRequestData);
        }
    }

    public MediaCapture(Context context, AttributeSet attr) // default is_window=true
    {
        super(context, attr);
        MLog.app = context;
        Log = new MLog("MediaCapture", 2);

        Log.v("=>MediaCapture(context=" + context + ", attr=" + attr);
        mContext = context;

        fillPackageName();
        fillLicense();

        mConfig = new MediaCaptureConfig();

        // DISABLE_CAMERA is static, so once one instance finds no camera, camera setup is skipped
        // for every later instance as well.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // no camera on this device
            DISABLE_CAMERA = true;
        }
        if (!DISABLE_CAMERA) init_cam_defaults();

        fillCachedLicense(mConfig.getLicenseFileName());

        mIS_WINDOW = true;
        // depends on how the player is initialized. at the start the player is initialized, so playback is not started
        statePlayer = CaptureState.Closed;
        handler_msg = new MediaCaptureHandler();
        if (mIS_WINDOW) {
        }
    }

    public MediaCapture(Context context, AttributeSet attr, boolean is_window) {
        // Unlike the other constructor, attr is only logged and never passed to the superclass,
        // and the camera feature is not checked here.
        super(context);
        MLog.app = context;
        Log = new MLog("MediaCapture", 2);

        Log.v("=>MediaCapture(context=" + context + ", attr=" + attr + " is_window=" + is_window);
        mContext = context;

        fillPackageName();
        fillLicense();

        mConfig = new MediaCaptureConfig();

        if (!DISABLE_CAMERA) init_cam_defaults();

        fillCachedLicense(mConfig.getLicenseFileName());

        mIS_WINDOW = is_window;
        // depends on how the player is initialized. at the start the player is initialized, so playback is not started
        statePlayer = CaptureState.Closed;
        handler_msg = new MediaCaptureHandler();
        if (mIS_WINDOW) {
        }
    }

    public MediaCaptureConfig getConfig() {
        return mConfig;
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView2;
    }

    public Surface getSurface() {
        if (mRenderer != null) {
            return mRenderer.getSurface();
        } else if (mOffscreenRenderer != null) {
            return mOffscreenRenderer.getSurface();
        }
        return null;
    }

    int widthSurface = 0;
    int heightSurface = 0;

    public int setCameraPreviewSize(int width, int height) {
        // Both the renderer and the GL view exist only after the first layout of a windowed Open,
        // so -1 is returned before that.
        if (mRenderer == null || mSurfaceView2 == null) {
            return -1;
        }

        // The size is kept in fields and read later by the queued task on the GL thread, so a
        // later call before it runs replaces the values it uses.
        widthSurface = width;
        heightSurface = height;
        mSurfaceView2.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
            }
        });
        return 0;
    }

    public int setCameraPreviewViewport(int x, int y, int width, int height) {
        if (mRenderer == null) {
            return -1;
        }

        mRenderer.setCameraPreviewViewport(x, y, width, height);
        return 0;
    }

    ///
    /// public API: ScreenCapture
    ///
    public synchronized static void RequestPermission(Context context, int capture_source) // request permission
    {
        if ((capture_source == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            // The system dialog is started only once. A stored manager means permission was
            // already requested, until a failed result or Close clears it.
            if (mProjectionManager == null) {
                mProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                if (mProjectionManager == null) {
                    throw new SecurityException("Unable to request permission for MEDIA_PROJECTION_SERVICE");
                }
                ((Activity)context).startActivityForResult(
                        mProjectionManager.createScreenCaptureIntent(), 1);
            }
        }
    }

    public synchronized static void SetPermissionRequestResults(int result_code, Intent data) {
        // A result that is not RESULT_OK discards the manager, so the next RequestPermission shows
        // the dialog again.
        if ((result_code != Activity.RESULT_OK) && (mProjectionManager != null)) {
            mProjectionManager = null;
        }
        mPermissionRequestResult = result_code;
        mPermissionRequestData = data;
    }

    public synchronized Image TakeScreenshotImage() {
        if (session == null) return null;
        // Screenshots work only for virtual-display capture with a projection grant in place. Any
        // exception from the track gives null.
        if ((mProjectionManager == null) || (mConfig.getCaptureSource() != MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())) return null;
        try {
            return session.getVideoTrack().TakeScreenshotImage();
        } catch (Exception ex) {
        }
        return null;
    }

    public synchronized Bitmap TakeScreenshotBitmap() {
        Bitmap bitmap;

        Image image = TakeScreenshotImage();
        // Image and its planes need API 19, so older devices always get null here.
        if ((android.os.Build.VERSION.SDK_INT >= 19) && (image != null)) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();

            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // The bytes per row can be more than width times pixelStride, so the first bitmap is
            // made wide enough to take the padding and is then cropped back to the video size:
            // with a 720-pixel width, 4-byte pixels and a 3072-byte row stride, the padding is 192
            // bytes, or 48 extra pixels.
            int rowPadding = rowStride - pixelStride * mConfig.getVideoWidth();

            // create bitmap
            bitmap = Bitmap.createBitmap(mConfig.getVideoWidth() + rowPadding / pixelStride, mConfig.getVideoHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
            // The image is closed once its pixels are copied. On the null path there is nothing to
            // close.
            image.close();

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, mConfig.getVideoWidth(), mConfig.getVideoHeight());
            return bitmap;
        }
        return null;
    }

    //
    // ScreenCapture: END
    //

    //
    // public API: MediaCaptureWorker
    // Controls
    //
    public synchronized int Open(MediaCaptureConfig config, MediaCaptureCallback callback) {
        return Open(config, callback, null);
    }

    public synchronized int Open(MediaCaptureConfig config, MediaCaptureCallback callback, ExternalCameraDelegate externalCameraDelegate) {
        Log.i("=>Open " + this);

        // A live capture thread means Open was already called; Close must run first, or -1 is
        // returned and nothing changes.
        if (mCaptureThread != null) {
            Log.e("<=Open err(-1) " + this);
            return -1; // need close player before!
        }

        mExternalCameraDelegate = externalCameraDelegate;

        // The caller's config is copied, so later changes to it have no effect on this capture. A
        // null config keeps the current one.
        if (config != null) mConfig = new MediaCaptureConfig(config);
        init_cam_defaults();

        mConfig.print();

        USE_RTSP_SERVER = false;
        if (mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) {// rstp server
            USE_RTSP_SERVER = true;
            Log.i("=Open USE_RTSP_SERVER:" + USE_RTSP_SERVER + " StreamType:" + mConfig.getStreamType());
        }

        // create worker before surface will be created
        captureWorker = new MediaCaptureWorker(this, false);
        mCallback = callback;

        // This must come after mConfig and the callback are set, since it passes both into the
        // shared SessionBuilder used by build() below.
        load_defaults(); // set config in api for compatibility

        if (mIS_WINDOW) {
            ViewTreeObserver vto = getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, so the GLSurfaceView and renderer are
                    // only built on the first layout pass after Open.
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int srcW = getMeasuredWidth();
                    int srcH = getMeasuredHeight();
                    boolean is_land = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
                    Log.i("=Open OnGlobalLayoutListener srcW=" + srcW + " srcH=" + srcH + " orient land="+is_land + " mConfig.getVideoOrientation()="+mConfig.getVideoOrientation());
                    // If the view has not been measured, the config video size stands in, or the
                    // one nonzero side is copied to the other so the ratio below never divides by
                    // zero.
                    if ((srcW == 0) || (srcH == 0)) {
                        if ((srcW == 0) && (srcH == 0)) {
                            srcW = mConfig.getVideoWidth();
                            srcH = mConfig.getVideoHeight();
                        } else {
                            srcW = srcW > 0 ? srcW : srcH;
                            srcH = srcH > 0 ? srcH : srcW;
                        }
                        Log.i("=Open OnGlobalLayoutListener 4 change srcW=" + srcW + " srcH=" + srcH + " orient land="+is_land + " mConfig.getVideoOrientation()="+mConfig.getVideoOrientation());
                    } else {
                        // switch width/height because of different orientation:
                        if (((mConfig.getVideoOrientation() == 0) && !is_land) ||
                            ((mConfig.getVideoOrientation() != 0) && is_land)) {
                            int tw = srcW;
                            srcW = srcH;
                            srcH = tw;
                        }
                    }

                    // set aspect
                    int baseW = mConfig.getVideoWidth();
                    int baseH = mConfig.getVideoHeight();
                    Log.i("=Open surface aspect preview baseW=" + baseW + " baseH=" + baseH);

                    // A zero baseH gives an infinite or NaN ratio, which then turns into the int
                    // newW or newH in the scaled branch.
                    double baseRatio = (double) baseW / baseH;
                    double actualRatio = (double) srcW / srcH;

                    mSurfaceView2 = new GLSurfaceView(mContext);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    if (mConfig.getPreviewScaleType() > 0) {
                        int newW = 0;
                        int newH = 0;
                        // The source is wider than the base aspect, so the height is kept and the
                        // width shrinks: with a 1920x1080 source and a 640x480 base, newH=1080 and
                        // newW=1440.
                        if (actualRatio > baseRatio) { // adjust width
                            newH = srcH;
                            newW = (int) (newH * baseRatio);
                        } else { // adjust height
                            newW = srcW;
                            newH = (int) (newW / baseRatio);
                        }
                        params.width = newW;
                        params.height = newH;
                        params.gravity = Gravity.CENTER;
                        // Centring comes from gravity CENTER; the margins take a full srcW minus
                        // half of newW on each side, so the two operands are in different units.
                        params.setMargins(srcW - newW / 2, 0, srcW - newW / 2, 0);

                        Log.i("=Open surface aspect newW=" + newW + " newH=" + newH);
                    }

                    // Offscreen and external sources draw through mOffscreenRenderer, so no
                    // on-screen GL view is added for them and mRenderer stays null.
                    if ((mConfig.getCaptureSource() != MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) &&
                            (mConfig.getCaptureSource() != MediaCaptureConfig.CaptureSources.PP_MODE_EXTERNAL.val())) {
                        // Create an OpenGL ES 2.0 context.
                        mSurfaceView2.setEGLContextClientVersion(2);

                        // Set the Renderer for drawing on the GLSurfaceView
                        mRenderer =  new CameraSurfaceRenderer(mContext, mConfig, MediaCapture.this, mCallback);
                        mSurfaceView2.setRenderer(mRenderer);

                        // Render the view only when there is a frame available. It avoids burning the GPU when there is no viewer change.
                        mSurfaceView2.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                        addView(mSurfaceView2, params);

                        Log.d("=Open mSurfaceView2=" + mSurfaceView2);
                    }

                }
            });
        }

        // If build() throws, session stays as it was. The virtual-display branch below then
        // dereferences it.
        SessionBuilder session_builder = SessionBuilder.getInstance();
        try {
            session = session_builder.build();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.i("=Open: capture source: " + mConfig.getCaptureSource());
        if (mConfig.isCaptureVideo()) {
            if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
                mOffscreenRenderer = new OffscreenSurfaceRenderer(mContext, mConfig, MediaCapture.this, mCallback, session.getVideoTrack().getProjection());
            }
            if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
                mOffscreenRenderer = new OffscreenSurfaceRenderer(mContext, mConfig, MediaCapture.this, mCallback, null);
            }

            if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_EXTERNAL.val()) {
                mOffscreenRenderer = new OffscreenSurfaceRenderer(mContext, mConfig, MediaCapture.this, mCallback, null);
            }
        }

        // Audio gets its own encoder only when video is off.
        if (mConfig.isCaptureAudio() && !mConfig.isCaptureVideo()) {
            Log.w("=Open audio only mode!");
            audioCapture = new AudioEncoderCore(mContext, mConfig, MediaCapture.this, mCallback);
        }

        mCaptureThread = new Thread(captureWorker, "MediaCaptureThread");
        mCaptureThread.start();

        // Open blocks until the capture thread signals that it has started, so on return the
        // worker is running.
        waitStartOpenThread.wait("Wait start open thread... ");

        Log.i("<=Open " + this);
        return 0;
    }

    public synchronized void Close() {
        Log.i("=>Close");
        stopRec(0, 1);

        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture.release();
            audioCapture = null;
        }

        // close worker thread:
        if (mCaptureThread != null && captureWorker != null) {
            // If the thread is already dead and the worker reports no instance, only the
            // references are cleared. The view, renderer and session are not touched on this path.
            if (!mCaptureThread.isAlive() && captureWorker != null && captureWorker.player_inst[0] == 0) {
                mCaptureThread = null;
                captureWorker = null;
                Log.e("<=Close. Already closed.");
                return;
            }
            // tell the capture daemon it's done
            captureWorker.finish = true;
            // wait for the capture daemon to finish
            try {
                Log.e("join to worker thread...");
                while (true) {
                    Thread.sleep(100);
                    if (captureWorker.player_inst[0] == 0 || captureWorker.finish == false) {
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e("Problem stopping thread: " + e);
            }
            mCaptureThread = null;
            captureWorker = null;


            if (mSurfaceView2 != null) {
                removeView(mSurfaceView2);
                mSurfaceView2 = null;

            }
            if (mOffscreenRenderer != null) {
                mOffscreenRenderer.Close();
                mOffscreenRenderer = null;
            }

            if (session != null) {
                session.flush();
            }
            // The projection grant is dropped on close, so a new virtual-display capture needs
            // RequestPermission again.
            if (mProjectionManager != null) mProjectionManager = null;
            statePlayer = CaptureState.Closed;
            Log.i("<=Close");

        } else {
            Log.e("<=Close. No closing due: " + mCaptureThread + "," + captureWorker);
        }
    }

    public CaptureState getState() {
        return statePlayer;
    }

    //////////////////////////////////////////////
    // ****** RTMP Streams
    //////////////////////////////////////////////
    static public int sSTREAM_STATUS = -1;
    static public int sSTREAM_STATUS_SEC = -1;
    static public int sSTREAM_STATUS_RTSP = -1;
    static public int sREC_STATUS = -1;
    static public int sREC_STATUS_SEC = -1;

    // DEPRECATED: use getStreamStatus() instead
    @Deprecated
    public int getRTMPStatus() {
        return getStreamStatus(1);
    }

    public int getStreamStatus() {
        // Every stream type other than RTMP publish is read as the RTSP server.
        int streamer_type = (mConfig != null && mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()) ?
                MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() : MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();
        return getStreamStatus(streamer_type);
    }

    public int getStreamStatus(int streamer_type) {
        return (streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()) ? sSTREAM_STATUS : sSTREAM_STATUS_RTSP;
    }

    public int getStreamStatusSec() {
        return sSTREAM_STATUS_SEC;
    }

    public int getRECStatus() {
        return sREC_STATUS;
    }

    public int getRECStatusSec() {
        return sREC_STATUS_SEC;
    }

    long m_last_duration = 0;

    public long getDuration() {
        return m_last_duration;
    }

    public int getVideoPackets() {
        int streamer_type = (mConfig != null && mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()) ?
                MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() : MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();
        return getVideoPackets(streamer_type, false);
    }

    public int getAudioPackets() {
        int streamer_type = (mConfig != null && mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()) ?
                MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() : MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();
        return getAudioPackets(streamer_type, false);
    }

    public long getLastVideoPTS() {
        int streamer_type = (mConfig != null && mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()) ?
                MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() : MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();
        return getLastVideoPTS(streamer_type, false);
    }

    public long getLastAudioPTS() {
        int streamer_type = (mConfig != null && mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()) ?
                MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() : MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();
        // This reads the video PTS even though the method is named for audio.
        return getLastVideoPTS(streamer_type, false);
    }

    public int getStatReconnectCount() {
        int streamer_type = (mConfig != null && mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()) ?
                MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() : MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();
        return getStatReconnectCount(streamer_type, false);
    }

    private StreamThread _getStreamer(int streamer_type, boolean is_sec) {
        // When streaming has not started, no streamer is returned, so the packet counts read 0.
        if (!is_streaming_started()) return null;
        if (streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()) {
            return is_sec ? rtmp_thread_sec : rtmp_thread;
        } else {
            return rtsp_thread;
        }
    }

    public int getVideoPackets(int streamer_type, boolean is_sec) {
        StreamThread s = _getStreamer(streamer_type, is_sec);
        if (s == null) return 0;
        return s.listFrames_v.size();
    }

    public int getAudioPackets(int streamer_type, boolean is_sec) {
        StreamThread s = _getStreamer(streamer_type, is_sec);
        if (s == null) return 0;
        return s.listFrames_a.size();
    }
}
