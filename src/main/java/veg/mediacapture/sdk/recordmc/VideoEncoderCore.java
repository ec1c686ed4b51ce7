package veg.mediacapture.sdk.recordmc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureConfig;

/**
 * The H.264 MediaCodec encoder behind a TextureMovieEncoder. Its input is a Surface; its output
 * goes to OnMediaCodecFrame(0, widthTag, ...) with the codec-config buffer first, where widthTag
 * is the main width or the secondary width + 1, or, for the trans encoder, to the app's
 * OnCaptureReceiveData. AAC from AudioEncoderCore is forwarded as OnMediaCodecFrame(1, ...).
 */
public class VideoEncoderCore {
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    private static final MLog Log = new MLog("VideoEncoderCore", 2);

    private final TextureMovieEncoder.EncoderConfig mEncoderConfig;
    private final int mWidthTag;
    private MediaCodec mEncoder;
    private Surface mInputSurface;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaFormat mAudioFormat = null;

    public VideoEncoderCore(TextureMovieEncoder.EncoderConfig config) throws IOException {
        mEncoderConfig = config;
        mWidthTag = config.mIsSec ? config.mConfig.getSecVideoWidth() + 1 : config.mConfig.getVideoWidth();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, config.mWidth, config.mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.mFramerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.mKeyFrameInterval);
        Log.d("format: " + format);

        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /** The live bitrate, in kbit/s. */
    public void setBitrate(int kbps) {
        Bundle params = new Bundle();
        params.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, kbps * 1000);
        mEncoder.setParameters(params);
    }

    public void putAudioFormat(MediaFormat format) {
        mAudioFormat = format;
    }

    /** The AAC stream's codec-config buffer travels in the format, so it is not forwarded. */
    public void putAudioFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || mEncoderConfig.mIsTrans)
            return;
        if (mEncoderConfig.mCallbackInternal != null)
            mEncoderConfig.mCallbackInternal.OnMediaCodecFrame(1, mWidthTag, frame(buffer, info), info);
    }

    /**
     * The frame's bytes in a buffer that starts at 0 and ends at its size.
     */
    private static ByteBuffer frame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        ByteBuffer src = buffer.duplicate();
        src.limit(info.offset + info.size).position(info.offset);
        ByteBuffer out = ByteBuffer.allocate(info.size);
        out.put(src).flip();
        info.offset = 0;
        return out;
    }

    /**
     * Hands on everything the encoder has produced; with endOfStream it first signals the end
     * and then waits for the last buffer.
     */
    public void drainEncoder(boolean endOfStream) {
        final int TIMEOUT_USEC = 10000;
        if (endOfStream)
            mEncoder.signalEndOfInputStream();
        int idleTries = 0;
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream || ++idleTries > 50)
                    break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                Log.d("encoder output format changed: " + mEncoder.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer encoded = mEncoder.getOutputBuffer(index);
                if (mBufferInfo.size != 0 && encoded != null)
                    deliver(frame(encoded, mBufferInfo));
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                    break;
            }
        }
    }

    private void deliver(ByteBuffer data) {
        TextureMovieEncoder.EncoderConfig c = mEncoderConfig;
        if (c.mIsTrans) {
            if (c.mCallback != null)
                c.mCallback.OnCaptureReceiveData(data, mBufferInfo.flags, mBufferInfo.size, mBufferInfo.presentationTimeUs);
        } else if (c.mCallbackInternal != null) {
            c.mCallbackInternal.OnMediaCodecFrame(0, mWidthTag, data, mBufferInfo);
        }
    }

    public void release() {
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                Log.e("encoder stop: " + e);
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    /** The renderer an encoder reports to. */
    public interface Owner {
        void onVideoEncoderStarted(VideoEncoderCore video_encoder);
        void onVideoEncoderStartFailed();
        void onVideoEncoderStopped(VideoEncoderCore video_encoder);
        void onVideoEncoderQuit();
    }

    static final int STARTED = 0, START_FAILED = 1, STOPPED = 2, QUIT = 3;

    /**
     * Tells the renderer that owns the encoder: CameraSurfaceRenderer for camera and app-drawn
     * sources, OffscreenSurfaceRenderer for the others. An encoder that feeds the app alone
     * (TranscodeVideo's, with no internal callback) belongs to no renderer.
     */
    static void report(TextureMovieEncoder.EncoderConfig config, VideoEncoderCore core, int event) {
        int source = config.mConfig.getCaptureSource();
        Owner owner = source == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val()
                || source == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()
                ? CameraSurfaceRenderer.sCSRenderer : OffscreenSurfaceRenderer.sVDSRender;
        if (config.mCallbackInternal == null || owner == null)
            return;
        if (event == STARTED) owner.onVideoEncoderStarted(core);
        else if (event == START_FAILED) owner.onVideoEncoderStartFailed();
        else if (event == STOPPED) owner.onVideoEncoderStopped(core);
        else owner.onVideoEncoderQuit();
    }
}
