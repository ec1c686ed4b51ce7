/*
 * Captures 16-bit PCM audio and turns it into AAC, G.711 or raw frames for the rest of the capture
 * pipeline. start() picks one source: a shared audio feed queued through a MediaCaptureCallback,
 * playback capture through a MediaProjection optionally mixed with the microphone, or the
 * microphone alone. It then launches an encoder thread that reads, scales, mixes or mutes the
 * samples and timestamps them. For AAC a second thread drains the MediaCodec output to the
 * internal callback or to registered VideoEncoderCore muxers; other formats are delivered by the
 * encoder thread itself. Both threads loop while is_started holds; stop() clears it, and release()
 * waits for them before freeing the codec, records and share registration.
 */
package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCapture;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;

public class AudioEncoderCore {
    public static final String TAG = "AudioEncoderCore";

    public static final int LOG_LEVEL = 2;
    MLog Log = new MLog(TAG, LOG_LEVEL);
    /**
     * Gates the per-frame logging in both worker threads; being an instance field, it affects only
     * this encoder.
     */
    boolean VERBOSE = false;

    private Context mContext = null;
    /**
     * VideoEncoderCore instances that get the AAC output format and frames from the muxer thread
     * when video is enabled; addMuxer and clearMuxers change it, and release() empties it.
     */
    private ArrayList<VideoEncoderCore> muxers = new ArrayList<VideoEncoderCore>();

    private MediaCaptureConfig mConfig;
    private InternalDataCallback mCallback_internal;
    private MediaCaptureCallback mCallback;
    /**
     * Read by both worker loops on every pass; being volatile, a false written by stop() or
     * release() on another thread is seen there and ends the loops.
     */
    private volatile boolean is_started = false;

    public boolean IsStarted() { return is_started; }

    /**
     * Refreshed from the config on each start(); when false, start() returns 0 without opening
     * anything.
     */
    private boolean is_audio_enabled = true;
    private int mSamplingRate;
    private int mChannels;
    private int mAudioBitrate;
    /**
     * Primary PCM source: the playback-capture record in projection mode, the microphone record
     * otherwise; it stays null when audio comes from the shared feed.
     */
    private AudioRecord mAudioRecord = null;
    /**
     * Second record, opened only in projection mode with a microphone source; its samples are
     * mixed into the primary ones.
     */
    private AudioRecord mAudioRecord_mic = null;
    /**
     * Echo canceler bound to a microphone session; freed in release().
     */
    private AcousticEchoCanceler mEchoCanceler = null;
    /**
     * AAC encoder, non-null only when the configured format is AAC; this null check decides in
     * both threads whether frames pass through the codec or are emitted directly.
     */
    private MediaCodec mMediaCodec = null;

    // Encoder thread
    private Thread mThreadEncoder = null;
    /**
     * Set before the encoder thread starts and cleared by the thread itself on exit; release()
     * polls it to know the thread has finished.
     */
    private volatile boolean mThEncoderStarted = false;
    private Thread mThreadMuxer = null;
    /**
     * Same handshake for the muxer thread, which exists only on the AAC path.
     */
    private volatile boolean mThMuxerStarted = false;
    /**
     * Packets copied from the shared audio feed, filled by mAudioShare_callback and drained by the
     * encoder thread.
     */
    ConcurrentLinkedQueue<AudioPacket> mAudioShare_queue_audio = null;
    /**
     * Callback registered with the audio share; when non-null it also marks that this instance
     * reads from the shared feed, which release() checks.
     */
    MediaCaptureCallback mAudioShare_callback = null;

    /**
     * Codec buffer arrays fetched once after the codec starts and indexed by the indices
     * MediaCodec returns; mOutBuffers is fetched again on INFO_OUTPUT_BUFFERS_CHANGED.
     */
    private ByteBuffer[] mInBuffers = null;
    private MediaCodec.BufferInfo mOutBufferInfo = null;
    private ByteBuffer[] mOutBuffers = null;
    /**
     * mOutBuffer, mOutIndex and mOutMediaFormat are working state of the muxer thread alone.
     */
    private ByteBuffer mOutBuffer = null;
    private int mOutIndex = -1;
    private MediaFormat mOutMediaFormat = null;

    /**
     * Indexed by object type number, so index 2 names the AAC-LC profile that start() configures.
     */
    private static final String[] AUDIO_OBJECT_TYPES = { // MPEG-4 Audio Object Types supported by ADTS (defined in 14496-3)
            "NULL",                             // 0
            "AAC Main",                         // 1
            "AAC LC (Low Complexity)",          // 2
            "AAC SSR (Scalable Sample Rate)",   // 3
            "AAC LTP (Long Term Prediction)"    // 4
    };

    /**
     * Indexed by the 4-bit AAC sampling frequency index, hence 16 entries, with -1 in the
     * unassigned slots 13 to 15.
     */
    public static final int[]	AUDIO_SAMPLING_RATES = {
            96000, // 0
            88200, // 1
            64000, // 2
            48000, // 3
            44100, // 4
            32000, // 5
            24000, // 6
            22050, // 7
            16000, // 8
            12000, // 9
            11025, // 10
            8000,  // 11
            7350,  // 12
            -1,   // 13
            -1,   // 14
            -1,   // 15
    };

