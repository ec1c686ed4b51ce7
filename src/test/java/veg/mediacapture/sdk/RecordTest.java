/*
 * Records test media through the capture and checks the files with ffprobe and ffmpeg. Each test
 * enables main recording, opens and starts the capture, feeds generated media, and stops
 * recording. It then probes the file named by the record stat property, or every .mp4 in tmp, for
 * codecs, sample rate, duration and packet times. It also checks that ffmpeg decodes the file with
 * no error output.
 */
package veg.mediacapture.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Recording through RecThread and MediaRec, checked with Debian's ffprobe and ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends CaptureTestBase {

    /**
     * Turns a notify enum into the int code that statuses holds.
     */
    private static int code(MediaCapture.CaptureNotifyCodes c) {
        return MediaCapture.CaptureNotifyCodes.forType(c);
    }

    /**
     * Turns on main recording before Open and waits for the camera surface so the fed frames are
     * encoded.
     */
    private void openRecording(MediaCaptureConfig config) {
        config.setRecording(true);
        config.setUseMainRecording(true);
        assertEquals(0, capture.Open(config, callback));
        capture.Start();
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
    }

    /**
     * The file name the capture reports for the recording that was just stopped.
     */
    private String stoppedFile() {
        return capture.getPropString(MediaCapture.PlayerRecordStat.forType(MediaCapture.PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED));
    }

    /** ffmpeg decodes the whole file without an error. */
    private void assertPlays(File f) throws Exception {
        // With "-v error" ffmpeg prints only errors while decoding into the null muxer, so an
        // empty output means the whole file decoded cleanly.
        assertEquals("", run("ffmpeg", "-v", "error", "-i", f.getPath(), "-f", "null", "-"));
    }

    private double duration(File f) throws Exception {
        // The probe prints a line such as "duration=3.000000", so the prefix is cut off before
        // parsing.
        return Double.parseDouble(ffprobe(f, "format=duration").trim().substring("duration=".length()));
    }

    @Test
    public void recordsMp4WithH264AndAac() throws Exception {
        // The media's AAC rate and the config's sampling rate are both 48000, the rate the probe
        // then expects.
        aacRate = 48000;
        Media m = media(3, "aac");
        MediaCaptureConfig config = externalConfig();
        config.setAudioSamplingRate(48000);
        openRecording(config);
        feed(m, 320, 1.0);
        capture.StopRecording();
        File f = new File(stoppedFile());
        assertTrue(f.getPath(), f.getName().endsWith(".mp4") && f.exists());
        String probe = ffprobe(f, "stream=codec_name,sample_rate");
        // Streams are listed video first, then audio. Only the audio stream has a sample rate.
        assertEquals("codec_name=h264\ncodec_name=aac\nsample_rate=48000\n", probe);
        assertEquals(3.0, duration(f), 0.2);
        assertPlays(f);
        assertTrue(waitFor(() -> statuses.contains(code(MediaCapture.CaptureNotifyCodes.CAP_RECORD_STOPPED)), 2000));
        assertTrue(statuses.contains(code(MediaCapture.CaptureNotifyCodes.CAP_RECORD_STARTED)));
    }

    @Test
    public void splitsByTimeIntoTwoPlayableFiles() throws Exception {
        Media m = media(14, "aac");
        MediaCaptureConfig config = externalConfig();
        config.setRecordFlags(MediaCapture.PlayerRecordFlags.forType(MediaCapture.PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME));
        config.setRecordSplitTime(10);
        openRecording(config);
        feed(m, 320, 4.0);
        capture.StopRecording();
        // Sorting the names puts the first fragment first.
        File[] files = tmp.listFiles((dir, name) -> name.endsWith(".mp4"));
        Arrays.sort(files);
        assertEquals(2, files.length);
        // the split waits for the first key frame after more than 10 s: the one at 12 s
        assertEquals(12.0, duration(files[0]), 0.2);
        // 14 s of media split at the 12 s key frame leaves 12 s and 2 s.
        assertEquals(2.0, duration(files[1]), 0.2);
        for (File f : files)
            assertPlays(f);
        assertTrue(waitFor(() -> statuses.contains(code(MediaCapture.CaptureNotifyCodes.CAP_RECORD_FRAG_STARTED)), 2000));
    }

    @Test
    public void recordsG711IntoMkv() throws Exception {
        Media m = media(3, "alaw");
        MediaCaptureConfig config = externalConfig();
        // With G.711 A-law audio the recording is expected in an .mkv file rather than .mp4.
        config.setAudioFormat("audio/g711-alaw");
        config.setAudioSamplingRate(8000);
        openRecording(config);
        feed(m, 320, 1.0);
        capture.StopRecording();
        File f = new File(stoppedFile());
        assertTrue(f.getPath(), f.getName().endsWith(".mkv") && f.exists());
        assertEquals("codec_name=h264\ncodec_name=pcm_alaw\nsample_rate=8000\n", ffprobe(f, "stream=codec_name,sample_rate"));
        assertEquals(3.0, duration(f), 0.2);
        assertPlays(f);
    }

    @Test
    public void pauseThenResumeLeavesNoGap() throws Exception {
        Media m = media(5, "aac");
        openRecording(externalConfig());
        // Feeds media in three 1.5 s ranges and pauses during the middle one. Only 0–1.5 s and
        // 3–4.5 s are recorded, which gives the 3 s duration checked below.
        feed(m, 320, 1.0, 0, 1500);
        capture.PauseRecording();
        assertTrue(capture.isRecordingPaused());
        feed(m, 320, 1.0, 1500, 3000);
        capture.ResumeRecording();
        feed(m, 320, 1.0, 3000, 4500);
        capture.StopRecording();
        File f = new File(stoppedFile());
        assertEquals(3.0, duration(f), 0.2);
        // Prints one presentation time per video packet, one per line.
        String[] pts = run("ffprobe", "-v", "error", "-select_streams", "v", "-show_entries", "packet=pts_time",
                "-of", "csv=p=0", f.getPath()).trim().split("\n");
        // Each step must be one frame at 30 fps, 0.033 s within 0.01, so the pause leaves no jump
        // in time.
        for (int i = 1; i < pts.length; i++)
            assertEquals(1.0 / 30, Double.parseDouble(pts[i]) - Double.parseDouble(pts[i - 1]), 0.01);
        assertPlays(f);
    }
}
