/*
 * Decodes queued H.264 frames with a MediaCodec decoder into an OutputSurface18 texture. A
 * TextureMovieEncoder then re-encodes that texture at the configured trans size, bitrate, frame
 * rate and key-frame interval. Producers call putSPSPPS and putFrame from other threads. runt runs
 * on the ThreadHelper thread: it sends the saved parameter sets once, then feeds queued frames,
 * and after each rendered output buffer waits for the new image and hands the SurfaceTexture to
 * the encoder. Parameter sets are read only when runt begins, so putSPSPPS must come before start
 * for them to be sent.
 */
package veg.mediacapture.sdk;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.cts.OutputSurface18;
import android.opengl.EGL14;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import veg.mediacapture.sdk.api.ThreadHelper;
import veg.mediacapture.sdk.recordmc.TextureMovieEncoder;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * Transcodes the main H.264 stream (VT_HW_DEC): its thread decodes the queued frames into an
 * OutputSurface, whose texture a trans TextureMovieEncoder encodes at the trans size for the
 * app's OnCaptureReceiveData.
 */
public class TranscodeVideo extends ThreadHelper {
    private static final MLog Log = new MLog("TranscodeVideo", 2);
    /**
     * Both input and output dequeues wait at most 10 ms, so the loop rechecks is_started() often
     * even when the decoder is idle.
     */
    private static final long TIMEOUT_US = 10000;

    private final Context mContext;
    private final MediaCaptureConfig mConfig;
    private final MediaCaptureCallback mCallback;
    private final LinkedBlockingQueue<VideoFrame> mFrames = new LinkedBlockingQueue<>();
    private ByteBuffer mSpsPps = null;

    public TranscodeVideo(Context context, MediaCaptureConfig config, MediaCaptureCallback callback) {
        mContext = context;
        mConfig = config;
        mCallback = callback;
    }

    /** The stream's parameter sets; the decoder gets them first. */
    public synchronized void putSPSPPS(ByteBuffer spsPps) {
        // The bytes are copied from position 0 to the limit into a new buffer, whatever the
        // caller's position is, and the caller's own position and limit are left unchanged.
        ByteBuffer bb = spsPps.duplicate();
        bb.rewind();
        mSpsPps = ByteBuffer.allocate(bb.remaining());
        mSpsPps.put(bb).flip();
    }

    public void putFrame(VideoFrame vf) {
        mFrames.add(vf);
    }

    /**
     * The argument is ignored.
     */
    public void start(long unused) {
        start();
    }

    public void stop() {
        // Waits at most 10 s for runt to return.
        stop(10000);
    }

    @Override
    public void runt() {
        OutputSurface18 surface = null;
        MediaCodec decoder = null;
        TextureMovieEncoder encoder = new TextureMovieEncoder();
        try {
            surface = new OutputSurface18(mConfig.getTransWidth(), mConfig.getTransHeight());
            encoder.startRecording(new TextureMovieEncoder.EncoderConfig(null, mConfig.getTransWidth(), mConfig.getTransHeight(),
                    mConfig.getVideoBitrate() * 1000, mConfig.getVideoFramerate(), mConfig.getVideoKeyFrameInterval(),
                    EGL14.eglGetCurrentContext(), mContext, mConfig, null, mCallback, false, true));
            encoder.setTextureId(surface.getTextureId());

            decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            decoder.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC,
                    mConfig.getVideoWidth(), mConfig.getVideoHeight()), surface.getSurface(), null, 0);
            decoder.start();

            ByteBuffer config;
            synchronized (this) {
                config = mSpsPps;
            }
            // With no parameter sets saved there is nothing to send, so frames are fed at once.
            boolean configSent = config == null;
            VideoFrame pending = null;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (is_started()) {
                if (!configSent) {
                    // Retried on each pass until the decoder has a free input buffer within the
                    // timeout.
                    configSent = queue(decoder, config, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
                } else {
                    // A frame that could not be queued stays pending and is retried, so it is not
                    // dropped and frame order is kept.
                    if (pending == null)
                        pending = mFrames.poll(10, TimeUnit.MILLISECONDS);
                    if (pending != null) {
                        // Only bytes 0 to frame_size are sent, through a duplicate so framebuf's
                        // own position and limit stay as they are; pts times 1000 becomes the
                        // decoder timestamp, e.g. pts 40 gives 40000.
                        ByteBuffer frame = pending.framebuf.duplicate();
                        frame.rewind();
                        frame.limit(pending.frame_size);
                        if (queue(decoder, frame, pending.pts * 1000, pending.is_key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0))
                            pending = null;
                    }
                }
                // Output is drained on every pass, even when no input was queued, so the decoder
                // does not stall on full output buffers.
                int index = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index >= 0) {
                    // Empty output buffers are released without rendering; the others go to the
                    // surface.
                    boolean render = info.size != 0;
                    decoder.releaseOutputBuffer(index, render);
                    if (render) {
                        boolean image;
                        // awaitNewImage runs under the encoder's mReadyFence, the lock its thread
                        // holds while drawing, so the texture is not updated mid-draw.
                        synchronized (encoder.mReadyFence) {
                            image = surface.awaitNewImage();
                        }
                        if (image)
                            encoder.frameAvailable(surface.getSurfaceTexture());
                    }
                }
            }
        } catch (Exception e) {
            Log.e("transcoding failed: " + e);
        } finally {
            // Finishes the encoder on its own thread; it is posted, not waited for.
            encoder.stopRecording();
            if (decoder != null)
                decoder.release();
            if (surface != null)
                surface.release();
            // Frames still queued when the thread ends are discarded.
            mFrames.clear();
        }
    }

    /** Queues one buffer into the decoder if it has a free input buffer in time. */
    private static boolean queue(MediaCodec decoder, ByteBuffer data, long ptsUs, int flags) {
        // Returns false without reading data, so the caller can retry with the same buffer.
        int index = decoder.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0)
            return false;
        ByteBuffer in = decoder.getInputBuffer(index);
        in.clear();
        // The size is taken before put, because put moves data's position up to its limit.
        int size = data.remaining();
        in.put(data);
        decoder.queueInputBuffer(index, 0, size, ptsUs, flags);
        return true;
    }
}