    /** The AAC sampling index of a rate in AUDIO_SAMPLING_RATES; 4 (44100 Hz) for a rate not listed. */
    public static int samplingRateIndex(int rate) {
        // Every entry is scanned and the last match kept, so 48000 yields 3, 50000 keeps the
        // default 4, and a rate of -1 matches slots 13 to 15 and returns 15.
        int index = 4;
        for (int r = 0; r < AUDIO_SAMPLING_RATES.length; r++)
            if (AUDIO_SAMPLING_RATES[r] == rate) index = r;
        return index;
    }

    // MediaProjection
    private MediaProjection mMediaProjection;
    // Projection
    public AudioEncoderCore(Context context, MediaCaptureConfig config,
            InternalDataCallback callback_internal, MediaCaptureCallback callback,
            MediaProjection mediaProjection) {
        // The projection is used by start() only on Android Q or later with output capture
        // enabled; otherwise the microphone path is taken.
        Log.v("=>AudioEncoderCore with projection context=" + context);

        mContext = context;
        mConfig = config;
        mCallback_internal = callback_internal;
        mCallback = callback;
        mMediaProjection = mediaProjection;
    }

    public AudioEncoderCore(Context context, MediaCaptureConfig config,
            InternalDataCallback callback_internal, MediaCaptureCallback callback) {
        // Without a projection, mMediaProjection stays null, so start() never opens playback
        // capture from this instance.
        Log.v("=>AudioEncoderCore context=" + context);

        mContext = context;
        mConfig = config;
        mCallback_internal = callback_internal;
        mCallback = callback;
    }

    /**
     * Drops all registered muxers; release() calls it, so a later start() routes to none unless
     * addMuxer is called again.
     */
    public void clearMuxers() {
        muxers.clear();
    }

    /**
     * Muxers added here receive the output format and AAC frames from the muxer thread, but frames
     * only when video capture is enabled and on API 21 or later.
     */
    public void addMuxer(VideoEncoderCore muxer) {
        Log.v("=addMuxer " + muxer);
        muxers.add(muxer);
    }

    public int getMuxerCount() { return muxers.size(); }

    /**
     * Mixes b into a by averaging: each sample is halved before the sum, so the result stays
     * within 16 bits; for example 20000 and 10000 give 10000 + 5000 = 15000. Only as many samples
     * as the shorter buffer holds are mixed, and b is left unchanged.
     */
    void mixAudioPCM_dumb(ByteBuffer a, ByteBuffer b) {
        // a = a/2 + b/2
        ShortBuffer sba = a.asShortBuffer();
        // A fresh view's position is 0, so pos equals i and the same index reads matching samples
        // from both views.
        ShortBuffer sbb = b.asShortBuffer();

        int shorts_number = Math.min(sba.remaining(), sbb.remaining());

        int i;
        for (i = 0; i < shorts_number; i++) {
            int pos = sba.position() + i;
            short left = (short)(sba.get(pos) / 2);
            short right = (short)(sbb.get(pos) / 2);
            short mixVal = (short)(left + right);
            sba.put(pos, mixVal);
        }
    }

    /**
     * Mixes b into a in place without halving: in the unsigned domain, if either sample is below
     * the midpoint the scaled product is used, otherwise a curve that rises toward full scale.
     * Silence is neutral: a = -16384 (16384) with b = 0 (32768) gives 16384*32768/32768 = 16384,
     * back to -16384, and two zero samples take the second branch, 2*65536 - 32768 - 65536 =
     * 32768, which is 0.
     */
    void mixAudioPCM(ByteBuffer a, ByteBuffer b) {
        ShortBuffer sba = a.asShortBuffer();
        ShortBuffer sbb = b.asShortBuffer();

        int shorts_number = Math.min(sba.remaining(), sbb.remaining());

        int i;
        for (i = 0; i < shorts_number; i++) {
            int pos = sba.position() + i;
            // shift signed samples to the unsigned range 0..65535
            int aa = sba.get(pos) + 32768;
            // In the first branch one factor is at most 32767, so aa*bb stays at or below
            // 32767*65535 = 2147385345 and fits in an int; in the second both factors can reach
            // 65535, so that product is computed as long.
            int bb = sbb.get(pos) + 32768;
            int m = 0;

            // pick the equation
            if ((aa < 32768) || (bb < 32768)) {
                // at least one sample below the midpoint
                m = aa * bb / 32768;
            } else {
                // both samples above the midpoint
                m = 2 * (aa + bb) - (int) ((long) aa * bb / 32768) - 65536;
            }

            // convert to signed value and put back to the buffer
            if (m == 65536) {
                // Two full-scale samples give 2*131070 - 131068 - 65536 = 65536, one past the
                // unsigned 16-bit maximum, so it is clamped before the shift back to the signed
                // range.
                m = 65535;
            }
            m -= 32768;
            sba.put(pos, (short) m);
        }
    }

