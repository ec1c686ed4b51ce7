package veg.mediacapture.sdk.streaming.mp4;

import java.nio.ByteBuffer;

/**
 * One encoded video frame: framebuf holds frame_size bytes from index 0, pts in ms; width tells
 * the main stream from the secondary one.
 */
public class VideoFrame {
    public ByteBuffer framebuf;
    public int frame_size;
    public boolean is_key;
    public int width;
    public long pts;
    public int flags;

    public VideoFrame() {
    }

    /**
     * Copies the fields only: framebuf is the same buffer object, so both frames share its bytes
     * and position.
     */
    public VideoFrame(VideoFrame other) {
        framebuf = other.framebuf;
        frame_size = other.frame_size;
        is_key = other.is_key;
        width = other.width;
        pts = other.pts;
        flags = other.flags;
    }
}
