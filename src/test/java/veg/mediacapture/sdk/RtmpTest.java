/*
 * Publishes to a local nginx with the RTMP module and checks what nginx records. startNginx writes
 * a config in tmp with two applications: "live", which records all streams, and "audio", which
 * records audio only. It starts nginx in the foreground on a free loopback port and waits until it
 * accepts connections. The tests publish with H.264 and AAC, with G.711 from a generated
 * microphone tone, or to a port where nothing listens to test reconnects. probeRecorded then polls
 * ffprobe on the resulting stream.flv. The @After method stops nginx after each test.
 */
package veg.mediacapture.sdk;

import android.media.MediaRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Publishing to Debian's nginx with the RTMP module, started here on a loopback port and
 * recording every stream to FLV.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpTest extends CaptureTestBase {
    /**
     * Set only by startNginx, so tests that never start nginx leave it null for stopNginx.
     */
    private Process nginx;
    private int port;

    private void startNginx() throws Exception {
        // Asks the OS for a free port, then releases it so nginx can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File conf = new File(tmp, "nginx.conf");
        // "daemon off" and "master_process off" keep nginx as one foreground process that
        // destroy() can end. The pid file, error log and recordings all live under tmp.
        Files.write(conf.toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off; master_process off; pid " + tmp + "/nginx.pid; error_log " + tmp + "/error.log;\n"
                + "events {}\n"
                + "rtmp { server { listen 127.0.0.1:" + port + ";"
                + " application live { live on; record all; record_path " + tmp + "; }"
                // an audio-only stream is recorded alone: "all" would wait for a video key frame
                + " application audio { live on; record audio; record_path " + tmp + "; } } }\n").getBytes());
        nginx = new ProcessBuilder("nginx", "-p", tmp.getPath(), "-c", conf.getPath()).redirectErrorStream(true).start();
        // Polls until a TCP connection to the port succeeds, for up to 5 s.
        assertTrue("nginx listens", waitFor(() -> {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @After
    public void stopNginx() throws Exception {
        if (nginx != null) {
            nginx.destroy();
            // Waits for the process to exit so the port and files are released before the next
            // test.
            nginx.waitFor();
        }
    }

    /** What ffprobe reads of the FLV nginx records, once nginx has written it out. */
    private String probeRecorded(String stream, String entries) throws Exception {
        File flv = new File(tmp, stream + ".flv");
        // A one-element array lets the lambda hand its result back.
        String[] out = new String[1];
        // The FLV may still be incomplete, so ffprobe is retried until it succeeds or 5 s pass.
        // The result is null if it never succeeds.
        waitFor(() -> {
            try {
                out[0] = ffprobe(flv, entries);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }, 5000);
        return out[0];
    }

    private MediaCaptureConfig rtmpConfig(String app, String stream) {
        MediaCaptureConfig config = externalConfig();
        config.setStreaming(true);
        // The app part selects the nginx application, and the stream part names the recorded file,
        // e.g. "cam" becomes cam.flv.
        config.setUrl("rtmp://127.0.0.1:" + port + "/" + app + "/" + stream);
        return config;
    }

    @Test
    public void publishesH264AndAac() throws Exception {
        startNginx();
        Media m = media(3, "aac");
        assertEquals(0, capture.Open(rtmpConfig("live", "cam"), callback));
        capture.Start();
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
        feed(m, 320, 1.0);
        // A stream status of 0 means the publish to nginx succeeded.
        assertTrue(waitFor(() -> capture.getStreamStatus() == 0, 2000));
        assertTrue(capture.getLastAudioPTS() > 2000);
        capture.Stop();
        String probe = probeRecorded("cam", "stream=codec_name:format=duration");
        // 3 s of media is expected to be recorded as a duration starting with 2.9.
        assertTrue(probe, probe.startsWith("codec_name=h264\ncodec_name=aac\nduration=2.9"));
    }

    @Test
    public void reconnectsWhileNoServerListens() throws Exception {
        // The port is freed and nothing listens on it, so every connect attempt fails.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Media m = media(5, "aac");
        assertEquals(0, capture.Open(rtmpConfig("live", "cam"), callback));
        capture.Start();
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
        feed(m, 320, 1.0);
        assertTrue(capture.getStreamStatus() < 0);
        assertTrue(statuses.contains(MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_ERROR)));
        // Feeding the media must cause at least two reconnect attempts. The message shows the
        // actual count.
        assertTrue("" + capture.getStatReconnectCount(), capture.getStatReconnectCount() >= 2);
    }

    @Test
    public void publishesG711FromTheMicrophoneAlone() throws Exception {
        startNginx();
        // the microphone hears a 440 Hz tone, read at its real pace
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long samples = 0;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Writes 16-bit little-endian samples, low byte first. The samples counter carries
                // across calls, so the tone continues smoothly. A trailing odd byte is left
                // unwritten.
                for (int i = 0; i + 1 < size; i += 2, samples++) {
                    short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 8000.0));
                    buffer.put(i, (byte) v).put(i + 1, (byte) (v >> 8));
                }
                // At 8000 samples per second and 2 bytes each, 16 bytes make one millisecond, e.g.
                // 320 bytes sleep 20 ms.
                sleep(size / 16);
                return size;
            }
        });
        MediaCaptureConfig config = rtmpConfig("audio", "mic");
        // Without video, the stream goes to the "audio" application, which records audio alone.
        config.setCaptureVideo(false);
        config.setAudioSource(MediaRecorder.AudioSource.MIC);
        config.setAudioFormat("audio/g711-alaw");
        config.setAudioSamplingRate(8000);
        assertEquals(0, capture.Open(config, callback));
        capture.Start();
        // The microphone runs at real pace, so the test waits up to 6 s for more than 2000 of
        // audio PTS.
        assertTrue(waitFor(() -> capture.getLastAudioPTS() > 2000, 6000));
        capture.Stop();
        // Stop and Close end the publish before the recorded file is probed.
        capture.Close();
        assertEquals("codec_name=pcm_alaw\nsample_rate=8000\n", probeRecorded("mic", "stream=codec_name,sample_rate"));
    }
}