    /**
     * Scales every remaining sample of a in place from its position; the int cast truncates toward
     * zero, so 0.5 turns 3 into 1, and 2.0 turns 20000 into 40000, which is clipped to 32767.
     */
    void volumeAudioPCM(ByteBuffer a, float volume)
    {
        ShortBuffer sba = a.asShortBuffer();
        int shorts_number = sba.remaining();
        int i;
        for (i = 0; i < shorts_number; i++) {
            int pos = sba.position() + i;
            int res = sba.get(pos);
            // A volume above 1.0 can push a sample past the 16-bit range; it is clipped there.
            res = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, (int)(res * volume)));
            sba.put(pos, (short) res);
        }
    }

    /**
     * Opens the configured source and codec and launches the worker threads. Returns -2 when
     * already started, 0 when audio capture is off or setup succeeded, and -1 when the callback,
     * format, source, buffer size, record creation or recording start fails. Being synchronized,
     * it cannot interleave with release().
     */
    public synchronized int start() {

        Log.d("Starting AudioEncoder status: " +IsStarted());
        if (IsStarted()) {
            return -2;
        }
        is_audio_enabled = mConfig.isCaptureAudio();

        if (!is_audio_enabled) {
            // Audio is disabled
            Log.v("<=start warn. is_audio_enabled==false");
            return 0;
        }

        Log.v("=>start");

        // mCallback must be set even if frames later go through mCallback_internal, since the
        // encoder thread hands non-codec frames to it when neither streaming nor recording is on
        // or no internal callback exists.
        if (mCallback == null) {
            Log.v("<=start err. mCallback == null");
            return -1;
        }

        // Only G.711 A-law, G.711 mu-law, AAC and raw PCM are accepted; AAC selects the codec
        // path, the G.711 types select per-sample conversion in the encoder thread, and raw passes
        // samples through.
        String af = mConfig.getAudioFormat();
        if (!af.equals(MediaFormat.MIMETYPE_AUDIO_G711_ALAW) && !af.equals(MediaFormat.MIMETYPE_AUDIO_G711_MLAW) &&
                !af.equals(MediaFormat.MIMETYPE_AUDIO_AAC) && !af.equals(MediaFormat.MIMETYPE_AUDIO_RAW)) {
            Log.e("<=start err. AudioFormat not supported. af=" + af);
            return -1;
        }
        // Set before the threads are created, since both loop only while it is true.
        is_started = true;

        // init audio settings
        mAudioBitrate = mConfig.getAudioBitrate() * 1000; // kbit
        mSamplingRate = mConfig.getAudioSamplingRate();
        mChannels = mConfig.getAudioChannels();

        // Captured for the muxer thread, which sends AAC frames to the muxers only when video is
        // enabled.
        boolean isVideoEnabled = mConfig.isCaptureVideo();

        final int audioSource = mConfig.getAudioSource();

        // A source of -1 means no microphone; that is accepted only when playback (output) capture
        // is requested instead.
        if (audioSource==-1 && !mConfig.getAudioOutputCapture()) {
            Log.e("No audio source to capture from, check microphone settings");
            return -1;
        }
        Log.v("start audioSource: "+audioSource+" sampling rate: "+mSamplingRate+" channels: "+mChannels+ " audio format:" + af);

        // Minimum buffer in bytes for 16-bit PCM at the configured rate and channel layout; the
        // negative error codes are handled by the switch below.
        final int bufferSizeStandardWay = AudioRecord.getMinBufferSize(mSamplingRate, mChannels==2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        switch (bufferSizeStandardWay)
        {
            case AudioRecord.ERROR:
                Log.e("Android was unable to query the hardware for its input properties, or the minimum buffer size expressed in bytes.");
                return -1;
            case AudioRecord.ERROR_BAD_VALUE:
                Log.e("The recording parameters are not supported by the hardware, or an invalid parameter was passed");
                return -1;
            default:
                Log.d("Hardware reported minimal audio buffer size of "+bufferSizeStandardWay+" bytes");
        }

        // This doubled size is also the read size per loop, the codec's KEY_MAX_INPUT_SIZE and the
        // capacity of the thread's work buffers; a minimum of 3840 bytes yields 7680. A pushed
        // shared source replaces it below.
        int bufferSizeFinal=bufferSizeStandardWay*2;

        try {
            // With audio sharing on, no AudioRecord is created here; samples arrive through
            // mAudioShare_callback and the encoder thread polls the queue.
            if (MediaCapture.isAudioShare()){
                // audio shared from another capture, queued by the callback
                mAudioShare_queue_audio = new ConcurrentLinkedQueue<>();
                // Called by the audio share for each block: copies the buffer into a new direct
                // buffer with its pts, so the queued packet does not depend on the caller's buffer
                // after return. Once more than ten packets wait, further ones are dropped rather
                // than queued.
                mAudioShare_callback = new MediaCaptureCallback() {
                    @Override
                    public int OnCaptureStatus(int id) {
                        return 0;
                    }

                    @Override
                    public int OnCaptureReceiveData(ByteBuffer bb, int flags, int len, long audio_pts) {
                        if (mAudioShare_queue_audio.size() > 10) {
                            Log.v("=>mAudioShare_queue_audio QUEUE FULL size=" + mAudioShare_queue_audio.size());
                        } else {
                            bb.rewind();
                            AudioPacket packet = new AudioPacket();
                            // The len argument is ignored; everything from position 0 up to the
                            // buffer's limit is copied.
                            len = bb.remaining();
                            packet.bb = ByteBuffer.allocateDirect(len);
                            packet.bb.limit(len);
                            packet.bb.put(bb);
                            packet.pts = audio_pts;
                            mAudioShare_queue_audio.add(packet);
                            if (VERBOSE) Log.v("=>mAudioShare_queue_audio size=" + mAudioShare_queue_audio.size() + " len=" + len + " pts=" + audio_pts);
                        }
                        return 0;
                    }
                };
                // For a pushed external source, rate, channels and buffer size come from the share
                // itself and replace the config values, so the codec below is configured to match
                // the pushed stream.
                if (MediaCapture.getAudioShare_Source() == MediaCapture.SOURCE_AUDIO_PUSH) {
                    // audio passed from external source
                    MediaCapture.startAudioShare(mAudioShare_callback);
                    mSamplingRate = MediaCapture.getAudioShare_SampleRate();
                    mChannels = MediaCapture.getAudioShare_Channels();
                    bufferSizeFinal = MediaCapture.getAudioShare_BufferSize();
                } else {
                    // Otherwise the share opens capture with the same source, PCM format and
                    // buffer size a local AudioRecord would use.
                    MediaCapture.startAudioShare(audioSource, mSamplingRate,
                            mChannels==2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSizeFinal, mAudioShare_callback);
                }
            } else
            if ((mMediaProjection != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && mConfig.getAudioOutputCapture()) {
            // audiorecord from projection
                AudioPlaybackCaptureConfiguration config =
                        new AudioPlaybackCaptureConfiguration.Builder(mMediaProjection)
                        .addMatchingUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                        .addMatchingUsage(AudioAttributes.USAGE_GAME)
                        .build();
                // Same rate and layout as the microphone record, so the two streams can be mixed
                // sample by sample.
                AudioFormat audioFormat_pcm=new AudioFormat.Builder()
                        .setSampleRate(mSamplingRate)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(mChannels==2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO)
                        .build();
                // Records audio played back with the matched usages, using the MediaProjection
                // given to the constructor.
                mAudioRecord = new AudioRecord.Builder()
                        .setAudioPlaybackCaptureConfig(config)
                        .setBufferSizeInBytes(bufferSizeFinal)
                        .setAudioFormat(audioFormat_pcm).build();
                // A source of -1 skips the microphone, leaving pure output capture.
                if (audioSource != -1) {
                    // open microphone to mix output audio and microphone voices
                    mAudioRecord_mic = new AudioRecord(audioSource, mSamplingRate,
                            mChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, bufferSizeFinal);
                }
                // Echo cancellation is applied to the microphone session only; the playback
                // capture is left as is.
                if (mAudioRecord_mic != null && AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler aec = mEchoCanceler = AcousticEchoCanceler.create(mAudioRecord_mic.getAudioSessionId());
                    // create can return null even when isAvailable() is true
                    if (aec != null) {
                        aec.setEnabled(true);
                        Log.d("AcousticEchoCanceler is "+(aec.getEnabled() ? "enabled" : "disabled after trying to enable"));
                    }
                } else {
                    Log.d("AcousticEchoCanceler is unavailable");
                }
            } else {
            // Microphone only record
                mAudioRecord = new AudioRecord(
                        audioSource,
                        mSamplingRate,
                        mChannels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSizeFinal);

                // Same echo-canceler setup on the single microphone record; a null from create()
                // leaves capture running without it.
                if (AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler aec = mEchoCanceler = AcousticEchoCanceler.create(mAudioRecord.getAudioSessionId());
                    if (aec != null) {
                        aec.setEnabled(true);
                        Log.d("AcousticEchoCanceler is "+(aec.getEnabled() ? "enabled" : "disabled after trying to enable"));
                    } else {
                        Log.w("Unable to get AcousticEchoCanceler on this device, echo canceling will not be working");
                    }
                } else {
                    Log.d("AcousticEchoCanceler is unavailable");
                }
            }

        }
        catch (IllegalArgumentException e) {
            // Invalid record parameters surface here as IllegalArgumentException, and start()
            // returns -1.
            Log.e("Unable to start audio capture: "+e.toString());
            return -1;
        }

        // Reset so that a non-AAC format leaves the codec null, which sends both threads down the
        // direct-output path.
        mMediaCodec = null;
        if (af.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {

            try {
                mMediaCodec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            final int kAudioProfile = 2; // MPEG-4 AAC-LC

            MediaFormat format = new MediaFormat();
            format.setString(  MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC);
            format.setInteger( MediaFormat.KEY_BIT_RATE, mAudioBitrate);
            format.setInteger( MediaFormat.KEY_CHANNEL_COUNT, mChannels);
            format.setInteger( MediaFormat.KEY_SAMPLE_RATE, mSamplingRate);
            format.setInteger( MediaFormat.KEY_AAC_PROFILE, kAudioProfile);
            // Set to the same byte count the encoder thread reads per pass.
            format.setInteger( MediaFormat.KEY_MAX_INPUT_SIZE, bufferSizeFinal);
            // Configured as an encoder with no surface or crypto; the buffer arrays are fetched
            // only after start(), as MediaCodec requires.
            mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mMediaCodec.start();

            mInBuffers = mMediaCodec.getInputBuffers();
            mOutBuffers = mMediaCodec.getOutputBuffers();
            mOutBufferInfo = new MediaCodec.BufferInfo();
        }

        try { //catch IllegalStateException when user have disabled microphone permission
            if( mAudioRecord != null)
                mAudioRecord.startRecording();
            if( mAudioRecord_mic != null)
                mAudioRecord_mic.startRecording();
        }
        catch (IllegalStateException e) {
            Log.e("Unable to start audio recorder, probably user not allowed to use microphone?");
            e.printStackTrace();
            return -1;
        }

        // Copied to a final local so the thread's anonymous Runnable can capture it.
        final int bufferSize = bufferSizeFinal;
        // Set before the thread starts, so release() cannot see the flag false while the thread is
        // about to run.
        mThEncoderStarted = true;
        // Encoder thread: each pass reads one block of PCM from a record or the share queue,
        // applies volume, mixing and mute, then either queues it to the codec or converts and
        // delivers it itself. It ends when interrupted, when is_started turns false, or on a
        // RuntimeException or InterruptedException.
        mThreadEncoder = new Thread(new Runnable() {
            @Override
            public void run() {
                String aformat = mConfig.getAudioFormat();

                Log.v("=>thread encoder"+" bufferSize="+bufferSize+" aformat=" + aformat);

                // bufferIn is replaced by the codec's input buffer on each pass when AAC is used;
                // buffer2In holds the microphone read, bufferOut the converted output and
                // bufferZeroes silence for mute. Little-endian order makes the ShortBuffer views
                // read the 16-bit PCM samples correctly.
                ByteBuffer bufferIn = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer buffer2In = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer bufferOut = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
                ByteBuffer bufferZeroes = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
                G711 enc711 = null;
                if (aformat.equals(MediaFormat.MIMETYPE_AUDIO_G711_ALAW) ||
                    aformat.equals(MediaFormat.MIMETYPE_AUDIO_G711_MLAW)) {
                    enc711 = new G711();
                }
                // bufferIndex below 0 means no codec input buffer is held; it goes back to -1
                // after each queueInputBuffer so the next pass dequeues a new one.
                int len = 0, bufferIndex = -1;
                int k = 0;
                // Previous timestamp and elapsed-realtime reading, both in microseconds, kept to
                // make each timestamp larger than the last.
                long last_apts = 0;
                long last_elapsed = 0;
                boolean is_alaw = aformat.equals(MediaFormat.MIMETYPE_AUDIO_G711_ALAW);

                // streaming informations
                boolean is_streaming = mConfig.isStreaming() || mConfig.isRecording();
                // Forwarded only as an argument of OnMediaCodecFrame.
                int nWidth = mConfig.getVideoWidth();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                try {
                    while (!Thread.interrupted() && IsStarted())
                    {
                        // A codec input buffer is claimed before reading so samples land directly
                        // in it; if none is free within the timeout the thread sleeps 10 ms and
                        // retries.
                        if (mMediaCodec != null && bufferIndex<0) {
                            bufferIndex = mMediaCodec.dequeueInputBuffer(10*1000); // timeout us
                            if (bufferIndex < 0) {
                                if (VERBOSE) Log.v("=enc sleep 1  bufferIndex="+bufferIndex);
                                // skip if no buffer, check timeout...
                                Thread.sleep(10);
                                continue;
                            } else {
                                mInBuffers[bufferIndex].clear();
                                // order() sets little-endian on the codec buffer itself, so volume
                                // and mixing read its samples correctly.
                                bufferIn = mInBuffers[bufferIndex].order(ByteOrder.LITTLE_ENDIAN);
                            }
                        }
                        if (mAudioRecord != null) {
                            // Returns the number of bytes read or a negative error code, which is
                            // checked below before any output.
                            len = mAudioRecord.read(bufferIn, bufferSize);
                            // the copy to bufferOut left bufferIn at its end: volume applies from 0
                            bufferIn.rewind();
                            // Output-capture volume applies when playback is captured, the plain
                            // capture volume otherwise; the microphone mixed in below always uses
                            // the capture volume.
                            float volume = mConfig.getAudioOutputCapture()?
                                    mConfig.getAudioOutputCaptureVolume() : mConfig.getAudioCaptureVolume();
                            volumeAudioPCM(bufferIn, volume);
                            // mix microphone voice into the captured audio
                            if (mAudioRecord_mic!=null && len!=AudioRecord.ERROR_INVALID_OPERATION && len!=AudioRecord.ERROR_BAD_VALUE) {
                                // Mixed only when the microphone delivered the same byte count, so
                                // samples line up; otherwise the block goes out without the voice.
                                int len2 = mAudioRecord_mic.read(buffer2In, bufferSize);
                                if (len == len2) {
                                    volumeAudioPCM(buffer2In, mConfig.getAudioCaptureVolume());
                                    mixAudioPCM(bufferIn, buffer2In);
                                } else {
                                    Log.w("Skip microphone audio data, can't mix output and microphone PCMs");
                                }
                            }
                        } else if (mAudioShare_callback != null) {
                            // playing queue
                            AudioPacket ap = mAudioShare_queue_audio.poll();
                            // Empty queue: sleep 10 ms and poll again; a codec input buffer
                            // already held stays in bufferIndex for the next pass.
                            if (ap == null) {
                                if (VERBOSE) Log.v("=enc sleep 2");
                                // skip if no buffer, check timeout...
                                Thread.sleep(10);
                                continue;
                            }

                            // Shared packets are queued with their own pts and bypass the local
                            // timestamp logic below. Without a codec, the packet goes on to the
                            // raw path.
                            if (mMediaCodec != null) {
                                ap.bb.rewind();
                                len = ap.bb.remaining();
                                if (VERBOSE) Log.v("<=mAudioShare_queue_audio size=" + mAudioShare_queue_audio.size() + " len=" + len + " pts=" + ap.pts);
                                // Mute swaps the packet content for zeros of the same length, so
                                // size and pts stay as received.
                                if (mConfig.isAudioMute()) {
                                    bufferZeroes.rewind();
                                    bufferZeroes.limit(len);
                                    bufferIn.rewind();
                                    bufferIn.put(bufferZeroes);
                                } else {
                                    bufferIn.rewind();
                                    bufferIn.put(ap.bb);
                                }
                                mMediaCodec.queueInputBuffer(bufferIndex, 0, len, ap.pts, 0);
                                bufferIndex=-1;
                                continue;
                            }
                            ap.bb.rewind();
                            // Without a codec the packet is cut to bufferIn's capacity, e.g. 9000
                            // bytes into a 7680-byte buffer gives len 7680, and the limit makes
                            // put() copy just that.
                            len = Math.min(ap.bb.remaining(), bufferIn.capacity());
                            ap.bb.limit(len);
                            bufferIn.rewind();
                            bufferIn.put(ap.bb);
                        }

                        // Negative record results skip output for this pass and the loop goes on
                        // with the next read.
                        if (len == AudioRecord.ERROR_INVALID_OPERATION || len == AudioRecord.ERROR_BAD_VALUE){
                            Log.e("An error occured with the AudioRecord API ! ret=" + len);
                        } else {
                            // Mute overwrites the first len bytes with silence after volume and
                            // mixing, so timing and sizes are unchanged.
                            if (mConfig.isAudioMute()) {
                                bufferZeroes.rewind();
                                bufferZeroes.limit(len);
                                bufferIn.rewind();
                                bufferIn.put(bufferZeroes);
                            }

                            // calculate audio pts
                            long apts = System.nanoTime() / 1000;
                            // Both clocks are in microseconds: nanoTime/1000 gives the timestamp,
                            // elapsedRealtime*1000 (ms to µs) gives the step used below.
                            long elapsed = SystemClock.elapsedRealtime() * 1000; // microseconds

                            // When the clock has not advanced, the elapsed-realtime delta is added
                            // instead: with last_apts 1000000, apts 999990 and 20000 µs elapsed
                            // since the last block, apts becomes 1020000.
                            if (last_apts >= apts) {
                                apts = last_apts + (elapsed - last_elapsed);
                                Log.e("audio last_apts="+last_apts+" apts="+apts);
                            }
                            // Saved on every block, so the next one is compared against this
                            // value.
                            last_apts = apts;
                            last_elapsed = elapsed;

                            if (VERBOSE) Log.v("audio raw size=" + len + " bs: " +bufferIn.capacity()+" apts="+apts);
                            // AAC: the block is already in the codec's input buffer, so queueing
                            // it is all that is left; the muxer thread collects the encoded
                            // result.
                            if (mMediaCodec != null) {
                                mMediaCodec.queueInputBuffer(bufferIndex, 0, len, apts, 0);
                                // next frame
                                bufferIndex=-1;
                                continue;
                            }
                            // Non-codec path: both buffers are rewound so conversion reads
                            // bufferIn and writes bufferOut from the start.
                            bufferIn.rewind();
                            bufferOut.rewind();
                            // Raw PCM keeps its byte count; G.711 halves it below.
                            int size = len; // copy of raw data
                            if (enc711 != null) {
                                // One output byte per 16-bit sample: with len 640 the loop runs
                                // 320 times and size becomes 320.
                                for (k = 0; k < len / 2; k++) { // 16bit, little endian
                                    // Java evaluates the left get() first, so the first byte is
                                    // the low half and the second, shifted by 8, the high half;
                                    // the mask stops the low byte from sign-extending.
                                    short x = (short) (bufferIn.get() & 0xff | bufferIn.get() << 8);
                                    int val = x;
                                    byte es = 0;
                                    if (is_alaw) {
                                        if (enc711 != null) es = enc711.linear2alaw(val);
                                    } else {
                                        if (enc711 != null) es = enc711.linear2ulaw(val);
                                    }
                                    bufferOut.put(es);
                                    if (VERBOSE && k == 0) {
                                        Log.v(String.format("audio i=" + k + " int=%d short=%04x byte%d", val, x, es));
                                    }
                                }
                                size = len / 2;
                            }
                            else {
                                // PCM copy to bufferOut
                                bufferOut.put(bufferIn);
                            }
                            if (VERBOSE) Log.v("audio enc size=" + size + " aformat: " + aformat + " apts=" + apts);
                            // prepare for read out
                            bufferOut.rewind();
                            if (VERBOSE) {
                                Log.v("audio enc buffer " + String.format("%02x %02x %02x %02x %02x %02x %02x", bufferOut.get(0), bufferOut.get(1), bufferOut.get(2), bufferOut.get(3), bufferOut.get(4), bufferOut.get(5), bufferOut.get(6)));
                            }

                            // With streaming or recording on and an internal callback present, the
                            // block goes to the internal pipeline as stream 1 with the key-frame
                            // flag; otherwise the public callback receives it.
                            if( is_streaming &&  mCallback_internal != null){
                                // streaming mode
                                bufferInfo.set(0, size, apts,  MediaCodec.BUFFER_FLAG_KEY_FRAME);
                                mCallback_internal.OnMediaCodecFrame(1, nWidth, bufferOut, bufferInfo);
                            } else {
                                // encoding mode
                                mCallback.OnCaptureReceiveData(bufferOut, MediaCodec.BUFFER_FLAG_KEY_FRAME, size, apts);
                            }
                        }
                    }
                }
                catch (RuntimeException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Cleared on every exit from the loop, including exceptions, so release() does not
                // wait forever.
                mThEncoderStarted = false;
                Log.v("<=thread encoder");
            };
        });
        mThreadEncoder.start();

        // Only AAC needs an output-draining thread; for other formats the encoder thread delivers
        // everything itself.
        if (mMediaCodec != null) {
            mThMuxerStarted = true;
            // Muxer thread: drains encoded AAC frames, forces their timestamps to increase, routes
            // them by API level and video setting, and forwards format changes to the muxers.
            mThreadMuxer = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v("=>thread audio enc muxer");
                    // -1 marks that no frame has been seen yet.
                    long last_apts = -1;
                    try {
                        while (!Thread.interrupted() && IsStarted())
                        {
                            mOutIndex = mMediaCodec.dequeueOutputBuffer(mOutBufferInfo, 100 * 1000); // timeout us 100msec
                            if ( mOutIndex >= 0 ) {
                                if (VERBOSE) Log.d("audio enc i: "+mOutIndex+" pts: "+mOutBufferInfo.presentationTimeUs/1000+" size: "+mOutBufferInfo.size);
                                // Indexed into the array fetched after start, or the one refreshed
                                // on INFO_OUTPUT_BUFFERS_CHANGED.
                                mOutBuffer = mOutBuffers[mOutIndex];
                                mOutBuffer.position(0);
                                // save audio last pts and check it is upper
                                if (last_apts == -1) last_apts = mOutBufferInfo.presentationTimeUs;
                                // A pts not more than 1 ms past the previous one is moved to 10 ms
                                // after it; this includes the first frame, since last_apts was
                                // just set to its own pts. First pts 500000 becomes 510000; a next
                                // pts of 510500 becomes 520000, while 523000 is kept.
                                if (mOutBufferInfo.presentationTimeUs <= last_apts + 1000) {
                                    mOutBufferInfo.presentationTimeUs = last_apts + 10 * 1000;
                                    if (VERBOSE) Log.w("correction of audio pts. audio enc i: "+mOutIndex+" pts: "+mOutBufferInfo.presentationTimeUs/1000+" size: "+mOutBufferInfo.size);
                                }
                                // The corrected value is stored, so later frames are checked
                                // against what was actually delivered.
                                last_apts = mOutBufferInfo.presentationTimeUs;

                                // Below API 21 every frame goes to the internal callback, whatever
                                // the video setting.
                                if (Build.VERSION.SDK_INT < 21) {
                                    if (mCallback_internal != null) {
                                        // just get all frames asuming it audio only
                                        mOutBuffer.position(mOutBufferInfo.offset);
                                        // Position and limit frame exactly the encoded bytes
                                        // described by mOutBufferInfo.
                                        mOutBuffer.limit(mOutBufferInfo.offset + mOutBufferInfo.size);
                                        mCallback_internal.OnMediaCodecFrame(1, mConfig.getVideoWidth(), mOutBuffer, mOutBufferInfo);
                                    }
                                } else {
                                    // Audio-only capture sends frames to the internal callback;
                                    // with video, each muxer gets the frame with the buffer at
                                    // position 0 and the BufferInfo giving offset and size.
                                    if (!isVideoEnabled) {
                                        // encode only audio without video
                                        mOutBuffer.position(mOutBufferInfo.offset);
                                        mOutBuffer.limit(mOutBufferInfo.offset + mOutBufferInfo.size);
                                        if (mCallback_internal != null) {
                                            mCallback_internal.OnMediaCodecFrame(1, mConfig.getVideoWidth(), mOutBuffer, mOutBufferInfo);
                                        }
                                    } else {
                                        // Set audio data for muxer
                                        for (VideoEncoderCore mux : muxers) {
                                            mux.putAudioFrame(mOutBuffer, mOutBufferInfo);
                                        }
                                    }
                                }

                                // Returns the buffer to the codec after every consumer was called;
                                // the codec may reuse it afterwards, so its content is valid for
                                // them only during their call.
                                mMediaCodec.releaseOutputBuffer(mOutIndex, false);
                            } else if ( mOutIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ) {
                                // The codec replaced its output buffer array; later indices refer
                                // to the new one.
                                mOutBuffers = mMediaCodec.getOutputBuffers();
                            } else if ( mOutIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ){
                                // The new output format is stored and passed to every registered
                                // muxer.
                                mOutMediaFormat = mMediaCodec.getOutputFormat();
                                Log.i("audio enc. format=" + mOutMediaFormat.toString());

                                for (VideoEncoderCore mux : muxers)
                                    mux.putAudioFormat(mOutMediaFormat);

                            } else if (mOutIndex == MediaCodec.INFO_TRY_AGAIN_LATER ){
                                if (VERBOSE) Log.e("audio enc. No buffer available...");
                                try {
                                    // 50 ms pause after a timeout, on top of the 100 ms dequeue
                                    // wait, before polling again.
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Any other negative code is logged and polled again after 50 ms.
                                Log.e("Message: " + mOutIndex);
                                try {
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                    // Cleared when the loop ends, letting release() go on to stop the codec.
                    mThMuxerStarted = false;
                    Log.v("<=thread audio enc muxer");
                };
            });
            mThreadMuxer.start();
        }

        Log.v("<=start");
        return 0;
    }

    /**
     * Only clears the flag: both threads end at their next loop check, but records, codec and
     * share registration stay open until release(). It is not synchronized, so it can run while
     * start() or release() holds the lock.
     */
    public int stop() {
        is_started = false;
        Log.v("<=stop");
        return 0;
    }


    /**
     * Ends the worker threads, then frees the codec, records, echo canceler and share registration
     * in that order. Returns -1 without waiting when no source was set up, e.g. after start()
     * returned 0 with audio disabled, and 0 otherwise.
     */
    public synchronized int release() {
        Log.v("=>release");

        // No record and no share callback means nothing was opened; the flag is still cleared and
        // muxers dropped.
        if (mAudioRecord == null && mAudioShare_callback == null) {
            is_started = false;
            clearMuxers();
            Log.v("<=release 0");
            return -1;
        }
        // Cleared before interrupting, so both loops also exit through their is_started check.
        is_started = false;
        if (mThreadEncoder != null) {
            // Both threads are interrupted, and the muxer thread is awaited before the encoder
            // thread.
            mThreadEncoder.interrupt();
            if (mThreadMuxer != null) {
                mThreadMuxer.interrupt();
                // waiting for stopping
                while(mThMuxerStarted) try {
                    // Polls every 100 ms until the thread clears its flag, so the codec is not
                    // stopped while the muxer thread still dequeues from it.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.v("=release mThMuxer stopped");
            }
            // Same wait for the encoder thread, which may still queue input to the codec or read
            // from the records.
            while(mThEncoderStarted) try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
            }
        }
        Log.v("=release mThEncoder stopped");
		try {
	        // Stopped and released only after both threads have ended; an IllegalStateException
	        // here is logged as the codec being in released state.
	        if (mMediaCodec != null) {
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
            }
		} catch (IllegalStateException e) {
			Log.e("Stopping Audio Encoder in released state");
		}
        try {
            // Each record is stopped, then released; a thrown exception is logged so the remaining
            // cleanup still runs.
            if (mAudioRecord != null) {
                mAudioRecord.stop();
                mAudioRecord.release();
                mAudioRecord = null;
            }
        } catch (IllegalStateException e) {
            Log.e("Stopping Audio Recorder in released state");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        try {
            if (mAudioRecord_mic != null) {
                mAudioRecord_mic.stop();
                mAudioRecord_mic.release();
                mAudioRecord_mic = null;
            }
        } catch (IllegalStateException e) {
            Log.e("Stopping Audio Microphone Recorder in released state");
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Released after the records whose sessions it was attached to.
        if (mEchoCanceler != null) {
            mEchoCanceler.release();
            mEchoCanceler = null;
        }
        // Unregisters from the shared feed so the share stops delivering into this instance's
        // queue; an exception is printed and the callback is still dropped.
        if (mAudioShare_callback != null) {
            try {
                MediaCapture.stopAudioShare(mAudioShare_callback);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mAudioShare_callback = null;
        }

        // Muxers are dropped last, so a later start() needs addMuxer() again.
        clearMuxers();
        Log.v("<=release");
        return 0;
    }
}
