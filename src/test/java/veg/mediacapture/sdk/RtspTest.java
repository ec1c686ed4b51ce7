/*
 * Tests the capture's RTSP server by opening it on a free local port and feeding recorded media
 * into it on background threads. An external ffmpeg process pulls the stream into a Matroska file,
 * and ffprobe then inspects that file. Each test opens and starts the capture and waits for its
 * surface before calling play, which waits until the port accepts connections before launching
 * ffmpeg. The tests cover TCP and UDP transport, the secondary stream on ch1, a 404 for an unknown
 * path, and TLS with a throwaway self-signed certificate.
 */
package veg.mediacapture.sdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Debian's ffmpeg plays the capture's RTSP server. */
@RunWith(RobolectricTestRunner.class)
public class RtspTest extends CaptureTestBase {
    /**
     * Set by rtspConfig and read by listening and the test URLs, so rtspConfig must run before
     * either of them.
     */
    private int port;

    private MediaCaptureConfig rtspConfig() throws Exception {
        // Binds port 0 to get a free ephemeral port, then closes the socket at once so the
        // capture's server can bind the same number.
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
        // A completed TCP connect means the server has bound the port; any exception, such as
        // connection refused, counts as not listening yet.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Feeds the media on another thread while ffmpeg plays the url into a file. */
    private File play(Media m, String url, String transport, String... clients) throws Exception {
        return play(m, null, url, transport, clients);
    }

    /** The same with a secondary stream (160x120) fed beside the main one. */
    private File play(Media m, Media sec, String url, String transport, String... clients) throws Exception {
        // Both feeders start before the port check, so media is already flowing while the test
        // waits for the server.
        Thread feeder = new Thread(() -> feed(m, 320, 1.0));
        feeder.start();
        // This thread is always started and later joined, and it does nothing when sec is null, so
        // one code path serves both overloads.
        Thread secFeeder = new Thread(() -> {
            if (sec != null)
                feed(sec, 161, 1.0);
        });
        secFeeder.start();
        assertTrue("server listens", waitFor(this::listening, 5000));
        File out = new File(tmp, "play_" + transport + ".mkv");
        // Records 1.5 seconds without re-encoding (-c copy) over the given RTSP transport, with
        // stderr merged into stdout.
        Process p = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-rtsp_transport", transport, "-i", url,
                "-t", "1.5", "-c", "copy", out.getPath()).redirectErrorStream(true).start();
        // A one-element array lets the lambda keep the last client list it polled; the waitFor
        // result is ignored, so a timeout just leaves that list empty.
        String[][] seen = new String[1][];
        waitFor(() -> (seen[0] = capture.getRTSPClients(0)).length > 0, 3000);
        // An exit code of 0 from ffmpeg is the proof that the stream played through.
        assertEquals(0, p.waitFor());
        feeder.join();
        secFeeder.join();
        // clients is an optional out-parameter: only its first slot is written, with the first
        // client address seen or null.
        if (clients.length > 0)
            clients[0] = seen[0].length > 0 ? seen[0][0] : null;
        return out;
    }

    @Test
    public void servesH264AndAacOverTcpAndUdp() throws Exception {
        Media m = media(5, "aac");
        // Open returns 0 on success.
        assertEquals(0, capture.Open(rtspConfig(), callback));
        capture.Start();
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
        String[] client = new String[1];
        File tcp = play(m, "rtsp://127.0.0.1:" + port + "/ch0", "tcp", client);
        assertEquals("127.0.0.1", client[0]);
        String probe = ffprobe(tcp, "stream=codec_name,width");
        assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("width=320") && probe.contains("codec_name=aac"));
        // The same running server is played a second time, now over UDP, without asking for the
        // client address.
        File udp = play(m, "rtsp://127.0.0.1:" + port + "/ch0", "udp");
        probe = ffprobe(udp, "stream=codec_name");
        assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("codec_name=aac"));
    }

    @Test
    public void servesTheSecondaryStreamOnCh1AndRefusesUnknownPaths() throws Exception {
        MediaCaptureConfig config = rtspConfig();
        config.setUseSec(true);
        config.setSecVideoResolution(160, 120);
        assertEquals(0, capture.Open(config, callback));
        capture.Start();
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
        Media main = media(5, "aac");
        File out = play(main, media(5, "none", "160x120"), "rtsp://127.0.0.1:" + port + "/ch1", "tcp");
        // ffprobe prints each stream's codec_name followed by its width, so this pair checks that
        // the h264 stream itself is 160 pixels wide.
        assertTrue(ffprobe(out, "stream=codec_name,width").contains("codec_name=h264\nwidth=160"));
        // the server runs until Stop: ask it for a path it does not serve
        Thread feeder = new Thread(() -> feed(main, 320, 1.0));
        feeder.start();
        try (Socket s = new Socket("127.0.0.1", port)) {
            // A minimal hand-written RTSP DESCRIBE request for ch7 with CSeq 1; only the status
            // line of the reply is read and compared.
            s.getOutputStream().write(("DESCRIBE rtsp://127.0.0.1:" + port + "/ch7 RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes());
            String status = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream())).readLine();
            assertEquals("RTSP/1.0 404 Not Found", status);
        }
        feeder.join();
    }

    @Test
    public void servesRtspOverTls() throws Exception {
        File key = new File(tmp, "key.pem"), cert = new File(tmp, "cert.pem");
        // Makes a self-signed certificate valid for one day with an unencrypted key (-nodes), so
        // both PEM files can be read as plain text.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key.getPath(), "-out", cert.getPath(),
                "-days", "1", "-subj", "/CN=localhost");
        MediaCaptureConfig config = rtspConfig();
        // The PEM contents, not the file paths, are passed to the secure streaming setting.
        config.setSecureStreaming(true, new String(Files.readAllBytes(cert.toPath())), new String(Files.readAllBytes(key.toPath())));
        assertEquals(0, capture.Open(config, callback));
        capture.Start();
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
        // The rtsps scheme makes ffmpeg connect over TLS, with TCP as the RTSP transport.
        File out = play(media(5, "aac"), "rtsps://127.0.0.1:" + port + "/ch0", "tcp");
        String probe = ffprobe(out, "stream=codec_name");
        assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("codec_name=aac"));
    }
}
