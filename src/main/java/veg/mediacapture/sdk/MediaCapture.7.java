package veg.mediacapture.sdk;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;
import veg.mediacapture.sdk.streaming.video.VideoStream;

@SuppressWarnings("deprecation")

public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback {


    // Custom Handler class
    public MediaCaptureHandler handler_msg = null;


    // MediaCaptureHandler implementation
    public class MediaCaptureHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Messages are told apart by arg1, not by what; senders must set arg1.
            switch (msg.arg1) {

                case 1234: {
                    // Sent by StopRecThread; the current preview state is passed so the preview
                    // mode is kept unchanged.
                    stopRec(misCamPreview == true ? 1 : 0, 0);
                }
                break;

                case 1235: {
                    // read the current zoom value
                    VideoStream stream = null;
                    int val = 100;
                    if (session != null &&
                            null != (stream = session.getVideoTrack())) {
                        if (stream != null)
                            val = stream.getZoomVal();
                        // The zoom value is clamped so it is never below 100.
                        if (val < 100) val = 100;
                    }
                }
                break;

                case 1242:
                    cameraSurfaceReady((SurfaceTexture) msg.obj);
                    break;

                // Starts capture only if the state is Started and at least one of streaming,
                // recording or transcoding is configured.
                case 1243:
                    if (statePlayer == CaptureState.Started) {
                        if (mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding())
                            startRec();
                    }
                    break;
                case 1244:
                    if (mCallback != null)
                        mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_CHANGED));
                    break;
                case 1245:
                    if (mCallback != null)
                        mCallback.OnCaptureStatus(msg.arg2);
                    break;
            }
        }
    }

    ;


    ////////////////////////////////////////////
    //   THREADS
    //
    // threads
    protected MediaCaptureConfig mConfig = null;
    protected Thread mMediaExtractorThread = null;
    protected Thread mSecMediaExtractorThread = null;


    class MediaExtractorWorker implements Runnable {
        MediaExtractor mediaExtractor = null;
        boolean configSent = false;
        boolean isRunning = true;
        boolean isSecond = false;

        public void run() {
            while (true) {
                try {

                    // The name is compared with ==, so this holds only when the thread was built
                    // with the same interned literal as in startRec; a name built at runtime would
                    // read as the main source.
                    isSecond = Thread.currentThread().getName() == "MediaExtractorSec";


                    mediaExtractor = new MediaExtractor();
                    String srcfile = (isSecond == false) ? mConfig.getVideoSrcFilePath() : mConfig.getSecVideoSrcFilePath();

                    mediaExtractor.setDataSource(srcfile);
                    int max_tracks = mediaExtractor.getTrackCount();
                    int i = 0;
                    for (i = 0; i < max_tracks; ++i) {
                        Log.d(Thread.currentThread().getName() + ": Found track " + i + " " + mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME));
                        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME))) {
                            mediaExtractor.selectTrack(i);
                            Log.d(Thread.currentThread().getName() + ": H264 track " + i + " set");
                            break;
                        }
                    }
                    // The loop index equals the track count only when no AVC track was found; the
                    // reader loop is then skipped and the worker exits.
                    if (i == max_tracks) {
                        Log.e("No H264 video track in file " + srcfile);
                        if (mCallback != null)
                            mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_FILESTREAM_START_FAILED));
                        isRunning = false;
                    }

                    long prev_ts = 0;
                    // Each sample is read into this fixed 1000000-byte buffer, so a single sample
                    // must fit in it.
                    ByteBuffer b_input = ByteBuffer.allocate(1000000);
                    while (isRunning && !Thread.interrupted()) {

                        MediaCodec.BufferInfo inf = new MediaCodec.BufferInfo();

                        // readSampleData returns a negative size at end of stream; the loop then
                        // seeks back to the first sync frame, so the file plays as an endless loop
                        // until interrupted.
                        inf.size = mediaExtractor.readSampleData(b_input, 0);
                        if (inf.size < 0) {
                            Log.e(Thread.currentThread().getName() + ": EOS, seek to start");
                            mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                            mediaExtractor.advance();

                            prev_ts = 0;
                            // After a seek the next sync frame must carry BUFFER_FLAG_CODEC_CONFIG
                            // again, so downstream sees the parameter sets once per loop pass.
                            configSent = false;
                            continue;
                        }
                        inf.flags = 0;
                        if (0 != (mediaExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC)) {
                            inf.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            if (configSent == false) {
                                inf.flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                                configSent = true;
                            }
                        }


                        inf.presentationTimeUs = mediaExtractor.getSampleTime();

                        try {
                            // Samples are paced by the gap between their timestamps, in
                            // microseconds, turned into milliseconds for sleep; a gap of 33366 us
                            // sleeps 33 ms. A backward step is clamped to zero rather than a
                            // negative sleep, which would throw.
                            long diff = inf.presentationTimeUs - prev_ts;
                            if (diff < 0) {
                                Log.w("backward timestamps");
                                diff = 0;
                            }
                            Thread.sleep(diff / 1000);
                            prev_ts = inf.presentationTimeUs;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            isRunning = false;
                        }


                        inf.offset = 0;
                        // The secondary source passes its configured width plus one, so the width
                        // argument doubles as a tag telling the consumer which source produced the
                        // frame.
                        OnMediaCodecFrame(0, (isSecond == false) ? mConfig.getVideoWidth() : (mConfig.getSecVideoWidth() + 1), b_input, inf);

                        mediaExtractor.advance();

                    }
                } catch (IOException e) {
                    if (mCallback != null)
                        mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_FILESTREAM_START_FAILED));
                    e.printStackTrace();
                }
                // The outer loop always runs once; break leaves it after a normal end or an
                // IOException alike.
                break;
            }
            Log.d(Thread.currentThread().getName() + ": Worker exited");
            // If MediaExtractor construction itself failed this would be null; every other path
            // reaches here with an extractor to release.
            mediaExtractor.release();
            mediaExtractor = null;
        }
    }

    /**
     * Stops the session off the caller thread, then posts message 1234 so stopRec runs on the
     * handler thread.
     */
    public class StopRecThread implements Runnable {
        public void run() {
            Log.d("=>StopRecThread run()");

            if (!Thread.interrupted() &&
                    session != null) {
                session.stop();

                Log.v("=StopRecThread is_cam_preview=" + misCamPreview);

                session.getVideoTrack();
            }

            misRec = false;
            t_rec_stop_thread = null;
            t_rec_stop = null;

            Message msg = handler_msg.obtainMessage();
            msg.arg1 = 1234;
            handler_msg.sendMessage(msg);


            Log.d("<=StopRecThread run()");
        }
    }


    static MLog Log;
    protected static transient Context mContext;

    CaptureState statePlayer;
    public MediaCaptureCallback mCallback = null;

    private GLSurfaceView mSurfaceView2 = null;
    private CameraSurfaceRenderer mRenderer = null;
    private boolean misRec = false;
    private boolean misCamPreview = false;
    public static boolean sRECORDING_ON = true;
    public static int sSTREAM_STATUS = -1;
    public static int sREC_STATUS = -1;

    int widthSurface = 0;
    int heightSurface = 0;

    boolean is_surface_ready = false;
    boolean misRestart = false;

    // Threads
    StopRecThread t_rec_stop_thread = null;
    Thread t_rec_stop = null;

    private long mstart_time;
    private long mstart_time_stat;
    long mstart_pts = 0L;
    long mstart_sec_pts = 0L;
    long mstart_pts_a = 0L;
    private Session session;
    private ByteBuffer bbspspps = null;
    private ByteBuffer bbspspps_sec = null;
    private StreamThread rtmp_thread = null;
    private StreamThread rtmp_thread_sec = null;
    private StreamThread rtsp_thread = null;
    private RecThread rec_thread = null;
    private RecThread rec_thread_sec = null;
    private TranscodeVideo trans_thread = null;
    private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v_sec = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a_sec = new CopyOnWriteArrayList<>();
    long timeshiftFrames_v_pts = -1L;
    long timeshiftFrames_v_pts_sec = -1L;
    long m_last_duration = 0L;
    AudioEncoderCore audioCapture = null;
    OffscreenSurfaceRenderer mOffscreenRenderer = null;


    /**
     * Returns false if already recording or, with video enabled, before the surface is ready; a
     * caller must retry after the surface appears, as message 1243 does.
     */
    private synchronized boolean startRec() {
        boolean isVideoEnabled = mConfig.isCaptureVideo();

        if (isRec()) {
            Log.e("isRec false");
            return false;
        }

        if (isVideoEnabled) {
            if (is_surface_ready == false) {
                Log.w("<=startRec is_surface_ready surface is not ready yet");
                return false;
            }
        }

        // All start clocks and timestamp bases are reset so the first frame of this run sets fresh
        // base values.
        m_last_duration = 0;
        calc_max_duration_for_restart();
        mstart_time = SystemClock.elapsedRealtime();
        mstart_time_stat = SystemClock.elapsedRealtime();
        Log.i("=>startRec()");

        mstart_pts = 0;
        mstart_sec_pts = 0;
        mstart_pts_a = 0;
        m_video_timeshift = -1;

        sRECORDING_ON = true;
        sSTREAM_STATUS = -1;
        sREC_STATUS = -1;

        String sSessionName = getOutputSessionName(mContext, "mediacapture");
        Session.SetSessionName(sSessionName);
        Session.SetClipin(0);

        if (mConfig.isStreaming()) {

            // Each worker is created only when null, so a repeated start after a partial stop
            // reuses the existing one.
            if (rtmp_thread == null && mConfig.isUseMainStreaming() && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) == true)
                rtmp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false);

            if (rtmp_thread_sec == null && mConfig.isUseSecStreaming() && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) == true)
                rtmp_thread_sec = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true);

            // One RTSP server worker serves both the main and secondary RTSP settings.
            if (rtsp_thread == null && mConfig.isUseMainStreaming() &&
                    (mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false) ||
                            mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true)

                    ))
                rtsp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false);

            if (mConfig.getVideoUseSrcFile()) {
                if (mMediaExtractorThread == null) {
                    mMediaExtractorThread = new Thread(new MediaExtractorWorker(), "MediaExtractor");
                    mMediaExtractorThread.start();
                }
            }

            if (mConfig.getSecVideoUseSrcFile()) {
                if (mSecMediaExtractorThread == null) {
                    mSecMediaExtractorThread = new Thread(new MediaExtractorWorker(), "MediaExtractorSec");
                    mSecMediaExtractorThread.start();
                }
            }

        } else {
            rtmp_thread = null;
            rtmp_thread_sec = null;
            rtsp_thread = null;
        }


        if (mConfig.isRecording()) {


            if (rec_thread == null && mConfig.isUseMainRecording())
                rec_thread = new RecThread();

            if (mConfig.isUseSecRecord()) {
                if (rec_thread_sec == null) {
                    rec_thread_sec = new RecThread();
                    rec_thread_sec.setSecondaryMode(true);
                }
            }


        } else {
            rec_thread = null;
            rec_thread_sec = null;
        }

        if (mConfig.isTranscoding()) {
            if (trans_thread == null && mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_HW_DEC)
                trans_thread = new TranscodeVideo(mContext, mConfig, mCallback);
        } else
            trans_thread = null;


        // session is dereferenced here with no null check, so startRec needs a session set up
        // beforehand.
        VideoStream stream = session.getVideoTrack();

        // Audio-only capture counts as started only if an audio encoder exists; no video start
        // path is taken.
        if (isVideoEnabled == false) {
            if (audioCapture != null) {
                misRec = true;
                return true;
            }
            return false;
        }


        // From Lollipop on the renderers drive encoding; older releases instead stream RTP to the
        // loopback address on ports 7700 and 7701.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mRenderer != null)
                mRenderer.startRecord();

            if (mOffscreenRenderer != null) {
                mOffscreenRenderer.startRecord();
            }
        } else if (session != null && stream != null) {

            try {
                session.setDestination(InetAddress.getByName("127.0.0.1"));
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (UnknownHostException e1) {
                e1.printStackTrace();
            }
            stream.setDestinationAddress(session.getDestination());
            stream.setDestinationPorts(7700, 7701);
            try {
                stream.generateSessionDescription();
            } catch (IllegalStateException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                session.start();

                if (mConfig.isCaptureAudio() && mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) {
                    audioCapture = new AudioEncoderCore(mContext, mConfig, this, mCallback);
                    audioCapture.start();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        misRec = true;
        Log.i("<=startRec()");
        return true;
    }

    /**
     * is_cam_preview is 1 or 0 and decides whether the camera preview is restarted or stopped
     * afterwards; the wait argument is not read here.
     */
    private synchronized boolean stopRec(int is_cam_preview, int wait) {
        boolean isVideoEnabled = mConfig.isCaptureVideo();

        // Without a renderer only the audio-only case can be stopped; it stops the workers but
        // leaves the session running.
        if ((mSurfaceView2 == null || mRenderer == null) && mOffscreenRenderer == null) {

            if (isVideoEnabled == false) {

                if (audioCapture != null) {
                    misRec = false;
                    sRECORDING_ON = false;

                    // Stop streaming
                    if (rtmp_thread != null)
                        rtmp_thread.stop(10000);
                    if (rtmp_thread_sec != null)
                        rtmp_thread_sec.stop(10000);

                    // Stop RTSP thread
                    if (rtsp_thread != null)
                        rtsp_thread.stop(10000);
                    // Stop recording thread
                    if (rec_thread != null) {
                        rec_thread.setPaused(false);
                        rec_thread.stop(10000);
                    }
                    if (rec_thread_sec != null) {
                        rec_thread_sec.stop(10000);
                    }

                    if (trans_thread != null)
                        trans_thread.stop();

                    return true;
                }

            }

            return false;
        }

        boolean is_cam = is_cam_preview == 1 ? true : false;
        // Before Lollipop a change is always assumed, so the session is always stopped there.
        boolean is_cam_changed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && is_cam == misCamPreview ? false : true;

        misCamPreview = (is_cam_preview == 1 ? true : false);
        misRec = false;


        if (session == null) {
            return false;
        }
        if (is_cam_changed)
            session.stop();

        Log.v("stopRec is_cam_preview=" + is_cam_preview);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mRenderer != null)
                mRenderer.stopRecord();

            if (mOffscreenRenderer != null)
                mOffscreenRenderer.stopRecord();

            MP4Muxj mp4hrv = session.GetMP4Mux(1);
            MP4Muxj mp4lrv = session.GetMP4Mux(2);


            // The two muxers are fetched by index 1 and 2; each is stopped only if started, and
            // the second is paused first.
            if (mp4hrv != null)
                if (mp4hrv.IsStarted()) {
                    mp4hrv.stop();
                }

            if (mp4lrv != null)
                if (mp4lrv.IsStarted()) {
                    mp4lrv.pause();
                    mp4lrv.stop();
                }
        }


        // Stop streaming
        if (rtmp_thread != null)
            rtmp_thread.stop(10000);
        if (rtmp_thread_sec != null)
            rtmp_thread_sec.stop(10000);

        // Stop RTSP thread
        if (rtsp_thread != null)
            rtsp_thread.stop(10000);
        // Stop recording thread
        if (rec_thread != null) {
            // A paused recorder is resumed before stop so its stop call is not held by the pause.
            rec_thread.setPaused(false);
            rec_thread.stop(10000);
        }
        if (rec_thread_sec != null) {
            rec_thread_sec.stop(10000);
        }
        if (trans_thread != null)
            trans_thread.stop();


        // Returning here on a missing stream skips the extractor interrupt and the timeshift reset
        // below.
        VideoStream stream = session.getVideoTrack();


        if (stream == null)
            return false;


        if (is_cam_changed) {
            if (is_cam_preview == 1) {
                if (mRenderer != null)
                    mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
                try {
                    stream.prepare_preview();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else
                stream.stop_preview();
        }

        // Interrupt ends the worker loop; the field is cleared so the next startRec starts a new
        // worker.
        if (mMediaExtractorThread != null) {
            mMediaExtractorThread.interrupt();
            mMediaExtractorThread = null;
        }
        if (mSecMediaExtractorThread != null) {
            mSecMediaExtractorThread.interrupt();
            mSecMediaExtractorThread = null;
        }


        sRECORDING_ON = false;
        // The stored parameter-set buffers are dropped so the next run collects new ones.
        bbspspps = null;
        bbspspps_sec = null;


        timeshiftFrames_v.clear();
        timeshiftFrames_v_sec.clear();
        timeshiftFrames_a.clear();
        timeshiftFrames_a_sec.clear();
        timeshiftFrames_v_pts = -1;
        timeshiftFrames_v_pts_sec = -1;


        // With the preview kept and a timeshift set, recording restarts at once so the timeshift
        // buffer stays filled.
        if (is_cam_preview == 0) {
            notifyCaptureStatus(CaptureNotifyCodes.CAP_SURFACE_DESTROYED);
        } else if (misCamPreview == true)
            if (mConfig.getRecordTimeshift() != 0 || mConfig.getRecordTimeshiftSec() != 0)
                misRestart = true;

        if (misRestart == true) {
            misRestart = false;
            if (is_cam_preview != 0)
                startRec();
        }
        return true;
    }


    /////////////////////////////////////////////////////////////////////////////

    boolean is_streaming_started() {
        // Reports true if any created streaming worker has started; false when none exists.
        if (rtmp_thread == null && rtmp_thread_sec == null && rtsp_thread == null)
            return false;
        if (rtmp_thread != null)
            if (rtmp_thread.is_started())
                return true;
        if (rtmp_thread_sec != null)
            if (rtmp_thread_sec.is_started())
                return true;
        if (rtsp_thread != null)
            if (rtsp_thread.is_started())
                return true;
        return false;
    }

    boolean is_recording_started() {
        if (rec_thread == null && rec_thread_sec == null)
            return false;
        if (rec_thread != null)
            if (rec_thread.is_started())
                return true;
        if (rec_thread_sec != null)
            if (rec_thread_sec.is_started())
                return true;

        return false;
    }

    boolean is_transcoding_started() {
        if (trans_thread == null)
            return false;

        return trans_thread.is_started();
    }

    /**
     * Returns the first index at or after offset where smallerArray appears, or -1; an empty
     * pattern matches at offset.
     */
    public int indexOf(byte[] outerArray, int offset, byte[] smallerArray) {
        for (int i = offset; i < outerArray.length - smallerArray.length + 1; ++i) {
            boolean found = true;
            for (int j = 0; j < smallerArray.length; ++j) {
                if (outerArray[i + j] != smallerArray[j]) {
                    found = false;
                    break;
                }
            }
            if (found) return i;
        }
        return -1;
    }

    /**
     * Returns the offset of the first 00 00 00 01 start code whose NAL type (low 5 bits) is 5, an
     * IDR slice, so the bytes before it are the parameter sets. For a frame with SPS at 0, PPS at
     * 12 and IDR at 20 it returns 20. With no IDR it returns the whole length.
     */
    public int getSPSPPSsize(byte[] frame) {
        byte[] start_bytes = {0, 0, 0, 1};
        int offset = 0;
        // Stops four bytes before the end so frame[offset + 4] stays in range.
        while (offset >= 0 && offset < frame.length - 4) {
            offset = indexOf(frame, offset, start_bytes);
            if (offset >= 0 && offset < frame.length - 4) {
                int flag = frame[offset + 4] & 0x1F;
                Log.e("Found AVC startcode at " + offset + " flag " + flag);
                if (flag == 5) {
                    Log.e("SPS PPS size " + offset);
                    return offset;
                }
                offset += 1;
            }
        }
        return frame.length;
    }

    /**
     * Clears the main or secondary timeshift video list; an empty list is left as is.
     */
    private synchronized void reset_timeshift_video(boolean isSec) {
        if (isSec == false) {
            if (timeshiftFrames_v.size() < 1)
                return;

            timeshiftFrames_v.clear();
        } else {
            if (timeshiftFrames_v_sec.size() < 1)
                return;

            timeshiftFrames_v_sec.clear();
        }
    }


    public static enum CaptureState {
        Opening(0),
        Opened(1),
        Started(2),
        Paused(3),
        Stopped(4),
        Closing(5),
        Closed(6);

        private final int value;
        private static final Map<Integer, CaptureState> typesByValue = new HashMap<Integer, CaptureState>();

        CaptureState(int value)
        {
            this.value = value;
        }

        // Build reverse lookup
        static {
            for (CaptureState type : CaptureState.values() )
            {
                typesByValue.put(type.value, type);
            }
        }

        /**
         * Returns null for a value with no matching state.
         */
        public static CaptureState forValue(int value)
        {
            return typesByValue.get( value );
        }

        public static int forType(CaptureState type)
        {
            return type.value;
        }

    }


    long m_video_timeshift = -1;
}
