package veg.mediacapture.sdk.streaming;

import java.io.IOException;
import java.net.InetAddress;

import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;
import veg.mediacapture.sdk.streaming.video.VideoStream;

/**
 * One capture session: its video track, the destination of its stream and the MP4 writers of
 * the main (1) and secondary (2) recordings. Below API 21, start() records the track into the
 * file named by SetSessionName and SetClipin.
 */
public class Session {
    private static String sSessionName = "";
    private static int sClipin = 0;

    private final VideoStream mVideoTrack;
    private InetAddress mDestination = null;
    private final MP4Muxj[] mMP4Mux = new MP4Muxj[3];

    public Session(VideoStream videoTrack) {
        mVideoTrack = videoTrack;
    }

    public static void SetSessionName(String name) {
        sSessionName = name;
    }

    public static void SetClipin(int clip) {
        sClipin = clip;
    }

    public VideoStream getVideoTrack() {
        return mVideoTrack;
    }

    public void setDestination(InetAddress destination) {
        mDestination = destination;
    }

    public InetAddress getDestination() {
        return mDestination;
    }

    /**
     * Records the track into SESSION_name_clip.mp4; each start takes the next clip number.
     */
    public synchronized void start() throws IllegalStateException, IOException {
        if (mVideoTrack == null || mVideoTrack.isStreaming())
            return;
        mVideoTrack.prepare(sSessionName + "_" + sClipin++ + ".mp4");
        mVideoTrack.start();
    }

    public synchronized void stop() {
        if (mVideoTrack != null)
            mVideoTrack.stop();
    }

    /** Releases the track: the stream stops and the camera or virtual display is let go. */
    public synchronized void flush() {
        if (mVideoTrack != null)
            mVideoTrack.release();
    }

    public void SetMP4Mux(int index, MP4Muxj mux) {
        mMP4Mux[index] = mux;
    }

    public MP4Muxj GetMP4Mux(int index) {
        return mMP4Mux[index];
    }
}
