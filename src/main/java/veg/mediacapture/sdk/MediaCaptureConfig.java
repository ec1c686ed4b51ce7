/*
 * Holds every setting of one capture as plain fields with defaults, read and written through
 * getters and setters. Enum choices such as source, streamer type and preview mode are kept as
 * their int codes from val(), so callers pass and compare numbers. The copy constructor duplicates
 * a whole config by reflection and gives the copy its own streaming-switch table and resolution
 * list. RTSP server URLs are built from the port on request rather than stored. The streaming
 * switches are indexed by streamer type and channel.
 */
package veg.mediacapture.sdk;

import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.util.ArrayList;

import veg.mediacapture.sdk.camera.CameraService;

/**
 * Settings of one capture: source, video and audio encoding, streaming, recording and
 * transcoding. Bitrates are in kbit/s, split time and timeshift in s, split size in MiB, max
 * latency in ms.
 */
public class MediaCaptureConfig {
    private static final String TAG = "MediaCaptureConfig";

    /**
     * captureSource stores the int from val(), not the enum itself.
     */
    public enum CaptureSources {
        PP_MODE_CAMERA(0), PP_MODE_SURFACE(1), PP_MODE_VIRTUAL_DISPLAY(2), PP_MODE_OFFSCREEN_SURFACE(3), PP_MODE_EXTERNAL(4);

        private final int value;
        CaptureSources(int value) { this.value = value; }
        public int val() { return value; }
    }

    /**
     * val() starts at 1. _getStreamingOn and _setStreamingOn subtract 1 to pick the row of
     * streamingOn, and getUrl compares its argument against these codes.
     */
    public enum StreamerTypes {
        STREAM_TYPE_RTMP_PUBLISH(1), STREAM_TYPE_RTSP_SERVER(2);

        private final int value;
        StreamerTypes(int value) { this.value = value; }
        public int val() { return value; }
    }

    /**
     * Width and height are read through the static getVideoWidth and getVideoHeight, or copied by
     * setVideoResolution.
     */
    public enum CaptureVideoResolution {
        VR_3840x2160(3840, 2160), VR_1920x1080(1920, 1080), VR_1280x720(1280, 720), VR_720x576(720, 576),
        VR_720x480(720, 480), VR_640x480(640, 480), VR_640x360(640, 360), VR_352x288(352, 288),
        VR_320x240(320, 240), VR_176x144(176, 144);

        private final int width;
        private final int height;
        CaptureVideoResolution(int width, int height) { this.width = width; this.height = height; }
    }

    public enum CaptureTransType { VT_HW_DEC, VT_RND_WND }

    /**
     * Its val() is the code stored in videoPreviewMode; the default is CVP_MODE_ENCODE_NEAREST,
     * code 1.
     */
    public enum CameraVideoPreviewMode {
        CVP_MODE_DEVICE_PREFERRED(0), CVP_MODE_ENCODE_NEAREST(1), CVP_MODE_CUSTOM(2);

        private final int value;
        CameraVideoPreviewMode(int value) { this.value = value; }
        public int val() { return value; }
    }

    /**
     * The source defaults to the camera, code 0, with both video and audio captured.
     */
    private int captureSource = CaptureSources.PP_MODE_CAMERA.val();
    private boolean captureVideo = true;
    private boolean captureAudio = true;

    private int cameraApiVersion = 1;
    private int cameraFacing = CameraService.Facing.BACK.value();
    private int cameraFilter = 0;
    private String cameraCustomVertexShader = "";
    private String cameraCustomFragmentShader = "";
    private int previewScaleType = 0;
    /**
     * The custom width and height below are set together by setVideoPreviewModeCustomResolution.
     */
    private int videoPreviewMode = CameraVideoPreviewMode.CVP_MODE_ENCODE_NEAREST.val();
    private int videoPreviewModeCustomResolutionWidth = 1280;
    private int videoPreviewModeCustomResolutionHeight = 720;
    /**
     * Starts empty. The copy constructor gives each copy its own list, but the getter and setter
     * hand over the list itself, so changes through them show in this config.
     */
    private ArrayList<CaptureVideoResolution> videoSupportedRes = new ArrayList<>();

