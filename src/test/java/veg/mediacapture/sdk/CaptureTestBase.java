package veg.mediacapture.sdk;

import android.app.Activity;
import android.media.MediaCodec;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * A MediaCapture in an Activity, an app callback that keeps what it is told, and real H.264 and
 * AAC made by Debian's ffmpeg, fed through OnMediaCodecFrame as the encoders would.
 */
public abstract class CaptureTestBase {
    protected Activity activity;
    protected MediaCapture capture;
    /**
     * Copy-on-write lists, because capture threads add to them while the test reads.
     */
    protected final List<Integer> statuses = new CopyOnWriteArrayList<>();
    protected final List<byte[]> received = new CopyOnWriteArrayList<>();
    protected File tmp;
    /** The sampling rate of the AAC that media() makes. */
    protected int aacRate = 44100;

    protected final MediaCaptureCallback callback = new MediaCaptureCallback() {
        @Override
        public int OnCaptureStatus(int code) {
            statuses.add(code);
            return 0;
        }

        @Override
        public int OnCaptureReceiveData(ByteBuffer bb, int flags, int len, long pts) {
            byte[] data = new byte[len];
            // The copy goes through a duplicate, so bb's own position is left unchanged.
            bb.duplicate().get(data, 0, len);
            received.add(data);
            return 0;
        }
    };

    @Before
    public void setUpCapture() throws IOException {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        capture = new MediaCapture(activity, null);
        activity.setContentView(capture);
        tmp = Files.createTempDirectory("capture").toFile();
    }

    @After
    public void tearDownCapture() {
        // Close, then run what the close posted to the main looper.
        capture.Close();
        idle();
    }

    /** A config whose frames come from the test (the external source), no microphone. */
    protected MediaCaptureConfig externalConfig() {
        MediaCaptureConfig config = new MediaCaptureConfig();
        config.setCaptureSource(MediaCaptureConfig.CaptureSources.PP_MODE_EXTERNAL.val());
        config.setAudioSource(-1);
        config.setVideoResolution(320, 240);
        config.setRecordPath(tmp.getPath());
        return config;
    }

