package veg.mediacapture.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RecordTest extends CaptureTestBase {

    private int code(MediaCapture.CaptureNotifyCodes c) {
        return MediaCapture.CaptureNotifyCodes.forType(c);
    }

    @Test
    public void recordsMp4WithH264AndAac() throws Exception {
        Media m = media(3, "aac");
        MediaCaptureConfig config = externalConfig();
        config.setRecording(true);
        config.setUseMainRecording(true);
        assertEquals(0, capture.Open(config, callback));
        capture.Start();
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
        feed(m, 320, 1.0);
        capture.StopRecording();
        String name = capture.getPropString(MediaCapture.PlayerRecordStat.forType(MediaCapture.PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED));
        System.out.println("statuses " + statuses + " name=" + name + " files=" + java.util.Arrays.toString(tmp.list()));
        File f = new File(name);
        assertTrue(name, f.exists());
        String probe = ffprobe(f, "stream=codec_name:format=duration");
        System.out.println(probe);
        assertTrue(probe, probe.contains("codec_name=h264"));
        assertTrue(probe, probe.contains("codec_name=aac"));
        assertTrue(waitFor(() -> statuses.contains(code(MediaCapture.CaptureNotifyCodes.CAP_RECORD_STOPPED)), 2000));
    }
}