    /**
     * Main video defaults to 1280x720 at 30 fps and 2000 kbit/s, that is 2 Mbit/s.
     */
    private int videoWidth = 1280;
    private int videoHeight = 720;
    private int videoFramerate = 30;
    private int videoBitrate = 2000;
    private int videoKeyFrameInterval = 1;
    private int videoBitrateMode = 0;
    private int videoOrientation = 0;
    /**
     * In ms, so the default allows 3 s.
     */
    private int videoMaxLatency = 3000;
    private boolean videoUseSrcFile = false;
    private String videoSrcFilePath = "";

    /**
     * The secondary stream is off by default and sized 640x360 at 30 fps and 700 kbit/s.
     */
    private boolean useSec = false;
    private boolean useSecControl = false;
    private int secVideoWidth = 640;
    private int secVideoHeight = 360;
    private int secVideoFramerate = 30;
    private int secVideoBitrate = 700;
    private int secVideoKeyFrameInterval = 1;
    private int videoSecBitrateMode = 0;
    private boolean secVideoUseSrcFile = false;
    private String secVideoSrcFilePath = "";

    /**
     * Defaults are AAC at 44100 Hz, one channel and 64 kbit/s from the microphone; both volumes
     * default to 1.0.
     */
    private String audioFormat = MediaFormat.MIMETYPE_AUDIO_AAC;
    private int audioSamplingRate = 44100;
    private int audioChannels = 1;
    private int audioBitrate = 64;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private float audioCaptureVolume = 1.0f;
    private boolean audioOutputCapture = false;
    private float audioOutputCaptureVolume = 1.0f;
    private boolean audioMute = false;

    /**
     * Defaults to code 1, RTMP publish. The RTSP server, code 2, uses the port (5540 by default),
     * and its URLs come from getUrl and getUrlSec.
     */
    private int streamType = StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
    private String url = "";
    private String urlSec = "";
    private int port = 5540;
    private boolean streaming = false;
    private boolean useMainStreaming = false;
    private boolean useSecStreaming = false;
    // per streamer type (index val()-1) and channel (0 main, 1 secondary)
    private boolean[][] streamingOn = new boolean[2][2];
    private boolean multicastEnabled = false;
    /**
     * Multicast is off by default; setMulticast sets the IP and TTL together with the switch.
     */
    private String multicastIP = "239.0.0.1";
    private int multicastTTL = 1;
    /**
     * setSecureStreaming stores the certificate and key as given, together with the switch.
     */
    private boolean secureStreamingEnabled = false;
    private String sslCert = "";
    private String sslKey = "";

    /**
     * Main and secondary recordings each have their own path, prefix, flags, split time in s,
     * split size in MiB and timeshift in s; all numeric values default to 0.
     */
    private boolean recording = false;
    private boolean useMainRecording = false;
    private boolean useSecRecord = false;
    private String recordPath = "";
    private String recordPathSec = "";
    private String recordPrefix = "rec";
    private String recordPrefixSec = "rec_sec";
    private int recordFlags = 0;
    private int recordFlagsSec = 0;
    private int recordSplitTime = 0;
    private int recordSplitTimeSec = 0;
    private int recordSplitSize = 0;
    private int recordSplitSizeSec = 0;
    private int recordTimeshift = 0;
    private int recordTimeshiftSec = 0;

    /**
     * Transcoding is off by default, with VT_HW_DEC and 320x240 as the default type and size.
     */
    private boolean transcoding = false;
    private CaptureTransType transType = CaptureTransType.VT_HW_DEC;
    private int transWidth = 320;
    private int transHeight = 240;

    /**
     * There is no setter, so every config, copies included, reports "license".
     */
    private String licenseFileName = "license";

    public MediaCaptureConfig() {
    }

    /**
     * Copies every instance field of c by reflection, so each declared field is copied without
     * naming it here; statics such as TAG are skipped. The reflective calls come from this class
     * itself, so its private fields are reachable; an IllegalAccessException would be rethrown
     * unchecked.
     */
    public MediaCaptureConfig(MediaCaptureConfig c) {
        for (java.lang.reflect.Field f : MediaCaptureConfig.class.getDeclaredFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers()))
                continue;
            try {
                f.set(this, f.get(c));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // The loop copies references only. Without these two lines the copy and c would share the
        // switch table and the list, and a change through one would show in the other.
        streamingOn = new boolean[][]{c.streamingOn[0].clone(), c.streamingOn[1].clone()};
        videoSupportedRes = new ArrayList<>(c.videoSupportedRes);
    }

