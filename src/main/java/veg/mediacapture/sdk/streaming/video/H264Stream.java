package veg.mediacapture.sdk.streaming.video;

import android.content.Context;
import android.media.MediaRecorder;

/**
 * The H.264 video track of a session.
 */
public class H264Stream extends VideoStream {

    public H264Stream(Context context) {
        super(context);
        setVideoEncoder(MediaRecorder.VideoEncoder.H264);
    }

    /**
     * SDP of this track as RTP payload 96 sent to the destination's RTP port, RTCP on the next.
     */
    @Override
    public String generateSessionDescription() throws IllegalStateException {
        if (mDestination == null)
            throw new IllegalStateException("setDestinationAddress() has not been called");
        // Payload type 96 is the first dynamic RTP type, 90000 is the 90 kHz RTP clock H.264 uses,
        // and packetization-mode=1 is non-interleaved mode.
        return "c=IN IP4 " + mDestination.getHostAddress() + "\r\n"
                + "m=video " + mRtpPort + " RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1\r\n"
                + "a=rtcp:" + mRtcpPort + "\r\n"
                + "a=framerate:" + mQuality.framerate + "\r\n";
    }
}
