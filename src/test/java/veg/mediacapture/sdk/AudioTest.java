/*
 * Drives audio through Robolectric's AudioRecord with a fake microphone that plays a known tone,
 * so captured PCM can be checked sample by sample. Also checks the G.711 encoder against fixed
 * codes and against ffmpeg's decoder. Exercises the static audio share: callbacks added and
 * removed, packets pushed, and a capture fed from the share. A reflective reset after each test
 * keeps one test's share from leaking into the next.
 */
package veg.mediacapture.sdk;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.recordmc.G711;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Audio capture on Robolectric's AudioRecord, G.711, and the audio share. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest extends CaptureTestBase {

    /**
     * The sample at index i of a 440 Hz tone at 44.1 kHz with a peak of 10000. For example, i=25
     * gives an angle of about 1.567 rad, so the sine is just under 1 and the value truncates to
     * 9999.
     */
    private static short tone(long i) {
        return (short) (10000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
    }

    /** The microphone hears a 440 Hz tone, read at its real pace. */
    private void toneMicrophone() {
        // A provider gives each new AudioRecord its own counter starting at 0, so a fresh
        // capture's first sample is tone(0). This lets the tests compare samples[i] with tone(i).
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            long samples = 0;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                // Writes each sample little-endian, low byte first. With an odd size, the last
                // byte is left as it was.
                for (int i = 0; i + 1 < size; i += 2) {
                    short v = tone(samples++);
                    buffer.put(i, (byte) v).put(i + 1, (byte) (v >> 8));
                }
                // Sleeps for the samples just written (size/2 of them) at 44.1 kHz. For example,
                // 4096 bytes is 2048 samples, which is 46 ms.
                sleep(size * 1000L / 2 / 44100);
                return size;
            }
        });
    }

    /**
     * mAudioShare is static, so a share left by one test would reach the next test. Setting it to
     * null after each test starts every test with no share.
     */
    @After
    public void dropTheAudioShare() throws Exception {
        Field share = MediaCapture.class.getDeclaredField("mAudioShare");
        share.setAccessible(true);
        share.set(null, null);
    }

    @Test
    public void g711GivesTheItuCodes() throws Exception {
        G711 g711 = new G711();
        // Each input's expected code sits at the same index in alaw and ulaw. The inputs include
        // both ends of the 16-bit range.
        int[] in = {0, -1, 1000, 32767, -32768};
        int[] alaw = {0xD5, 0x55, 0xFA, 0xAA, 0x2A};
        int[] ulaw = {0xFF, 0x7F, 0xCE, 0x80, 0x00};
        for (int i = 0; i < in.length; i++) {
            // The encoder returns a byte, so the & 0xff makes it the unsigned value the int
            // constants hold.
            assertEquals("a-law of " + in[i], alaw[i], g711.linear2alaw(in[i]) & 0xff);
            assertEquals("mu-law of " + in[i], ulaw[i], g711.linear2ulaw(in[i]) & 0xff);
        }
        // every sample: ffmpeg's decoder gives back a value that grows with it and lies near it
        for (String law : new String[]{"alaw", "mulaw"}) {
            // One code for every 16-bit value. Index v+32768 maps -32768 to 0 and 32767 to 65535.
            byte[] codes = new byte[65536];
            for (int v = -32768; v < 32768; v++)
                codes[v + 32768] = law.equals("alaw") ? g711.linear2alaw(v) : g711.linear2ulaw(v);
            File in711 = new File(tmp, "all." + law), out = new File(tmp, "all.s16");
            Files.write(in711.toPath(), codes);
            // Raw G.711 input has no header, so the format, rate and channel count are given. The
            // output is signed 16-bit little-endian, one sample per code.
            run("ffmpeg", "-y", "-v", "error", "-f", law, "-ar", "8000", "-ac", "1", "-i", in711.getPath(),
                    "-f", "s16le", out.getPath());
            short[] decoded = new short[65536];
            ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(decoded);
            for (int v = -32768; v < 32768; v++) {
                // Each decoded value must lie within 1024 of the input and must not fall below the
                // decoded value of the input one lower. The first value has no predecessor, so it
                // is skipped.
                assertTrue(law + " near " + v, Math.abs(decoded[v + 32768] - v) <= 1024);
                if (v > -32768)
                    assertTrue(law + " grows at " + v, decoded[v + 32768] >= decoded[v + 32767]);
            }
        }
    }

    /** An audio-only capture in raw PCM that only hands audio to the app. */
    private short[] capturePcm(float volume, boolean mute) {
        toneMicrophone();
        MediaCaptureConfig config = externalConfig();
        config.setCaptureVideo(false);
        config.setAudioSource(MediaRecorder.AudioSource.MIC);
        config.setAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW);
        config.setAudioCaptureVolume(volume);
        config.setAudioMute(mute);
        config.setTranscoding(true);
        assertEquals(0, capture.Open(config, callback));
        capture.Start();
        assertTrue(waitFor(() -> received.size() > 2, 5000));
        capture.Close();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] b : received)
            all.write(b, 0, b.length);
        short[] samples = new short[all.size() / 2];
        ByteBuffer.wrap(all.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        return samples;
    }

    @Test
    public void rawPcmReachesTheAppAtTheVolumeSet() {
        short[] samples = capturePcm(0.5f, false);
        assertTrue(samples.length > 1000);
        for (int i = 0; i < samples.length; i++)
            assertEquals("sample " + i, (short) (tone(i) * 0.5f), samples[i]);
    }

    @Test
    public void muteHandsTheAppZeros() {
        short[] samples = capturePcm(1.0f, true);
        assertTrue(samples.length > 1000);
        for (short s : samples)
            assertEquals(0, s);
    }

    @Test
    public void pushedPcmReachesEveryCallbackOfTheShare() {
        ByteBuffer packet = ByteBuffer.wrap(new byte[]{1, 2, 3, 4});
        // Pushing before any share exists returns -1.
        assertEquals("no share", -1, MediaCapture.pushAudioSharePacket(packet, 4, 0));
        List<byte[]> first = new CopyOnWriteArrayList<>(), second = new CopyOnWriteArrayList<>();
        MediaCaptureCallback a = collector(first), b = collector(second);
        // startAudioShare returns the number of callbacks now on the share (1, then 2), and
        // stopAudioShare returns how many remain (1, then 0).
        assertEquals(1, MediaCapture.startAudioShare(171, 44100, 1, AudioFormat.ENCODING_PCM_16BIT, 4, a));
        assertEquals(2, MediaCapture.startAudioShare(171, 44100, 1, AudioFormat.ENCODING_PCM_16BIT, 4, b));
        assertEquals(0, MediaCapture.pushAudioSharePacket(packet, 4, 1000));
        // These lists are checked right after the push, with no wait, so each callback must
        // already have its copy when pushAudioSharePacket returns.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, first.get(0));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, second.get(0));
        assertEquals(1, MediaCapture.stopAudioShare(a));
        assertEquals(0, MediaCapture.stopAudioShare(b));

        toneMicrophone();
        MediaCapture.startAudioShare(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, a);
        assertEquals("the microphone's share takes no pushed packets", -2, MediaCapture.pushAudioSharePacket(packet, 4, 0));
        // first already holds the pushed packet, so a size above 1 means at least one microphone
        // buffer arrived through callback a.
        assertTrue(waitFor(() -> first.size() > 1, 3000));
        MediaCapture.stopAudioShare(a);
    }

    @Test
    public void pcmPushedToTheShareReachesARawCapture() {
        // The share is started with no callback before the capture opens. The capture then
        // receives what is pushed to the share even though its config names the microphone.
        MediaCapture.startAudioShare(171, 44100, 1, AudioFormat.ENCODING_PCM_16BIT, 4096, null);
        MediaCaptureConfig config = externalConfig();
        config.setCaptureVideo(false);
        config.setAudioSource(MediaRecorder.AudioSource.MIC);
        config.setAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW);
        config.setTranscoding(true);
        assertEquals(0, capture.Open(config, callback));
        capture.Start();
        byte[] pcm = new byte[4096];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (byte) i;
        // The push repeats on every poll, because the capture may not be taking from the share
        // yet. The pts is in microseconds.
        assertTrue(waitFor(() -> {
            MediaCapture.pushAudioSharePacket(ByteBuffer.wrap(pcm), pcm.length, System.nanoTime() / 1000);
            return !received.isEmpty();
        }, 3000));
        // The first buffer received must equal one whole pushed packet, byte for byte.
        assertArrayEquals(pcm, received.get(0));
        capture.Close();
    }

    @Test
    public void theMicrophoneShareKeepsOneReaderAndPassesNoReadErrors() {
        // One source serves every AudioRecord. Even-numbered reads fail with ERROR_DEAD_OBJECT and
        // odd-numbered ones return full buffers, and each read takes 20 ms, so the first reader is
        // still busy when the share restarts.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int reads = 0;

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                sleep(20);
                return reads++ % 2 == 0 ? AudioRecord.ERROR_DEAD_OBJECT : size;
            }
        });
        List<byte[]> got = new CopyOnWriteArrayList<>();
        // Both callbacks add to the same list, so got counts buffers delivered through either one.
        MediaCaptureCallback a = collector(got), b = collector(got);
        MediaCapture.startAudioShare(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, a);
        MediaCapture.stopAudioShare(a);
        // added again while the first reader is still in its read
        MediaCapture.startAudioShare(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, 4096, b);
        // Passes once more than three buffers have arrived and exactly one thread named
        // MediaCaptureAudioShare is alive.
        assertTrue(waitFor(() -> got.size() > 3 && Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("MediaCaptureAudioShare") && t.isAlive()).count() == 1, 3000));
        MediaCapture.stopAudioShare(b);
    }

    @Test
    public void anEncoderWhoseStartFailedStartsAgainAfterRelease() {
        // externalConfig sets the audio source to -1, so start fails with -1. After release, start
        // returns -1 again, showing it was tried once more rather than refused as already started.
        MediaCaptureConfig config = externalConfig();
        AudioEncoderCore encoder = new AudioEncoderCore(activity, config, null, callback);
        assertEquals("no audio source", -1, encoder.start());
        encoder.release();
        assertEquals("tried again, not already started", -1, encoder.start());
    }

    private static MediaCaptureCallback collector(List<byte[]> into) {
        return new MediaCaptureCallback() {
            @Override
            public int OnCaptureStatus(int code) {
                return 0;
            }

            @Override
            public int OnCaptureReceiveData(ByteBuffer bb, int flags, int len, long pts) {
                // Copies len bytes through a duplicate, which has its own position, so the
                // caller's buffer position does not move.
                byte[] data = new byte[len];
                bb.duplicate().get(data);
                into.add(data);
                return 0;
            }
        };
    }
}