    public void print() {
        // Level 2 allows i, so the line prints whenever DebugGuard.LOG is on.
        MLog log = new MLog(TAG, 2);
        log.i("source=" + captureSource + " video=" + captureVideo + " " + videoWidth + "x" + videoHeight + "@" + videoFramerate
                + " " + videoBitrate + "kbps audio=" + captureAudio + " " + audioFormat + " " + audioSamplingRate + "Hz/" + audioChannels
                + " stream=" + streaming + " type=" + streamType + " url=" + url + " rec=" + recording + " path=" + recordPath);
    }

    /**
     * Example: getVideoWidth(VR_640x360) gives 640, and getVideoHeight gives 360.
     */
    public static int getVideoWidth(CaptureVideoResolution res) { return res.width; }
    public static int getVideoHeight(CaptureVideoResolution res) { return res.height; }

    public int getCaptureSource() { return captureSource; }
    public void setCaptureSource(int v) { captureSource = v; }
    public boolean isCaptureVideo() { return captureVideo; }
    public void setCaptureVideo(boolean v) { captureVideo = v; }
    public boolean isCaptureAudio() { return captureAudio; }
    public void setCaptureAudio(boolean v) { captureAudio = v; }

    public int getCameraApiVersion() { return cameraApiVersion; }
    public void setCameraApiVersion(int v) { cameraApiVersion = v; }
    public int getCameraFacing() { return cameraFacing; }
    public void setCameraFacing(int v) { cameraFacing = v; }
    public int getCameraFilter() { return cameraFilter; }
    public void setCameraFilter(int v) { cameraFilter = v; }
    public String getCameraCustomVertexShader() { return cameraCustomVertexShader; }
    public void setCameraCustomVertexShader(String v) { cameraCustomVertexShader = v; }
    public String getCameraCustomFragmentShader() { return cameraCustomFragmentShader; }
    public void setCameraCustomFragmentShader(String v) { cameraCustomFragmentShader = v; }
    public int getPreviewScaleType() { return previewScaleType; }
    public void setPreviewScaleType(int v) { previewScaleType = v; }
    public int getVideoPreviewMode() { return videoPreviewMode; }
    public void setVideoPreviewMode(int v) { videoPreviewMode = v; }
    public int getVideoPreviewModeCustomResolutionWidth() { return videoPreviewModeCustomResolutionWidth; }
    public int getVideoPreviewModeCustomResolutionHeight() { return videoPreviewModeCustomResolutionHeight; }
    public void setVideoPreviewModeCustomResolution(int w, int h) { videoPreviewModeCustomResolutionWidth = w; videoPreviewModeCustomResolutionHeight = h; }
    public ArrayList<CaptureVideoResolution> getVideoSupportedRes() { return videoSupportedRes; }
    public void setVideoSupportedRes(ArrayList<CaptureVideoResolution> v) { videoSupportedRes = v; }

    public int getVideoWidth() { return videoWidth; }
    public int getVideoHeight() { return videoHeight; }
    /**
     * Example: VR_1920x1080 sets 1920 and 1080. The int overload takes any size without checking
     * it.
     */
    public void setVideoResolution(CaptureVideoResolution res) { videoWidth = res.width; videoHeight = res.height; }
    public void setVideoResolution(int w, int h) { videoWidth = w; videoHeight = h; }
    public int getVideoFramerate() { return videoFramerate; }
    public void setVideoFramerate(int v) { videoFramerate = v; }
    public int getVideoBitrate() { return videoBitrate; }
    public void setVideoBitrate(int v) { videoBitrate = v; }
    public int getVideoKeyFrameInterval() { return videoKeyFrameInterval; }
    public void setVideoKeyFrameInterval(int v) { videoKeyFrameInterval = v; }
    public int getVideoBitrateMode() { return videoBitrateMode; }
    public void setVideoBitrateMode(int v) { videoBitrateMode = v; }
    public int getVideoOrientation() { return videoOrientation; }
    public void setVideoOrientation(int v) { videoOrientation = v; }
    public int getVideoMaxLatency() { return videoMaxLatency; }
    public void setVideoMaxLatency(int v) { videoMaxLatency = v; }
    public boolean getVideoUseSrcFile() { return videoUseSrcFile; }
    public String getVideoSrcFilePath() { return videoSrcFilePath; }
    /**
     * The flag and the path are always set together.
     */
    public void setVideoSrcFile(boolean on, String path) { videoUseSrcFile = on; videoSrcFilePath = path; }

