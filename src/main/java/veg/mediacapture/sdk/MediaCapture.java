package veg.mediacapture.sdk;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.media.CamcorderProfile;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLSurfaceView;
import android.os.Message;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import veg.mediacapture.sdk.api.Utils;
import veg.mediacapture.sdk.camera.CameraService;
import veg.mediacapture.sdk.camera.CameraServiceFactory;
import veg.mediacapture.sdk.camera.ExternalCameraDelegate;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener,
        SurfaceHolder.Callback, InternalDataCallback {

    private static final String MEDIA_CAPTURE_LIB_VERSION = "6.13.20220527";

    private static final String VXG_LICENSE_SERVER_URI = "https://licensing.example/api/v1/license/mobile/?license_key=";
    public static boolean DISABLE_CAMERA = false;

    public static final boolean USE_FFMPEG_0_10 = false;

    private static final boolean IS_USE_CUSTOMER_RGB = false;

    private static final String TAG = "MediaCapture";

    public static final int LOG_LEVEL = 2;

    private static final boolean VERBOSE = (LOG_LEVEL >= 3); // lots of logging
    private static final boolean VERBOSE_FRAME = (LOG_LEVEL >= 4); // very verbose: logs every frame

    static MLog Log;

    public static final int MNEW_VERSION = 21;

    public boolean USE_RTSP_SERVER = false;


    protected static transient Context mContext;

    protected static String mPackageName = "";
    protected static byte mLicenseBytes[] = null;
    protected static String mCachedLicense = "";
    protected static String mCachedLicenseName = "";

    public MediaCaptureCallback mCallback = null;

    private ExternalCameraDelegate mExternalCameraDelegate;

    protected MediaCaptureConfig mConfig = null;
    protected Thread mCaptureThread = null;

    protected Thread mMediaExtractorThread = null;
    protected Thread mSecMediaExtractorThread = null;


    private MediaCaptureWorker captureWorker = null;

    /**
     * One-shot signal between threads: a notify() followed by a wait() does not block, and each
     * wait() consumes one signal.
     */
    public static class WaitNotify {

        private Object obj = new Object();
        private boolean wasSignalled = false;

        public Object getObject()
        {
            return obj;
        }

        /**
         * Blocks until notify() has been called at least once since the last successful wait; the
         * flag makes a notify that arrives before wait() not get lost. Interrupts are swallowed
         * and the loop keeps waiting, so this call cannot be cancelled by interrupting the thread.
         */
        public boolean wait(String text) {
            synchronized(obj){
                boolean ret = true;
                while (!wasSignalled) {
                    try {
                        Log.v(text);
                        obj.wait();
                        // The return value is always true; it does not report whether an interrupt
                        // happened.
                        ret = true;
                    } catch (InterruptedException e) {
                    }
                }
                // Reset so each notify() releases exactly one completed wait() cycle; a second
                // wait() blocks again until the next notify().
                wasSignalled = false;
                return ret;
            }
        }

        /**
         * Sets the flag under the same lock as wait() so the signal is seen even if no thread is
         * waiting yet; notifyAll wakes every waiter, but only the first to reacquire the lock
         * consumes the flag.
         */
        protected void notify(String text){
            synchronized(obj){
                wasSignalled = true;
                obj.notifyAll();
                Log.v(text);
            }
        }
    }

    protected WaitNotify waitStartOpenThread = new WaitNotify();

    private GLSurfaceView mSurfaceView2 = null;
    private CameraSurfaceRenderer mRenderer;

    private boolean misRec = false;

    public MediaCaptureHandler handler_msg = null;
    StopRecThread t_rec_stop_thread = null;
    Thread t_rec_stop = null;

    private boolean misCamPreview=false;

    int widthSurface= 0;
    int heightSurface = 0;
    boolean is_surface_ready = false;

    boolean misRestart = false;

    private long mstart_time = 0;
    private long mstart_time_stat = 0;
    long mstart_pts=0;
    long mstart_sec_pts=0;
    long mstart_pts_a=0;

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


    public static final int PERMISSION_CODE = 1;
    private static MediaProjectionManager mProjectionManager = null;
    private static int mPermissionRequestResult = -1;
    private static Intent mPermissionRequestData = null;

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

    private long stat_abr_actual_bitrate = 0;
    private long stat_abr_actual_framerate = 0;
    private long stat_abr_actual_bitrate_sec = 0;
    private long stat_abr_actual_framerate_sec = 0;

    public boolean m_record_new_segment = false;
    public boolean m_record_new_segment_sec = false;
    long m_last_duration = 0L;


    public boolean mIS_WINDOW = true;

    CaptureState statePlayer;
    boolean is_statePlayer_changed = false;

    AudioEncoderCore audioCapture = null;
    OffscreenSurfaceRenderer mOffscreenRenderer = null;



    void fillPackageName() {
        String name = mContext.getPackageName();
        if (name.isEmpty())
            return;

        // Package name in slash form, lowercased, e.g. "Com.Example.App" becomes
        // "com/example/app"; the license preference file name turns the slashes back into dots.
        mPackageName = mContext.getPackageName().replace('.', '/').toLowerCase();
    }

    void fillLicense() {
        try {
            InputStream is = mContext.getAssets().open("license");
            if (is != null) {
                Log.d("License file found");
                // available() is used as the whole asset size and a single read() fills the
                // buffer; the stream is not closed here. An IOException, including a missing
                // asset, leaves mLicenseBytes at its previous value.
                mLicenseBytes = new byte[is.available()];
                is.read(mLicenseBytes);
            } else {
                mLicenseBytes = null;
            }
        } catch (java.io.IOException ex) {
        }
    }
    void fillCachedLicense(String cachedLicenseName) {
        // Preference file and key both derive from the package path and the given name, e.g.
        // package "com/example/app" and name "lic" give file "com.example.app.lic" and key
        // "cached_lic". getRemoteLicense writes to the same file and key through
        // mCachedLicenseName, so this must run first.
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

    public static long MAX_DURATION_RESTART_SEC = 3600;
    public static boolean sRECORDING_ON = true;
    public static int sSTREAM_STATUS = -1;
    public static int sSTREAM_STATUS_SEC = -1;
    public static int sSTREAM_STATUS_RTSP = -1;
    public static int sREC_STATUS = -1;
    public static int sREC_STATUS_SEC = -1;
    public static boolean sNETWORK_ON = true;


    public enum CaptureState {

        Opening(0),
        Opened(1),
        Started(2),
        Paused(3),
        Stopped(4),
        Closing(5),
        Closed(6);

        private final int value;
        /**
         * Filled in the static block after all constants exist; forValue returns null for an
         * unknown number.
         */
        private static final Map<Integer, CaptureState> typesByValue = new HashMap<Integer, CaptureState>();

        CaptureState(int value) {
            this.value = value;
        }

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
     * Values are distinct bits, so flags can be ORed together, e.g. AUTO_START | SPLIT_BY_TIME =
     * 3.
     */
    public enum PlayerRecordFlags {

        PP_RECORD_NO_START(0),
        PP_RECORD_AUTO_START(1),
        PP_RECORD_SPLIT_BY_TIME(2),
        PP_RECORD_SPLIT_BY_SIZE(4),
        PP_RECORD_DISABLE_VIDEO(8),
        PP_RECORD_DISABLE_AUDIO(16);

        private final int value;

        PlayerRecordFlags(int value) {
            this.value = value;
        }

        public static int forType(PlayerRecordFlags type) {
            return type.value;
        }

    }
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
     * Maps a PlayerRecordStat value to its numeric statistic; any value without a numeric
     * statistic, including the file-name entries and LASTERROR, returns -1.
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
     * Returns the file-name statistics; any other property returns an empty string, never null.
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
     * Requests a license for the given data over HTTPS and caches the first response line in
     * preferences. On any IOException the input data is returned unchanged, so callers cannot tell
     * a failure from an echo by the result alone.
     */
    private static String getRemoteLicense(String data) {
        Log.d("Trying to get remote license");

        String ret = data;
        BufferedReader reader = null;
        HttpsURLConnection urlConnection = null;
        try {
            URL url = new URL(VXG_LICENSE_SERVER_URI + data);
            urlConnection = (HttpsURLConnection) url.openConnection();
            // Only the connect phase has a 3000 ms limit; no read timeout is set.
            urlConnection.setConnectTimeout(3000);
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            SharedPreferences sharedPref = mContext.getSharedPreferences(mPackageName.replace('/', '.') + "." + mCachedLicenseName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            try {
                // Only the first line of the response body is kept and cached; if the body is
                // empty, null is stored and returned.
                ret = reader.readLine();
                editor.putString("cached_" + mCachedLicenseName, ret);
                editor.apply();
            } finally {
                reader.close();
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            // reader is still null when connecting or opening the input stream failed; otherwise
            // the failure came after the connection answered and the server's error body is logged
            // line by line.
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

        return ret;
    }


    private void init_cam_defaults() {


        if (DISABLE_CAMERA) return;


        // Screen capture supplies its own frames, so camera probing and the resolution list are
        // skipped.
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

        // camera_id stays 0 unless the device has exactly one camera and it is front-facing; the
        // loop picks nothing in any other case.
        final int numberOfCameras = service.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            CameraService.Facing type = service.getCameraTypeByNumber(i);
            if (numberOfCameras == 1 && type == CameraService.Facing.FRONT) {
                camera_id = i;
                break;
            }
        }

        // Resolutions are listed highest first; 320x240 and 176x144 are always added whatever the
        // profiles report, so the list is never empty. 2160p is detected through the time-lapse
        // profile, not the normal one.
        ArrayList<MediaCaptureConfig.CaptureVideoResolution> list = new ArrayList<>();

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
        list.add(MediaCaptureConfig.CaptureVideoResolution.VR_320x240);
        list.add(MediaCaptureConfig.CaptureVideoResolution.VR_176x144);


        mConfig.setVideoSupportedRes(list);

        ss = "";
        for (MediaCaptureConfig.CaptureVideoResolution prsize : list) {
            ss += " " + String.valueOf(mConfig.getVideoWidth(prsize)) + "x" + String.valueOf(mConfig.getVideoHeight(prsize)) + ";";
        }
        Log.v("=init_cam_defaults VideoSupportedRes2=" + ss);

    }


    /**
     * Stops the session off the caller's thread, then clears the recording state and the
     * references to itself so a new stop thread can be created. The state message is sent even
     * when the thread was interrupted before stopping the session.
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
            // Cleared after session.stop() returns so the recording flag does not drop while the
            // session is still shutting down.
            misRec = false;
            t_rec_stop_thread = null;
            t_rec_stop = null;

            // handler_msg must be set before this runs or the notification throws; the message
            // carries MSG_APP_REC_STATE in arg1, not in what.
            Message msg = handler_msg.obtainMessage();
            msg.arg1 = MSG_APP_REC_STATE;
            handler_msg.sendMessage(msg);

            Log.d("<=StopRecThread run()");

        }
    }

}
