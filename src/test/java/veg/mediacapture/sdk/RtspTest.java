package veg.mediacapture.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Debian's ffmpeg plays the capture's RTSP server. */
@RunWith(RobolectricTestRunner.class)
public class RtspTest extends CaptureTestBase {
    private int port;

    private MediaCaptureConfig rtspConfig() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        MediaCaptureConfig config = externalConfig();
        config.setStreaming(true);
        config.setStreamType(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val());
        config.setPort(port);
        return config;
    }

    private boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Feeds the media on another thread while ffmpeg plays the url into a file. */
    private File play(Media m, String url, String transport, String... clients) throws Exception {
        Thread feeder = new Thread(() -> feed(m, 320, 1.0));
        feeder.start();
        assertTrue("server listens", waitFor(this::listening, 5000));
        File out = new File(tmp, "play_" + transport + ".mkv");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-rtsp_transport", transport, "-i", url,
                "-t", "1.5", "-c", "copy", out.getPath()).redirectErrorStream(true).start();
        String[][] seen = new String[1][];
        waitFor(() -> (seen[0] = capture.getRTSPClients(0)).length > 0, 3000);
        assertEquals(0, p.waitFor());
        feeder.join();
        if (clients.length > 0)
            clients[0] = seen[0].length > 0 ? seen[0][0] : null;
        return out;
    }

    @Test
    public void servesH264AndAacOverTcpAndUdp() throws Exception {
        Media m = media(5, "aac");
        assertEquals(0, capture.Open(rtspConfig(), callback));
        capture.Start();
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
        String[] client = new String[1];
        File tcp = play(m, "rtsp://127.0.0.1:" + port + "/ch0", "tcp", client);
        assertEquals("127.0.0.1", client[0]);
        String probe = ffprobe(tcp, "stream=codec_name,width");
        assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("width=320") && probe.contains("codec_name=aac"));
        File udp = play(m, "rtsp://127.0.0.1:" + port + "/ch0", "udp");
        probe = ffprobe(udp, "stream=codec_name");
        assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("codec_name=aac"));
    }
}