    public boolean isUseSec() { return useSec; }
    public void setUseSec(boolean v) { useSec = v; }
    public boolean isUseSecControl() { return useSecControl; }
    public void setUseSecControl(boolean v) { useSecControl = v; }
    public int getSecVideoWidth() { return secVideoWidth; }
    public int getSecVideoHeight() { return secVideoHeight; }
    public void setSecVideoResolution(int w, int h) { secVideoWidth = w; secVideoHeight = h; }
    public int getSecVideoFramerate() { return secVideoFramerate; }
    public void setSecVideoFramerate(int v) { secVideoFramerate = v; }
    public int getSecVideoBitrate() { return secVideoBitrate; }
    public void setSecVideoBitrate(int v) { secVideoBitrate = v; }
    public int getSecVideoKeyFrameInterval() { return secVideoKeyFrameInterval; }
    public void setSecVideoKeyFrameInterval(int v) { secVideoKeyFrameInterval = v; }
    public int getVideoSecBitrateMode() { return videoSecBitrateMode; }
    public void setVideoSecBitrateMode(int v) { videoSecBitrateMode = v; }
    public boolean getSecVideoUseSrcFile() { return secVideoUseSrcFile; }
    public String getSecVideoSrcFilePath() { return secVideoSrcFilePath; }
    public void setSecVideoSrcFile(boolean on, String path) { secVideoUseSrcFile = on; secVideoSrcFilePath = path; }

    public String getAudioFormat() { return audioFormat; }
    public void setAudioFormat(String v) { audioFormat = v; }
    public int getAudioSamplingRate() { return audioSamplingRate; }
    public void setAudioSamplingRate(int v) { audioSamplingRate = v; }
    public int getAudioChannels() { return audioChannels; }
    public void setAudioChannels(int v) { audioChannels = v; }
    public int getAudioBitrate() { return audioBitrate; }
    public void setAudioBitrate(int v) { audioBitrate = v; }
    public int getAudioSource() { return audioSource; }
    public void setAudioSource(int v) { audioSource = v; }
    public float getAudioCaptureVolume() { return audioCaptureVolume; }
    public void setAudioCaptureVolume(float v) { audioCaptureVolume = v; }
    public boolean getAudioOutputCapture() { return audioOutputCapture; }
    public void setAudioOutputCapture(boolean v) { audioOutputCapture = v; }
    public float getAudioOutputCaptureVolume() { return audioOutputCaptureVolume; }
    public void setAudioOutputCaptureVolume(float v) { audioOutputCaptureVolume = v; }
    public boolean isAudioMute() { return audioMute; }
    public void setAudioMute(boolean v) { audioMute = v; }

    public int getStreamType() { return streamType; }
    public void setStreamType(int v) { streamType = v; }
    public int getPort() { return port; }
    public void setPort(int v) { port = v; }
    public void setUrl(String v) { url = v; }
    public void setUrlSec(String v) { urlSec = v; }

