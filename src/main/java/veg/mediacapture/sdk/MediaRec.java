/*
 * Writes a single recording: start opens the file, putHeaderVideo supplies the H.264 parameter
 * sets, putVideo and putAudio append samples, and stop finishes the file. A name ending in .mkv
 * selects a Matroska writer built here; any other name goes to MP4Muxj, which start also registers
 * with the Session when one is set. The public writers are synchronized on this object. Samples
 * that come when mStarted is off, before start or after stop, are dropped with 0. A failed open
 * returns -2 and a failed MKV write -5.
 */
package veg.mediacapture.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import au.cymemex.jjmpeg.CodecID;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * Writes one recording file for RecThread: H.264 with AAC into .mp4 through MP4Muxj, H.264
 * with G.711 (a-law or mu-law) into .mkv. Timestamps are in ms.
 */
public class MediaRec {
    private String mUrl = "";
    private int mWidth, mHeight;
    private boolean mAudioEnabled = false;
    private int mSamplingRate = 44100;
    /**
     * Two AAC config bytes, high byte first; bits 3 to 6 hold the channel count, as in an AAC
     * AudioSpecificConfig.
     */
    private int mAudioConfig = 0;
    private int mCodecId = CodecID.CODEC_ID_AAC;

    private Session mSession = null;
    private int mSessionIndex = 1;

    private volatile boolean mStarted = false;
    private boolean mHead = false;
    private MP4Muxj mMp4 = null;
    private RandomAccessFile mMkv = null;
    /**
     * Offsets that stop patches: mDurationPos points to the 8-byte duration float, and mSegmentPos
     * to the 8-byte segment size.
     */
    private long mDurationPos = 0;
    private long mSegmentPos = 0;
    /**
     * Blocks gather here until flushCluster writes them as one cluster. mClusterPts is that
     * cluster's start time, -1 when none is open.
     */
    private final ByteArrayOutputStream mCluster = new ByteArrayOutputStream();
    private long mClusterPts = -1;
    private long mLastPts = 0;

