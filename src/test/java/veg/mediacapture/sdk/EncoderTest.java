/*
 * Tests the video and audio encoders that the camera renderer drives, using Robolectric's
 * ShadowMediaCodec. The encoders registered here copy input to output unchanged and record every
 * MediaFormat they are configured with. That lets the tests read the bitrate, size, frame rate and
 * key-frame interval the capture chose, and follow drained buffers byte for byte to
 * OnMediaCodecFrame. Two more tests cover a renderer that cannot make its offscreen surface and
 * the filter-mode switch.
 */
package veg.mediacapture.sdk;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.TextureMovieEncoder;
import veg.mediacapture.sdk.recordmc.VideoEncoderCore;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The renderers' encoders on Robolectric's pass-through MediaCodec. */
@RunWith(RobolectricTestRunner.class)
public class EncoderTest extends CaptureTestBase {
    /**
     * Codecs are configured on the capture's own threads while the test thread scans this list in
     * format(), so it needs a list that is safe to append to during iteration.
     */
    private final List<MediaFormat> configured = new CopyOnWriteArrayList<>();

    /**
     * Registers a shadow encoder for the mime with 64 KiB input and output buffers. Its process()
     * copies each input buffer to the output unchanged, so drained data equals what was queued.
     */
    private void addCodec(String mime) {
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                        configured.add(format);
                    }
                }));
    }

    /**
     * Returns the first configured format with the given mime and width, or null. A negative width
     * skips the width check, as for the audio format, which carries no width.
     */
    private MediaFormat format(String mime, int width) {
        for (MediaFormat f : configured)
            if (f.getString(MediaFormat.KEY_MIME).equals(mime) && (width < 0 || f.getInteger(MediaFormat.KEY_WIDTH) == width))
                return f;
        return null;
    }

    @Test
    public void recordingStartsTheConfiguredEncodersAndStopStopsThem() {
        addCodec(MediaFormat.MIMETYPE_VIDEO_AVC);
        addCodec(MediaFormat.MIMETYPE_AUDIO_AAC);
        MediaCaptureConfig config = externalConfig();
        config.setUseSec(true);
        config.setSecVideoResolution(160, 120);
        config.setVideoKeyFrameInterval(2);
        config.setAudioSource(MediaRecorder.AudioSource.MIC);
        assertEquals(0, capture.Open(config, callback));
        // StartRecording needs the camera surface, which is created asynchronously after Open.
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
        capture.StartRecording();
        // The encoders are configured on other threads, so the test polls until both the 160-wide
        // and the 320-wide video formats appear.
        assertTrue(waitFor(() -> format(MediaFormat.MIMETYPE_VIDEO_AVC, 160) != null
                && format(MediaFormat.MIMETYPE_VIDEO_AVC, 320) != null, 5000));
        // The main stream is expected at 320x240, 2,000,000 bps and 30 fps, with the key-frame
        // interval of 2 taken from the config. The secondary stream gets 700,000 bps.
        MediaFormat main = format(MediaFormat.MIMETYPE_VIDEO_AVC, 320);
        assertEquals(240, main.getInteger(MediaFormat.KEY_HEIGHT));
        assertEquals(2000000, main.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(30, main.getInteger(MediaFormat.KEY_FRAME_RATE));
        assertEquals(2, main.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        assertEquals(700000, format(MediaFormat.MIMETYPE_VIDEO_AVC, 160).getInteger(MediaFormat.KEY_BIT_RATE));
        // both video encoders have started, so the renderer has started the audio encoder
        assertTrue(waitFor(() -> format(MediaFormat.MIMETYPE_AUDIO_AAC, -1) != null, 5000));
        assertEquals(44100, format(MediaFormat.MIMETYPE_AUDIO_AAC, -1).getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // The recording thread must be running while recording and must end within 5 s of
        // StopRecording.
        assertTrue(threadRuns("TextureMovieEncoder"));

        capture.StopRecording();
        assertTrue(waitFor(() -> !threadRuns("TextureMovieEncoder"), 5000));
    }

    @Test
    public void drainedBuffersReachOnMediaCodecFrameWithTheWidthTag() throws Exception {
        addCodec(MediaFormat.MIMETYPE_VIDEO_AVC);
        List<int[]> frames = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        InternalDataCallback internal = new InternalDataCallback() {
            @Override
            public void OnMediaCodecFrame(int track, int width, ByteBuffer buffer, MediaCodec.BufferInfo info) {
                // Records track, width tag, flags, the buffer's position and limit, and info.size
                // for each drained frame.
                frames.add(new int[]{track, width, info.flags, buffer.position(), buffer.limit(), info.size});
                byte[] b = new byte[buffer.remaining()];
                // Reading through a duplicate leaves the position and limit of the buffer passed
                // in untouched.
                buffer.duplicate().get(b);
                data.add(b);
            }
            @Override public void OnMediaFrameVideo(VideoFrame frame) { }
            @Override public void OnMediaFrameAudio(AudioPacket packet) { }
            @Override public void OnUpdateDuration(long duration, boolean isUpdate) { }
            @Override public void OnCameraDied() { }
            @Override public void OnCameraSurfaceReady(SurfaceTexture surface) { }
            @Override public void OnCameraSurfaceChanged(SurfaceTexture surface, int width, int height) { }
            @Override public void OnRenderStateChanged(int state) { }
            @Override public Object OnRequestExternalCamera() { return null; }
        };
        MediaCaptureConfig config = externalConfig();
        config.setSecVideoResolution(160, 120);
        // The encoder is built directly with a secondary 160x120 config, outside any renderer. Its
        // MediaCodec is then reached through reflection so buffers can be queued by hand.
        VideoEncoderCore core = new VideoEncoderCore(new TextureMovieEncoder.EncoderConfig(null, 160, 120, 700000, 30, 1,
                null, activity, config, internal, callback, true, false));
        // the test draws in the place of GL: buffers go into the codec as its Surface would fill it
        Field f = VideoEncoderCore.class.getDeclaredField("mEncoder");
        f.setAccessible(true);
        MediaCodec codec = (MediaCodec) f.get(core);
        // Three inputs, each paired with its flags below: a codec-config buffer, a key frame and a
        // plain frame.
        byte[][] in = {{0, 0, 0, 1, 0x67, 1}, {0, 0, 0, 1, 0x65, 2, 3}, {0, 0, 0, 1, 0x41, 4}};
        int[] flags = {MediaCodec.BUFFER_FLAG_CODEC_CONFIG, MediaCodec.BUFFER_FLAG_KEY_FRAME, 0};
        for (int i = 0; i < 3; i++) {
            int index = codec.dequeueInputBuffer(10000);
            codec.getInputBuffer(index).put(in[i]);
            // Presentation times step by 33,333 µs, one frame at 30 fps: 0, 33333 and 66666.
            codec.queueInputBuffer(index, 0, in[i].length, i * 33333L, flags[i]);
        }
        // Drains at most ten times and stops as soon as three buffers have arrived, so the loop
        // cannot spin forever on a stalled codec.
        for (int i = 0; i < 10 && data.size() < 3; i++)
            core.drainEncoder(false);
        core.release();
        assertEquals(3, frames.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(0, frames.get(i)[0]);
            assertEquals("secondary width + 1", 161, frames.get(i)[1]);
            // The end-of-stream bit is masked off, so only the flags queued for each buffer are
            // compared.
            assertEquals(flags[i], frames.get(i)[2] & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Each buffer must reach the callback with position 0 and limit equal to its size,
            // e.g. 0 and 7 for the key frame.
            assertEquals("from 0 to the size", Arrays.asList(0, in[i].length), Arrays.asList(frames.get(i)[3], frames.get(i)[4]));
            assertArrayEquals(in[i], data.get(i));
        }
    }

    @Test
    public void anOffscreenSurfaceThatCannotBeMadeIsReported() {
        MediaCaptureConfig config = externalConfig();
        // A 0x0 resolution makes the offscreen surface impossible to create, and the test expects
        // CAP_PREVIEW_START_FAILED among the statuses within 3 s.
        config.setVideoResolution(0, 0);
        assertEquals(0, capture.Open(config, callback));
        int failed = MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_PREVIEW_START_FAILED);
        assertTrue(waitFor(() -> statuses.contains(failed), 3000));
    }

    @Test
    public void filtersChangeTheProgramAndAnUnknownOneIsRefused() {
        // The renderer is built with null arguments and no real GL context. Modes 1 and 4 are
        // accepted, while mode 9 is only refused when updateFilter applies it, not when
        // changeFilterMode stores it.
        CameraSurfaceRenderer renderer = new CameraSurfaceRenderer(activity, externalConfig(), null, null);
        renderer.onSurfaceCreated(null, null);
        renderer.changeFilterMode(1);
        renderer.updateFilter();
        renderer.changeFilterMode(4);
        renderer.updateFilter();
        renderer.changeFilterMode(9);
        try {
            renderer.updateFilter();
            fail("filter 9 was taken");
        } catch (RuntimeException e) {
            assertEquals("Unknown filter mode 9", e.getMessage());
        }
    }
}
