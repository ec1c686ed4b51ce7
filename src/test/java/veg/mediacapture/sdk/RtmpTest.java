package veg.mediacapture.sdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Publishing to Debian's nginx with the RTMP module, started here on a loopback port and
 * recording every stream to FLV.
 */
@RunWith(RobolectricTestRunner.class)
public class RtmpTest extends CaptureTestBase {
    private Process nginx;
    private int port;

    private void startNginx() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File conf = new File(tmp, "nginx.conf");
        Files.write(conf.toPath(), ("load_module /usr/lib/nginx/modules/ngx_rtmp_module.so;\n"
                + "daemon off; master_process off; pid " + tmp + "/nginx.pid; error_log " + tmp + "/error.log;\n"
                + "events {}\n"
                + "rtmp { server { listen 127.0.0.1:" + port + "; application live { live on; record all;"
                + " record_path " + tmp + "; } } }\n").getBytes());
        nginx = new ProcessBuilder("nginx", "-p", tmp.getPath(), "-c", conf.getPath()).redirectErrorStream(true).start();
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
            nginx.waitFor();
        }
    }

    private MediaCaptureConfig rtmpConfig(String stream) {
        MediaCaptureConfig config = externalConfig();
        config.setStreaming(true);
        config.setUrl("rtmp://127.0.0.1:" + port + "/live/" + stream);
        return config;
    }

    @Test
    public void publishesH264AndAac() throws Exception {
        startNginx();
        Media m = media(3, "aac");
        assertEquals(0, capture.Open(rtmpConfig("cam"), callback));
        capture.Start();
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
        feed(m, 320, 1.0);
        assertTrue(waitFor(() -> capture.getStreamStatus() == 0, 2000));
        assertTrue(capture.getLastAudioPTS() > 2000);
        capture.Stop();
        File flv = new File(tmp, "cam.flv");
        assertTrue(waitFor(flv::exists, 3000));
        String probe = ffprobe(flv, "stream=codec_name:format=duration");
        System.out.println(probe);
        assertTrue(probe, probe.contains("codec_name=h264"));
        assertTrue(probe, probe.contains("codec_name=aac"));
    }
}