    /** The session whose GetMP4Mux(index) hands this file's MP4 writer to stopRec. */
    public void setSession(Session session, int index) {
        mSession = session;
        mSessionIndex = index;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setVideoParams(int width, int height, int fps, int kbps) {
        mWidth = width;
        mHeight = height;
    }

    public void setAudioParams(boolean enabled, int samplingRate, int audioSpecificConfig, int codecId) {
        mAudioEnabled = enabled;
        mSamplingRate = samplingRate;
        mAudioConfig = audioSpecificConfig;
        mCodecId = codecId;
    }

    private boolean isMkv() {
        return mUrl.endsWith(".mkv");
    }

    /** Opens the file: 0, or -2 when it can't be created; writes that fail give -5. */
    public synchronized int start() {
        // Clears the state of any earlier file, so a restarted recording begins with a fresh
        // header and cluster.
        mHead = false;
        mClusterPts = -1;
        mCluster.reset();
        if (isMkv()) {
            try {
                mMkv = new RandomAccessFile(mUrl, "rw");
                // Truncates any existing file of the same name.
                mMkv.setLength(0);
            } catch (IOException e) {
                return -2;
            }
        } else {
            mMp4 = new MP4Muxj(mUrl);
            if (mMp4.start() != 0)
                return -2;
            if (mSession != null)
                mSession.SetMP4Mux(mSessionIndex, mMp4);
        }
        mStarted = true;
        return 0;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isHead() {
        return mHead;
    }

    /** Takes the Annex B parameter sets (SPS and PPS) that start the video. */
    public synchronized int putHeaderVideo(ByteBuffer spsPps) {
        // Scans the whole buffer. A missing SPS or PPS gives -1 and leaves mHead false.
        byte[][] sets = MP4Muxj.parameterSets(MediaStreaming.bytes(spsPps, Integer.MAX_VALUE));
        byte[] sps = sets[0], pps = sets[1];
        if (sps == null || pps == null)
            return -1;
        mHead = true;
        if (mMp4 != null) {
            mMp4.setVideo(mWidth, mHeight, sps, pps);
            if (mAudioEnabled)
                mMp4.setAudio(mSamplingRate, (mAudioConfig >> 3) & 0xf,
                        new byte[]{(byte) (mAudioConfig >> 8), (byte) mAudioConfig});
            return 0;
        }
        // The MKV header carries the avcC record built from the same SPS and PPS.
        return writeMkvHeader(MP4Muxj.avcDecoderConfig(sps, pps));
    }

    public synchronized int putVideo(VideoFrame vf) {
        if (!mStarted)
            return 0;
        byte[] frame = MediaStreaming.bytes(vf.framebuf, vf.frame_size);
        // Both containers get the sample in the form MP4Muxj.toAvcSample makes, not the raw Annex
        // B frame.
        byte[] sample = MP4Muxj.toAvcSample(frame, frame.length);
        if (mMp4 != null)
            return mMp4.putVideo(sample, vf.pts, vf.is_key);
        return putMkvBlock(1, sample, vf.pts, vf.is_key);
    }

    public synchronized int putAudio(AudioPacket ap) {
        if (!mStarted || !mAudioEnabled)
            return 0;
        byte[] sample = MediaStreaming.bytes(ap.bb, Integer.MAX_VALUE);
        if (mMp4 != null)
            return mMp4.putAudio(sample, ap.pts);
        // Audio blocks are always flagged as key.
        return putMkvBlock(2, sample, ap.pts, true);
    }

    /** Finishes the file so that it plays. */
    public synchronized int stop() {
        if (!mStarted)
            return 0;
        // Cleared first, so writers waiting for the lock then find the file stopped and drop their
        // samples.
        mStarted = false;
        if (mMp4 != null) {
            mMp4.stop();
            mMp4 = null;
            return 0;
        }
        try {
            flushCluster();
            long end = mMkv.length();
            mMkv.seek(mSegmentPos);
            // Patches the segment size. 0x01 in the top byte marks an 8-byte size, and the value
            // counts the bytes after the size field: with the field at 100 and the file 10108
            // bytes long, it is 10000.
            mMkv.writeLong(0x0100000000000000L | (end - mSegmentPos - 8));
            mMkv.seek(mDurationPos);
            // The duration, in ms as a double, is the largest timestamp written.
            mMkv.writeDouble(mLastPts);
            mMkv.close();
        } catch (IOException e) {
            return -5;
        } finally {
            mMkv = null;
        }
        return 0;
    }

    // Matroska: EBML elements with their ids, sizes as variable-length integers

    private static byte[] ebml(int id, byte[]... body) {
        byte[] data = MP4Muxj.concat(body);
        // Each id takes as many bytes as its value needs: 0x4286 becomes 42 86, and 0x1A45DFA3
        // takes four bytes.
        byte[] idBytes = id > 0xffffff ? be(id, 4) : id > 0xffff ? be(id, 3) : id > 0xff ? be(id, 2) : be(id, 1);
        return MP4Muxj.concat(idBytes, size(data.length), data);
    }

    private static byte[] size(long n) {
        // Always an 8-byte size: the leading 0x01 marks the size field's length, and the next
        // seven bytes hold the value, so 300 becomes 01 00 00 00 00 00 01 2C.
        byte[] b = be(n, 8);
        b[0] = 1;
        return b;
    }

    private static byte[] uint(int id, long v) {
        return ebml(id, be(v, 8));
    }

    private static byte[] be(long v, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++)
            b[i] = (byte) (v >> (8 * (bytes - 1 - i)));
        return b;
    }

    private int writeMkvHeader(byte[] avcC) {
        byte[] header = ebml(0x1A45DFA3, uint(0x4286, 1), uint(0x42F7, 1), uint(0x42F2, 4), uint(0x42F3, 8),
                ebml(0x4282, "matroska".getBytes()), uint(0x4287, 4), uint(0x4285, 2));
        // Duration, a float in ms, comes last so that stop() can find and set it
        byte[] info = ebml(0x1549A966, uint(0x2AD7B1, 1000000), ebml(0x4D80, "MediaCapture".getBytes()),
                ebml(0x5741, "MediaCapture".getBytes()), ebml(0x4489, new byte[8]));
        byte[] tracks = ebml(0xAE, uint(0xD7, 1), uint(0x73C5, 1), uint(0x83, 1),
                ebml(0x86, "V_MPEG4/ISO/AVC".getBytes()), ebml(0x63A2, avcC),
                ebml(0xE0, uint(0xB0, mWidth), uint(0xBA, mHeight)));
        if (mAudioEnabled) {
            // WAVEFORMATEX: format 6 is a-law and 7 mu-law, 8 bits a sample
            int tag = mCodecId == CodecID.CODEC_ID_PCM_ALAW ? 6 : 7;
            // At least one channel, even when the config holds 0.
            int channels = Math.max(1, (mAudioConfig >> 3) & 0xf);
            // In order: format tag, channels, rate, bytes per second (rate times channels at 8
            // bits a sample, so 8000 for 8000 Hz mono), block align, bits per sample and an empty
            // extra size.
            byte[] wfx = MP4Muxj.concat(le(tag, 2), le(channels, 2), le(mSamplingRate, 4), le(mSamplingRate * channels, 4),
                    le(channels, 2), le(8, 2), le(0, 2));
            tracks = MP4Muxj.concat(tracks, ebml(0xAE, uint(0xD7, 2), uint(0x73C5, 2), uint(0x83, 2),
                    ebml(0x86, "A_MS/ACM".getBytes()), ebml(0x63A2, wfx),
                    ebml(0xE1, uint(0x9F, channels), ebml(0xB5, be(Double.doubleToLongBits(mSamplingRate), 8)))));
        }
        try {
            mMkv.write(header);
            // The 4 bytes are the segment id written next; its size field follows them.
            mSegmentPos = header.length + 4;
            mMkv.write(MP4Muxj.concat(be(0x18538067, 4), size(0)));
            // The info element ends with the 8 zero bytes of the duration, so its last 8 bytes are
            // the spot stop() writes.
            mDurationPos = mMkv.getFilePointer() + info.length - 8;
            mMkv.write(info);
            mMkv.write(ebml(0x1654AE6B, tracks));
        } catch (IOException e) {
            return -5;
        }
        return 0;
    }

    private static byte[] le(int v, int bytes) {
        byte[] b = new byte[bytes];
        for (int i = 0; i < bytes; i++)
            b[i] = (byte) (v >> (8 * i));
        return b;
    }

    /** A SimpleBlock in the current cluster; a key frame or a full cluster starts a new one. */
    private int putMkvBlock(int track, byte[] data, long pts, boolean key) {
        if (mMkv == null)
            return 0;
        try {
            // A new cluster starts when none is open, when the timestamp runs more than 30000 ms
            // past the cluster start or falls before it, or when a video key frame meets a
            // non-empty cluster. This keeps each block's offset between 0 and 30000, inside its
            // 2-byte field.
            if (mClusterPts < 0 || pts - mClusterPts > 30000 || pts < mClusterPts || (track == 1 && key && mCluster.size() > 0)) {
                flushCluster();
                mClusterPts = pts;
                mCluster.write(uint(0xE7, pts));
            }
            // Block layout: the track number as one byte with its top bit set (0x81 video, 0x82
            // audio), the 2-byte offset from the cluster start, flags with 0x80 for a key frame,
            // then the data. With a cluster at 10000 and pts 10040, the offset is 00 28.
            mCluster.write(ebml(0xA3, new byte[]{(byte) (0x80 | track)}, be(pts - mClusterPts, 2),
                    new byte[]{(byte) (key ? 0x80 : 0)}, data));
            mLastPts = Math.max(mLastPts, pts);
            // Beyond 4 MiB (4 << 20 = 4194304 bytes) the cluster is written out, and the next
            // block opens a new one.
            if (mCluster.size() > (4 << 20))
                flushCluster();
        } catch (IOException e) {
            return -5;
        }
        return 0;
    }

    private void flushCluster() throws IOException {
        if (mCluster.size() == 0)
            return;
        // Always appends at the end of the file, wherever the file pointer is.
        mMkv.seek(mMkv.length());
        mMkv.write(ebml(0x1F43B675, mCluster.toByteArray()));
        mCluster.reset();
        // The next block then opens a new cluster with its own start time.
        mClusterPts = -1;
    }
}
