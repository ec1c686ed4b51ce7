package veg.mediacapture.sdk;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import veg.mediacapture.sdk.camera.ExternalCameraDelegate;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;
import veg.mediacapture.sdk.streaming.video.VideoStream;

public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback {

    static MLog Log;
    private static MediaCaptureAudioShare mAudioShare;

    protected MediaCaptureConfig mConfig = null;
    private ExternalCameraDelegate mExternalCameraDelegate;


    private GLSurfaceView mSurfaceView2 = null;

    private CameraSurfaceRenderer mRenderer;
    private boolean misRec=false;
    public MediaCaptureHandler handler_msg=null;
    private boolean misCamPreview=false;
    int widthSurface=0,heightSurface=0;
    boolean is_surface_ready=false;
    boolean misRestart = false;
    private long mstart_time_stat;

    private Session session;

    @Override
    public void OnMediaFrameVideo(VideoFrame vf) {
        // A frame carrying flag bit 4 holds the codec parameter sets; it is copied into bbspspps
        // and handed to every active sink before any of them starts, then not forwarded as media.
        if(0!=(vf.flags & 4)) { //SPS/PPS parameters
            // The copy is sized from remaining(), so the source position must be at the start of
            // the parameter data; put() leaves bbspspps positioned at its end.
            bbspspps = ByteBuffer.allocate(vf.framebuf.remaining());
            bbspspps.put(vf.framebuf);
            if(rtmp_thread!=null){
                rtmp_thread.putSPSPPS(bbspspps);
                rtmp_thread.start();
            }
            if(rtsp_thread!=null){
                rtsp_thread.putSPSPPS(bbspspps);
                rtsp_thread.start();
            }
            if(rec_thread!=null){
                rec_thread.putSPSPPS(bbspspps);
                rec_thread.setPaused(false);
                rec_thread.start();
            }
            if(trans_thread!=null){
                trans_thread.putSPSPPS(bbspspps);
                trans_thread.start(0L);
            }
            return;
        }
        // On a key frame, any sink created after the parameter sets arrived is primed with the
        // stored bbspspps and started here, so it begins on a decodable frame.
        if(vf.is_key){
            if(rtmp_thread!=null && !rtmp_thread.is_started()){
                rtmp_thread.putSPSPPS(bbspspps);
                rtmp_thread.start();
            }
            if(rtsp_thread!=null && !rtsp_thread.is_started()){
                rtsp_thread.putSPSPPS(bbspspps);
                rtsp_thread.start();
            }
            if(rec_thread!=null && !rec_thread.is_started()){
                rec_thread.putSPSPPS(bbspspps);
                rec_thread.setPaused(false);
                rec_thread.start();
            }
            if(trans_thread!=null && !trans_thread.is_started()){
                trans_thread.putSPSPPS(bbspspps);
                trans_thread.start(0L);
            }
        }
        // Frames are dropped unless at least one sink is running; the key-frame starts above must
        // come first so that a new sink counts as started on this frame.
        if(!is_streaming_started() && !is_recording_started() && !is_transcoding_started())
            return;

        // The transcoder always gets its own copy because the same buffer may also go to the
        // recorder or streamers, whose reads would move the shared position.
        if(trans_thread!=null){
            VideoFrame vf2=new VideoFrame(vf);
            vf2.framebuf=ByteBuffer.allocate(vf.framebuf.limit());
            vf.framebuf.rewind();
            vf2.framebuf.put(vf.framebuf);
            trans_thread.putFrame(vf2);
        }
        if(is_recording_started()){
            // When recording and streaming run together, the recorder gets a copy and the
            // streamers share the original buffer; with only one consumer, no copy is made.
            if(is_streaming_started()){
                VideoFrame vf2=new VideoFrame(vf);
                vf2.framebuf=ByteBuffer.allocate(vf.framebuf.limit());
                vf.framebuf.rewind();
                vf2.framebuf.put(vf.framebuf);
                rec_thread.putVideo(vf2);
            }
            else
                rec_thread.putVideo(vf);
        }
        if(is_streaming_started()){
            if(rtmp_thread!=null && rtmp_thread.is_started())
                rtmp_thread.putVideo(vf);
            if(rtsp_thread!=null && rtsp_thread.is_started())
                rtsp_thread.putVideo(vf);
        }
        // mstart_time_stat is reset at most once every 500 ms of elapsed time.
        if(SystemClock.elapsedRealtime() - mstart_time_stat > 500L){
            mstart_time_stat = SystemClock.elapsedRealtime();
        }
    }
    @Override
    public void OnMediaFrameAudio(AudioPacket af) {
        if(!is_streaming_started() && !is_recording_started())
            return;
        // As with video, a copy is made only when the recorder and the streamers would otherwise
        // share one buffer.
        if(is_recording_started()){
            if(is_streaming_started()){
                AudioPacket af2=new AudioPacket();
                af2.duration=af.duration;
                af2.pts=af.pts;
                af2.bb=ByteBuffer.allocate(af.bb.limit());
                af.bb.rewind();
                af2.bb.put(af.bb);
                rec_thread.putAudio(af2);
            }
            else
                rec_thread.putAudio(af);
        }
        if(is_streaming_started()){
            if(rtmp_thread!=null && rtmp_thread.is_started())
                rtmp_thread.putAudio(af);
            if(rtsp_thread!=null && rtsp_thread.is_started())
                rtsp_thread.putAudio(af);
        }
    }

    private ByteBuffer bbspspps=null;

    private StreamThread rtmp_thread=null;
    private StreamThread rtsp_thread=null;
    private RecThread rec_thread=null;
    private TranscodeVideo trans_thread=null;

    long m_last_duration = 0;

    @Override
    public void OnUpdateDuration(long duration,boolean end) {
        m_last_duration=duration;
        notifyCaptureStatus(CaptureNotifyCodes.CAP_TIME);

        // Below API 21, once the reported duration reaches MAX_DURATION_RESTART_SEC (duration is
        // in ms, so 3,600,000 ms gives 3600 s), recording is stopped once with a restart request;
        // misRestart keeps this from firing again.
        if (Build.VERSION.SDK_INT < 21 && !misRestart && MAX_DURATION_RESTART_SEC <= m_last_duration / 1000){
            Log.v("=OnUpdateDuration need restart" +
                    " MAX_DURATION_RESTART_SEC=" + MAX_DURATION_RESTART_SEC +
                    " m_last_duration sec=" + m_last_duration/1000);
            misRestart = true;
            stopRec(1, 0);
        }
    }

    @Override
    public void OnCameraDied() {
        Log.e("Peview/Encoder start failed");
        stopRec(0, 0);
        notifyCaptureStatus(CaptureNotifyCodes.CAP_PREVIEW_START_FAILED);
    }

    @Override
    public void OnCameraSurfaceReady(android.graphics.SurfaceTexture surface) {
        // Surface callbacks are forwarded to handler_msg as messages, with arg1 as the message
        // code, so the work happens on the handler's thread.
        Message msg = handler_msg.obtainMessage();
        msg.arg1 = 1242;
        msg.arg2 = 0;
        msg.obj = surface;
        handler_msg.sendMessage(msg);
    }

    @Override
    public void OnCameraSurfaceChanged(android.graphics.SurfaceTexture surface, int width, int height) {
        Message msg = handler_msg.obtainMessage();
        msg.arg1 = 1244;
        msg.arg2 = 0;
        msg.obj = surface;
        handler_msg.sendMessage(msg);
    }

    public void cameraSurfaceReady(SurfaceTexture surface) {
        Log.v("=>cameraSurfaceReady");
        // The size is cleared on purpose, so the zero check below always takes the surface view's
        // size when a view exists.
        widthSurface=0;
        heightSurface=0;
        if(widthSurface==0 || heightSurface==0) {
            if(mSurfaceView2!=null) {
                // With a video orientation other than 0, width and height are swapped; for
                // example, a 1080x1920 view gives 1920x1080.
                widthSurface = mConfig.getVideoOrientation()==0?mSurfaceView2.getWidth():mSurfaceView2.getHeight();
                heightSurface = mConfig.getVideoOrientation()==0?mSurfaceView2.getHeight():mSurfaceView2.getWidth();
                Log.i("=cameraSurfaceReady surface aspect prevW=" + widthSurface + " prevH=" + heightSurface);
            }
        }
        // Without a surface view, the configured video size is used instead.
        if(mSurfaceView2==null){
            widthSurface = mConfig.getVideoWidth();
            heightSurface = mConfig.getVideoHeight();
        }


        if (mRenderer!=null) {
            mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
        }

        // misCamPreview is cleared so preparePreview runs fully for the new surface.
        misCamPreview=false;
        handleSetSurfaceTexture(surface);
        is_surface_ready=true;
        try{preparePreview();}
        catch (RuntimeException e){
            notifyCaptureStatus(CaptureNotifyCodes.CAP_PREVIEW_START_FAILED);
        }
        // If capture was started before the surface was ready, Start is run again now that it
        // exists.
        if(statePlayer==CaptureState.Started){
            Log.v("=cameraSurfaceReady force Start");
            misRec=false;
            Start();
        }
        Log.v("<=cameraSurfaceReady");
    }

    @Override
    public void OnRenderStateChanged(int newstate) {
        Log.v("=>OnRenderStateChanged newstate=" + newstate);
        // State 0 while the capture is Started asks the handler, through code 1243, to start
        // again.
        if(newstate==0 && statePlayer==CaptureState.Started){
            Log.v("=OnRenderStateChanged newstate=" + newstate+" force start!!! ");
            misRec=false;
            Message msg = handler_msg.obtainMessage();
            msg.arg1 = 1243;
            handler_msg.sendMessage(msg);
        }
        Log.v("<=OnRenderStateChanged newstate=" + newstate);

    }

    @Override
    public Object OnRequestExternalCamera() {
        Object ret = null;
        if (mExternalCameraDelegate != null) {
            ret = mExternalCameraDelegate.requestCamera();
        }
        return ret;
    }

    /**
     * Mirrors the capture state as this view tracks it; cameraSurfaceReady and
     * OnRenderStateChanged read it to decide on a forced restart.
     */
    CaptureState statePlayer; //local capture state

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
         * Returns null for a value that matches no state.
         */
        public static CaptureState forValue(int value) {
            return typesByValue.get(value);
        }

        public static int forType(CaptureState type) {
            return type.value;
        }
    }

    private void preparePreview(){
        Log.v("=>preparePreview session="+session);
        // Returns at once if the preview is already prepared, so a repeated surface callback does
        // not stop recording.
        if(misCamPreview){
            Log.v("<=preparePreview already done");
            return;
        }
        stopRec(1,0);
        notifyCaptureStatus(CaptureNotifyCodes.CAP_SURFACE_CREATED);
    }

    /**
     * Used only below API 21; a value in seconds, compared against whole seconds of recorded
     * duration.
     */
    public static long MAX_DURATION_RESTART_SEC = 60 * 60;

    private void handleSetSurfaceTexture(SurfaceTexture st) {
        st.setOnFrameAvailableListener(this);
        Log.v("handleSetSurfaceTexture SurfaceTexture="+st);
        // With no session, only the frame listener is set and no video track gets the texture.
        if (session != null) {
            VideoStream stream = session.getVideoTrack();
            if (stream != null) {
                stream.setPreviewTexture(st);
            }
        }
        else
            return;
    }

    /**
     * The bitrate is stored in the config and also applied live to whichever renderers exist,
     * including the offscreen one that video passes through.
     */
    public void ApplyVideoBitrate(int v_bitrate, boolean is_secondary) {
        if(is_secondary)
            mConfig.setSecVideoBitrate(v_bitrate);
        else
            mConfig.setVideoBitrate(v_bitrate);

        if(mRenderer!=null)
            mRenderer.ApplyBitrate(v_bitrate,is_secondary);

        if(mOffscreenRenderer!=null) //video passed through offscreen buffers
            mOffscreenRenderer.ApplyBitrate(v_bitrate,is_secondary);
    }


    public static boolean isAudioShare(){
        return (mAudioShare != null);
    }

    /**
     * The audio share is created once and kept static; a later call reconfigures the existing
     * instance before adding the callback.
     */
    public static int startAudioShare (int audioSource, int sampleRate, int channels, int audioFormat, int bufferSize, MediaCaptureCallback AudioShareCallback){
        if (mAudioShare == null) {
            mAudioShare = MediaCaptureAudioShare.getInstance();
        }
        mAudioShare.setConfig(audioSource, sampleRate, channels, audioFormat, bufferSize);
        return mAudioShare.addAudioShare(AudioShareCallback);
    }

    /**
     * Returns -1 if no audio share has been started, since this overload cannot configure one.
     */
    public static int startAudioShare (MediaCaptureCallback AudioShareCallback){
        if (mAudioShare == null) {
            return -1;
        } else {
            return mAudioShare.addAudioShare(AudioShareCallback);
        }
    }

    public static int stopAudioShare (MediaCaptureCallback AudioShareCallback){
        if (mAudioShare == null) {
            return -1;
        } else {
            return mAudioShare.removeAudioShare(AudioShareCallback);
        }
    }

    /**
     * Returns -1 with no audio share, and -2 when its source is not the injected source (171).
     */
    public static int pushAudioSharePacket(ByteBuffer bb, int length, long timestamp) {
        if (mAudioShare == null) {
            return -1;
        } else {
            // packets can only be pushed into the injected audio source
            if(mAudioShare.audioSource==171)
                return mAudioShare.pushAudioPacket(bb, length, timestamp);
            else
                return -2;
        }
    }

    /**
     * These getters return -1 when no audio share exists.
     */
    public static int getAudioShare_Source() {
        if (mAudioShare == null) {
            return -1;
        } else {
            return mAudioShare.audioSource;
        }
    }
    public static int getAudioShare_SampleRate() {
        if (mAudioShare == null) {
            return -1;
        } else {
            return mAudioShare.sampleRate;
        }
    }
    public static int getAudioShare_Channels() {
        if (mAudioShare == null) {
            return -1;
        } else {
            return mAudioShare.channelConfig;
        }
    }
    public static int getAudioShare_AudioFormat() {
        if (mAudioShare == null) {
            return -1;
        } else {
            return mAudioShare.audioFormat;
        }
    }
    public static int getAudioShare_BufferSize() {
        if (mAudioShare == null) {
            return -1;
        } else {
            return mAudioShare.bufferSize;
        }
    }

    OffscreenSurfaceRenderer mOffscreenRenderer=null;

    /**
     * These camera controls require a session with a video track; none of them checks for null.
     */
    public void setZoom(int camZoomVal) {
        VideoStream st = session.getVideoTrack();
        st.setZoom(camZoomVal);
    }

    public int getZoom() {
        VideoStream st = session.getVideoTrack();
        return st.getZoom();
    }

    public void setFlash(boolean state) {
        VideoStream st = session.getVideoTrack();
        st.setFlashState(state);
    }

    public boolean getFlash() {
        VideoStream st = session.getVideoTrack();
        return st.getFlashState();
    }

    /**
     * Status is posted as code 1245, with the numeric notify code in arg2.
     */
    private void notifyCaptureStatus(CaptureNotifyCodes code){
        Message msg = handler_msg.obtainMessage();
        msg.arg1 = 1245;
        msg.arg2 = CaptureNotifyCodes.forType(code);
        handler_msg.sendMessage(msg);
    }
}
