package veg.mediacapture.sdk.streaming;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.IOException;
import java.net.InetAddress;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;

/**
 * A track of a session. Below API 21 it records through MediaRecorder into a file; from API 21
 * the renderers encode and this class only holds the destination and state.
 */
public abstract class MediaStream {
    protected Context mContext;
    protected MediaCaptureConfig mConfig;
    public InternalDataCallback media_callback = null;
    protected MediaRecorder mMediaRecorder = new MediaRecorder();

    /** 1 records through MediaRecorder; the default mode is used until another is set. */
    protected int mode = 1;
    protected boolean mModeDefaultWasUsed = true;

    protected InetAddress mDestination = null;
    protected int mRtpPort = 0;
    protected int mRtcpPort = 0;
    protected boolean mStreaming = false;

    public MediaStream(Context context) {
        mContext = context;
    }

    public void setDestinationAddress(InetAddress dest) {
        mDestination = dest;
    }

    public void setDestinationPorts(int rtpPort, int rtcpPort) {
        mRtpPort = rtpPort;
        mRtcpPort = rtcpPort;
    }

    public boolean isStreaming() {
        return mStreaming;
    }

    /**
     * Sets the recorder's output file and prepares it; the subclass has set the source and
     * encoder before.
     */
    public void prepare(String file) throws IllegalStateException, IOException {
        mMediaRecorder.setOutputFile(file);
        mMediaRecorder.prepare();
    }

    public synchronized void start() throws IllegalStateException, IOException {
        mMediaRecorder.start();
        mStreaming = true;
    }

    public synchronized void stop() {
        if (mStreaming) {
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                // a recorder stopped before any frame throws; the file is dropped then
            }
            mStreaming = false;
        }
    }

    public void release() {
        stop();
        mMediaRecorder.release();
        mMediaRecorder = new MediaRecorder();
    }

    public abstract String generateSessionDescription() throws IllegalStateException, IOException;
}
