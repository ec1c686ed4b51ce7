/*
 * Checks how MediaCaptureConfig derives stream URLs. The RTSP URL stays empty until the stream
 * type is RTSP server, and then ends with the port and a channel path. The RTMP URL comes back
 * exactly as it was set.
 */
package veg.mediacapture.sdk;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of MediaCaptureConfig that the capture relies on. */
public class ConfigTest {
    private static final int RTMP = MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
    private static final int RTSP = MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();

    @Test
    public void theRtspUrlCarriesThePortOnlyForTheRtspServer() {
        MediaCaptureConfig c = new MediaCaptureConfig();
        c.setUrl("rtmp://h/app/s");
        c.setPort(8554);
        // The stream type is not yet RTSP, so the set port produces no RTSP URL. The RTMP URL is
        // not rewritten either.
        assertEquals("", c.getUrl(RTSP));
        assertEquals("rtmp://h/app/s", c.getUrl(RTMP));
        c.setStreamType(RTSP);
        // With port 8554 the main channel ends in ":8554/ch0" and the secondary one in
        // ":8554/ch1".
        assertTrue(c.getUrl(RTSP).endsWith(":8554/ch0"));
        assertTrue(c.getUrlSec(RTSP).endsWith(":8554/ch1"));
    }
}
