/*
 * Checks the per-type and per-channel streaming switches in the capture's config under
 * Robolectric. Each test opens the capture with a config from externalConfig(), calls Start/Stop
 * or the StartStreaming/StopStreaming controls, and then reads the flags back through
 * capture.getConfig(). This shows which switches each control turns on or clears. The capture
 * state before and after is checked too.
 */
package veg.mediacapture.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The streamer switches that Start, Stop and the streaming controls set. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends CaptureTestBase {
    private static final int RTMP = MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
    private static final int RTSP = MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();

    /**
     * Reads the switches through the capture rather than the local config, so each assertion sees
     * the state after the last control call.
     */
    private MediaCaptureConfig on() {
        return capture.getConfig();
    }

    @Test
    public void startTurnsOnOnlyTheTypesWithAUrlAndStopClearsThemAll() {
        MediaCaptureConfig config = externalConfig();
        config.setStreaming(true);
        config.setUrl("rtmp://127.0.0.1:1/live/a");
        // useSec is on but no secondary URL is set, so Start is expected to turn on only the main
        // RTMP channel.
        config.setUseSec(true);
        assertEquals(0, capture.Open(config, callback));
        capture.Start();
        assertTrue(on()._getStreamingOn(RTMP, false));
        assertFalse(on()._getStreamingOn(RTSP, false));
        assertFalse("no secondary url", on()._getStreamingOn(RTMP, true));
        assertTrue(on().isUseMainStreaming());
        assertFalse(on().isUseSecStreaming());
        assertEquals(MediaCapture.CaptureState.Started, capture.getState());

        capture.Stop();
        // Stop must clear all four type/channel combinations, not only the ones Start turned on.
        for (int type : new int[]{RTMP, RTSP})
            for (boolean sec : new boolean[]{false, true})
                assertFalse(on()._getStreamingOn(type, sec));
        assertFalse(on().isUseMainStreaming());
        assertEquals(MediaCapture.CaptureState.Stopped, capture.getState());
    }

    @Test
    public void streamingControlsSwitchOneTypeOrChannel() {
        MediaCaptureConfig config = externalConfig();
        config.setUrlSec("rtmp://127.0.0.1:1/live/b");
        config.setUseSec(true);
        assertEquals(0, capture.Open(config, callback));

        // StartStreaming works on an opened capture without Start and without setStreaming(true),
        // and it turns on only the RTSP type.
        capture.StartStreaming(RTSP);
        assertTrue(on().isStreaming());
        assertTrue(on()._getStreamingOn(RTSP, false));
        assertFalse(on()._getStreamingOn(RTMP, false));

        // The secondary channel is switched on the RTMP type, where its URL was set.
        capture.StartStreamingSec();
        assertTrue(on()._getStreamingOn(RTMP, true));
        assertTrue(on().isUseSecStreaming());

        // Stopping RTSP clears the main streaming flag, but isStreaming stays true because the
        // secondary channel is still on.
        capture.StopStreaming(RTSP);
        assertFalse(on().isUseMainStreaming());
        assertTrue("the secondary channel still streams", on().isStreaming());
        capture.StopStreamingSec();
        assertFalse(on().isStreaming());
    }

    @Test
    public void startWithNothingConfiguredChangesNothing() {
        assertEquals(0, capture.Open(externalConfig(), callback));
        MediaCapture.CaptureState before = capture.getState();
        capture.Start();
        assertEquals(before, capture.getState());
        assertFalse(on().isUseMainStreaming());
        for (int type : new int[]{RTMP, RTSP})
            assertFalse(on()._getStreamingOn(type, false));
    }
}
