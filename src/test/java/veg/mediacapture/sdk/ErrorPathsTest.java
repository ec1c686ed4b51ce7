/*
 * Checks that outputs which cannot start report a negative status through the capture's getters
 * and post CAP_ERROR to the callback. One test makes the recording folder impossible to create.
 * The other blocks the RTSP port with an open socket and gives a malformed RTMP URL. Each test
 * opens and starts the capture, waits for the camera surface, and feeds test media before
 * checking.
 */
package veg.mediacapture.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Outputs that can't start say why: a status and CAP_ERROR to the app. */
@RunWith(RobolectricTestRunner.class)
public class ErrorPathsTest extends CaptureTestBase {
    /**
     * The int code for CAP_ERROR, compared against the codes collected in statuses.
     */
    private final int error = MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_ERROR);

    /**
     * Opens, starts and waits up to 3 s for the camera surface, so the outputs have a chance to
     * try starting.
     */
    private void start(MediaCaptureConfig config) {
        assertEquals(0, capture.Open(config, callback));
        capture.Start();
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
    }

    @Test
    public void aRecordingFileThatCannotBeCreated() throws Exception {
        MediaCaptureConfig config = externalConfig();
        config.setRecordPath("/nonexistent/folder");
        config.setRecording(true);
        config.setUseMainRecording(true);
        start(config);
        // past the 2 s wait, so the start fails a second time with the same error
        feed(media(3, "aac"), 320, 1.0);
        // The recording status is expected to be -2, and no fragment may have started.
        assertEquals(-2, capture.getRECStatus());
        assertTrue(statuses.contains(error));
        assertFalse("no file was started", statuses.contains(MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_RECORD_FRAG_STARTED)));
    }

    @Test
    public void anRtspPortInUseAndABadRtmpUrl() throws Exception {
        Media m = media(2, "aac");
        // Port 0 makes the OS pick a free port. The socket holds it for the whole test so the RTSP
        // server cannot bind it, and try-with-resources frees it afterwards.
        try (ServerSocket taken = new ServerSocket(0)) {
            MediaCaptureConfig config = externalConfig();
            config.setStreaming(true);
            config.setStreamType(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val());
            config.setPort(taken.getLocalPort());
            // The URL has only one path part after the host, and the RTMP status is expected to be
            // -22.
            config.setUrl("rtmp://127.0.0.1/nostream");
            start(config);
            feed(m, 320, 2.0);
            assertEquals("EADDRINUSE", -98, capture.getStreamStatus(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()));
            assertEquals("EINVAL", -22, capture.getStreamStatus(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()));
            assertTrue(statuses.contains(error));
        }
    }
}
