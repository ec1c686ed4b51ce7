package veg.mediacapture.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.net.ssl.HttpsURLConnection;
import au.cymemex.jjmpeg.CodecID;
import veg.mediacapture.sdk.api.ThreadHelper;
import veg.mediacapture.sdk.api.Utils;
import veg.mediacapture.sdk.camera.CameraService;
import veg.mediacapture.sdk.camera.CameraServiceFactory;
import veg.mediacapture.sdk.camera.ExternalCameraDelegate;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.SessionBuilder;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;
import veg.mediacapture.sdk.streaming.video.VideoQuality;
import veg.mediacapture.sdk.streaming.video.VideoStream;

// buffered capture to video and streaming to rtmp protocol
@SuppressWarnings("deprecation")
public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener,
        SurfaceHolder.Callback, InternalDataCallback {

    private static final String MEDIA_CAPTURE_LIB_VERSION = "6.13.20220527";

    private static final String VXG_LICENSE_SERVER_URI = "https://licensing.example/api/v1/license/mobile/?license_key=";
    /**
     * Static, so one instance's finding applies to every MediaCapture in the process. The first
     * constructor sets it when the device reports no camera feature, and init_cam_defaults then
     * returns at once.
     */
    public static boolean DISABLE_CAMERA = false;

    public static final boolean USE_FFMPEG_0_10 = false;

    private static final boolean IS_USE_CUSTOMER_RGB = false;

    private static final String TAG = "MediaCapture";

    public static final int LOG_LEVEL = 2;

    private static final boolean VERBOSE = (LOG_LEVEL >= 3); // lots of logging
    private static final boolean VERBOSE_FRAME = (LOG_LEVEL >= 4); // very verbose: logs every frame

    /**
     * Static logger that each constructor replaces. The static helpers below log through it, so it
     * is null until the first instance has been constructed.
     */
    static MLog Log;

    public static final int MNEW_VERSION = 21;

    /**
     * Recomputed by every Open call: true only when the configured stream type is the RTSP server.
     */
    public boolean USE_RTSP_SERVER = false;


    /**
     * Static, so the static license and storage helpers use the context of the most recently
     * constructed instance.
     */
    protected static transient Context mContext;

    /**
     * Package name with dots turned into slashes and lowercased by fillPackageName; the preference
     * file names convert the slashes back to dots.
     */
    protected static String mPackageName = "";
    /**
     * Raw bytes of the 'license' asset, or null when fillLicense could not open it; getLicense
     * turns them into a String.
     */
    protected static byte mLicenseBytes[] = null;
    /**
     * Value read from SharedPreferences by fillCachedLicense, empty when nothing was cached.
     * getRemoteLicense writes a fresh one under the same key.
     */
    protected static String mCachedLicense = "";
    protected static String mCachedLicenseName = "";

    public MediaCaptureCallback mCallback = null;

    private ExternalCameraDelegate mExternalCameraDelegate;


    ////////////////////////////////////////////
    //   THREADS
    //
    // threads
    protected MediaCaptureConfig mConfig = null;
    /**
     * Non-null from a successful Open until Close, and Open refuses to run again while it is set.
     */
    protected Thread mCaptureThread = null;

    /**
     * Created by startRec only while streaming from a source file, then interrupted and cleared by
     * stopRec. The secondary one replays a second file for the secondary channel.
     */
    protected Thread mMediaExtractorThread = null;
    protected Thread mSecMediaExtractorThread = null;


    /**
     * Runnable for mCaptureThread, created in Open. Close sets its finish flag and polls its
     * player_inst[0] to learn when it has wound down.
     */
    private MediaCaptureWorker captureWorker = null;

    /**
     * Latch-style handshake. The wasSignalled flag remembers a notify that came before the wait,
     * so that signal is not lost, and a woken waiter clears the flag so each notify releases one
     * wait.
     */
    public static class WaitNotify {

        private Object obj = new Object();
        private boolean wasSignalled = false;

        public Object getObject()
        {
            return obj;
        }

        /**
         * Blocks until notify has been called, logging text on each pass. An InterruptedException
         * is swallowed and the loop keeps waiting, so interruption cannot end the wait; the result
         * is true.
         */
        public boolean wait(String text) {
            synchronized(obj){
                boolean ret = true;
                while (!wasSignalled) {
                    try {
                        Log.v(text);
                        obj.wait();
                        ret = true;
                    } catch (InterruptedException e) {
                    }
                }
                // Consumes the signal so the next wait blocks again until another notify.
                wasSignalled = false;
                return ret;
            }
        }

        /**
         * The flag is set before notifyAll inside the same lock, so a waiter that checks the flag
         * afterwards still sees the signal.
         */
        protected void notify(String text){
            synchronized(obj){
                wasSignalled = true;
                obj.notifyAll();
                Log.v(text);
            }
        }
    }

    /**
     * Open blocks on this right after starting mCaptureThread and returns only once it has been
     * signalled.
     */
    protected WaitNotify waitStartOpenThread = new WaitNotify();

    private GLSurfaceView mSurfaceView = null;
    private CameraSurfaceRenderer mRenderer;

    /**
     * True while the capture pipeline counts as running. startRec refuses to start again while it
     * is set and stopRec clears it; OnMediaCodecFrame also sets it on the first frame that passes
     * its gates.
     */
    private boolean misRec = false;


    // Custom Handler class
    public MediaCaptureHandler handler_msg = null;

    // Threads
    StopRecThread t_rec_stop_thread = null;
    Thread t_rec_stop = null;

    /**
     * Records whether the last stopRec returned the camera to preview mode. From Lollipop on,
     * stopRec restarts the session only when this value changes.
     */
    private boolean misCamPreview=false;

    /**
     * Preview size handed to the renderer. cameraSurfaceReady fills it from the view, swapped for
     * a non-zero video orientation, or from the configured video size when there is no view.
     */
    int widthSurface= 0;
    int heightSurface = 0;
    /**
     * Set by cameraSurfaceReady; until then startRec refuses to start while video capture is on.
     */
    boolean is_surface_ready = false;

    /**
     * Asks stopRec to call startRec again when it returns to preview. It is set when timeshift is
     * configured or, before API 21, by OnUpdateDuration when the restart limit is reached.
     */
    boolean misRestart = false;

    /**
     * Elapsed-realtime start of the current run. OnMediaCodecFrame reports the time since it to
     * OnUpdateDuration about every 500 ms, with mstart_time_stat holding the last report time.
     */
    private long mstart_time = 0;
    private long mstart_time_stat = 0;
    /**
     * Millisecond timestamp of the first frame after startRec. Outgoing frame pts are taken
     * relative to it, so streams and files start near zero; mstart_sec_pts does the same for
     * frames sent to the secondary recorder.
     */
    long mstart_pts=0;
    long mstart_sec_pts=0;
    /**
     * Audio offset chosen from the first audio packet in OnMediaCodecFrame. -1 marks an offset
     * that came out as zero, so that it is not recomputed.
     */
    long mstart_pts_a=0;

    private Session session;
    /**
     * Latest H.264 codec-config buffer of the main encoder, and below it of the secondary one.
     * Workers are handed it before they start, and stopRec clears both so a new run waits for
     * fresh config.
     */
    private ByteBuffer bbspspps = null;
    private ByteBuffer bbspspps_sec = null;


    private StreamThread rtmp_thread = null;
    private StreamThread rtmp_thread_sec = null;
    private StreamThread rtsp_thread = null;
    private RecThread rec_thread = null;
    private RecThread rec_thread_sec = null;
    private TranscodeVideo trans_thread = null;

	/**
	 * Timeshift pre-roll queues, filled by put_timeshift_video/audio while no recorder runs and
	 * handed to the recorder when it starts on a keyframe. They are copy-on-write lists, so other
	 * threads can iterate them while frames are added.
	 */
	private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v_sec = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a = new CopyOnWriteArrayList<>();
    private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a_sec = new CopyOnWriteArrayList<>();
    /**
     * Pts of the keyframe that anchors the timeshift video queue, -1 until set.
     * put_timeshift_audio uses it to stop trimming audio at the start of the video window.
     */
    long timeshiftFrames_v_pts = -1L;
    long timeshiftFrames_v_pts_sec = -1L;


    public static final int PERMISSION_CODE = 1;

    // only on-screen capture:
    private static MediaProjectionManager mProjectionManager = null;
    /**
     * Result code and data from the screen-capture permission activity, stored by
     * SetPermissionRequestResults and passed to the session builder for virtual-display capture.
     * The code is -1 until a result arrives.
     */
    private static int mPermissionRequestResult = -1;
    private static Intent mPermissionRequestData = null;

    /**
     * Recorder statistics for the current file (duration in ms, size in bytes, name) and totals
     * across split files. RecThread.update_stat writes them and getPropLong/getPropString read
     * them; the _sec set belongs to the secondary recorder.
     */
    public long stat_duration = 0;
    public long stat_duration_total = 0;
    public long stat_file_size = 0;
    public long stat_file_size_total = 0;
    public String stat_file_name = "";
    public String stat_file_name_stopped = "";
    public long stat_duration_sec = 0;
    public long stat_duration_total_sec = 0;
    public long stat_file_size_sec = 0;
    public long stat_file_size_total_sec = 0;
    public String stat_file_name_sec = "";
    public String stat_file_name_stopped_sec = "";

    /**
     * Last bitrate and framerate reported by AdaptiveBitrateControl. After an adjustment the
     * bitrate field holds the measured bandwidth in kbps, not the bitrate that was set.
     */
    private long stat_abr_actual_bitrate = 0;
    private long stat_abr_actual_framerate = 0;
    private long stat_abr_actual_bitrate_sec = 0;
    private long stat_abr_actual_framerate_sec = 0;
    /**
     * One-shot requests to close the current file at the next keyframe and open a new one.
     * RecThread clears the flag when it acts on it.
     */
    public boolean m_record_new_segment = false;
    public boolean m_record_new_segment_sec = false;
    /**
     * Milliseconds since startRec, as last passed to OnUpdateDuration; getDuration returns it.
     */
    long m_last_duration = 0L;


    /**
     * When true, Open adds a GLSurfaceView preview once the layout has been measured. The
     * three-argument constructor lets callers turn it off.
     */
    public boolean mIS_WINDOW = true;

    CaptureState statePlayer;
    boolean is_statePlayer_changed = false;
	// --------------------------------------------------------------------------------
	// public methods Start, Stop, StartStreaming, StopStreaming - full main Start and stop rec+streaming with video controlling
	AudioEncoderCore audioCapture=null;
    /**
     * Renderer for virtual-display, offscreen-surface and external sources, created by Open;
     * camera capture uses mRenderer instead.
     */
    OffscreenSurfaceRenderer mOffscreenRenderer = null;



    /**
     * Stores the package name in path form, so a.b.C becomes a/b/c. An empty name leaves the
     * previous value.
     */
    void fillPackageName() {
        String name = mContext.getPackageName();
        if (name.isEmpty())
            return;

        mPackageName = mContext.getPackageName().replace('.', '/').toLowerCase();
    }

    /**
     * Reads the whole 'license' asset into mLicenseBytes. When the asset is missing, the
     * IOException is ignored and the previous bytes stay.
     */
    void fillLicense() {
        try {
            InputStream is = mContext.getAssets().open("license");
            if (is != null) {
                Log.d("License file found");
                // Sizes the array from available() and reads once, relying on the asset stream to
                // report and return its full length in a single read.
                mLicenseBytes = new byte[is.available()];
                is.read(mLicenseBytes);
            } else {
                mLicenseBytes = null;
            }
        } catch (java.io.IOException ex) {
        }
    }
    /**
     * Loads the cached license for cachedLicenseName from a private preference file named after
     * the package. For example, a/b/c with name L gives file a.b.c.L and key cached_L.
     */
    void fillCachedLicense(String cachedLicenseName) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(mPackageName.replace('/', '.') + "." + cachedLicenseName, Context.MODE_PRIVATE);
        mCachedLicense = sharedPref.getString("cached_" + cachedLicenseName, "");
        mCachedLicenseName = cachedLicenseName;
        Log.d("Cached license: " + (mCachedLicense.isEmpty() ? "none" : "found"));
    }

    public static String getLibVersion() {
        return MEDIA_CAPTURE_LIB_VERSION;
    }

    public static final int FILTER_NONE = 0;
    public static final int FILTER_BLACK_WHITE = 1;
    public static final int FILTER_BLUR = 2;
    public static final int FILTER_SHARPEN = 3;
    public static final int FILTER_EDGE_DETECT = 4;
    public static final int FILTER_EMBOSS = 5;

    /**
     * Run length in seconds after which, before API 21, OnUpdateDuration forces a stop and
     * restart. startRec recomputes it from the bitrate through calc_max_duration_for_restart.
     */
    public static long MAX_DURATION_RESTART_SEC = 60 * 60;
    /**
     * True from startRec until stopRec; it is static, so all instances share it.
     */
    public static boolean sRECORDING_ON = true;

    //////////////////////////////////////////////
    // ****** RTMP Streams
    //////////////////////////////////////////////
    static public int sSTREAM_STATUS = -1;
    /**
     * Static last-status codes shared across instances: -1 means not connected yet, 0 running, and
     * other negatives an error from the sender. A status of -999 keeps a stream thread idle
     * without reconnecting or stopping. This field is the main RTMP stream; the others are the
     * secondary RTMP stream and the RTSP server.
     */
    public static int sSTREAM_STATUS_SEC = -1;
    public static int sSTREAM_STATUS_RTSP = -1;

    /**
     * Static recorder statuses for the main and secondary file. RecThread treats -5 and -999 as a
     * hold before it opens a file.
     */
    public static int sREC_STATUS =-1;
    public static int sREC_STATUS_SEC = -1;
    /**
     * When false, stream threads do not connect: they report -1, drop queued frames and poll every
     * 100 ms.
     */
    public static boolean sNETWORK_ON = true;


    /**
     * Lifecycle state of the capture. Each state has a fixed number so that forValue can map it
     * back.
     */
    public enum CaptureState {

        Opening(0),
        Opened(1),
        Started(2),
        Paused(3),
        Stopped(4),
        Closing(5),
        Closed(6);

        private final int value;
        private static final Map<Integer, CaptureState> typesByValue = new HashMap<Integer, CaptureState>();

        CaptureState(int value) {
            this.value = value;
        }

        /**
         * Returns null for a number that matches no state.
         */
        public static CaptureState forValue(int value) {
            return typesByValue.get(value);
        }


        public static int forType(CaptureState type) {
            return type.value;
        }

        static {
            for (CaptureState type : CaptureState.values()) {
                typesByValue.put(type.value, type);
            }
        }
    }
    /**
     * Notify codes delivered to MediaCaptureCallback.OnCaptureStatus as plain ints, through
     * notifyCaptureStatus and the handler.
     */
    public enum CaptureNotifyCodes {

        CAP_OPENED(700),
        CAP_STARTED(701),
        CAP_STOPPED(702),
        CAP_CLOSED(703),
        CAP_ERROR(704),
        CAP_TIME(705),
        CAP_SURFACE_CREATED(706),
        CAP_SURFACE_DESTROYED(707),
        CAP_PREVIEW_START_FAILED(708),
        CAP_FILESTREAM_START_FAILED(709),
        CAP_RECORD_STARTED(710),
        CAP_RECORD_STOPPED(711),
        CAP_RECORD_STARTED_SEC(712),
        CAP_RECORD_STOPPED_SEC(713),
        CAP_SURFACE_CHANGED(714),
        CAP_RECORD_FRAG_STARTED(715),
        CAP_RECORD_FRAG_STOPPED(716),
        CAP_RECORD_FRAG_STARTED_SEC(717),
        CAP_RECORD_FRAG_STOPPED_SEC(718);


        private final int value;
        private static final Map<Integer, CaptureNotifyCodes> typesByValue = new HashMap<Integer, CaptureNotifyCodes>();

        CaptureNotifyCodes(int value) {
            this.value = value;
        }

        /**
         * Returns null for an unknown code, so a caller passing a computed value must handle null.
         */
        public static CaptureNotifyCodes forValue(int value) {
            return typesByValue.get(value);
        }

        public static int forType(CaptureNotifyCodes type) {
            return type.value;
        }

        static {
            for (CaptureNotifyCodes type : CaptureNotifyCodes.values()) {
                typesByValue.put(type.value, type);
            }
        }
    }

    /**
     * Bit flags combined with OR in the record-flags setting. RecThread tests SPLIT_BY_TIME and
     * SPLIT_BY_SIZE with a bitwise AND.
     */
    public static enum PlayerRecordFlags {
        PP_RECORD_NO_START (0x00),
        PP_RECORD_AUTO_START (0x01),
        PP_RECORD_SPLIT_BY_TIME (0x02),
        PP_RECORD_SPLIT_BY_SIZE (0x04),
        PP_RECORD_DISABLE_VIDEO (0x08),
        PP_RECORD_DISABLE_AUDIO (0x10);

        private final int value;

        private PlayerRecordFlags(int value) {
            this.value = value;
        }

        public static int forType(PlayerRecordFlags type) {
            return type.value;
        }
    }
    /**
     * Property ids for getPropLong and getPropString; ids from 101 up select adaptive-bitrate
     * statistics.
     */
    public enum PlayerRecordStat {

        PP_RECORD_STAT_LASTERROR(0),
        PP_RECORD_STAT_DURATION(1),
        PP_RECORD_STAT_SIZE(2),
        PP_RECORD_STAT_DURATION_TOTAL(3),
        PP_RECORD_STAT_SIZE_TOTAL(4),
        PP_RECORD_STAT_FILE_NAME(5),
        PP_RECORD_STAT_FILE_NAME_STOPPED(6),
        PP_RECORD_STAT_DURATION_SEC(7),
        PP_RECORD_STAT_SIZE_SEC(8),
        PP_RECORD_STAT_DURATION_TOTAL_SEC(9),
        PP_RECORD_STAT_SIZE_TOTAL_SEC(10),
        PP_RECORD_STAT_FILE_NAME_SEC(11),
        PP_RECORD_STAT_FILE_NAME_STOPPED_SEC(12),

        PP_RECORD_STAT_ACTUAL_BITRATE(101),
        PP_RECORD_STAT_ACTUAL_FRAMERATE(102),

        PP_RECORD_STAT_ACTUAL_BITRATE_SEC(103),
        PP_RECORD_STAT_ACTUAL_FRAMERATE_SEC(104);


        private final int value;

        PlayerRecordStat(int value) {
            this.value = value;
        }

        public static int forType(PlayerRecordStat type) {
            return type.value;
        }

    }

    /**
     * Maps a PlayerRecordStat id to the matching statistic field. File-name ids and unknown ids
     * give -1.
     */
    public long getPropLong(int prop)
    {

        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION))
            return stat_duration;
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION_TOTAL))
            return stat_duration_total;
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE))
            return stat_file_size;
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE_TOTAL))
            return stat_file_size_total;

        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION_SEC))
            return stat_duration_sec;
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION_TOTAL_SEC))
            return stat_duration_total_sec;
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE_SEC))
            return stat_file_size_sec;
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE_TOTAL_SEC))
            return stat_file_size_total_sec;


        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_ACTUAL_BITRATE))
            return stat_abr_actual_bitrate;
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_ACTUAL_FRAMERATE))
            return stat_abr_actual_framerate;
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_ACTUAL_BITRATE_SEC))
            return stat_abr_actual_bitrate_sec;
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_ACTUAL_FRAMERATE_SEC))
            return stat_abr_actual_framerate_sec;

        return -1L;
    }
    /**
     * Returns the current or last completed file name of the main or secondary recorder; any other
     * id gives an empty string.
     */
    public String getPropString(int prop)
    {
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME))
            return stat_file_name;
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED))
            return stat_file_name_stopped;

        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_SEC))
            return stat_file_name_sec;
        if (prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED_SEC))
            return stat_file_name_stopped_sec;

        return "";
    }

    String sRTSPAddr = "";
    public String getRTSPAddr()
    {
        if (sRTSPAddr.length()<1)
            sRTSPAddr="rtsp://"+Utils.getIPAddress(true)+":"+mConfig.getPort()+"/ch0"+(mConfig.isUseSec()?" or /ch1":"");

        return  sRTSPAddr;
    }

    /**
     * Message kinds carried in Message.arg1 and dispatched by MediaCaptureHandler.
     */
    public static final int MSG_APP_REC_STATE = 1234;
    public static final int MSG_APP_ZOOM_STATE = 1235;
    public static final int MSG_APP_DURATION_CHANGE = 1236;
    public static final int MSG_APP_SERVICE_STATE = 1237;
    public static final int MSG_APP_SERVICE_DOCUMENT_STATE = 1238;
    public static final int MSG_APP_SERVICE_WAIT_FINISH = 1239;
    public static final int MSG_APP_SERVICE_STORAGE = 1240;
    public static final int MSG_APP_STORAGE_PREPARE = 1241;
    public static final int MSG_SET_SURFACE_TEXTURE = 1242;
    public static final int MSG_APP_REC_STATE_START = 1243;
    public static final int MSG_SET_SURFACE_TEXTURE_CHANGED = 1244;
    public static final int MSG_CAPTURE_NOTIFY_CODE = 1245;

    protected static String getPath() {
        return mPackageName;
    }

    /**
     * Returns the license asset decoded with the platform charset, or null when fillLicense found
     * none.
     */
    protected static  String getLicense() {
        if (mLicenseBytes != null)
            return new String(mLicenseBytes);

        return null;
    }

    private static  String getCachedLicense() {
        Log.d("Trying cached key");
        return mCachedLicense;
    }
    /**
     * Fetches a license over HTTPS by appending data to the server address, with a 3-second
     * connect timeout. It caches the first response line under the preferences key that
     * fillCachedLicense reads; on failure it logs and returns data unchanged.
     */
    private static String getRemoteLicense(String data) {
        Log.d("Trying to get remote license");

        String ret = data;
        BufferedReader reader = null;
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(VXG_LICENSE_SERVER_URI + data);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3000);
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            SharedPreferences sharedPref = mContext.getSharedPreferences(mPackageName.replace('/', '.') + "." + mCachedLicenseName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            try {
                ret = reader.readLine();
                editor.putString("cached_" + mCachedLicenseName, ret);
                editor.apply();
            } finally {
                reader.close();
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            // No reader means getInputStream never succeeded. Otherwise the server answered with
            // an error, and its error body is logged line by line.
            if (reader == null)
                Log.e("License server request timeout.");
            else {
                String line;
                reader = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                try {
                    while ((line = reader.readLine()) != null) {
                        Log.e("HTTP Request error: " + line);
                    }
                } catch (IOException ex) {
                }
            }
        }

        // Either the first response line or, when the request failed, the input string.
        return ret;
    }


    /**
     * Fills the configured list of supported capture resolutions from the camcorder profiles of
     * one camera. It is skipped when the camera is disabled, the source is the screen or video
     * capture is off.
     */
    private void init_cam_defaults() {


        if (DISABLE_CAMERA) return;


        if(mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()) {
            //screen is used, no need to process video
            return;
        }
        if(!mConfig.isCaptureVideo()) {
            //camera capture is not used
            return;
        }

        String ss = "";
        int camera_id = 0;

        CameraService service = CameraServiceFactory
                .build(mContext, mConfig.getCameraApiVersion(), OnRequestExternalCamera());

        // Uses camera 0 unless the device has exactly one camera and it faces front, in which case
        // that camera's index is used.
        final int numberOfCameras = service.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            CameraService.Facing type = service.getCameraTypeByNumber(i);
            if (numberOfCameras == 1 && type == CameraService.Facing.FRONT) {
                camera_id = i;
                break;
            }
        }

        ArrayList<MediaCaptureConfig.CaptureVideoResolution> list = new ArrayList<>();

        // A 2160p time-lapse profile serves as the test for 4K support. Each larger profile found
        // adds its size, and 480p adds two sizes.
        if (CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_TIME_LAPSE_2160P))
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_3840x2160);
        if (CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_1080P))
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_1920x1080);
        if (CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_720P))
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_1280x720);
        if (CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_480P)) {
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_720x480);
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_640x480);
        }
        // These two sizes are always offered, even when no profile matched.
        list.add(MediaCaptureConfig.CaptureVideoResolution.VR_320x240);
        list.add(MediaCaptureConfig.CaptureVideoResolution.VR_176x144);


        // Stores the list in mConfig. Open calls this again after copying a new config, so the
        // list follows the chosen camera API.
        mConfig.setVideoSupportedRes(list);

        ss = "";
        for (MediaCaptureConfig.CaptureVideoResolution prsize : list) {
            ss += " " + String.valueOf(mConfig.getVideoWidth(prsize)) + "x" + String.valueOf(mConfig.getVideoHeight(prsize)) + ";";
        }
        Log.v("=init_cam_defaults VideoSupportedRes2=" + ss);

    }


    /**
     * Runnable that stops the session, then asks the handler through MSG_APP_REC_STATE to run
     * stopRec on the handler's thread with the current preview mode.
     */
    public class StopRecThread implements Runnable {

        @Override
        public void run() {
            Log.d("=>StopRecThread run()");
            if (!Thread.interrupted()) {
                if (session != null) {
                    session.stop();
                    Log.v("=StopRecThread is_cam_preview=" + misCamPreview);

                    session.getVideoTrack();
                }

            }
            // Clears the running flag and its own thread references before posting, so a later
            // stop can create a new thread.
            misRec = false;
            t_rec_stop_thread = null;
            t_rec_stop = null;

            Message msg = handler_msg.obtainMessage();
            msg.arg1 = MSG_APP_REC_STATE;
            handler_msg.sendMessage(msg);

            Log.d("<=StopRecThread run()");

        }
    }

    /**
     * Pushes the current config into the SessionBuilder singleton. The bitrate is configured in
     * kbps and VideoQuality receives bits per second, so 2000 becomes 2,000,000.
     */
    private void load_defaults() {
        int audio_encoder = Build.VERSION.SDK_INT < 14 ? 3 : 5;
        int video_encoder = SessionBuilder.VIDEO_H264;
        VideoQuality videoQuality = new VideoQuality(mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoFramerate(), mConfig.getVideoBitrate() * 1000, mConfig.getVideoOrientation());
        Log.v("=load_defaults videoQuality.orient=" + videoQuality.orientation);

        SessionBuilder.getInstance()
                .setContext(mContext)
                .setConfig(mConfig)
                .setInternalDataCallback(this)
                .setAudioEncoder(audio_encoder)
                .setVideoEncoder(video_encoder)
                .setVideoQuality(videoQuality);

        // Only virtual-display capture needs the projection manager and the permission result
        // obtained through RequestPermission and SetPermissionRequestResults.
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
            SessionBuilder.getInstance().setProjectionManager(mProjectionManager);
            SessionBuilder.getInstance().setPermissionRequestResult(mPermissionRequestResult, mPermissionRequestData);
        }
    }

    /**
     * Layout constructor: sets up logging, license data and a default config, probes cameras
     * unless disabled, and starts in state Closed. The handler is created with the current
     * thread's looper, so this must run on a thread that has one.
     */
    public MediaCapture(Context context, AttributeSet attr) // default is_window=true
    {
        super(context, attr);
        MLog.app = context;
        Log = new MLog(TAG, LOG_LEVEL);

        Log.v("=>MediaCapture(context=" + context + ", attr=" + attr);
        mContext = context;

        fillPackageName();
        fillLicense();

        mConfig = new MediaCaptureConfig();

        // Only this constructor checks the camera feature. The flag is static, so it also affects
        // instances built later with the other constructor.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // no camera on this device
            DISABLE_CAMERA = true;
        }
        if (!DISABLE_CAMERA) init_cam_defaults();

        // Needs mPackageName, so it comes after fillPackageName.
        fillCachedLicense(mConfig.getLicenseFileName());

        mIS_WINDOW = true;
        // depends on how the player is initialized. at the start the player is initialized, so playback is not started
        statePlayer = CaptureState.Closed;
        handler_msg = new MediaCaptureHandler();
        if (mIS_WINDOW) {
        }
    }

    /**
     * Programmatic constructor. Passing is_window false stops Open from adding a preview view;
     * attr is only logged here.
     */
    public MediaCapture(Context context, AttributeSet attr, boolean is_window) {
        super(context);
        MLog.app = context;
        Log = new MLog(TAG, LOG_LEVEL);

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
        return mSurfaceView;
    }

    /**
     * Returns the input surface of whichever renderer exists, the camera renderer first. It is
     * null before Open creates one, and the camera renderer appears only after the first layout.
     */
    public Surface getSurface() {
        if (mRenderer != null) {
            return mRenderer.getSurface();
        } else if (mOffscreenRenderer != null) {
            return mOffscreenRenderer.getSurface();
        }
        return null;
    }

    /**
     * Stores the size and applies it on the GL thread through queueEvent, where the renderer runs.
     * Returns -1 until Open's layout pass has created the view and renderer.
     */
    public int setCameraPreviewSize(int width, int height) {
        if (mRenderer == null || mSurfaceView == null) {
            return -1;
        }

        widthSurface = width;
        heightSurface = height;
        mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
            }
        });
        return 0;
    }

    /**
     * Calls the renderer directly instead of queueing, unlike setCameraPreviewSize; returns -1
     * without a camera renderer.
     */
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
        // Starts the system screen-capture consent activity for virtual-display capture on API
        // 21+, and context must be an Activity. The result arrives in its onActivityResult under
        // PERMISSION_CODE and should be passed on through SetPermissionRequestResults. It asks
        // only while no projection manager is held.
        if ((capture_source == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            if (mProjectionManager == null) {
                mProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                if (mProjectionManager == null) {
                    throw new SecurityException("Unable to request permission for MEDIA_PROJECTION_SERVICE");
                }
                ((Activity)context).startActivityForResult(
                        mProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
            }
        }
    }

    /**
     * A refused request drops the projection manager, so the next RequestPermission asks again.
     * The code and data are stored either way.
     */
    public synchronized static void SetPermissionRequestResults(int result_code, Intent data) {
        if ((result_code != Activity.RESULT_OK) && (mProjectionManager != null)) {
            mProjectionManager = null;
        }
        mPermissionRequestResult = result_code;
        mPermissionRequestData = data;
    }

    /**
     * Returns an image from the session's video track, or null without a session, without
     * virtual-display capture, or when the track throws.
     */
    public synchronized Image TakeScreenshotImage() {
        if (session == null) return null;
        if ((mProjectionManager == null) || (mConfig.getCaptureSource() != MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())) return null;
        try {
            return session.getVideoTrack().TakeScreenshotImage();
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Converts the first image plane, read as 4-byte pixels, into a Bitmap of the configured video
     * size. Returns null below API 19 or without an image.
     */
    public synchronized Bitmap TakeScreenshotBitmap() {
        Bitmap bitmap;

        Image image = TakeScreenshotImage();
        if ((android.os.Build.VERSION.SDK_INT >= 19) && (image != null)) {
            Image.Plane[] planes = image.getPlanes();
            ByteBuffer buffer = planes[0].getBuffer();

            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Extra bytes per row beyond the visible pixels. For example, rowStride 2944,
            // pixelStride 4 and width 720 give 64 bytes, so the bitmap is made 736 pixels wide to
            // match the buffer and then cropped to 720.
            int rowPadding = rowStride - pixelStride * mConfig.getVideoWidth();

            // create bitmap
            bitmap = Bitmap.createBitmap(mConfig.getVideoWidth() + rowPadding / pixelStride, mConfig.getVideoHeight(), Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(buffer);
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
        // Same as the three-argument Open, without an external camera delegate.
        return Open(config, callback, null);
    }

    /**
     * Prepares a capture run: copies the config, creates the worker, session and renderers, starts
     * mCaptureThread and blocks until it signals. Returns -1 when already open or when the session
     * cannot be built, 0 otherwise. Recording and streaming begin only with Start or the Start*
     * calls.
     */
    public synchronized int Open(MediaCaptureConfig config, MediaCaptureCallback callback, ExternalCameraDelegate externalCameraDelegate) {
        Log.i("=>Open " + this);

        // mCaptureThread is the open marker, so Close must clear it before another Open can
        // proceed.
        if (mCaptureThread != null) {
            Log.e("<=Open err(-1) " + this);
            return -1; // need close player before!
        }

        mExternalCameraDelegate = externalCameraDelegate;

        // Copies the caller's config, so later changes to that object do not reach this instance.
        // With null, the previous config is kept.
        if (config != null) mConfig = new MediaCaptureConfig(config);
        // Probes camera resolutions again for the new config's camera API.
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

        // Must run before SessionBuilder.build below, which uses the builder state set here.
        load_defaults(); // set config in api for compatibility

        // The preview view is built only after the first layout, when the measured size is known.
        // Removing the listener first makes this run once.
        if (mIS_WINDOW) {
            ViewTreeObserver vto = getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    int srcW = getMeasuredWidth();
                    int srcH = getMeasuredHeight();
                    boolean is_land = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
                    Log.i("=Open OnGlobalLayoutListener srcW=" + srcW + " srcH=" + srcH + " orient land="+is_land + " mConfig.getVideoOrientation()="+mConfig.getVideoOrientation());
                    // Without a measured size, two zeros fall back to the video size and one zero
                    // copies the other side. With a full size, width and height are swapped when
                    // the screen orientation differs from the video orientation, so srcW/srcH
                    // follow the video orientation.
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

                    // Aspect ratios for fitting: video 1280x720 gives 1.78, and a 1000x1000 area
                    // gives 1.0.
                    double baseRatio = (double) baseW / baseH;
                    double actualRatio = (double) srcW / srcH;

                    mSurfaceView = new GLSurfaceView(mContext);
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    // A positive scale type fits the video aspect: a wider area keeps the full
                    // height, otherwise the full width. For example, a 1000x1000 area with ratio
                    // 1.78 gives 1000x562, centred.
                    if (mConfig.getPreviewScaleType() > 0) {
                        int newW = 0;
                        int newH = 0;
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
                        params.setMargins(srcW - newW / 2, 0, srcW - newW / 2, 0);

                        Log.i("=Open surface aspect newW=" + newW + " newH=" + newH);
                    }

                    // Offscreen and external sources render through mOffscreenRenderer, so only
                    // the other sources get a GL preview renderer.
                    if ((mConfig.getCaptureSource() != MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) &&
                            (mConfig.getCaptureSource() != MediaCaptureConfig.CaptureSources.PP_MODE_EXTERNAL.val())) {
                        // Create an OpenGL ES 2.0 context.
                        mSurfaceView.setEGLContextClientVersion(2);

                        // Set the Renderer for drawing on the GLSurfaceView
                        mRenderer =  new CameraSurfaceRenderer(mContext, mConfig, MediaCapture.this, mCallback);
                        mSurfaceView.setRenderer(mRenderer);

                        // Render the view only when there is a frame available. It avoids burning the GPU when there is no viewer change.
                        mSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                        addView(mSurfaceView, params);

                        Log.d("=Open mSurfaceView=" + mSurfaceView);
                    }

                }
            });
        }

        // If build() throws, Open fails with -1 before the sources below use the session.
        SessionBuilder session_builder = SessionBuilder.getInstance();
        try {
            session = session_builder.build();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        Log.i("=Open: capture source: " + mConfig.getCaptureSource());
        // Virtual-display capture renders from the session's projection. Offscreen and external
        // sources render from a surface that the app draws into, reached through getSurface.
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

        // With audio only, a separate audio encoder is created here, and Start starts it.
        if (mConfig.isCaptureAudio() && !mConfig.isCaptureVideo()) {
            Log.w("=Open audio only mode!");
            audioCapture = new AudioEncoderCore(mContext, mConfig, MediaCapture.this, mCallback);
        }

        // Started last, after every object it may touch exists.
        mCaptureThread = new Thread(captureWorker, "MediaCaptureThread");
        mCaptureThread.start();

        // Open returns only after waitStartOpenThread is signalled; without a signal it blocks
        // indefinitely.
        waitStartOpenThread.wait("Wait start open thread... ");

        Log.i("<=Open " + this);
        return 0;
    }

    /**
     * Stops everything, winds down the worker thread, removes the preview view, closes the
     * offscreen renderer, flushes the session and sets state Closed. When Open has not run, only
     * stopRec and the audio release take effect.
     */
    public synchronized void Close() {
        Log.i("=>Close");
        // Passes preview mode 0, so the camera preview is stopped as well and not restarted.
        stopRec(0, 1);

        if (audioCapture != null) {
            audioCapture.stop();
            audioCapture.release();
            audioCapture = null;
        }

        // close worker thread:
        if (mCaptureThread != null && captureWorker != null) {
            // The worker has already ended on its own, so only the references are dropped.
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
                // Polls every 100 ms with no time limit until the worker reports no instance or
                // clears finish.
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


            if (mSurfaceView != null) {
                removeView(mSurfaceView);
                mSurfaceView = null;
                mRenderer = null;
            }
            if (mOffscreenRenderer != null) {
                mOffscreenRenderer.Close();
                mOffscreenRenderer = null;
            }

            if (session != null) {
                session.flush();
            }
            // Screen-capture permission has to be requested again after Close.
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

    // DEPRECATED: use getStreamStatus() instead
    @Deprecated
    public int getRTMPStatus() {
        return getStreamStatus(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val());
    }

    /**
     * Any stream type other than RTMP publish is reported as the RTSP server status.
     */
    public int getStreamStatus() {
        int streamer_type = (mConfig != null && mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()) ?
                MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() : MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();
        return getStreamStatus(streamer_type);
    }

    /**
     * Reads the static status fields, so the value can outlive this instance's streams.
     */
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
        return getLastAudioPTS(streamer_type, false);
    }

    public int getStatReconnectCount() {
        int streamer_type = (mConfig != null && mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()) ?
                MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() : MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();
        return getStatReconnectCount(streamer_type, false);
    }

    /**
     * Returns the worker for a type and channel only while at least one stream worker is running.
     * RTSP has a single worker serving both channels, so is_sec is ignored for it.
     */
    private StreamThread _getStreamer(int streamer_type, boolean is_sec) {
        if (!is_streaming_started()) return null;
        if (streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()) {
            return is_sec ? rtmp_thread_sec : rtmp_thread;
        } else {
            return rtsp_thread;
        }
    }

    /**
     * Frames queued but not yet sent; 0 when no stream worker is running.
     */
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
	// --------------------------------------------------------------------------------
	// Statistics and information
	public long getLastVideoPTS(int streamer_type, boolean is_sec)
	{
		StreamThread s = _getStreamer(streamer_type, is_sec);
		return s==null ? 0L : s.last_pts_video;
	}
	public long getLastAudioPTS(int streamer_type, boolean is_sec)
	{
		StreamThread s = _getStreamer(streamer_type, is_sec);
		return s==null ? 0L : s.last_pts_audio;
	}
	public int getStatReconnectCount(int streamer_type, boolean is_sec)
	{
		StreamThread s = _getStreamer(streamer_type, is_sec);
		return s==null ? 0 : s.nstat_reconnect_count;
	}

	/**
	 * Timeshift keeps the pipeline alive: Start proceeds, and the Stop* methods do not stop it
	 * while either channel has timeshift set.
	 */
	public boolean isUseTimeshift()	{
		if(mConfig==null)
			return false;
		return mConfig.getRecordTimeshift()!=0 || mConfig.getRecordTimeshiftSec()!=0;
	}
	/**
	 * Starts every output enabled in the config, turning each streaming channel on only when its
	 * URL is non-empty. startRec creates the workers, and they begin on the next keyframe.
	 */
	public synchronized void Start()
	{
		Log.i("=>Start");
		// Before API 21, the secondary channel and rotated video are turned off.
		if(Build.VERSION.SDK_INT < 21 ) {
			mConfig.setUseSec(false);
			mConfig.setVideoOrientation(0);
		}

		// With no output and no timeshift there would be nothing to run, so the state is left
		// unchanged.
		if(! (mConfig.isRecording() || mConfig.isStreaming() || mConfig.isTranscoding() || isUseTimeshift())) {
			Log.e("<=Start config all stopped");
			return;
		}
		if(audioCapture!=null){
			if(0!=audioCapture.start()) { Log.e("Unable to start audio capture"); }
		}
		// activate the rtmp and rtsp channels that have an url set
		if(mConfig.isStreaming()) {
			// Each streamer type on each channel is turned on only when its URL is set, and on the
			// secondary channel only when secondary is enabled. For example, an RTMP URL and no
			// RTSP URL turns on main RTMP alone.
			mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false, mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0);
			mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false, mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0);
			mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true, mConfig.isUseSec() && mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0);
			mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true, mConfig.isUseSec() && mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0);
			mConfig.setUseMainStreaming(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false)||mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false));
			mConfig.setUseSecStreaming (mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true)||mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true));
		}

		// startRec can return false, e.g. before the surface is ready. The state is still set to
		// Started, which makes cameraSurfaceReady or OnRenderStateChanged start it later.
		startRec(); //start RecThread and RTMP channels internal
			statePlayer = CaptureState.Started;
			is_statePlayer_changed=true;

	Log.i("<=Start isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	/**
	 * Stops all outputs: camera capture returns to preview, other sources do not. All streaming
	 * switches are turned off, so a later Start reads the URLs again.
	 */
	public synchronized void Stop()
	{
		Log.i("=>Stop");
		if(mConfig.getCaptureSource()==MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val())
			stopRec(1, 0);
		else
			stopRec(0, 0);
		statePlayer=CaptureState.Stopped ;
		is_statePlayer_changed=true;
		if(audioCapture!=null) audioCapture.release();
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false, false);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false, false);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true, false);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true, false);
		mConfig.setUseMainStreaming(false);
		mConfig.setUseSecStreaming (false);
		Log.i("<=Stop");
	}
	// start and stop one streamer type of the main channel
	public synchronized void StartStreaming(int streamer_type)
	{
		// Starts one streamer type on the main channel and rejects other types. From idle it
		// restarts the pipeline for streaming only; otherwise it creates the missing worker, which
		// OnMediaCodecFrame starts on the next keyframe.
		if ((streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() && streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()))
		{
			Log.e("<=StartStreaming streamer_type="+streamer_type+" ERROR unsupported type");
			return;
		}
		Log.i("=>StartStreaming streamer_type="+streamer_type);
		// When no streaming was active and the secondary channel is controlled separately, its
		// flag is cleared so only the main channel starts.
		if(!mConfig.isStreaming() && mConfig.isUseSecControl()) mConfig.setUseSecStreaming (false);
		mConfig.setStreaming(true);
		mConfig.setUseMainStreaming(true);
		mConfig._setStreamingOn(streamer_type,false,true);
		// Recording and transcoding flags are cleared before the restart, so startRec brings up
		// streaming alone.
		if(!isRec()) { // if start after stopping - restart recording
			mConfig.setRecording(false);
			mConfig.setTranscoding(false);
			startRec();
		}else {
			if (rtmp_thread == null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
				rtmp_thread = new StreamThread(streamer_type,false);
			if (rtsp_thread == null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
				rtsp_thread = new StreamThread(streamer_type,false);
		}
		statePlayer=CaptureState.Started ;
		is_statePlayer_changed=true;
		Log.i("<=StartStreaming streamer_type="+streamer_type+" isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	/**
	 * Stops one streamer type on the main channel. An RTMP worker stops at once, but the shared
	 * RTSP worker stops only when no streaming is left on either channel. When nothing else needs
	 * the pipeline, it returns to preview and state Stopped.
	 */
	public synchronized void StopStreaming(int streamer_type)
	{
		if ((streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() && streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()))
		{
			Log.e("<=StopStreaming streamer_type="+streamer_type+" ERROR unsupported type");
			return;
		}
		Log.i("=>StopStreaming streamer_type="+streamer_type);
		mConfig._setStreamingOn(streamer_type, false, false);
		// Waits up to 10 s for the worker thread to end.
		if(rtmp_thread !=null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
			rtmp_thread.stop(10000);
		if(!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false))
		{
			mConfig.setUseMainStreaming(false);
			if (!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))
			{
				mConfig.setStreaming(false);
				if (rtsp_thread != null)
					rtsp_thread.stop(10000);
			}
		}
		if(!(mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding() || isUseTimeshift())) { // if all streams and file stopped, then stop recording
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopStreaming streamer_type="+streamer_type+" isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}

	// start and stop all streamers of the main channel
	public synchronized void StartStreaming()
	{
		// Starts both streamer types on the main channel, each only when its URL is set.
		Log.i("=>StartStreaming");
		if(!mConfig.isStreaming() && mConfig.isUseSecControl()) mConfig.setUseSecStreaming (false);
		mConfig.setStreaming(true);
		mConfig.setUseMainStreaming(true);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),false,mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),false,mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0);
		if(!isRec()) { // if start after stopping - restart recording
			mConfig.setRecording(false);
			mConfig.setTranscoding(false);
			startRec();
		}else {
			if (rtmp_thread == null && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),false))
				rtmp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),false);
			if (rtsp_thread == null && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),false))
				rtsp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),false);
		}
		statePlayer=CaptureState.Started ;
		is_statePlayer_changed=true;
		Log.i("<=StartStreaming isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	public synchronized void StopStreaming()
	{
		Log.i("=>StopStreaming");
		// Streaming stays on in the config while the secondary channel is controlled separately
		// and still streaming.
		if(!mConfig.isUseSecControl() || !mConfig.isUseSecStreaming()) mConfig.setStreaming(false);
		mConfig.setUseMainStreaming(false);
		if(rtmp_thread !=null) rtmp_thread.stop(10000);
		// Without separate secondary control, the secondary recorder is stopped here too.
		if(!mConfig.isUseSecControl() && rec_thread_sec !=null) rec_thread_sec.stop(10000);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),false,false);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),false,false);
		if(!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false))
		{
			mConfig.setUseMainStreaming(false);
			if (!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))
			{
				mConfig.setStreaming(false);
				if (rtsp_thread != null)
					rtsp_thread.stop(10000);
			}
		}
		if(!(mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding() || isUseTimeshift())) { // if all streams and file stopped, then stop recording
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopStreaming isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}

	/**
	 * Secondary counterpart of StartStreaming(type). An RTSP request reuses the single RTSP
	 * worker, created with is_sec false.
	 */
	public synchronized void StartStreamingSec(int streamer_type)
	{
		if ((streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() && streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()))
		{
			Log.e("<=StartStreamingSec streamer_type="+streamer_type+" ERROR unsupported type");
			return;
		}
		Log.i("=>StartStreamingSec streamer_type="+streamer_type);
		// If streaming was off, the main channel flag is cleared so only the secondary channel
		// starts.
		if(!mConfig.isStreaming()) mConfig.setUseMainStreaming(false);
		mConfig.setStreaming(true);
		mConfig.setUseSecStreaming(true);
		mConfig._setStreamingOn(streamer_type,true,true);
		if(!isRec()) { // if start after stopping - restart recording
			mConfig.setRecording(false);
			mConfig.setTranscoding(false);
			startRec();
		}else {
			if (rtmp_thread_sec == null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
				rtmp_thread_sec = new StreamThread(streamer_type,true);
			if (rtsp_thread == null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
				rtsp_thread = new StreamThread(streamer_type,false);
		}
		statePlayer=CaptureState.Started ;
		is_statePlayer_changed=true;
		Log.i("<=StartStreamingSec streamer_type="+streamer_type+" isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	public synchronized void StopStreamingSec(int streamer_type)
	{
		if ((streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() && streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()))
		{
			Log.e("<=StopStreamingSec streamer_type="+streamer_type+" ERROR unsupported type");
			return;
		}
		Log.i("=>StopStreamingSec streamer_type="+streamer_type);
		mConfig._setStreamingOn(streamer_type, true, false);
		if(rtmp_thread_sec !=null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
			rtmp_thread_sec.stop(10000);
		if(!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))
		{
			mConfig.setUseSecStreaming(false);
			if (!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false))
			{
				mConfig.setStreaming(false);
				if (rtsp_thread != null)
					rtsp_thread.stop(10000);
			}
		}
		if(!(mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding() || isUseTimeshift())) { // if all streams and file stopped, then stop recording
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopStreamingSec streamer_type="+streamer_type+" isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	// start and stop all streamers of the secondary channel
	public synchronized void StartStreamingSec()
	{
		Log.i("=>StartStreamingSec");
		if(!mConfig.isStreaming()) mConfig.setUseMainStreaming(false);
		mConfig.setStreaming(true);
		mConfig.setUseSecStreaming(true);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),true,mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),true,mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0);
		if(!isRec()) { // if start after stopping - restart recording
			mConfig.setStreaming(true);
			mConfig.setRecording(false);
			mConfig.setTranscoding(false);
			startRec();
		}else {
			if (rtmp_thread_sec == null && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),true))
				rtmp_thread_sec = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),true);
			if (rtsp_thread == null && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),true))
				rtsp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),false);
		}
		statePlayer=CaptureState.Started ;
		is_statePlayer_changed=true;
		Log.i("<=StartStreamingSec isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	/**
	 * Stops all secondary streaming; streaming stays on in the config while the main channel
	 * streams.
	 */
	public synchronized void StopStreamingSec(){
		Log.i("=>StopStreamingSec");
		mConfig.setUseSecStreaming(false);
		if(!mConfig.isUseMainStreaming()) mConfig.setStreaming(false);
		if(rtmp_thread_sec !=null) rtmp_thread_sec.stop(10000);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),true,false);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),true,false);
		if(!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))
		{
			mConfig.setUseSecStreaming(false);
			if (!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false))
			{
				mConfig.setStreaming(false);
				if (rtsp_thread != null)
					rtsp_thread.stop(10000);
			}
		}
		if(!(mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding() || isUseTimeshift())) { // if all streams and file stopped, then stop recording
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopStreamingSec isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
    /**
     * Requests a new file at the next keyframe. Without separate secondary control, the secondary
     * recorder is split too.
     */
    public void SetRecordingNewSegment() {
        m_record_new_segment = true;
        if (!mConfig.isUseSecControl()) {
            m_record_new_segment_sec = true;
        }
    }
    public void SetRecordingNewSegmentSec() {
        m_record_new_segment_sec = true;
    }

	
	/**
	 * Pauses the main recorder only. Frames arriving during the pause are dropped, and the gap is
	 * removed from later timestamps.
	 */
	public synchronized void PauseRecording() {
        Log.i("PauseRecording");
		if(!mConfig.isRecording()) return;
		
		if (rec_thread != null) {
			rec_thread.setPaused(true);
		}

	}
	/**
	 * After resuming, the recorder waits for the next keyframe before it writes again.
	 */
	public synchronized void ResumeRecording()
	{
		if (rec_thread != null) {
			rec_thread.setPaused(false);
		}
		
	}	
	public synchronized boolean isRecordingPaused()
	{
		if (rec_thread != null) {
			return rec_thread.getPaused();
		} else {
			return false;
		}
	}

    /**
     * Starts the main recorder. From idle it restarts the pipeline with recording only; while
     * running it creates the missing recorder, plus a secondary one when secondary recording
     * follows the main controls, and they start at the next keyframe.
     */
    public synchronized void StartRecording() {

        Log.i("=>StartRecording");
        // When recording was off and the secondary recorder is controlled separately, its flag is
        // cleared so only the main file starts.
        if(!mConfig.isRecording() && mConfig.isUseSecControl()) {
            mConfig.setUseSecRecord(false);
        }
        mConfig.setRecording(true);
        mConfig.setUseMainRecording(true);

        if (!isRec()) {
			// стоим,начинаем писать (потоки не нужны)
            mConfig.setStreaming(false);
            mConfig.setTranscoding(false);
            startRec();
        } else {
            if (rec_thread == null) {
                rec_thread = new RecThread();
            }
            if (!mConfig.isUseSecControl() && mConfig.isUseSecRecord() && rec_thread_sec == null) {
                rec_thread_sec = new RecThread();
                rec_thread_sec.setSecondaryMode(true);
            }
        }

        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartRecording isR=" + mConfig.isRecording() + " m=" + mConfig.isUseMainRecording() + " s=" + mConfig.isUseSecRecord());
    }

    /**
     * Stops the main recorder. Recording stays on in the config while a separately controlled
     * secondary recorder is enabled, and with no output left the pipeline returns to preview.
     */
    public synchronized void StopRecording()
	{
        Log.i("=>StopRecording");
        if(!mConfig.isUseSecControl() || !mConfig.isUseSecRecord()) mConfig.setRecording(false);
        mConfig.setUseMainRecording(false);
		
		if(rec_thread!=null){
            // stopRec does not discard rec_thread: startRec reuses the object and runt does not
            // reset is_paused. Un-pausing first keeps the recorder from restarting paused.
            rec_thread.setPaused(false);
            rec_thread.stop(10000);
        }
		if(!mConfig.isUseSecControl() && rec_thread_sec!=null){
            rec_thread_sec.stop(10000);
		}

        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift())
		{
			stopRec(1,0);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopRecording isR=" + mConfig.isRecording() + " m=" + mConfig.isUseMainRecording() + " s=" + mConfig.isUseSecRecord());
    }

    /**
     * Starts the secondary recorder; from idle it restarts the pipeline with recording only.
     */
    public synchronized void StartRecordingSec() {

        Log.i("=>StartRecordingSec");
        // If recording was off, the main recorder flag is cleared so only the secondary file
        // starts.
        if(!mConfig.isRecording()) mConfig.setUseMainRecording(false);

        mConfig.setRecording(true);
        mConfig.setUseSecRecord(true);

        if (!isRec()) {
            // стоим,начинаем писать (потоки не нужны)
            mConfig.setStreaming(false);
            mConfig.setTranscoding(false);
            startRec();
        } else {
            if (rec_thread_sec == null) {
                rec_thread_sec = new RecThread();
                rec_thread_sec.setSecondaryMode(true);
            }
        }

        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartRecordingSec isR=" + mConfig.isRecording() + " m=" + mConfig.isUseMainRecording() + " s=" + mConfig.isUseSecRecord());
    }

    /**
     * Stops the secondary recorder; recording stays on in the config while the main recorder is
     * enabled.
     */
    public synchronized void StopRecordingSec()
    {
        Log.i("=>StopRecordingSec");
        mConfig.setUseSecRecord(false);
        if(!mConfig.isUseMainRecording()) mConfig.setRecording(false);

        if(rec_thread_sec!=null){
            rec_thread_sec.stop(10000);
        }

        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift())
        {
            stopRec(1,0);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopRecordingSec isR=" + mConfig.isRecording() + " m=" + mConfig.isUseMainRecording() + " s=" + mConfig.isUseSecRecord());
    }


    /**
     * Starts the transcoder. A worker is created only for the VT_HW_DEC transcode type.
     */
    public synchronized void StartTranscoding() {

        Log.i("=>StartTranscoding");
        mConfig.setTranscoding(true);

        if (!isRec()) {
            // стоим,начинаем transcoding (потоки не нужны)
            mConfig.setStreaming(false);
            mConfig.setRecording(false);
            startRec();
        } else {
            if (trans_thread == null) {
                if (mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_HW_DEC) {
                    trans_thread = new TranscodeVideo(mContext, mConfig, mCallback);
                }
            }
        }

        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartTranscoding");
    }

    /**
     * Stops transcoding, and returns to preview when no other output needs the pipeline.
     */
    public synchronized void StopTranscoding()
    {
        Log.i("=>StopTranscoding");
        mConfig.setTranscoding(false);

        if(trans_thread!=null){
            trans_thread.stop();
        }

        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift()) {
            stopRec(1, 0);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopTranscoding");
    }

    /**
     * Formats whole seconds as HH:MM:SS:FF with the frame field always 00, so 3725 gives
     * 01:02:05:00 and -1 gives null. Hours are not wrapped at 24.
     */
    public static String get_clip_str(long val)
    {
        if (val == -1) {
            return null;
        }
        long hour = val / 3600;
        long min = (val - hour * 3600) / 60;
        long sec = val - hour * 3600 - min * 60;
        int frame = 0;
        return String.format("%02d:%02d:%02d:%02d", hour, min, sec, frame);
    }
    /**
     * As get_clip_str without the frame field, so 3725 gives 01:02:05.
     */
    public static String get_clip_str2(long val)
    {
        if (val == -1) {
            return null;
        }
        long hour = val / 3600;
        long min = (val - hour * 3600) / 60;
        long sec = val - hour * 3600 - min * 60;
        return String.format("%02d:%02d:%02d", hour, min, sec);
    }
    /**
     * Hours and minutes only, so 3725 gives 01:02.
     */
    public static String get_clip_str3(long val)
    {
        if (val == -1) {
            return null;
        }
        long hour = val / 3600;
        long min = (val - hour * 3600) / 60;
        return String.format("%02d:%02d", hour, min);
    }

    /**
     * The SurfaceHolder callbacks only log; the preview runs on the GLSurfaceView and its
     * renderer.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.d("=surfaceChanged holder=" + holder + " format=" + format + " width=" + width + " height=" + height);
    }
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d("=surfaceCreated holder=" + holder);
    }
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d("=surfaceDestroyed holder=" + holder);
    }

    /**
     * The GL view renders only on demand (RENDERMODE_WHEN_DIRTY), so each new camera frame must
     * request a render. Without a view, the offscreen renderer is told instead.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture arg0)
    {
        if (mSurfaceView != null)
        mSurfaceView.requestRender();
        else if (mOffscreenRenderer != null)
        mOffscreenRenderer.FrameAvailable();
    }

    /**
     * Forwarded from the host activity. notifyPausing is queued on the GL thread before the view
     * is paused.
     */
    public void onPause()
    {
        Log.i("=>onPause");
        if (mSurfaceView != null) {
            mSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.notifyPausing();
                }
            });
            mSurfaceView.onPause();
        }
        Log.i("<=onPause");
    }

    /**
     * Resumes the GL view, then reapplies the stored preview size on the GL thread.
     */
    public void onResume()
    {
        Log.i("=>onResume");
        if (mSurfaceView != null) {
            mSurfaceView.onResume();
            mSurfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                mRenderer.setCameraPreviewSize(widthSurface,heightSurface);
                }
            });
        }
        Log.i("<=onResume");
    }

    public void onStart()
    {
        Log.i("=>onStart");
        Log.i("<=onStart");
    }

    /**
     * Stops all outputs without returning to preview.
     */
    public void onStop()
    {
        Log.i("=>onStop");
        stopRec( 0, 0);
        Log.i("<=onStop");
    }

    /**
     * Forwarded from the host; it closes the capture.
     */
    public void onDestroy()
    {
        Log.i("=>onDestroy");
        Close();
        Log.i("<=onDestroy");
    }

    private boolean isRec() {
		return misRec;
    }

    /**
     * Estimates how many seconds of video fit in Integer.MAX_VALUE bytes times two, less 5%. For
     * 2000 kbps: 2,147,483,647 / 250,000 = 8589, times 2 = 17178, /100 = 171, times 95 = 16245 s.
     * Integer steps drop fractions as they go, and a configured bitrate below 1 kbps would make
     * the divisor zero and throw.
     */
    void calc_max_duration_for_restart(){
        long Vbitrate = mConfig.getVideoBitrate()*1000;
        MAX_DURATION_RESTART_SEC = (0x7fffffff / (Vbitrate/8)) * 2 /100 * 95; // ~ 5%
        Log.i("=calc_max_duration_for_restart MAX_DURATION_RESTART_SEC=" + MAX_DURATION_RESTART_SEC + " Vbitrate=" + Vbitrate);
    }

    /**
     * Returns path/SESSION_yyyyMMdd_HHmmss under the app's external files directory, creating the
     * directory but not the file. Returns null when the directory neither exists nor can be
     * created.
     */
    private static String getOutputSessionName(final Context context, final String path) {
		// Create file storage directory
		File mediaStorageDir = new File(context.getExternalFilesDir(null), path);
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()) {
                // mkdirs can return false because the directory appeared in the meantime; the
                // isDirectory check accepts that case.
                if (! mediaStorageDir.isDirectory()) {
                    Log.e("failed to create directory");
                    return null;
                }
			}
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return mediaStorageDir.getPath() + File.separator + "SESSION_" + timeStamp;
	}

    /**
     * The RTSP helpers act only while some stream worker runs and the RTSP worker exists;
     * otherwise they return empty values or do nothing.
     */
    public synchronized String[] getRTSPClients(int channel)
    {
        if (is_streaming_started() && rtsp_thread != null) {
            return rtsp_thread.getRTSPClients(channel);
        }
        return new String[0];
    }

    public synchronized int getRTSPFps(int channel)
    {
        if (is_streaming_started() && rtsp_thread != null) {
            return rtsp_thread.getRTSPFps(channel);
        }
        return 0;
    }

    public synchronized int getRTSPBitRate(int channel)
    {
        if (is_streaming_started() && rtsp_thread != null) {
            return rtsp_thread.getRTSPBitRate(channel);
        }
        return 0;
    }

    public synchronized void setMulticast(boolean e, String ip, int ttl)
    {
        if (is_streaming_started() && rtsp_thread != null) {
            rtsp_thread.setMulticast(e, ip, ttl);
        }
    }
	
	/**
	 * Adjusts encoder bitrate and framerate from what a streamer actually sends. A send queue over
	 * 10 frames counts as congestion and lowers them at most every 5 s; a short queue raises them
	 * again after 10 s without congestion. Bitrates are in kbps.
	 */
	public class AdaptiveBitrateControl
    {
        final long PERIOD_DOWN = 5000;
        final long PERIOD_UP = 10000;

        /**
         * Adjusts only when the channel's bitrate mode is -1; otherwise it still measures but
         * changes nothing.
         */
        boolean is_abc_enabled = true;
        boolean is_sec = false;

        int br_declared_video;
        int br_declared_audio;
        int br_set ;
        int fps_declared;
        int fps_set;
        int stat_video = 0;
        int stat_audio = 0;
        long cnt_time_down = 0;
        long cnt_time_up = 0;
        int frames_v = 0;
        int frames_a = 0;

        /**
         * Starts at the declared bitrate and framerate and publishes them as the first statistics.
         */
        public AdaptiveBitrateControl(boolean is_sec)
        {
            this.is_sec = is_sec;
            is_abc_enabled = is_sec ? (mConfig.getVideoSecBitrateMode() == -1) : (mConfig.getVideoBitrateMode() == -1);

            br_declared_video = is_sec ? mConfig.getSecVideoBitrate():mConfig.getVideoBitrate();
            // Audio bitrate counts toward the required bandwidth only when audio is captured.
            br_declared_audio = (mConfig.isCaptureAudio()) ? mConfig.getAudioBitrate() : 0;
            br_set = br_declared_video;
            cnt_time_up = cnt_time_down = SystemClock.elapsedRealtime();
            fps_declared = is_sec ? mConfig.getSecVideoFramerate() : mConfig.getVideoFramerate();
            fps_set = fps_declared;
            if(is_sec) {
                stat_abr_actual_bitrate_sec = br_set;
                stat_abr_actual_framerate_sec = fps_set;
			} else {
				stat_abr_actual_bitrate = br_set;
				stat_abr_actual_framerate = fps_set;
			}
			
            Log.v("=ABR bitrate sec="+ is_sec + "set br_declared_video=" + br_declared_video + " br_declared_audio=" + br_declared_audio +" fps=" + fps_declared);
        }

        /**
         * Called per video frame with the bytes sent (0 for skipped frames) and the number of
         * frames still queued.
         */
        public void putV(int size, int frames_in_buf)
        {

            stat_video += size;
            frames_v = frames_in_buf;
            if(frames_in_buf > 10) {
               calc_down();
            } else {
                if (br_declared_video > br_set) {
                    calc_up();
                }
            }
        }
        /**
         * Audio bytes are counted only when audio has a declared bitrate, and audio never triggers
         * an adjustment by itself.
         */
        public void putA(int size, int frames_in_buf)
        {
            frames_a = frames_in_buf;
            if(br_declared_audio != 0) {
                stat_audio += size;
            }
        }

        /**
         * Lowers the target to the measured bandwidth, never below 400 kbps. Once the bitrate is
         * already at 400, it halves the framerate instead, down to 1.
         */
        private void calc_down()
        {
            long time = SystemClock.elapsedRealtime();
            // Every congested frame pushes back the raise timer, so calc_up needs 10 s of short
            // queues.
            cnt_time_up = time;
            if(Math.abs(time - cnt_time_down) < PERIOD_DOWN) return;
            // With no renderer there is nothing to adjust, and the counters keep accumulating.
            if(mRenderer == null && mOffscreenRenderer == null) return;

            int actual = stat_video + stat_audio;
            // Below 8 KiB in the window the estimate is too coarse, so the counters and timer are
            // kept.
            if(actual < 8*1024) return; // not a lot of data received
            // Bytes times 8 over milliseconds is kbit/s, so 100,000 bytes in 5000 ms gives 160.
            // The division happens in long arithmetic before the double conversion, so the
            // fraction is dropped.
            double actual_bandwidth = actual * 8 / (time - cnt_time_down); // in kbps
            stat_video = 0;
            stat_audio = 0;
            cnt_time_down = time;
            if(!is_abc_enabled) return;

            // Expected send rate at the current settings; for example, 2000 kbps at 15 of 30 fps
            // plus 128 audio gives 1128.
            int required_bandwidth = br_set * fps_set/fps_declared + br_declared_audio;
            // Sending at least as fast as required means the backlog is not a bandwidth problem,
            // so nothing changes.
            if((int)actual_bandwidth > required_bandwidth) return;

            // For example, a measured 1500 with 128 audio sets 1372; a measured 300 would give
            // 172, which is raised to 400.
            int nset = (int)actual_bandwidth - br_declared_audio;
            if (nset < 400) {
                nset = 400;
            }
            // Nothing is left to lower when the bitrate would not change and the framerate is
            // already 1.
            if (nset == br_set && fps_set == 1) {
                return; //nothing to set
            }

            // bitrate already at its minimum: lower the framerate instead
            boolean is_fps_set = false;
            // Halving uses integer division: 30, 15, 7, 3, then 1 because 3/2 falls below 2.
            if(nset == 400 && br_set == nset) {
                fps_set /= 2;
                if (fps_set < 2) {
                    fps_set = 1;
                }
                is_fps_set = true;
            } else br_set = nset;

            // Only one value changes per step, and each existing renderer receives it for this
            // channel.
            if(mRenderer != null)
            {
                if(is_fps_set) mRenderer.ApplyFramerate(fps_set, is_sec);
                else           mRenderer.ApplyBitrate(br_set, is_sec);
            }
            if(mOffscreenRenderer != null)
            {
                if(is_fps_set) mOffscreenRenderer.ApplyFramerate(fps_set, is_sec);
                else           mOffscreenRenderer.ApplyBitrate(br_set, is_sec);
            }

            // The statistics record the measured bandwidth, not br_set.
            if(is_sec) {
                stat_abr_actual_bitrate_sec = (long)actual_bandwidth;
                stat_abr_actual_framerate_sec = fps_set;
			} else {
				stat_abr_actual_bitrate = (long)actual_bandwidth;
				stat_abr_actual_framerate = fps_set;
			}
            Log.v("=ABR bitrate "+ is_sec + " -- declared=" + br_declared_video + " bandwidth=" + actual_bandwidth + " set=" + br_set + " fps=" + fps_set + " v=" + frames_v + " a=" + frames_a);
        }
        /**
         * Raises the settings one step when the measured rate comes within 100 kbps of the
         * required rate. The framerate doubles up to the declared value first, then the bitrate
         * rises 100 kbps at a time.
         */
        private void calc_up()
        {
            long time = SystemClock.elapsedRealtime();
            // Measures over the time since the last congestion or adjustment, at least 10 s.
            if(Math.abs(time - cnt_time_up) < PERIOD_UP) return;
            if(mRenderer != null || mOffscreenRenderer != null) {
                int actual = stat_video + stat_audio;
                if (actual < 8 * 1024) return; // not a lot of data received
                double actual_bandwidth = actual * 8 / (time - cnt_time_up); // in kbps
                stat_video = 0;
                stat_audio = 0;
                // Both timers restart, so the next down or up step measures from here.
                cnt_time_down =
                cnt_time_up = time;
                if(!is_abc_enabled) return;

                int required_bandwidth = br_set * fps_set/fps_declared + br_declared_audio;
                // For example, required 1128 and measured 1000: 1000 + 100 is below 1128, so there
                // is no raise.
                if((int)actual_bandwidth + 100 < required_bandwidth) return;
                boolean is_fps_set = false;
                // For example, fps 7 of 30 goes to 14, then 28, then 30 after the cap.
                if (fps_set < fps_declared) {
                    fps_set *= 2;
                    if (fps_set > fps_declared) {
                        fps_set = fps_declared;
                    }
                    is_fps_set = true;
                } else {
                    int nset = br_set + 100;
                    // Within 100 kbps of the declared value it snaps to it; declared 2000 and set
                    // 1850 gives 1950, then 2000.
                    if(br_declared_video - nset <=100) nset = br_declared_video;

                    br_set = nset;
                }

                if(mRenderer != null) {
                    if(is_fps_set) mRenderer.ApplyFramerate(fps_set, is_sec);
                    else           mRenderer.ApplyBitrate(br_set, is_sec);
                }
                if(mOffscreenRenderer != null) {
                    if(is_fps_set) mOffscreenRenderer.ApplyFramerate(fps_set, is_sec);
                    else           mOffscreenRenderer.ApplyBitrate(br_set, is_sec);
                }
                if(is_sec) {
                    stat_abr_actual_bitrate_sec = (long)actual_bandwidth;
                    stat_abr_actual_framerate_sec = fps_set;
				} else {
					stat_abr_actual_bitrate = (long)actual_bandwidth;
					stat_abr_actual_framerate = fps_set;
				}
                Log.v("=ABR bitrate "+ is_sec + "  ++ declared=" + br_declared_video + " bandwidth=" + actual_bandwidth + " set=" + br_set + " fps=" + fps_set + " v=" + frames_v + " a=" + frames_a);
            }
        }

    }
    int nFrameNumV = 0,nFrameNumA = 0;




    // stream thread
    public class StreamThread extends ThreadHelper
    {
        /**
         * Network sender for one streamer type, created lazily in runt and started again after
         * each error.
         */
        MediaStreaming lrv_stream = null;
        /**
         * Codec config for the main channel and, for RTSP, the secondary one. runt waits while the
         * main one is missing and sends them as the stream header.
         */
        ByteBuffer lrv_firstbuffer = null;
        ByteBuffer lrv_firstbuffer_sec = null;

        /**
         * Pts of the last frames handed to the sender, in ms from the capture start;
         * getLastVideoPTS and getLastAudioPTS expose them.
         */
        public long last_pts_video = 0;
        public long last_pts_audio = 0;
        public long first_pts_video= 0;
        public long first_pts_audio= 0;
        /**
         * Pts of the newest queued video frame. Minus last_pts_video it gives the backlog used for
         * latency skipping.
         */
        public long last_pts_video_buffer = 0;

        /**
         * Counts every connect attempt, the first one included.
         */
        public int nstat_reconnect_count = 0;
        /**
         * Last status this thread reported; new errors are compared with it, so only changes are
         * notified.
         */
        int lrv_status = -1;

        /**
         * The encoder callback adds and runt removes. Copy-on-write lists allow both without
         * locking, at the cost of a copy on each add and remove.
         */
        public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<VideoFrame>();
        public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<AudioPacket>();

        /**
         * runt's overflow limits are 2.5 times the video value and 5 times the audio value, i.e.
         * 1500 and 3000 frames.
         */
        final int MAX_STREAMING_QUEUE_VIDEO_FRAMES = 600;
        final int MAX_STREAMING_QUEUE_AUDIO_FRAMES = 600;

        /**
         * Created with is_sec false, so it reads the main channel's bitrate settings and writes
         * the main statistics.
         */
        AdaptiveBitrateControl lvr_abcontrol = new AdaptiveBitrateControl(false);
        int stream_type = MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
        public boolean is_sec = false;

        public StreamThread(int stream_type, boolean sec)
        {
            this.stream_type = stream_type;
            is_sec = sec;
        }

        /**
         * Copies the codec config from position 0, so later changes to the caller's buffer do not
         * affect the stream header.
         */
        public synchronized int putSPSPPS(ByteBuffer encodedData )
        {
            Log.d("video sps/pps");
            encodedData.rewind();
            lrv_firstbuffer =  ByteBuffer.allocate(encodedData.remaining());
            lrv_firstbuffer.put(encodedData);
            return 0;
        }

        public synchronized int putSPSPPS_sec(ByteBuffer encodedData )
        {
            encodedData.rewind();
            lrv_firstbuffer_sec =  ByteBuffer.allocate(encodedData.remaining());
            lrv_firstbuffer_sec.put(encodedData);
            return 0;
        }

        /**
         * Queues without a bound; runt enforces the limits.
         */
        public int putVideo(VideoFrame vf)
        {
            last_pts_video_buffer = vf.pts;
            listFrames_v.add(vf);
            return 0;
        }

        public int putAudio(AudioPacket af)
        {
            listFrames_a.add(af);
            return 0;
        }


        public String[] getRTSPClients(int channel)
        {
            if(lrv_stream!=null)
                return lrv_stream.getRTSPClients(channel);

            return new String[0];
        }

        public int getRTSPFps(int channel)
        {
            if(lrv_stream!=null)
                return lrv_stream.getRTSPFps(channel);

            return 0;
        }

        public int getRTSPBitRate(int channel)
        {
            if(lrv_stream!=null)
                return lrv_stream.getRTSPBitRate(channel);

            return 0;
        }

        public void setMulticast(boolean enabled, String ip, int ttl)
        {
            if(lrv_stream!=null)
                lrv_stream.setMulticast(enabled, ip, ttl);
        }

        public void setSecureStreaming(boolean enabled, String cert, String key)
        {
            if(lrv_stream!=null)
                lrv_stream.setSecureStreaming(enabled, cert, key);
        }


        /**
         * Writes the local status and the matching static field: RTSP has one field for both
         * channels, RTMP one per channel.
         */
        private void setStatus(int st)
        {
            lrv_status = st;
            if(stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
            {
                sSTREAM_STATUS_RTSP = st;
            }
            else
            {
                if(is_sec)
                {
                    sSTREAM_STATUS_SEC = st;
                }
                else
                {
                    sSTREAM_STATUS = st;
                }
            }
        }

        /**
         * Reads the static field that setStatus writes, which other code may have reset; startRec,
         * for one, sets sSTREAM_STATUS to -1.
         */
        private int getStatus()
        {
            if(stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
            {
                return sSTREAM_STATUS_RTSP;
            }
            else
            {
                if(is_sec)
                {
                    return sSTREAM_STATUS_SEC;
                }
                else
                {
                    return sSTREAM_STATUS;
                }
            }
        }



        /**
         * Send loop: waits for codec config and frames, connects on demand, sends the older of the
         * next video and audio frame, skips video when behind and reconnects after errors. On exit
         * it stops the sender and drops the queued frames and config.
         */
        @Override
        public void runt()
        {
            final boolean isAudioEnabled;
            final int samplingRate;
            final boolean isVideoEnabled;
            int v_frames = 0;
            boolean isSkipToKey = false;

            final boolean isRTSP;

            isAudioEnabled = mConfig.isCaptureAudio();
            samplingRate = mConfig.getAudioSamplingRate();
            isVideoEnabled = mConfig.isCaptureVideo();

            isRTSP = (stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val());



            Log.v("=>stream thread is_sec=" + is_sec + " runt is started " + is_started() + " lrv_firstbuffer: " + lrv_firstbuffer + " isVideoEnabled=" + isVideoEnabled + " isAudioEnabled=" + isAudioEnabled  + " samplingRate=" + samplingRate + " isRTSP=" +isRTSP);



            while (is_started())
            {
                // A stream cannot start without SPS/PPS for its header, so the thread polls every
                // 100 ms.
                if(isVideoEnabled && lrv_firstbuffer==null)
                {
                    Log.w("No firstbuffer, spinning"  + "is_sec=" + is_sec);
                    sleep(100);
                    continue;
                }

                // When one enabled queue is empty, sending from the other could break ordering, so
                // the loop waits unless the other side is behind.
                if( (isVideoEnabled && listFrames_v.size() < 1) || (isAudioEnabled && listFrames_a.size() < 1) )
                {
                    long time_shift = 0;
                    //if rtsp stream, sleep only if audio and video diff is less then 300ms
                    if(isRTSP)
                        time_shift = 300;

                    // Proceeds if queued video is behind the last audio, or queued audio is behind
                    // the last video; RTSP tolerates 300 ms of skew. For example, on RTSP with
                    // last video 1000 and last audio 1200, queued video passes because 1000 <
                    // 1500.
                    if( (listFrames_v.size() > 0 && last_pts_video < last_pts_audio + time_shift) || (isAudioEnabled && listFrames_a.size() > 0 && last_pts_video + time_shift > last_pts_audio ))
                    {

                    }
                    else
                    {
                        sleep(10);
                        continue;
                    }
                }

                int err = 0;

                // Connects when there is no sender yet or the previous one was stopped after an
                // error.
                if(lrv_stream == null || !lrv_stream.isStarted())
                {
                    if(lrv_stream==null) {
                        lrv_stream = new MediaStreaming();
                    }
                            
                    // Network off or status -999 holds the thread: nothing is sent and queued
                    // frames are dropped every 100 ms. -999 is not overwritten here.
                    if(!sNETWORK_ON || lrv_status == -999)
                    {
                        if(lrv_status != -999)
                            setStatus(-1);
                        sleep(100);
                        listFrames_v.clear();
                        listFrames_a.clear();
                        continue;
                    }

                    int video_bitrate = is_sec ? mConfig.getSecVideoBitrate() : mConfig.getVideoBitrate();
                    int mProfile = 2; // AAC LC
                    int mSamplingRateIndex = AudioEncoderCore.samplingRateIndex(samplingRate);
                    int mChannel = mConfig.getAudioChannels();

                    // AAC AudioSpecificConfig packed as objectType(5 bits) | samplingIndex(4) |
                    // channels(4) | 3 zero bits; e.g. profile 2, index 4 (44100 Hz), 2 channels
                    // gives 0x1000|0x200|0x10 = 0x1210.
                    int mAudioConfig = (mProfile << 11) | (mSamplingRateIndex << 7) | (mChannel << 3);

                    // Multicast, TLS and URL settings are applied before every connect, so config
                    // changes take effect on the next reconnect.
                    lrv_stream.setMulticast( mConfig.getMulticastEnabled(), mConfig.getMulticastIP(), mConfig.getMulticastTTL() );
                    lrv_stream.setSecureStreaming( mConfig.getSecureStreamingEnabled(), mConfig.getSSLCert(), mConfig.getSSLKey() );
                    lrv_stream.setUrl(is_sec ?  mConfig.getUrlSec(stream_type) : mConfig.getUrl(stream_type) );
                    lrv_stream.setServerType(stream_type);

                    if(isVideoEnabled)
                    {
                        if(is_sec)
                            lrv_stream.setVideoParams(mConfig.getSecVideoWidth(), mConfig.getSecVideoHeight(), mConfig.getSecVideoFramerate(), video_bitrate);
                        else
                        {
                            lrv_stream.setVideoParams(mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoFramerate(), video_bitrate);

                            //additional secondary stream for rtsp server
                            if(mConfig.isUseSec() && stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                            {
                                // The +1 width matches the tag OnMediaCodecFrame uses to recognise
                                // secondary frames, and secondary frames sent to RTSP keep that
                                // tagged width.
                                lrv_stream.setVideoParams_sec(mConfig.getSecVideoWidth() + 1 , mConfig.getSecVideoHeight(), mConfig.getSecVideoFramerate(), mConfig.getSecVideoBitrate());
                            }
                        }
                    }

                    // Defaults to AAC; the G.711 a-law and mu-law MIME types select the PCM
                    // codecs.
                    int codecId = CodecID.CODEC_ID_AAC;
                    if(mConfig.getAudioFormat().equals("audio/g711-alaw"))
                        codecId =  CodecID.CODEC_ID_PCM_ALAW; //G.711 a-law
                    if(mConfig.getAudioFormat().equals("audio/mp4a-latm"))
                        codecId = CodecID.CODEC_ID_AAC; //AAC
                    if(mConfig.getAudioFormat().equals("audio/g711-mlaw"))
                        codecId = CodecID.CODEC_ID_PCM_MULAW;

                    lrv_stream.setAudioParams(isAudioEnabled, samplingRate,mAudioConfig, codecId);

                    // Frames queued before the connect are dropped, so the stream begins with
                    // current data.
                    listFrames_v.clear();
                    listFrames_a.clear();

                    err = lrv_stream.start();
                    // Every attempt counts, successful or not.
                    nstat_reconnect_count++;

                    if(0 != err)
                    {
                        setStatus(err);
                        notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);

                        listFrames_v.clear();
                        listFrames_a.clear();

                        // A -5 start error waits 10 s before the retry, any other error 2 s.
                        if(lrv_status == -5 )
                        {
                            sleep(10000);
                        }
                        else
                        {
                            sleep(2000);
                        }

                        continue;
                    }


                    //check on connect that we have no stalled frames

                    if(listFrames_v.size() > 100 || listFrames_a.size() > 100)
                    {
                        // Frames that piled up during a slow connect are dropped, and the loop
                        // runs again before sending.
                        listFrames_v.clear();
                        listFrames_a.clear();
                        continue;
                    }
                }

                // The header is sent whenever the sender reports none yet, before any frame.
                if(isVideoEnabled && !lrv_stream.isHead())
                {
                    lrv_stream.putHeaderVideo(lrv_firstbuffer, lrv_firstbuffer_sec);
                }

                // Audio queued while audio capture is off is discarded, so it cannot hold up
                // ordering.
                if(!isAudioEnabled && listFrames_a.size()>0)
                {
                    Log.w("=stream thread audio off, cnt_a=" + listFrames_a.size() + "is_sec=" + is_sec);
                    listFrames_a.clear();
                }

                // A missing frame gets Long.MAX_VALUE, so the other stream wins the comparison.
                VideoFrame vf = isVideoEnabled && listFrames_v.size()>0 ? listFrames_v.get(0) : null;
                AudioPacket af = isAudioEnabled && listFrames_a.size()>0 ? listFrames_a.get(0) : null;
                long pts_v =  vf != null ? vf.pts : Long.MAX_VALUE;
                long pts_a =  af != null ? af.pts : Long.MAX_VALUE;

                int cnt_v = listFrames_v.size();
                int cnt_a = listFrames_a.size();



                // Sends only the older frame on each pass; on equal pts the audio goes first.
                if( pts_v < pts_a )
                {
                    af = null;
                }
                else
                {
                    vf = null;
                }

                if( 0 == v_frames % 100 && vf != null)
                    Log.v("=stream thread put v_frames=" + v_frames + " pts_v=" + pts_v + " pts_a=" + pts_a + " vf.is_key=" + (vf != null ? vf.is_key : false) + " cnt_v=" + cnt_v + " cnt_a=" + cnt_a  + " is_sec=" + is_sec);




                if(vf != null)
                {
                    last_pts_video = vf.pts;

                    boolean isSkipFrame = false;

                    // Latency limit in ms. A value of 100 or less disables frame dropping, and
                    // half of the limit, if above 50, starts skipping non-key frames.
                    long max_latency =  mConfig.getVideoMaxLatency();

                    // Before Lollipop the limit is raised to at least 3000 ms.
                    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && max_latency < 3000) //at least 3 s latency before Lollipop
                        max_latency = 3000;

                    long mean_latency = max_latency /2;
                    // With a limit of 2000, a backlog of 2500 ms drops even this frame and enters
                    // skip mode. 1500 ms skips non-key frames but still sends keyframes, and once
                    // the backlog is 1000 ms or less the next keyframe ends skip mode.
                    if(max_latency > 100 && last_pts_video_buffer - last_pts_video > max_latency )
                    {
                        isSkipToKey = true;
                        isSkipFrame = true;
                    }
                    else if(mean_latency > 50 && last_pts_video_buffer - last_pts_video > mean_latency )
                    {
                        isSkipToKey = true;
                    }
                    else if(isSkipToKey && vf.is_key == true)
                    {
                        isSkipToKey = false;
                    }


                    // A skipped frame counts as 0 bytes; a negative return is an error and is kept
                    // in err.
                    int sent_bytes =  isSkipFrame || (isSkipToKey && !vf.is_key ) ? 0 : lrv_stream.putVideo(vf);
                    if(sent_bytes<0)
                    {
                        err = sent_bytes;
                        sent_bytes = 0;
                    }
                    // The frame is removed even when sending failed, so it is not retried.
                    listFrames_v.remove(0);
                    lvr_abcontrol.putV(sent_bytes, listFrames_v.size());
                    v_frames++;
                }

                if(af != null)
                {
                    int sent_bytes;
                    last_pts_audio = af.pts;
                    sent_bytes = lrv_stream.putAudio(af);
                    if(sent_bytes<0)
                    {
                        err = sent_bytes;
                        sent_bytes = 0;
                    }
                    listFrames_a.remove(0);
                    lvr_abcontrol.putA(sent_bytes,listFrames_a.size());
                }

                // Past 1500 video or 3000 audio frames the link cannot keep up. Both queues are
                // dropped, and -12 forces a reconnect.
                if(cnt_v > MAX_STREAMING_QUEUE_VIDEO_FRAMES*5/2 || cnt_a > MAX_STREAMING_QUEUE_AUDIO_FRAMES*5 )
                {
                    err = -12; //out of memory
                    listFrames_v.clear();
                    listFrames_a.clear();
                    Log.w("Internal queues are full, network connection is slower than stream bitrate, dropping queues to prevent OOM");

                }

                //notify if streaming state changed
                if(lrv_status !=  err)
                {
                    // Only a change of status is reported, and only non-zero values raise
                    // CAP_ERROR; a return to 0 updates the status quietly.
                    setStatus(err);

                    if( err != 0 )
                    {
                        notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);
                    }
                }


                // Restores the shared static status if something else overwrote it.
                if(this.getStatus() != lrv_status)
                {
                    setStatus(lrv_status);
                }


                // Stopping the sender makes the next pass reconnect; -999 does not stop it.
                if(0 != err && err != -999)
                {
                    Log.e("=stream thread  runt sSTREAM_STATUS err=" + err + "is_sec=" + is_sec);
                    lrv_stream.stop();
                }
            }


            if(lrv_stream != null)
            {
                lrv_stream.stop();
                lrv_stream = null;
            }

            listFrames_v.clear();
            listFrames_a.clear();
            // Dropping the config makes a restarted thread wait for putSPSPPS again.
            lrv_firstbuffer = null;
            lrv_firstbuffer_sec = null;


            Log.v("<=stream thread runt"  + "is_sec=" + is_sec);
        }
    }

    /**
     * File writer for one channel. It takes frames from the encoder callback, writes them to a
     * hidden temporary file, splits files at keyframes on request, time or size, and renames each
     * finished file into place. Pausing drops frames and shifts later timestamps to close the gap.
     */
    public class RecThread extends ThreadHelper {
        /**
         * Muxer for the current file, created once per run and started again for each new file.
         */
        MediaRec lrv_stream = null;
        ByteBuffer lrv_firstbuffer = null;
        public long last_pts_video = 0;
        public long last_pts_audio = 0;

        public int nstat_reconnect_count = 0;

        public boolean is_sec = false;

        /**
         * Set once timeshift pre-roll has been queued. It then lets a large backlog through
         * instead of dropping it.
         */
        boolean is_timeshift = false;

        boolean is_paused = false;
        /**
         * When set, non-key video is dropped until a keyframe, so a file never continues from a
         * missing reference after a pause or overflow.
         */
        boolean need_video_key = false;

        long ptsVideo = 0; // current PTS for video
        long ptsAudio = 0; // current PTS for audio
        long ptsVideoBeforePause = 0; // last PTS for video before the pause
        long ptsAudioBeforePause = 0; // last PTS for audio before the pause
        /**
         * Total pts skipped by pauses, subtracted from every later frame.
         */
        long ptsVideoPauseAdjustment = 0; // PTS duration where we did not stream anything
        long ptsAudioPauseAdjustment = 0;

        public void setSecondaryMode(boolean sec)
        {
            is_sec = sec;
        }

        public synchronized int putSPSPPS(ByteBuffer encodedData )
        {
            encodedData.rewind();
            lrv_firstbuffer =  ByteBuffer.allocate(encodedData.remaining());
            lrv_firstbuffer.put(encodedData);
            return 0;
        }

        /**
         * Does nothing when the value is unchanged. Pausing records the current pts; resuming adds
         * the paused span to the adjustment and waits for a keyframe. For example, pausing at
         * video 10000 and resuming at 25000 gives an adjustment of 15000, so a frame at 25033 is
         * written at 10033.
         */
        public synchronized void setPaused(boolean paused)
        {
            if(paused == is_paused)
                return;

            if(paused)
            {
                ptsVideoBeforePause = ptsVideo;
                ptsAudioBeforePause = ptsAudio;
            }
            else
            {

                ptsVideoPauseAdjustment += ptsVideo - ptsVideoBeforePause;
                ptsAudioPauseAdjustment += ptsAudio - ptsAudioBeforePause;

                need_video_key = true;
            }

            is_paused = paused;
        }

        public synchronized boolean getPaused() {
            return is_paused;
        }

        public int putVideo(VideoFrame vf)
        {
            // Tracked even while paused, so resuming knows how long the pause lasted.
            ptsVideo = vf.pts;

            if(is_paused)
                return 0;

            // Past 1200 queued frames the frame is dropped, and writing resumes at the next
            // keyframe.
            if(listFrames_v.size() > MAX_RECORDING_QUEUE_VIDEO_FRAMES)
            {
                Log.e("Video recording queue is full, skipping video frame");
                need_video_key = true;
                return 0;
            }

            if(need_video_key)
            {
                if(!vf.is_key)
                    return 0;
                else
                    need_video_key = false;
            }

            // Changes the caller's frame; OnMediaFrameVideo hands over a copy when the frame is
            // also shared with streamers.
            vf.pts -= ptsVideoPauseAdjustment;

            listFrames_v.add(vf);
            return 0;
        }

        /**
         * Drops audio past 2000 queued packets or while paused; the packets kept are shifted by
         * the pause adjustment.
         */
        public int putAudio(AudioPacket af)
        {
            ptsAudio = af.pts;

            if(listFrames_a.size() > MAX_RECORDING_QUEUE_AUDIO_FRAMES)
            {
                Log.e("Audio recording queue is full, skipping audio frame");
                return 0;
            }


            if(!is_paused)
            {
                af.pts -= ptsAudioPauseAdjustment;

                listFrames_a.add(af);
            }
            return 0;
        }

        /**
         * Queues the timeshift pre-roll through putVideo, marks the run as timeshift and resets
         * the channel status to -1; ignored while paused.
         */
        public synchronized void putVideoList(List<VideoFrame> list)
        {
            if(is_paused)
                return;

            Log.v("putVideoList with " + list.size() + " frames ");

            for(VideoFrame v : list)
            {
                putVideo(v);
            }

            is_timeshift = true;

            if(is_sec)
                sREC_STATUS_SEC = -1;
            else
                sREC_STATUS = -1;
        }

        /**
         * Queues pre-roll audio, skipping packets older than the first queued video frame so the
         * file starts with video.
         */
        public synchronized void putAudioList(List<AudioPacket> list)
        {
            long pts_v = -1;

            if(is_paused)
                return;

            if(listFrames_v.size()>0)
            {
                VideoFrame v = listFrames_v.get(0);
                pts_v = v.pts;
            }

            Log.v("putAudioList with " + list.size() + " frames");
            for(AudioPacket a : list)
            {
                // skip audio older than the first queued video frame
                if(pts_v != -1 && pts_v > a.pts - ptsAudioPauseAdjustment)
                {
                }
                else
                {
                    putAudio(a);
                }
            }
        }

        /**
         * Finishes a file: a temporary file under 30 KiB is deleted as too short, a larger one is
         * renamed to the final name. Returns true only when the rename succeeded, so a missing
         * temporary file gives false.
         */
        private boolean FileComplete(String file_temp, String file)
        {
            boolean f_success = false;
            File f = new File(file);

            File ft = new File(file_temp);
            if(ft.exists())
            {
                if(ft.length() < 30*1024)
                    ft.delete();
                else
                    f_success = ft.renameTo(f);
            }
            Log.i("=FileComplete f=" + f.getPath() + " f_success=" + f_success + " is_sec=" + is_sec );
            return f_success;
        }

        //Optionally update file stat
        private void update_stat(long duration, long duration_total, long file_size, long file_size_total , String file_name, String file_name_stopped)
        {
            // A value of -1 or null leaves that statistic unchanged.
            if(is_sec)
            {
                if(duration != -1)
                    stat_duration_sec = duration;
                if(duration_total != -1)
                    stat_duration_total_sec = duration_total;
                if(file_size != -1)
                    stat_file_size_sec = file_size;
                if(file_size_total != -1)
                    stat_file_size_total_sec = file_size_total;
                if(file_name != null)
                    stat_file_name_sec = file_name;
                if(file_name_stopped != null)
                    stat_file_name_stopped_sec = file_name_stopped;
            }
            else
            {
                if(duration != -1)
                    stat_duration = duration;
                if(duration_total !=-1)
                    stat_duration_total = duration_total;
                if(file_size != -1)
                    stat_file_size = file_size;
                if(file_size_total != -1)
                    stat_file_size_total = file_size_total;
                if(file_name != null)
                    stat_file_name = file_name;
                if(file_name_stopped != null)
                    stat_file_name_stopped = file_name_stopped;
            }
        }

        public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<VideoFrame>();
        public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<> ();
        private final int MAX_RECORDING_QUEUE_VIDEO_FRAMES = 1200;
        private final int MAX_RECORDING_QUEUE_AUDIO_FRAMES = 2000;

        /**
         * Per-run state lives in locals. The stat_* locals shadow the outer fields of the same
         * names, which update_stat writes, and rec_counter numbers the files within the run.
         */
        @Override
            public void runt() {
            Log.v("=>RecThread runt is_sec=" + is_sec);
            int mProfile = 2; // Low Complexity
            boolean isAudioEnabled = MediaCapture.this.mConfig.isCaptureAudio();
            int mSamplingRate = MediaCapture.this.mConfig.getAudioSamplingRate();
            int mSamplingRateIndex = AudioEncoderCore.samplingRateIndex(mSamplingRate);
            int v_frames=0;
            String timeStamp;
            int rec_counter=0;
            String filename_ext ="mp4";
            String filename="";
            String filename_tmp ="";
            long stat_duration = 0;
            long stat_duration_total = 0;
            long stat_file_size = 0;
            long stat_file_size_total = 0;
            String m_stat_file_name="";
            String m_stat_file_name_stopped="";
            update_stat(stat_duration,stat_duration_total,stat_file_size,stat_file_size_total,null,null);

            long pts0=0;
            // Files are split before reaching this many bytes, whatever the split flags say.
            long max_file_size = 4190109696L; // just under 4 GB
            int record_flags = 0;
            int record_split_time = 0;
            int record_split_size = 0;
            // The secondary recorder uses its own flags, split time and split size only with
            // separate secondary control; otherwise it follows the main settings.
            if (is_sec && MediaCapture.this.mConfig.isUseSecControl()) {
                record_flags =  MediaCapture.this.mConfig.getRecordFlagsSec();
            } else {
                record_flags =  MediaCapture.this.mConfig.getRecordFlags();
            }
            if (is_sec && MediaCapture.this.mConfig.isUseSecControl()) {
                record_split_time =  MediaCapture.this.mConfig.getRecordSplitTimeSec();
            } else {
                record_split_time =  MediaCapture.this.mConfig.getRecordSplitTime();
            }
            if (is_sec && MediaCapture.this.mConfig.isUseSecControl()) {
                record_split_size =  MediaCapture.this.mConfig.getRecordSplitSizeSec();
            } else {
                record_split_size =  MediaCapture.this.mConfig.getRecordSplitSize();
            }
            Log.i("=RecThread file RECORD is_sec="+is_sec+" getRecordFlags()="+record_flags+" getRecordSplitTime()="+record_split_time+" getRecordSplitSize()="+record_split_size);

            ptsVideo = 0; // current PTS for video
            ptsAudio = 0; // current PTS for audio
            ptsVideoBeforePause = 0; // last PTS for video before the pause
            ptsAudioBeforePause = 0; // last PTS for audio before the pause
            ptsVideoPauseAdjustment = 0; // PTS duration where we did not stream anything
            ptsAudioPauseAdjustment = 0; // PTS duration where we did not stream anything

            while (is_started()) {
                if (lrv_firstbuffer == null) {
                    sleep(100);
                    continue;
                }
                // Writing needs queued video and, with audio on, at least one audio packet too.
                if (listFrames_v.size() < 1 || (isAudioEnabled && listFrames_a.size() < 1)) {
                    sleep(10);
                    continue;
                }

                int err = 0;
                // Opens a new file when there is no muxer or the previous file was closed after a
                // split, an error or a start.
                if (lrv_stream == null || !lrv_stream.isStarted()) {
                    if (lrv_stream == null) {
                        lrv_stream = new MediaRec();
                        lrv_stream.setSession(session, is_sec ? 2 : 1);
                    }
                    if (is_sec) {
                        // Status -5 or -999 holds the recorder and drops frames every 100 ms. -5
                        // is reset to -1, so for it the hold lasts one pass, while -999 persists.
                        if (sREC_STATUS_SEC == -999 || sREC_STATUS_SEC == -5) {
                            if (sREC_STATUS_SEC != -999) {
                                sREC_STATUS_SEC = -1;
                            }
                            sleep(100);
                            listFrames_v.clear();
                            listFrames_a.clear();
                            continue;
                        }
                    } else {
                        if (sREC_STATUS == -999 || sREC_STATUS == -5) {
                            if (sREC_STATUS != -999) {
                                sREC_STATUS = -1;
                            }
                            sleep(100);
                            listFrames_v.clear();
                            listFrames_a.clear();
                            continue;
                        }
                    }

                    // Each file gets its own timeline and size count, so pause adjustments do not
                    // carry across files.
                    ptsVideo = 0;
                    ptsAudio = 0;
                    ptsVideoBeforePause = 0;
                    ptsAudioBeforePause = 0;
                    ptsVideoPauseAdjustment = 0;
                    ptsAudioPauseAdjustment = 0;
                    pts0=0;
                    stat_duration = 0;
                    stat_file_size = 0;
                    update_stat(stat_duration,-1,stat_file_size,-1,null,null);

                    int video_bitrate = is_sec?MediaCapture.this.mConfig.getSecVideoBitrate():MediaCapture.this.mConfig.getVideoBitrate();
                    int mChannel = MediaCapture.this.mConfig.getAudioChannels();
                    // Same AudioSpecificConfig packing as in the stream thread.
                    int mAudioConfig = ((mProfile << 11) | (mSamplingRateIndex << 7) | (mChannel << 3));

                    timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String rec_path = MediaCapture.this.mConfig.getRecordPath();
                    if (is_sec && MediaCapture.this.mConfig.isUseSecControl()) {
                        if (MediaCapture.this.mConfig.getRecordPathSec() != null && MediaCapture.this.mConfig.getRecordPathSec().length() > 0) {
                            rec_path = MediaCapture.this.mConfig.getRecordPathSec();
                        }
                    }
                    String rec_prefix = null;
                    if (is_sec) {
                        rec_prefix = MediaCapture.this.mConfig.getRecordPrefixSec();
                    } else {
                        rec_prefix = MediaCapture.this.mConfig.getRecordPrefix();
                    }
                    // G.711 audio goes into Matroska, everything else into MP4.
                    if (isAudioEnabled && (MediaCapture.this.mConfig.getAudioFormat().equals("audio/g711-mlaw") || MediaCapture.this.mConfig.getAudioFormat().equals("audio/g711-alaw"))) {
                        filename_ext ="mkv";
                    } else {
                        filename_ext ="mp4";
                    }
                    // For example, path /r, prefix cam and counter 0 give /r/cam_<stamp>_0.mp4,
                    // written first as the hidden /r/.cam_<stamp>_0.mp4. The counter keeps files
                    // split within the same second apart.
                    filename = String.format("%s/%s_%s_%d.%s", rec_path, rec_prefix, timeStamp,rec_counter,filename_ext);
                    filename_tmp = String.format("%s/.%s_%s_%d.%s", rec_path, rec_prefix, timeStamp,rec_counter,filename_ext);
                    // After this increment, rec_counter 1 marks the first file of the run, which
                    // selects the started notification below.
                    rec_counter++;
                    Log.i("=RecThread filename="+filename+" filename_tmp="+filename_tmp+"is_sec="+is_sec);
                    // The muxer writes under the hidden temporary name, and FileComplete renames
                    // the file when it closes.
                    lrv_stream.setUrl(filename_tmp);
                    m_stat_file_name = filename;
                    update_stat(-1,-1,-1,-1,m_stat_file_name,null);

                    if (is_sec) {
                        lrv_stream.setVideoParams(MediaCapture.this.mConfig.getSecVideoWidth(), MediaCapture.this.mConfig.getSecVideoHeight(), MediaCapture.this.mConfig.getSecVideoFramerate(), video_bitrate);
                    } else {
                        lrv_stream.setVideoParams(MediaCapture.this.mConfig.getVideoWidth(), MediaCapture.this.mConfig.getVideoHeight(), MediaCapture.this.mConfig.getVideoFramerate(), video_bitrate);
                    }
                    int audio_fmt=CodecID.CODEC_ID_AAC;
                    if (MediaCapture.this.mConfig.getAudioFormat().equals("audio/g711-alaw")) {
                        audio_fmt=CodecID.CODEC_ID_PCM_ALAW;
                    }
                    if (MediaCapture.this.mConfig.getAudioFormat().equals("audio/mp4a-latm")) {
                        audio_fmt=CodecID.CODEC_ID_AAC;
                    }
                    if (MediaCapture.this.mConfig.getAudioFormat().equals("audio/g711-mlaw")) {
                        audio_fmt=CodecID.CODEC_ID_PCM_MULAW;
                    }
                    lrv_stream.setAudioParams(isAudioEnabled, mSamplingRate, mAudioConfig,audio_fmt);

                    // A failed start is reported only when the error differs from the last
                    // stored status. Its queued data is dropped every time, and it then waits 2 s
                    // before retrying.
                    err = lrv_stream.start();
                    if (is_sec) {
                        if (sREC_STATUS_SEC != err) {
                            sREC_STATUS_SEC = err;
                            if (err != 0)
                                notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);
                        }
                    } else {
                        if (sREC_STATUS != err) {
                            sREC_STATUS = err;
                            if (err != 0)
                                notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);
                        }
                    }
                    if (err != 0) {
                        listFrames_v.clear();
                        listFrames_a.clear();
                        sleep(2000);
                        continue;
                    }
                    // Outside timeshift, a backlog over 100 frames at open time is dropped and the
                    // loop retries; timeshift pre-roll is kept.
                    if (is_timeshift == false) {
                        if (listFrames_v.size() > 100 || listFrames_a.size() > 100) {
                            listFrames_v.clear();
                            listFrames_a.clear();
                            continue;
                        }
                    }
                }

                // Writes the header when the muxer has none yet, then reports CAP_RECORD_STARTED
                // for the first file and FRAG_STARTED for later splits.
                if (!lrv_stream.isHead()) {
                    lrv_stream.putHeaderVideo(lrv_firstbuffer);

                    int cse = 0;
                    if (rec_counter == 1) {
                        cse = is_sec ? CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STARTED_SEC)  : CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STARTED);

                    } else {
                        cse = is_sec ? CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_FRAG_STARTED_SEC) : CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_FRAG_STARTED);
                    }
                    notifyCaptureStatus(CaptureNotifyCodes.forValue(cse));
                }

                VideoFrame vf=null;
                AudioPacket af=null;
                // Both queues hold data here because of the earlier wait.
                vf = listFrames_v.get(0);
                if (isAudioEnabled) {
                    af = listFrames_a.get(0);
                }
                long pts_v = vf.pts;
                long pts_a = Long.MAX_VALUE;
                if (af != null) {
                    pts_a = af.pts;
                }
                int cnt_v = listFrames_v.size();
                int cnt_a = listFrames_a.size();
                // Writes only the older of the two next frames; on equal pts the audio goes first.
                if (pts_v < pts_a) {                  // sync packets
                    af = null;
                } else {
                    vf = null;
                }
                if (0 == v_frames%100 && vf!=null) {
                    Log.v("=rec thread put v_frames="+v_frames+" pts_v="+pts_v+" pts_a="+pts_a+" vf.is_key="+vf.is_key+" cnt_v="+cnt_v+" cnt_a="+cnt_a+" is_sec="+is_sec);
                }
                // Splits happen only on a keyframe. After stopping, the loop continues without
                // removing that keyframe, so it opens the next file.
                if (vf!=null && vf.is_key) {
                    // The request flag is cleared before the length check, so a request within the
                    // first two seconds of a file is discarded.
                    if ((is_sec&&m_record_new_segment_sec) || (!is_sec&&m_record_new_segment)) {
                        if(is_sec){
                            m_record_new_segment_sec=false;
                        }else{
                            m_record_new_segment=false;
                        }
                        // Whole seconds above 1 means at least 2000 ms of video in the file.
                        if (stat_duration/1000>1) {
                            Log.i("=RecThread file NEW SEGMENTis_sec=" + is_sec);
                            lrv_stream.stop();
                            if (FileComplete(filename_tmp, filename)) {
                                m_stat_file_name_stopped = (is_sec?stat_file_name_sec:stat_file_name);
                            } else
                                m_stat_file_name_stopped = "";
                            update_stat(-1,-1,-1,-1,null,m_stat_file_name_stopped);
                            notifyCaptureStatus(is_sec ? CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED_SEC : CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED);
                            sleep(1);
                            continue;
                        }
                    }
                    // A time split needs a split time of at least 10 s and fires once the file
                    // exceeds it in whole seconds. A setting of 60 splits at the first keyframe
                    // from 61000 ms.
                    if (0 != (record_flags & MediaCapture.PlayerRecordFlags.forType(MediaCapture.PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME)) && record_split_time>=10 && record_split_time < (stat_duration/1000)  ) {
                        Log.i("=RecThread file getRecordFlags()=" + record_flags + " mConfig.getRecordSplitTime()=" + record_split_time + " stat_duration=" + (stat_duration/1000)+"is_sec="+is_sec);
                        lrv_stream.stop();
                        if (FileComplete(filename_tmp, filename)) {
                            m_stat_file_name_stopped = (is_sec?stat_file_name_sec:stat_file_name);
                        } else
                            m_stat_file_name_stopped = "";
                        update_stat(-1,-1,-1,-1,null,m_stat_file_name_stopped);
                        notifyCaptureStatus(is_sec ? CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED_SEC : CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED);
                        sleep(1);
                        continue;
                    }

                    // By operator precedence the byte cap applies even without the flag. With the
                    // flag, a split size of 100 fires once the file reaches 100 MiB, since 99 <
                    // 100.
                    if (0 != (record_flags & MediaCapture.PlayerRecordFlags.forType(MediaCapture.PlayerRecordFlags.PP_RECORD_SPLIT_BY_SIZE)) && record_split_size>0 && (record_split_size-1) < (stat_file_size/1024/1024) || stat_file_size>max_file_size ) {
                        Log.i("=RecThread file stat_file_size="+stat_file_size+" max_file_size="+max_file_size+" getRecordFlags()=" + record_flags + " mConfig.getRecordSplitSize()=" + record_split_size + " stat_file=" + (stat_file_size/1024/1024)+"is_sec="+is_sec);
                        lrv_stream.stop();
                        if (FileComplete(filename_tmp, filename)) {
                            m_stat_file_name_stopped = (is_sec?stat_file_name_sec:stat_file_name);
                        } else
                            m_stat_file_name_stopped = "";
                        update_stat(-1,-1,-1,-1,null,m_stat_file_name_stopped);
                        notifyCaptureStatus(is_sec ? CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED_SEC : CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED);
                        sleep(1);
                        continue;

                    }

                }
                if (vf != null) {
                    // The first written frame sets pts0, and later frames measure the duration
                    // from it. The total grows by the same steps, so it spans all files of the
                    // run.
                    if (pts0!=0) {
                        long dprev = stat_duration;
                        stat_duration = vf.pts - pts0;
                        stat_duration_total += stat_duration - dprev;
                        update_stat(stat_duration,stat_duration_total,-1,-1,null,null);
                    } else {
                        pts0 = vf.pts;
                    }
                    last_pts_video = vf.pts;
                    err = lrv_stream.putVideo(vf);
                    listFrames_v.remove(0);
                    v_frames++;

                    // The size counts payload bytes, not container overhead.
                    vf.framebuf.rewind();
                    stat_file_size += vf.framebuf.remaining();
                    stat_file_size_total += vf.framebuf.remaining();
                    update_stat(-1,-1,stat_file_size,stat_file_size_total,null,null);
                }
                if (af != null) {
                    last_pts_audio = af.pts;
                    err = lrv_stream.putAudio(af);
                    listFrames_a.remove(0);
                    af.bb.rewind();
                    stat_file_size += af.bb.remaining();
                    stat_file_size_total += af.bb.remaining();
                    update_stat(-1,-1,stat_file_size,stat_file_size_total,null,null);
                }
                // Without timeshift, more than 1500 queued video or 3000 audio items drops both
                // queues and reports -12.
                if (is_timeshift == false) {
                    if (cnt_v> 1500|| cnt_a> 3000) {
                        err = -12;
                        listFrames_v.clear();
                        listFrames_a.clear();
                    }
                }
                // The status is stored per channel, and only a change is notified.
                if (is_sec) {
                    if (sREC_STATUS_SEC != err) {
                        sREC_STATUS_SEC = err;
                        if (err != 0) {
                            notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);
                        }
                    }
                } else {
                    if (sREC_STATUS != err) {
                        sREC_STATUS = err;
                        if (err != 0) {
                            notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);
                        }

                    }
                }

                // Closing the muxer on error makes the next pass open a new file.
                if (err != 0 && err != -999) {
                    Log.e("=RecThread runt "+(is_sec?"sREC_STATUS_SEC":"sREC_STATUS")+" err=" + err);
                    lrv_stream.stop();
                }

            }
            // CAP_RECORD_STOPPED is sent only when a file was open at exit; the temporary file is
            // completed either way.
            boolean is_notify = false;
            if (lrv_stream != null) {
                is_notify = lrv_stream.isStarted();
                lrv_stream.stop();
                lrv_stream = null;
            }
            if (FileComplete(filename_tmp, filename)) {
                m_stat_file_name_stopped = (is_sec?stat_file_name_sec:stat_file_name);
            } else
                m_stat_file_name_stopped = "";
            update_stat(-1,-1,-1,-1,null,m_stat_file_name_stopped);
            if (is_notify) {
                notifyCaptureStatus(is_sec ? CaptureNotifyCodes.CAP_RECORD_STOPPED_SEC : CaptureNotifyCodes.CAP_RECORD_STOPPED);
            }
            listFrames_v.clear();
            listFrames_a.clear();
            lrv_firstbuffer = null;
            Log.v("<=RecThread runt is_sec=" + is_sec);
        }
    }


    // MediaCaptureHandler implementation
    public class MediaCaptureHandler extends Handler {

        /**
         * Runs on the looper the handler was created with, where it delivers callbacks and carries
         * out restarts requested from the capture threads.
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {

                // Sent by StopRecThread; finishes the stop, returning to preview if that was the
                // last mode.
                case MSG_APP_REC_STATE: {
                    stopRec(misCamPreview == true ? 1 : 0, 0);
                }
                break;

                case MSG_APP_ZOOM_STATE: {
                    // read the current zoom value
                    VideoStream stream = null;
                    int val = 100;
                    if (session != null &&
                            null != (stream = session.getVideoTrack())) {
                        if (stream != null)
                            val = stream.getZoomVal();
                        if (val < 100) val = 100;
                    }
                }
                break;

                // Surface texture from OnCameraSurfaceReady.
                case MSG_SET_SURFACE_TEXTURE:
                    cameraSurfaceReady((SurfaceTexture) msg.obj);
                    break;

                // Restart request from OnRenderStateChanged, acted on only while the state is
                // still Started and an output is enabled.
                case MSG_APP_REC_STATE_START:
                    if (statePlayer == CaptureState.Started) {
                        if (mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding())
                            startRec();
                    }
                    break;
                case MSG_SET_SURFACE_TEXTURE_CHANGED:
                    if (mCallback != null)
                        mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_CHANGED));
                    break;
                // arg2 holds the numeric code set by notifyCaptureStatus.
                case MSG_CAPTURE_NOTIFY_CODE:
                    if (mCallback != null)
                        mCallback.OnCaptureStatus(msg.arg2);
                    break;
            }
        }
    }


    /**
     * Replays the first H.264 track of a file as if it came from the encoder. Samples are paced by
     * their timestamps and keyframes are flagged, and the first keyframe of each pass is also
     * flagged as codec config. At the end the file loops from the start; the worker ends when
     * interrupted or on an error.
     */
    class MediaExtractorWorker implements Runnable {
        MediaExtractor mediaExtractor = null;
        boolean configSent = false;
        boolean isRunning = true;
        boolean isSecond = false;

        public void run() {
            while (true) {
                try {

                    // The thread name given in startRec selects the secondary file and the
                    // secondary width tag.
                    isSecond = Thread.currentThread().getName() == "MediaExtractorSec";


                    mediaExtractor = new MediaExtractor();
                    String srcfile = (isSecond == false) ? mConfig.getVideoSrcFilePath() : mConfig.getSecVideoSrcFilePath();

                    mediaExtractor.setDataSource(srcfile);
                    int max_tracks = mediaExtractor.getTrackCount();
                    int i = 0;
                    // Stops at the first AVC track, so i equal to the track count afterwards means
                    // none was found.
                    for (i = 0; i < max_tracks; ++i) {
                        Log.d(Thread.currentThread().getName() + ": Found track " + i + " " + mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME));
                        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME))) {
                            mediaExtractor.selectTrack(i);
                            Log.d(Thread.currentThread().getName() + ": H264 track " + i + " set");
                            break;
                        }
                    }
                    // With no H.264 track the inner loop never runs and the worker exits.
                    if (i == max_tracks) {
                        Log.e("No H264 video track in file " + srcfile);
                        if (mCallback != null)
                            mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_FILESTREAM_START_FAILED));
                        isRunning = false;
                    }

                    long prev_ts = 0;
                    // One 1,000,000-byte sample buffer is reused for every sample.
                    ByteBuffer b_input = ByteBuffer.allocate(1000000);
                    while (isRunning && !Thread.interrupted()) {

                        MediaCodec.BufferInfo inf = new MediaCodec.BufferInfo();

                        inf.size = mediaExtractor.readSampleData(b_input, 0);
                        // End of file rewinds and marks the next keyframe as codec config again.
                        if (inf.size < 0) {
                            Log.e(Thread.currentThread().getName() + ": EOS, seek to start");
                            mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

                            prev_ts = 0;
                            configSent = false;
                            continue;
                        }
                        inf.flags = 0;
                        if (0 != (mediaExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC)) {
                            inf.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
                            if (configSent == false) {
                                // The first sync sample of a pass is flagged as codec config.
                                // OnMediaCodecFrame stores it as SPS/PPS and returns, so that
                                // sample is not sent on as a frame.
                                inf.flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                                configSent = true;
                            }
                        }


                        inf.presentationTimeUs = mediaExtractor.getSampleTime();

                        try {
                            // Sleeps for the gap to the previous sample in ms (microseconds /
                            // 1000), so samples 33,366 us apart sleep 33 ms; a backward step
                            // sleeps 0.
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
                        // Main frames carry the main width, secondary ones the secondary width
                        // plus the +1 tag.
                        OnMediaCodecFrame(0, (isSecond == false) ? mConfig.getVideoWidth() : (mConfig.getSecVideoWidth() + 1), b_input, inf);

                        mediaExtractor.advance();

                    }
                } catch (IOException | RuntimeException e) {
                    if (mCallback != null)
                        mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_FILESTREAM_START_FAILED));
                    e.printStackTrace();
                }
                // The outer loop always runs once; break leaves it after a normal end or an
                // exception alike.
                break;
            }
            Log.d(Thread.currentThread().getName() + ": Worker exited");
            mediaExtractor.release();
            mediaExtractor = null;
        }
    }


    /**
     * Returns false if already recording or, with video enabled, before the surface is ready; a
     * caller must retry after the surface appears, as MSG_APP_REC_STATE_START does.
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

        // Resets the duration, the restart limit and the stats timers for the new run.
        m_last_duration = 0;
        calc_max_duration_for_restart();
        mstart_time = SystemClock.elapsedRealtime();
        mstart_time_stat = SystemClock.elapsedRealtime();
        Log.i("=>startRec()");

        // Zero start pts make OnMediaCodecFrame take the next frames as the new time origin, and
        // -1 makes it measure the encoder clock offset again.
        mstart_pts = 0;
        mstart_sec_pts = 0;
        mstart_pts_a = 0;
        m_video_timeshift = -1;

        // Statuses return to 'not connected' before the workers report.
        sRECORDING_ON = true;
        sSTREAM_STATUS = -1;
        sREC_STATUS = -1;

        // Sets a session directory with a timestamped name for this run and resets the clip
        // counter.
        String sSessionName = getOutputSessionName(mContext, "mediacapture");
        Session.SetSessionName(sSessionName);
        Session.SetClipin(0);

        if (mConfig.isStreaming()) {

            // Workers are only constructed here; OnMediaCodecFrame starts them on the next
            // keyframe once SPS/PPS is known.
            if (rtmp_thread == null && mConfig.isUseMainStreaming() && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) == true)
                rtmp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false);

            if (rtmp_thread_sec == null && mConfig.isUseSecStreaming() && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) == true)
                rtmp_thread_sec = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true);

            // One RTSP worker serves both channels, but it is created only while the main channel
            // streams.
            if (rtsp_thread == null && mConfig.isUseMainStreaming() &&
                    (mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false) ||
                            mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true)

                    ))
                rtsp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false);

            // Configured source files feed frames in place of the encoder. Each extractor thread
            // is started once, until stopRec clears it.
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

        // A transcoder exists only for the VT_HW_DEC type.
        if (mConfig.isTranscoding()) {
            if (trans_thread == null && mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_HW_DEC)
                trans_thread = new TranscodeVideo(mContext, mConfig, mCallback);
        } else
            trans_thread = null;


        VideoStream stream = session.getVideoTrack();

        // An audio-only run needs the audio encoder created by Open; no video path is started.
        if (isVideoEnabled == false) {
            if (audioCapture != null) {
                misRec = true;
                return true;
            }
            return false;
        }


        // From Lollipop the renderers drive the encoders. Before it, the session streams to the
        // loopback address on ports 7700/7701 and is started directly.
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

                // In that older path, RTSP with audio also starts its own audio encoder here.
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
     * Stops all workers and encoders. is_cam_preview 1 returns the camera to preview and may
     * restart for timeshift; 0 stops the preview too and reports CAP_SURFACE_DESTROYED. Returns
     * false with no session, no video track, or, without renderers, no audio-only capture.
     */
    private synchronized boolean stopRec(int is_cam_preview, int wait) {
        boolean isVideoEnabled = mConfig.isCaptureVideo();

        // Without any renderer, only the audio-only case has something to stop.
        if ((mSurfaceView == null || mRenderer == null) && mOffscreenRenderer == null) {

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
        // Before Lollipop the session is always restarted; from Lollipop only when the preview
        // mode changes.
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

            // Muxers 1 and 2 use the same indices RecThread passes to MediaRec.setSession for the
            // main and secondary channel; each is stopped only if it was started.
            MP4Muxj mp4hrv = session.GetMP4Mux(1);
            MP4Muxj mp4lrv = session.GetMP4Mux(2);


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
            // Un-paused before stopping, as in StopRecording, so the reused recorder does not
            // start paused next time.
            rec_thread.setPaused(false);
            rec_thread.stop(10000);
        }
        if (rec_thread_sec != null) {
            rec_thread_sec.stop(10000);
        }
        if (trans_thread != null)
            trans_thread.stop();


        VideoStream stream = session.getVideoTrack();


        if (stream == null)
            return false;


        // Only a change of preview mode touches the camera. Returning to preview reapplies the
        // size and prepares the preview; otherwise the preview is stopped.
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

        // File replay threads end when interrupted; dropping the references lets startRec create
        // new ones.
        if (mMediaExtractorThread != null) {
            mMediaExtractorThread.interrupt();
            mMediaExtractorThread = null;
        }
        if (mSecMediaExtractorThread != null) {
            mSecMediaExtractorThread.interrupt();
            mSecMediaExtractorThread = null;
        }


        sRECORDING_ON = false;
        // Forgetting the codec config makes every worker wait for the encoder's next config buffer
        // after a restart.
        bbspspps = null;
        bbspspps_sec = null;


        // The pre-roll is discarded, and a timeshift restart refills it from new frames.
        timeshiftFrames_v.clear();
        timeshiftFrames_v_sec.clear();
        timeshiftFrames_a.clear();
        timeshiftFrames_a_sec.clear();
        timeshiftFrames_v_pts = -1;
        timeshiftFrames_v_pts_sec = -1;


        // In preview mode with timeshift configured, the pipeline starts again at once so pre-roll
        // buffering continues.
        if (is_cam_preview == 0) {
            notifyCaptureStatus(CaptureNotifyCodes.CAP_SURFACE_DESTROYED);
        } else if (misCamPreview == true)
            if (mConfig.getRecordTimeshift() != 0 || mConfig.getRecordTimeshiftSec() != 0)
                misRestart = true;

        // Also carries out the restart that OnUpdateDuration requests before API 21. With preview
        // off, the flag is cleared without a restart.
        if (misRestart == true) {
            misRestart = false;
            if (is_cam_preview != 0)
                startRec();
        }
        return true;
    }


    /////////////////////////////////////////////////////////////////////////////

    boolean is_streaming_started() {
        // True when any stream worker exists and is running.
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
        // True when any recorder exists and is running.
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
     * Byte search from offset. Returns the index of the first match, or -1, including when the
     * pattern is longer than what remains.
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
     * Returns the offset of the first 4-byte start code whose NAL type is 5 (an IDR slice in
     * H.264), which equals the length of the parameter sets in front of it. For example, SPS at 0,
     * PPS at 20 and the IDR start code at 30 gives 30. Returns the full length when none is found,
     * and 3-byte start codes are not recognised.
     */
    public int getSPSPPSsize(byte[] frame) {
        byte[] start_bytes = {0, 0, 0, 1};
        int offset = 0;
        while (offset >= 0 && offset < frame.length - 4) {
            offset = indexOf(frame, offset, start_bytes);
            if (offset >= 0 && offset < frame.length - 4) {
                // The low 5 bits of the byte after the start code are the H.264 NAL unit type.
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
     * Clears one channel's timeshift video after it has been handed to a recorder.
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


    /**
     * Offset in microseconds between the encoder clock and System.nanoTime, -1 until measured on
     * the first video frame.
     */
    long m_video_timeshift = -1;

	/**
	 * Keeps a rolling window of recent video as timeshift pre-roll. The buffer starts and is
	 * trimmed only at keyframes, so the retained part begins with one. The window is the
	 * configured seconds times 1000 ms, and its sign is ignored.
	 */
	private void put_timeshift_video(VideoFrame vf, boolean is_sec) {
		if (vf == null) {
			return;
		}
		if (is_sec && mConfig.getRecordTimeshiftSec() == 0 || !is_sec && mConfig.getRecordTimeshift() == 0) {
			return;
		}
		int timeshift_p = Math.abs(is_sec ? mConfig.getRecordTimeshiftSec() : mConfig.getRecordTimeshift());
		timeshift_p *= 1000;
		List<VideoFrame> timeshiftFrames_v_p = is_sec ? timeshiftFrames_v_sec : timeshiftFrames_v;
		long timeshiftFrames_v_pts_p = is_sec ? timeshiftFrames_v_pts_sec : timeshiftFrames_v_pts;

		// Non-key frames are ignored until the buffer holds a keyframe.
		if (vf.is_key == false
			&& timeshiftFrames_v_p.size() < 1) {
			return;
		}
		timeshiftFrames_v_p.add(vf);

		// Trimming is checked only when a keyframe arrives after at least one earlier frame. The
		// very first keyframe returns here, so the anchor is set at the second.
		if (vf.is_key == false
			|| timeshiftFrames_v_p.size() < 2) {
			return;
		}
		if (timeshiftFrames_v_pts_p == -1) {
			timeshiftFrames_v_pts_p = vf.pts;
			if (is_sec) {
				timeshiftFrames_v_pts_sec = timeshiftFrames_v_pts_p;
			} else {
				timeshiftFrames_v_pts = timeshiftFrames_v_pts_p;
			}
		} else if (vf.pts - timeshiftFrames_v_pts_p > timeshift_p) {
			// drop frames up to the next keyframe that still fits the timeshift window
			timeshiftFrames_v_p.remove(0);
			while (timeshiftFrames_v_p.size() > 0) {
				VideoFrame v = timeshiftFrames_v_p.get(0);
				if (v == null)
					return;
				if (v.is_key) {
					timeshiftFrames_v_pts_p = v.pts;
					if (is_sec) {
						timeshiftFrames_v_pts_sec = timeshiftFrames_v_pts_p;
					} else {
						timeshiftFrames_v_pts = timeshiftFrames_v_pts_p;
					}
					// Keeps this keyframe when the span to the newest frame is under the window
					// plus 2 s; otherwise drops it and goes on. For example, with a 10 s window,
					// keys every 2 s, anchor 2000 and a new key at 14000: key 2000 fails (14000 -
					// 2000 - 2000 = 10000), while key 4000 passes (8000 < 10000).
					if (vf.pts - timeshiftFrames_v_pts_p - 2000 < timeshift_p) {
						break;
					}
				}
				timeshiftFrames_v_p.remove(0);
			}
		}
	}

	/**
	 * Clears one channel's timeshift audio after it has been handed to a recorder.
	 */
	private synchronized void reset_timeshift_audio(boolean is_sec) {
		List<AudioPacket> timeshiftFrames_a_p = is_sec ? timeshiftFrames_a_sec : timeshiftFrames_a;

		if (timeshiftFrames_a_p.size() < 1) {
			return;
		}
		timeshiftFrames_a_p.clear();
	}
	/**
	 * Appends the packet, then drops packets at the front that are older than the window relative
	 * to the newest. Trimming stops at the first packet at or after the video anchor, so audio
	 * does not start before the kept video.
	 */
	private void put_timeshift_audio(AudioPacket ap, boolean is_sec) {
		if (ap == null) {
			return;
		}
		// Unlike the video check, this proceeds when either channel has timeshift set.
		if (mConfig.getRecordTimeshift() == 0 && mConfig.getRecordTimeshiftSec() == 0)
			return;
		int timeshift_p = Math.abs(is_sec ? mConfig.getRecordTimeshiftSec() : mConfig.getRecordTimeshift());
		timeshift_p *= 1000;
		List<AudioPacket> timeshiftFrames_a_p = is_sec ? timeshiftFrames_a_sec : timeshiftFrames_a;

		AudioPacket a = null;
		timeshiftFrames_a_p.add(ap);
		long pts0 = 0;
		long timeshiftFrames_v_pts_p = is_sec ? timeshiftFrames_v_pts_sec : timeshiftFrames_v_pts;
		pts0 = ap.pts;
		while (timeshiftFrames_a_p.size() > 0 && null != (a = timeshiftFrames_a_p.get(0)) ) {
			if (timeshiftFrames_v_pts_p != -1
				&& a.pts >= timeshiftFrames_v_pts_p) {
				pts0 = a.pts;
				break;
			}
			if (ap.pts - a.pts > timeshift_p) {
				timeshiftFrames_a_p.remove(0);
			} else {
				pts0 = a.pts;
				break;
			}
		}
	}

	/**
	 * Last audio pts, reset by each codec-config buffer.
	 */
	long m_apts_prev = 0;

	/**
	 * Set lazily from the configured audio format. AAC audio is copied through a byte array; other
	 * formats are read from the buffer's backing array.
	 */
	Boolean m_is_aac = null;

	/**
	 * Encoder output entry point, where stream_type 0 is video and anything else audio. It stores
	 * codec config, starts workers on keyframes and rebases timestamps. Each enabled consumer gets
	 * its own copy, or the frame is buffered for timeshift when no recorder runs.
	 */
	@Override
	public void OnMediaCodecFrame(int stream_type, int width, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
		if (stream_type == 0
			&& bufferInfo.presentationTimeUs != 0) {
			// The first timestamped video frame decides whether the encoder clock is more than 3 s
			// from System.nanoTime; if so, that offset is removed from every later video pts. For
			// example, pts 5,000,000 us with nanoTime/1000 at 900,000,000 stores -895,000,000 and
			// turns the pts into 900,000,000.
			if (m_video_timeshift == -1) {
				if (Math.abs(System.nanoTime()/1000 - bufferInfo.presentationTimeUs) > 3000000) {
					m_video_timeshift = bufferInfo.presentationTimeUs - System.nanoTime()/1000;
				} else {
					m_video_timeshift = 0; //correct values
				}
				Log.v("=OnMediaCodecFrame TIMESHIFT stream_type=" + stream_type + " bufferInfo.presentationTimeUs=" + bufferInfo.presentationTimeUs + " m_video_timeshift=" + m_video_timeshift);
			}
			bufferInfo.presentationTimeUs -= m_video_timeshift;
		}

		boolean _is_video = stream_type == 0;
		// Secondary frames are recognised by a width one larger than the configured secondary
		// width.
		boolean _is_secondary = mConfig.getSecVideoWidth() + 1 == width;
		boolean _is_timeshift_record = mConfig.getRecordTimeshift() != 0;
		boolean _is_timeshift_record_sec = mConfig.getRecordTimeshiftSec() != 0;

		boolean _main_rtmp = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false);
		boolean _main_rtsp = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false);
		boolean _sec_rtmp  = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true);
		boolean _sec_rtsp = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true);

		// Codec-config buffers are stored, not forwarded. Secondary config is kept only while
		// secondary is enabled.
		if (_is_video
				&& 0 != ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG))) {
			if (mConfig.isUseSec() && _is_secondary == true) { //sec width always main+1
				bbspspps_sec = ByteBuffer.allocate(encodedData.remaining());

				byte[] result = new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);
				bbspspps_sec.put(result, encodedData.position(), bufferInfo.size);

			} else if (_is_secondary == false) {
				bbspspps = ByteBuffer.allocate(encodedData.remaining());

				byte[] result = new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);
				bbspspps.put(result, encodedData.position(), bufferInfo.size);
			}
			// A new config also resets the audio bookkeeping.
			m_apts_prev = 0;
			m_is_aac = null;
			return;
		}

		// With secondary enabled, video waits until both channels' configs exist.
		boolean sps_ready = (bbspspps != null);
		if (mConfig.isUseSec() && _is_video)
			sps_ready = bbspspps != null && bbspspps_sec != null;
		// Workers start only on a keyframe after config, so each begins with decodable video.
		// Every worker not yet started whose channel and streamer are enabled gets the config and
		// is started.
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 //IFRAME
			&& sps_ready
			&& _is_video == true) { //configured bbspspps

			Log.d("IFRAME");
			if (rtmp_thread != null
				&& mConfig.isStreaming()
				&& mConfig.isUseMainStreaming()
				&& rtmp_thread.is_started() == false
				&& _is_secondary == false
			&& _main_rtmp) {
				rtmp_thread.putSPSPPS(bbspspps);
				rtmp_thread.start(); //start stream-thread
			}
			if (rtmp_thread_sec != null
				&& mConfig.isStreaming()
				&& mConfig.isUseSecStreaming()
				&& rtmp_thread_sec.is_started() == false
				&& bbspspps_sec != null
				&& _is_secondary == true
			&& _sec_rtmp) {
				rtmp_thread_sec.putSPSPPS(bbspspps_sec);
				rtmp_thread_sec.start(); //start stream-thread
			}

			// The shared RTSP worker starts on a main keyframe, or on a secondary one when main
			// RTSP is off, and it also receives the secondary config when present.
			if (rtsp_thread != null
				&& mConfig.isStreaming()
				&& (mConfig.isUseMainStreaming()
					|| mConfig.isUseMainStreaming() == false
					&& mConfig.isUseSecStreaming())
				&& rtsp_thread.is_started() == false
				&& (_is_secondary == false
					|| _main_rtsp == false)) {
				rtsp_thread.putSPSPPS(bbspspps);
				if (bbspspps_sec != null)
					rtsp_thread.putSPSPPS_sec(bbspspps_sec);
				rtsp_thread.start(); //start stream-thread
			}

			if (rec_thread != null
				&& mConfig.isRecording()
				&& mConfig.isUseMainRecording()
				&& rec_thread.is_started() == false
				&& _is_secondary == false) {
				rec_thread.putSPSPPS(bbspspps);
				// Timeshift pre-roll goes into the recorder before it starts, so the file opens
				// with the buffered past; the buffers are cleared either way.
				if (mConfig.getRecordTimeshift() != 0) {
					rec_thread.putVideoList(timeshiftFrames_v);
					rec_thread.putAudioList(timeshiftFrames_a);
				}
				reset_timeshift_video(false);
				reset_timeshift_audio(false);
				rec_thread.start(); //start/restart rec-thread
			}
			if (rec_thread_sec != null
					&& mConfig.isRecording()
					&& mConfig.isUseSecRecord()
					&& bbspspps_sec != null
					&& rec_thread_sec.is_started() == false
					&& _is_secondary == true) {
				rec_thread_sec.putSPSPPS(bbspspps_sec);
				if (mConfig.getRecordTimeshiftSec() != 0) {
					rec_thread_sec.putVideoList(timeshiftFrames_v_sec);
					rec_thread_sec.putAudioList(timeshiftFrames_a_sec);
				}
				reset_timeshift_video(true);
				reset_timeshift_audio(true);
				rec_thread_sec.start(); //start/restart rec-thread
			}
			// The transcoder gets main-channel data only.
			if (trans_thread != null
				&& mConfig.isTranscoding()
				&& trans_thread.is_started() == false
				&& _is_secondary == false) { //only def-res encoded data
				trans_thread.putSPSPPS(bbspspps);
				trans_thread.start(0);
			}
		}

		// Audio-only capture has no keyframes, so an RTMP worker is started on audio while the run
		// is active.
		if (_is_video == false
			&& mConfig.isCaptureVideo() == false
			&& mConfig.isCaptureAudio() == true
			&& audioCapture != null) {
			//EXT-audio mode

			if (rtmp_thread != null
				&& mConfig.isStreaming()
				&& rtmp_thread.is_started() == false
				&& isRec()) {
				rtmp_thread.start(); //start stream-thread
			}
		}

		// With video capture, everything, audio included, is dropped until codec config has
		// arrived.
		if (sps_ready == false
			&& mConfig.isCaptureVideo()
		) { //first iframe
			return;
		}

		// With nothing running and no timeshift, the frame is discarded.
		if ( is_streaming_started() == false
			&& is_recording_started() == false
			&& is_transcoding_started() == false
			&& _is_timeshift_record == false
			&& _is_timeshift_record_sec == false
		) {
			return;
		}

		// The first frame to pass fixes the time origin in ms and marks the pipeline as running.
		if (mstart_pts==0) {
			mstart_pts = bufferInfo.presentationTimeUs / 1000;
			Log.v("=OnMediaCodecFrame startRec() time mstart_pts=" + mstart_pts);
			misRec = true;
		}
		if (mstart_sec_pts==0
			&& _is_secondary == true) {
			mstart_sec_pts = bufferInfo.presentationTimeUs / 1000;
		}

		// The transcoder receives main video stamped from the main origin, clamped at 0.
		if (_is_video
				&& trans_thread != null
				&& is_transcoding_started() == true
		    && _is_secondary == false) {
			byte[] result = new byte[encodedData.remaining()];
			encodedData.duplicate().get(result);

			VideoFrame lrv_vf = new VideoFrame();
			lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
			lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
			lrv_vf.frame_size = bufferInfo.size;
			lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
			lrv_vf.width = width;
			lrv_vf.pts = bufferInfo.presentationTimeUs/1000 - mstart_pts;
			if (lrv_vf.pts < 0)
				lrv_vf.pts = 0;
			trans_thread.putFrame( lrv_vf );
		}

		if (_is_video) {

			// One copy of the encoded bytes is made. Each consumer then gets its own VideoFrame
			// and buffer, because workers consume and change them independently.
			byte[] result = new byte[encodedData.remaining()];
			encodedData.duplicate().get(result);

			if (is_streaming_started() == true) {
				if (_is_secondary) {
					if (rtmp_thread_sec != null
							&& rtmp_thread_sec.is_started() == true
					&& _sec_rtmp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
						// Secondary RTMP frames carry the real width, undoing the +1 tag, while
						// the RTSP copy keeps the tag.
						lrv_vf.width = width - 1;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if (lrv_vf.pts < 0)
							lrv_vf.pts = 0;
						rtmp_thread_sec.putVideo(lrv_vf);
					}

					if (rtsp_thread != null
							&& rtsp_thread.is_started() == true
					&& _sec_rtsp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
						lrv_vf.width = width;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if (lrv_vf.pts < 0)
							lrv_vf.pts = 0;
						rtsp_thread.putVideo(lrv_vf);
					}
				} else {
					if (rtmp_thread != null
							&& rtmp_thread.is_started() == true
					&& _main_rtmp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
						lrv_vf.width = width;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if (lrv_vf.pts < 0)
							lrv_vf.pts = 0;
						rtmp_thread.putVideo(lrv_vf);
					}

					if (rtsp_thread != null
							&& rtsp_thread.is_started() == true
					&& _main_rtsp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
						lrv_vf.width = width;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if (lrv_vf.pts < 0)
							lrv_vf.pts = 0;
						rtsp_thread.putVideo(lrv_vf);
					}
				}
			}

			// Recording path: frames go to a running recorder, otherwise into that channel's
			// timeshift buffer.
			if (is_recording_started()
			|| _is_timeshift_record
			|| _is_timeshift_record_sec
			) {
				if (_is_secondary == false) {
					encodedData.rewind();
					VideoFrame lrv_vf = new VideoFrame();
					lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
					lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
					lrv_vf.frame_size = bufferInfo.size;
					lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
					lrv_vf.width = width;
					lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
					if (lrv_vf.pts < 0)
						lrv_vf.pts = 0;

					if (is_recording_started() == true
							&& rec_thread != null
							&& rec_thread.is_started() == true
							) {
						rec_thread.putVideo(lrv_vf);
					} else {
						put_timeshift_video(lrv_vf, false);
					}
				} else {
					encodedData.rewind();
					VideoFrame lrv_vf = new VideoFrame();
					lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
					lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
					lrv_vf.frame_size = bufferInfo.size;
					lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
					lrv_vf.width = width - 1;
					// Secondary recorder frames are stamped from the secondary origin.
					lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_sec_pts;
					if (lrv_vf.pts < 0)
						lrv_vf.pts = 0;
					if (is_recording_started() == true
							&& rec_thread_sec != null
							&& rec_thread_sec.is_started() == true
					) {
						rec_thread_sec.putVideo(lrv_vf);
					} else {
						put_timeshift_video(lrv_vf, true);
					}
				}
			}
		} else {
			byte[] result = null;

			if (m_is_aac == null)
				m_is_aac = mConfig.getAudioFormat().equals(MediaFormat.MIMETYPE_AUDIO_AAC);
			if (m_is_aac) {
				result = new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);
			}

			// The first audio packet sets the offset to half its distance from the video origin.
			// With a video origin of 1000 ms and first audio at 1400 ms the offset is 200, so that
			// packet is stamped 200 and one at 1500 ms gets 300. A zero result is stored as -1,
			// which is not recomputed and shifts audio by 1 ms.
			if (mstart_pts_a==0) {
				mstart_pts_a = (bufferInfo.presentationTimeUs / 1000 - mstart_pts)/2;
				if (mstart_pts_a == 0)
					mstart_pts_a = -1;
			}
			long apts = bufferInfo.presentationTimeUs/1000 - mstart_pts - mstart_pts_a;
			if (apts < 0)
				apts = 0;
			long apts_delta = apts - m_apts_prev;
			m_apts_prev = apts;

			if (is_streaming_started() == true) {
				if ( _is_secondary == false) {
					if (rtmp_thread != null && rtmp_thread.is_started() == true && _main_rtmp) {
						AudioPacket lrv_af = new AudioPacket();
						lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
						if (m_is_aac) {
							lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
						} else {
							// Non-AAC audio is copied from the buffer's backing array, so such
							// buffers must be array-backed.
							lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
						}
						lrv_af.pts = apts;
						rtmp_thread.putAudio(lrv_af);
					}
					// Main audio feeds the RTSP worker when either RTSP channel is on; secondary
					// audio does not go to RTSP.
					if (rtsp_thread != null && rtsp_thread.is_started() == true && (_main_rtsp || _sec_rtsp)) {
						AudioPacket lrv_af = new AudioPacket();
						lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
						if (m_is_aac) {
							lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
						} else {
							lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
						}
						lrv_af.pts = apts;
						rtsp_thread.putAudio(lrv_af);
					}
				} else //_is_secondary == true
				if (rtmp_thread_sec != null && rtmp_thread_sec.is_started() == true && _sec_rtmp) {
					AudioPacket lrv_af = new AudioPacket();
					lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
					if (m_is_aac) {
						lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
					} else {
						lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
					}
					lrv_af.pts = apts;
					rtmp_thread_sec.putAudio(lrv_af);
				}
			}

			// Audio follows the same recorder-or-timeshift choice as video.
			if (is_recording_started()
			|| _is_timeshift_record
			|| _is_timeshift_record_sec
			) {
				if (_is_secondary == false) {
					AudioPacket lrv_af = new AudioPacket();
					lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
					if (m_is_aac) {
						lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
					} else {
						lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
					}
					lrv_af.pts = apts;
					if (is_recording_started() == true
							&& rec_thread != null
							&& rec_thread.is_started() == true
							) {
						rec_thread.putAudio(lrv_af);
					} else {
						put_timeshift_audio(lrv_af, false);
					}
				} else //_is_secondary == true
				{
					AudioPacket lrv_af = new AudioPacket();
					lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
					if (m_is_aac) {
						lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
					} else {
						lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
					}
					lrv_af.pts = apts;
					if (is_recording_started() == true
							&& rec_thread_sec != null
							&& rec_thread_sec.is_started() == true
					) {
						rec_thread_sec.putAudio(lrv_af);
					} else {
						put_timeshift_audio(lrv_af, true);
					}
				}
			}
		}

		//time updater
		if ( SystemClock.elapsedRealtime() - mstart_time_stat > 500 ) {
			// Reports the elapsed time at most every 500 ms.
			mstart_time_stat = SystemClock.elapsedRealtime();
			OnUpdateDuration(mstart_time_stat-mstart_time, false);
		}
	}

	/**
	 * Process-wide audio sharing singleton, set up by startAudioShare.
	 */
	private static MediaCaptureAudioShare mAudioShare;

	/**
	 * Audio source id for packets pushed by the app; pushAudioSharePacket accepts packets only for
	 * this source.
	 */
	public static final int SOURCE_AUDIO_PUSH = 171;

    /**
     * Entry for already-packaged video frames. A frame with flag bit 4 carries SPS/PPS and
     * restarts every existing worker with it, and keyframes start workers still idle. Frames go to
     * the transcoder, recorder and streamers, copied where the recorder shares them.
     */
    @Override
    public void OnMediaFrameVideo(VideoFrame vf) {
        // Stores the config and returns without forwarding the config frame itself.
        if(0!=(vf.flags & 4)) { //SPS/PPS parameters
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
                // Recorders resume un-paused on a new config.
                rec_thread.setPaused(false);
                rec_thread.start();
            }
            if(trans_thread!=null){
                trans_thread.putSPSPPS(bbspspps);
                trans_thread.start(0L);
            }
            return;
        }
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
        if(!is_streaming_started() && !is_recording_started() && !is_transcoding_started())
            return;

        if(trans_thread!=null){
            // The transcoder always gets its own copy.
            VideoFrame vf2=new VideoFrame(vf);
            vf2.framebuf=ByteBuffer.allocate(vf.framebuf.limit());
            vf.framebuf.rewind();
            vf2.framebuf.put(vf.framebuf);
            trans_thread.putFrame(vf2);
        }
        if(is_recording_started()){
            // RecThread.putVideo rewrites pts, so when streamers also receive the frame the
            // recorder gets a copy; the streamers share the original.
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
        if(SystemClock.elapsedRealtime() - mstart_time_stat > 500L){
            mstart_time_stat = SystemClock.elapsedRealtime();
        }
    }
    /**
     * Same routing for packaged audio; the recorder gets a copy when streaming is also running,
     * since it rewrites pts.
     */
    @Override
    public void OnMediaFrameAudio(AudioPacket af) {
        if(!is_streaming_started() && !is_recording_started())
            return;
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

    /**
     * Stores the elapsed ms and reports CAP_TIME. Before API 21, once the run passes
     * MAX_DURATION_RESTART_SEC, it stops to preview and sets misRestart so that stopRec starts
     * again.
     */
    @Override
    public void OnUpdateDuration(long duration,boolean end) {
        m_last_duration=duration;
        notifyCaptureStatus(CaptureNotifyCodes.CAP_TIME);

        if (Build.VERSION.SDK_INT < 21 && !misRestart && MAX_DURATION_RESTART_SEC <= m_last_duration / 1000){
            Log.v("=OnUpdateDuration need restart" +
                    " MAX_DURATION_RESTART_SEC=" + MAX_DURATION_RESTART_SEC +
                    " m_last_duration sec=" + m_last_duration/1000);
            misRestart = true;
            stopRec(1, 0);
        }
    }

    /**
     * Stops everything, preview included, and reports the failure.
     */
    @Override
    public void OnCameraDied() {
        Log.e("Peview/Encoder start failed");
        stopRec(0, 0);
        notifyCaptureStatus(CaptureNotifyCodes.CAP_PREVIEW_START_FAILED);
    }

    /**
     * Surface callbacks are posted to the handler, so surface handling runs on its looper.
     */
    @Override
    public void OnCameraSurfaceReady(android.graphics.SurfaceTexture surface) {
        Message msg = handler_msg.obtainMessage();
        msg.arg1 = MSG_SET_SURFACE_TEXTURE;
        msg.arg2 = 0;
        msg.obj = surface;
        handler_msg.sendMessage(msg);
    }

    @Override
    public void OnCameraSurfaceChanged(android.graphics.SurfaceTexture surface, int width, int height) {
        Message msg = handler_msg.obtainMessage();
        msg.arg1 = MSG_SET_SURFACE_TEXTURE_CHANGED;
        msg.arg2 = 0;
        msg.obj = surface;
        handler_msg.sendMessage(msg);
    }

    /**
     * Sizes the preview from the view, swapped when the video is rotated, or from the video size
     * without a view. It attaches the texture to the camera stream, marks the surface ready and
     * returns to preview; if Start ran before the surface existed, the start is carried out now.
     */
    public void cameraSurfaceReady(SurfaceTexture surface) {
        Log.v("=>cameraSurfaceReady");
        widthSurface=0;
        heightSurface=0;
        if(widthSurface==0 || heightSurface==0) {
            if(mSurfaceView!=null) {
                widthSurface = mConfig.getVideoOrientation()==0?mSurfaceView.getWidth():mSurfaceView.getHeight();
                heightSurface = mConfig.getVideoOrientation()==0?mSurfaceView.getHeight():mSurfaceView.getWidth();
                Log.i("=cameraSurfaceReady surface aspect prevW=" + widthSurface + " prevH=" + heightSurface);
            }
        }
        if(mSurfaceView==null){
            widthSurface = mConfig.getVideoWidth();
            heightSurface = mConfig.getVideoHeight();
        }


        if (mRenderer!=null) {
            mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
        }

        // Cleared so that preparePreview does not treat the preview as done.
        misCamPreview=false;
        handleSetSurfaceTexture(surface);
        is_surface_ready=true;
        // A preview failure is reported through the callback instead of thrown.
        try{preparePreview();}
        catch (RuntimeException e){
            notifyCaptureStatus(CaptureNotifyCodes.CAP_PREVIEW_START_FAILED);
        }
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
        // State 0 while the capture is Started asks the handler, through MSG_APP_REC_STATE_START,
        // to start again.
        if(newstate==0 && statePlayer==CaptureState.Started){
            Log.v("=OnRenderStateChanged newstate=" + newstate+" force start!!! ");
            misRec=false;
            Message msg = handler_msg.obtainMessage();
            msg.arg1 = MSG_APP_REC_STATE_START;
            handler_msg.sendMessage(msg);
        }
        Log.v("<=OnRenderStateChanged newstate=" + newstate);

    }

    /**
     * Returns the delegate's camera, or null without a delegate.
     */
    @Override
    public Object OnRequestExternalCamera() {
        Object ret = null;
        if (mExternalCameraDelegate != null) {
            ret = mExternalCameraDelegate.requestCamera();
        }
        return ret;
    }

    /**
     * Returns to preview through stopRec(1,0) unless already in preview, then reports
     * CAP_SURFACE_CREATED.
     */
    private void preparePreview(){
        Log.v("=>preparePreview session="+session);
        if(misCamPreview){
            Log.v("<=preparePreview already done");
            return;
        }
        stopRec(1,0);
        notifyCaptureStatus(CaptureNotifyCodes.CAP_SURFACE_CREATED);
    }

    /**
     * Routes new-frame events to onFrameAvailable and gives the texture to the session's video
     * track; without a session only the listener is set.
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {
        st.setOnFrameAvailableListener(this);
        Log.v("handleSetSurfaceTexture SurfaceTexture="+st);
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
     * Stores the new bitrate in kbps in the config and applies it to any existing renderer.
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
     * Creates or reuses the singleton, reconfigures it on every call and registers the callback.
     */
    public static int startAudioShare (int audioSource, int sampleRate, int channels, int audioFormat, int bufferSize, MediaCaptureCallback AudioShareCallback){
        if (mAudioShare == null) {
            mAudioShare = MediaCaptureAudioShare.getInstance();
        }
        mAudioShare.setConfig(audioSource, sampleRate, channels, audioFormat, bufferSize);
        return mAudioShare.addAudioShare(AudioShareCallback);
    }

    /**
     * Registers another callback on an existing share; -1 when none has been set up.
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
     * Returns -1 without a share, and -2 unless the share's source is SOURCE_AUDIO_PUSH.
     */
    public static int pushAudioSharePacket(ByteBuffer bb, int length, long timestamp) {
        if (mAudioShare == null) {
            return -1;
        } else {
            // packets can only be pushed into the injected audio source
            if(mAudioShare.audioSource==SOURCE_AUDIO_PUSH)
                return mAudioShare.pushAudioPacket(bb, length, timestamp);
            else
                return -2;
        }
    }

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

    /**
     * Camera controls go straight to the session's video track, so they need the session that Open
     * builds.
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
     * Status is posted as MSG_CAPTURE_NOTIFY_CODE, with the numeric notify code in arg2.
     */
    private void notifyCaptureStatus(CaptureNotifyCodes code){
        Message msg = handler_msg.obtainMessage();
        msg.arg1 = MSG_CAPTURE_NOTIFY_CODE;
        msg.arg2 = CaptureNotifyCodes.forType(code);
        handler_msg.sendMessage(msg);
    }
}