    /**
     * The RTMP url is the one the app set; the RTSP server's url is made from the port, and only
     * when the stream type is the RTSP server.
     */
    public String getUrl(int type) {
        if (type == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
            return streamType == type ? "rtsp://0.0.0.0:" + port + "/ch0" : "";
        return url;
    }

    /**
     * Same rule for the secondary channel, which gets the path /ch1 and the stored urlSec.
     */
    public String getUrlSec(int type) {
        if (type == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
            return streamType == type ? "rtsp://0.0.0.0:" + port + "/ch1" : "";
        return urlSec;
    }

    /**
     * Example: type 2 with is_sec true reads streamingOn[1][1]. A type outside 1..2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean _getStreamingOn(int type, boolean is_sec) {
        return streamingOn[type - 1][is_sec ? 1 : 0];
    }

    /**
     * Writes the same cell that _getStreamingOn reads, so a value set here is read back there for
     * the same type and channel.
     */
    public void _setStreamingOn(int type, boolean is_sec, boolean on) {
        streamingOn[type - 1][is_sec ? 1 : 0] = on;
    }

    public boolean isStreaming() { return streaming; }
    public void setStreaming(boolean v) { streaming = v; }
    public boolean isUseMainStreaming() { return useMainStreaming; }
    public void setUseMainStreaming(boolean v) { useMainStreaming = v; }
    public boolean isUseSecStreaming() { return useSecStreaming; }
    public void setUseSecStreaming(boolean v) { useSecStreaming = v; }
    public boolean getMulticastEnabled() { return multicastEnabled; }
    public String getMulticastIP() { return multicastIP; }
    public int getMulticastTTL() { return multicastTTL; }
    /**
     * The three multicast values are only changed together.
     */
    public void setMulticast(boolean on, String ip, int ttl) { multicastEnabled = on; multicastIP = ip; multicastTTL = ttl; }
    public boolean getSecureStreamingEnabled() { return secureStreamingEnabled; }
    public String getSSLCert() { return sslCert; }
    public String getSSLKey() { return sslKey; }
    public void setSecureStreaming(boolean on, String certPem, String keyPem) { secureStreamingEnabled = on; sslCert = certPem; sslKey = keyPem; }

    public boolean isRecording() { return recording; }
    public void setRecording(boolean v) { recording = v; }
    public boolean isUseMainRecording() { return useMainRecording; }
    public void setUseMainRecording(boolean v) { useMainRecording = v; }
    public boolean isUseSecRecord() { return useSecRecord; }
    public void setUseSecRecord(boolean v) { useSecRecord = v; }
    public String getRecordPath() { return recordPath; }
    public void setRecordPath(String v) { recordPath = v; }
    public String getRecordPathSec() { return recordPathSec; }
    public void setRecordPathSec(String v) { recordPathSec = v; }
    public String getRecordPrefix() { return recordPrefix; }
    public void setRecordPrefix(String v) { recordPrefix = v; }
    public String getRecordPrefixSec() { return recordPrefixSec; }
    public void setRecordPrefixSec(String v) { recordPrefixSec = v; }
    public int getRecordFlags() { return recordFlags; }
    public void setRecordFlags(int v) { recordFlags = v; }
    public int getRecordFlagsSec() { return recordFlagsSec; }
    public void setRecordFlagsSec(int v) { recordFlagsSec = v; }
    public int getRecordSplitTime() { return recordSplitTime; }
    public void setRecordSplitTime(int v) { recordSplitTime = v; }
    public int getRecordSplitTimeSec() { return recordSplitTimeSec; }
    public void setRecordSplitTimeSec(int v) { recordSplitTimeSec = v; }
    public int getRecordSplitSize() { return recordSplitSize; }
    public void setRecordSplitSize(int v) { recordSplitSize = v; }
    public int getRecordSplitSizeSec() { return recordSplitSizeSec; }
    public void setRecordSplitSizeSec(int v) { recordSplitSizeSec = v; }
    public int getRecordTimeshift() { return recordTimeshift; }
    public void setRecordTimeshift(int v) { recordTimeshift = v; }
    public int getRecordTimeshiftSec() { return recordTimeshiftSec; }
    public void setRecordTimeshiftSec(int v) { recordTimeshiftSec = v; }

    public boolean isTranscoding() { return transcoding; }
    public void setTranscoding(boolean v) { transcoding = v; }
    public CaptureTransType getTransType() { return transType; }
    public void setTransType(CaptureTransType v) { transType = v; }
    public int getTransWidth() { return transWidth; }
    public int getTransHeight() { return transHeight; }
    /**
     * Width and height are only changed together.
     */
    public void setTransResolution(int w, int h) { transWidth = w; transHeight = h; }

    public String getLicenseFileName() { return licenseFileName; }
}