    /** Runs what is posted to the main looper; from another thread, nothing. */
    protected static void idle() {
        // ShadowLooper.idleMainLooper must run on the main thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds or the time is out. */
    protected static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean())
                return true;
            sleep(20);
        }
        // A last check after the timeout, so a condition that turns true at the very end still
        // counts.
        idle();
        return condition.getAsBoolean();
    }

    /** Whether a thread of this name runs. */
    protected static boolean threadRuns(String name) {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals(name) && t.isAlive())
                return true;
        return false;
    }

    /** Sleeps; an interrupt ends the sleep and stays set for the caller. */
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
        }
    }

    protected static String run(String... command) throws IOException, InterruptedException {
        // stderr is merged into stdout and fully read before waitFor, so the process cannot block
        // on a full pipe.
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(String.join(" ", command) + ": " + out, p.waitFor() == 0);
        return out;
    }

    protected String ffprobe(File file, String entries) throws IOException, InterruptedException {
        return run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "default=nw=1", file.getPath());
    }

    /** Encoded media: H.264 frames (Annex B) with their parameter sets, and audio frames. */
    protected static class Media {
        byte[] spsPps;
        final List<byte[]> video = new ArrayList<>();
        final List<Boolean> keys = new ArrayList<>();
        final List<byte[]> audio = new ArrayList<>();
        int audioFrameSamples = 1024;
        int sampleRate = 44100;
    }

    /**
     * Seconds of a test picture at 30 fps (baseline H.264, a key frame a second) and, as
     * audioCodec says, a 440 Hz tone in AAC at 44.1 kHz or G.711 (alaw, mulaw) at 8 kHz.
     */
    protected Media media(int seconds, String audioCodec) throws IOException, InterruptedException {
        return media(seconds, audioCodec, "320x240");
    }

    /** The same at another picture size; audioCodec "none" leaves the audio out. */
    protected Media media(int seconds, String audioCodec, String size) throws IOException, InterruptedException {
        File h264 = new File(tmp, "in" + size + ".h264");
        // -bf 0 means no B-frames, so decode order matches display order and the pts rise with
        // frame index. -g 30 gives one key frame a second.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=30", "-t", String.valueOf(seconds),
                "-c:v", "libx264", "-profile:v", "baseline", "-bf", "0", "-g", "30", "-pix_fmt", "yuv420p",
                "-f", "h264", h264.getPath());
        Media m = new Media();
        byte[] data = Files.readAllBytes(h264.toPath());
        ByteArrayOutput frame = new ByteArrayOutput();
        ByteArrayOutput config = new ByteArrayOutput();
        boolean key = false;
        for (int[] nal : nals(data)) {
            // The NAL type is the low 5 bits of the header byte: 7 is SPS, 8 is PPS, 5 is an IDR
            // slice, 1 is a non-IDR slice.
            int type = data[nal[0]] & 0x1f;
            // Each NAL is prefixed with the 4-byte start code 00 00 00 01.
            byte[] withStart = new byte[nal[1] - nal[0] + 4];
            withStart[3] = 1;
            System.arraycopy(data, nal[0], withStart, 4, nal[1] - nal[0]);
            if (type == 7 || type == 8) {
                // Only the parameter sets before the first slice are kept; later copies are
                // dropped from the frames.
                if (m.spsPps == null)
                    config.write(withStart);
                continue;
            }
            frame.write(withStart);
            key |= type == 5;
            // A frame ends at its slice, carrying any other NALs that came before it. This assumes
            // one slice per picture.
            if (type == 1 || type == 5) {
                if (m.spsPps == null)
                    m.spsPps = config.toByteArray();
                m.video.add(frame.toByteArray());
                m.keys.add(key);
                frame = new ByteArrayOutput();
                key = false;
            }
        }
        if (audioCodec.equals("none"))
            return m;
        boolean aac = audioCodec.equals("aac");
        File audio = new File(tmp, aac ? "in.aac" : "in.raw");
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=" + (aac ? aacRate : 8000),
                "-t", String.valueOf(seconds), "-ac", "1", "-c:a", aac ? "aac" : "pcm_" + audioCodec,
                "-f", aac ? "adts" : audioCodec, audio.getPath());
        byte[] a = Files.readAllBytes(audio.toPath());
        if (aac) {
            m.sampleRate = aacRate;
            for (int pos = 0; pos + 7 <= a.length; ) {
                // ADTS frame length is 13 bits across bytes 3 to 5 and includes the header. The
                // header is 7 bytes with protection_absent set and 9 with a CRC.
                int len = ((a[pos + 3] & 3) << 11) | ((a[pos + 4] & 0xff) << 3) | ((a[pos + 5] & 0xff) >> 5);
                int header = (a[pos + 1] & 1) == 1 ? 7 : 9;
                m.audio.add(java.util.Arrays.copyOfRange(a, pos + header, pos + len));
                pos += len;
            }
        } else {
            m.sampleRate = 8000;
            // 160 one-byte G.711 samples make 20 ms at 8 kHz; trailing bytes short of a full frame
            // are dropped.
            m.audioFrameSamples = 160;
            for (int pos = 0; pos + 160 <= a.length; pos += 160)
                m.audio.add(java.util.Arrays.copyOfRange(a, pos, pos + 160));
        }
        return m;
    }

    private static List<int[]> nals(byte[] d) {
        List<int[]> out = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                // With a 4-byte start code the previous NAL ends before its leading zero.
                if (start >= 0)
                    out.add(new int[]{start, d[i - 1] == 0 ? i - 1 : i});
                start = i + 3;
            }
        }
        out.add(new int[]{start, d.length});
        return out;
    }

    /**
     * write(byte[]) without a checked IOException.
     */
    private static class ByteArrayOutput extends java.io.ByteArrayOutputStream {
        @Override
        public void write(byte[] b) {
            write(b, 0, b.length);
        }
    }

    /**
     * Kept across calls so a later part continues the same timestamps as the part that began at 0.
     */
    private long feedBase;

    /**
     * Plays the encoders' part: the codec-config buffer, then video and audio frames in time
     * order with real-time timestamps, paced at speed times real time.
     */
    protected void feed(Media m, int widthTag, double speed) {
        feed(m, widthTag, speed, 0, Long.MAX_VALUE);
    }

    /** The frames from fromMs to toMs of the media; a part from 0 takes a new clock base. */
    protected void feed(Media m, int widthTag, double speed, long fromMs, long toMs) {
        if (fromMs == 0)
            feedBase = System.nanoTime() / 1000;
        long base = feedBase;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The codec-config buffer is sent first on every call, carrying the base pts.
        info.set(0, m.spsPps.length, base, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        capture.OnMediaCodecFrame(0, widthTag, ByteBuffer.wrap(m.spsPps), info);
        // Index of the first frame at or after fromMs, rounded up. For fromMs 1000, that is video
        // frame 30 and, with 1024 samples at 44.1 kHz, audio frame 44 (at 1.022 s).
        int v = (int) Math.min(m.video.size(), (fromMs * 30 + 999) / 1000);
        int a = (int) Math.min(m.audio.size(), (fromMs * m.sampleRate / m.audioFrameSamples + 999) / 1000);
        // The start is back-dated by fromMs/speed so the schedule continues from fromMs.
        long start = System.currentTimeMillis() - (long) (fromMs / speed);
        while (v < m.video.size() || a < m.audio.size()) {
            // pts in microseconds from the media's start: video frame 1 is at 33333, and AAC frame
            // 1 is at 23219.
            long vpts = v < m.video.size() ? v * 1000000L / 30 : Long.MAX_VALUE;
            long apts = a < m.audio.size() ? a * 1000000L * m.audioFrameSamples / m.sampleRate : Long.MAX_VALUE;
            long pts = Math.min(vpts, apts);
            if (pts / 1000 >= toMs)
                break;
            // speed 2 makes each frame due at half its media time.
            long due = start + (long) (pts / 1000 / speed);
            while (System.currentTimeMillis() < due) {
                // Idles while waiting so main-looper work keeps running.
                idle();
                sleep(2);
            }
            MediaCodec.BufferInfo fi = new MediaCodec.BufferInfo();
            // When video and audio pts are equal, video goes first.
            if (vpts <= apts) {
                byte[] f = m.video.get(v);
                fi.set(0, f.length, base + vpts, m.keys.get(v) ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                capture.OnMediaCodecFrame(0, widthTag, ByteBuffer.wrap(f), fi);
                v++;
            } else {
                byte[] f = m.audio.get(a);
                // Every audio frame is flagged as a key frame.
                fi.set(0, f.length, base + apts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                // Track 0 carries video and track 1 carries audio; widthTag goes in as the width.
                capture.OnMediaCodecFrame(1, widthTag, ByteBuffer.wrap(f), fi);
                a++;
            }
        }
        idle();
    }
}
