/*
 * Checks the Open/Start/Close life cycle. Open succeeds once and then returns -1 while the capture
 * is already open. Start with main recording posts CAP_STARTED. After Close the same config can be
 * opened again with result 0.
 */
package veg.mediacapture.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OpenCloseTest extends CaptureTestBase {

    @Test
    public void openStartClose() {
        MediaCaptureConfig config = externalConfig();
        config.setRecording(true);
        config.setUseMainRecording(true);
        assertEquals(0, capture.Open(config, callback));
        assertEquals(-1, capture.Open(config, callback));
        capture.Start();
        int started = MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_STARTED);
        // On failure the assertion message lists every status code received so far.
        assertTrue(statuses.toString(), waitFor(() -> statuses.contains(started), 3000));
        capture.Close();
        assertEquals(0, capture.Open(config, callback));
    }
}
