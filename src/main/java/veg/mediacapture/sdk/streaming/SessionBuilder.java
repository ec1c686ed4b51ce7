package veg.mediacapture.sdk.streaming;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;

import java.io.IOException;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.video.H264Stream;
import veg.mediacapture.sdk.streaming.video.VideoQuality;
import veg.mediacapture.sdk.streaming.video.VideoStream;

/**
 * Collects the settings of the next session; build() makes it. Video encoder 1 is H.264; audio
 * encoder 3 is AMR-NB and 5 AAC (the audio track is encoded by AudioEncoderCore).
 */
public class SessionBuilder {
    public static final int VIDEO_H264 = 1;

    private static SessionBuilder sInstance = null;

    private Context mContext = null;
    private MediaCaptureConfig mConfig = null;
    private InternalDataCallback mCallback = null;
    private int mAudioEncoder = 5;
    private int mVideoEncoder = VIDEO_H264;
    private VideoQuality mVideoQuality = VideoQuality.defaultVideoQuality.clone();
    private MediaProjectionManager mProjectionManager = null;
    private int mResultCode = -1;
    private Intent mResultData = null;

    public static synchronized SessionBuilder getInstance() {
        if (sInstance == null)
            sInstance = new SessionBuilder();
        return sInstance;
    }

    public SessionBuilder setContext(Context context) { mContext = context; return this; }
    public SessionBuilder setConfig(MediaCaptureConfig config) { mConfig = config; return this; }
    public MediaCaptureConfig getConfig() { return mConfig; }
    public SessionBuilder setInternalDataCallback(InternalDataCallback cb) { mCallback = cb; return this; }
    public SessionBuilder setAudioEncoder(int encoder) { mAudioEncoder = encoder; return this; }
    public SessionBuilder setVideoEncoder(int encoder) { mVideoEncoder = encoder; return this; }
    public SessionBuilder setVideoQuality(VideoQuality quality) { mVideoQuality = quality.clone(); return this; }
    public SessionBuilder setProjectionManager(MediaProjectionManager pm) { mProjectionManager = pm; return this; }

    public SessionBuilder setPermissionRequestResult(int resultCode, Intent data) {
        mResultCode = resultCode;
        mResultData = data;
        return this;
    }

    public Session build() throws IOException {
        VideoStream video = null;
        if (mVideoEncoder == VIDEO_H264) {
            H264Stream stream = new H264Stream(mContext);
            stream.media_callback = mCallback;
            stream.setVideoQuality(mVideoQuality);
            stream.setProjectionManager(mProjectionManager);
            stream.setResultCodeData(mResultCode, mResultData);
            video = stream;
        }
        return new Session(video);
    }
}
