/*
 * Checks VT_HW_DEC transcoding by registering a fake AVC decoder in Robolectric's MediaCodec
 * shadow, which copies each input buffer into decoded. The test then feeds media and compares what
 * arrived with the source: the parameter sets first, then every video frame in order. It also
 * checks that the TranscodeVideo thread runs, is gone after StopTranscoding and runs again once
 * transcoding restarts.
 */
package veg.mediacapture.sdk;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** VT_HW_DEC transcoding: the main stream goes into TranscodeVideo's decoder. */
@RunWith(RobolectricTestRunner.class)
public class TranscodeTest extends CaptureTestBase {
    /**
     * Written by the codec callback while the test thread polls and reads it, hence a concurrent
     * list.
     */
    private final List<byte[]> decoded = new CopyOnWriteArrayList<>();

    @Test
    public void theMainStreamReachesTheDecoderInOrderAndTranscodingRestarts() throws Exception {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                (in, out) -> {
                    // Copies exactly the remaining bytes, so each entry is one whole input buffer.
                    byte[] b = new byte[in.remaining()];
                    in.get(b);
                    decoded.add(b);
                }));
        Media m = media(2, "none");
        MediaCaptureConfig config = externalConfig();
        config.setTransType(MediaCaptureConfig.CaptureTransType.VT_HW_DEC);
        config.setTransResolution(160, 120);
        assertEquals(0, capture.Open(config, callback));
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
        capture.StartTranscoding();
        feed(m, 320, 4.0);
        // One entry per video frame plus one for the SPS/PPS buffer: with N frames in m.video, N+1
        // entries are expected.
        assertTrue(waitFor(() -> decoded.size() == m.video.size() + 1, 5000));
        assertArrayEquals("the parameter sets first", m.spsPps, decoded.get(0));
        for (int i = 0; i < m.video.size(); i++)
            assertTrue("frame " + i, Arrays.equals(m.video.get(i), decoded.get(i + 1)));
        assertTrue(threadRuns("TranscodeVideo"));

        capture.StopTranscoding();
        // Checked at once with no wait, so StopTranscoding must have ended the thread before it
        // returns.
        assertFalse(threadRuns("TranscodeVideo"));
        // Cleared so that the restarted session must again deliver the parameter sets plus every
        // frame to reach N+1.
        decoded.clear();
        capture.StartTranscoding();
        feed(m, 320, 4.0);
        assertTrue(waitFor(() -> decoded.size() == m.video.size() + 1, 5000));
        assertTrue(threadRuns("TranscodeVideo"));
    }
}
