/*
 * Sends encoded H.264 video and audio in one of two ways, chosen by the server type when start is
 * called: as an RTMP publisher, or to players through the RtspServer. The setters store the url,
 * video, audio, multicast and TLS settings in package fields, which Rtmp and RtspServer read at
 * start and again on each frame. The calls are meant to come in this order: the setters, start,
 * putHeaderVideo with the parameter sets, putVideo and putAudio for each frame, and stop at the
 * end. The parameter sets parsed by putHeaderVideo are kept in mSpsPpsRaw and shared with the RTSP
 * side, which puts them into its SDP and repeats them before key frames. A failed RTMP send clears
 * the started flag, so later frames are refused with ERR_IO.
 */
package veg.mediacapture.sdk;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import au.cymemex.jjmpeg.CodecID;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * StreamThread's sender: publishes to an RTMP server (STREAM_TYPE_RTMP_PUBLISH) or serves RTSP
 * (STREAM_TYPE_RTSP_SERVER, see RtspServer). putVideo and putAudio return the bytes sent or a
 * negative error; timestamps are in ms.
 */
public class MediaStreaming {
    static final MLog Log = new MLog("MediaStreaming", 2);

    // errno values: a bad url, no connection, a lost connection, refused by the server (EACCES)
    public static final int ERR_URL = -22;
    public static final int ERR_CONNECT = -111;
    public static final int ERR_IO = -5;
    public static final int ERR_REJECTED = -13;

    /**
     * Kept non-null by setUrl, and parsed again by each start: by Rtmp.connect for RTMP, or for
     * its port by RtspServer.start.
     */
    String mUrl = "";
    int mServerType = MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
    /**
     * Used only for the RTMP onMetaData object.
     */
    int mWidth, mHeight, mFps;
    /**
     * -1 means there is no secondary channel. RtspServer then answers /ch1 with 404, and putVideo
     * sends every frame to channel 0. A frame whose width equals this value goes to channel 1.
     */
    int mSecWidth = -1;
    boolean mAudioEnabled = false;
    int mSamplingRate = 44100;
    /**
     * The AAC AudioSpecificConfig sits in the low 16 bits, and bits 3 to 6 hold the channel count
     * that sendAudio and the SDP read. For example, 0x1210 gives (0x1210>>3)&0xf = 2 channels.
     */
    int mAudioConfig = 0;
    /**
     * Tested against AAC, PCM A-law and PCM mu-law in three places: when audio is framed for RTMP,
     * for the RTSP payload, and in the SDP.
     */
    int mCodecId = CodecID.CODEC_ID_AAC;
    boolean mMulticast = false;
    String mMulticastIp = "";
    int mMulticastTtl = 1;
    boolean mSecure = false;
    String mCert = "", mKey = "";

    /**
     * The encoder threads read this without the lock in putVideo and putAudio; start, stop and
     * result write it.
     */
    private volatile boolean mStarted = false;
    /**
     * Set once putHeaderVideo holds both main parameter sets. start clears it, so each new session
     * needs a new header.
     */
    private boolean mHead = false;
    /**
     * Indices 0 and 1 hold the main channel's SPS and PPS, and 2 and 3 the secondary channel's, as
     * returned by MP4Muxj.parameterSets. Channel ch uses ch*2 and ch*2+1.
     */
    byte[][] mSpsPpsRaw = new byte[4][];

    /**
     * start creates one of these two, according to the server type; stop closes both and clears
     * them.
     */
    private Rtmp mRtmp = null;
    private RtspServer mRtsp = null;

    public void setUrl(String url) { mUrl = url == null ? "" : url; }
    public void setServerType(int type) { mServerType = type; }

    public void setVideoParams(int width, int height, int fps, int kbps) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
    }

    /** The secondary channel of the RTSP server; its frames come with this width. */
    public void setVideoParams_sec(int width, int height, int fps, int kbps) {
        mSecWidth = width;
    }

    public void setAudioParams(boolean enabled, int samplingRate, int audioSpecificConfig, int codecId) {
        mAudioEnabled = enabled;
        mSamplingRate = samplingRate;
        mAudioConfig = audioSpecificConfig;
        mCodecId = codecId;
    }

    public void setMulticast(boolean on, String ip, int ttl) {
        mMulticast = on;
        mMulticastIp = ip;
        mMulticastTtl = ttl;
    }

    public void setSecureStreaming(boolean on, String certPem, String keyPem) {
        mSecure = on;
        mCert = certPem;
        mKey = keyPem;
    }

    boolean isRtsp() {
        return mServerType == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();
    }

    /** Connects and publishes, or starts the RTSP server: 0 or a negative error. */
    public synchronized int start() {
        mHead = false;
        int err;
        if (isRtsp()) {
            // If the sender fails to start it is dropped, so putVideo and stop never reach a
            // half-started sender.
            mRtsp = new RtspServer(this);
            err = mRtsp.start();
            if (err != 0)
                mRtsp = null;
        } else {
            mRtmp = new Rtmp();
            err = mRtmp.connect();
            if (err != 0)
                mRtmp = null;
        }
        mStarted = err == 0;
        return err;
    }

    public boolean isStarted() {
        return mStarted;
    }

    public boolean isHead() {
        return mHead;
    }

    public synchronized void stop() {
        mStarted = false;
        if (mRtmp != null) {
            mRtmp.close();
            mRtmp = null;
        }
        if (mRtsp != null) {
            mRtsp.stop();
            mRtsp = null;
        }
    }

    /**
     * Copies from the start of the buffer whatever its position, up to size bytes or its limit,
     * whichever is less. duplicate leaves the caller's position untouched. For a buffer with limit
     * 100, size 60 returns 60 bytes and Integer.MAX_VALUE returns all 100.
     */
    static byte[] bytes(ByteBuffer buffer, int size) {
        ByteBuffer bb = buffer.duplicate();
        bb.rewind();
        byte[] out = new byte[Math.min(size, bb.remaining())];
        bb.get(out);
        return out;
    }

    /**
     * Takes the Annex B parameter sets of the main and (RTSP) secondary channel; RTMP sends the
     * AVC sequence header made from the main ones.
     */
    public synchronized int putHeaderVideo(ByteBuffer spsPps, ByteBuffer spsPpsSec) {
        // Either buffer may be null. A null buffer leaves that channel's stored sets as they were,
        // so the main sets may have come in an earlier call.
        ByteBuffer[] in = {spsPps, spsPpsSec};
        for (int ch = 0; ch < 2; ch++) {
            if (in[ch] == null)
                continue;
            // sets[0] is taken as the SPS and sets[1] as the PPS.
            byte[][] sets = MP4Muxj.parameterSets(bytes(in[ch], Integer.MAX_VALUE));
            mSpsPpsRaw[ch * 2] = sets[0];
            mSpsPpsRaw[ch * 2 + 1] = sets[1];
        }
        // Both main sets are needed whatever the protocol. Without them ERR_REJECTED comes back
        // before mHead is set.
        if (mSpsPpsRaw[0] == null || mSpsPpsRaw[1] == null)
            return ERR_REJECTED;
        mHead = true;
        // The RTSP server needs no message here, because it reads mSpsPpsRaw for its SDP and for
        // key frames.
        if (mRtmp == null)
            return 0;
        // The AVC sequence header is sent as an FLV video tag: message type 9, timestamp 0, then a
        // five-byte prefix whose packet type byte is 0, then the avcC record.
        byte[] avcC = MP4Muxj.avcDecoderConfig(mSpsPpsRaw[0], mSpsPpsRaw[1]);
        return result(mRtmp.send(9, 0, MP4Muxj.concat(new byte[]{0x17, 0, 0, 0, 0}, avcC)));
    }

    /**
     * A negative send ends the session: putVideo and putAudio then return ERR_IO until start is
     * called again. Only stop closes the socket.
     */
    private int result(int sent) {
        if (sent < 0)
            mStarted = false;
        return sent;
    }

    public int putVideo(VideoFrame vf) {
        if (!mStarted)
            return ERR_IO;
        // frame_size bounds the copy, so a buffer larger than the frame is not sent whole.
        byte[] frame = bytes(vf.framebuf, vf.frame_size);
        // Channel 1 is chosen only when a secondary width was set and the frame has exactly that
        // width. With mSecWidth 640, a 640-wide frame goes to /ch1 and a 1280-wide frame goes to
        // /ch0.
        if (mRtsp != null)
            return mRtsp.putVideo(frame, vf.pts, vf.is_key, mSecWidth > 0 && vf.width == mSecWidth ? 1 : 0);
        // For RTMP the Annex B frame is turned into an AVC sample. It is sent as a video tag with
        // packet type 1, with 0x17 for key frames and 0x27 for the others.
        byte[] sample = MP4Muxj.toAvcSample(frame, frame.length);
        return result(mRtmp.send(9, vf.pts, MP4Muxj.concat(new byte[]{(byte) (vf.is_key ? 0x17 : 0x27), 1, 0, 0, 0}, sample)));
    }

    public int putAudio(AudioPacket ap) {
        if (!mStarted)
            return ERR_IO;
        // The whole audio buffer, from its start to its limit, becomes one packet.
        byte[] data = bytes(ap.bb, Integer.MAX_VALUE);
        if (mRtsp != null)
            return mRtsp.putAudio(data, ap.pts);
        return result(mRtmp.sendAudio(data, ap.pts));
    }

    public String[] getRTSPClients(int channel) {
        // Read once into a local, so a stop that clears mRtsp between the test and the call cannot
        // cause a null dereference.
        RtspServer s = mRtsp;
        return s == null ? new String[0] : s.clients(channel);
    }

    public int getRTSPFps(int channel) {
        RtspServer s = mRtsp;
        return s == null ? 0 : s.fps(channel);
    }

    public int getRTSPBitRate(int channel) {
        RtspServer s = mRtsp;
        return s == null ? 0 : s.bitrate(channel);
    }

    /**
     * An RTMP publisher: handshake, connect, createStream and publish, then each frame as an FLV
     * tag in one message. A reader thread answers the server's pings.
     */
    class Rtmp {
        /**
         * The outgoing chunk size. It is announced to the server right after the handshake, and
         * writeMessage splits bodies at this size.
         */
        private static final int CHUNK_SIZE = 4096;
        private Socket mSocket;
        private OutputStream mOut;
        private DataInputStream mIn;
        private int mStreamId = 0;
        /**
         * The incoming chunk size stays 128 until the server sends Set Chunk Size, which
         * readMessage applies.
         */
        private int mInChunkSize = 128;
        /**
         * The AAC sequence header is sent once per connection, before the first frame.
         */
        private boolean mAudioHeaderSent = false;
        /**
         * Keyed by chunk stream id: the last timestamp, length, type and stream id seen. Chunks of
         * formats 1 to 3 leave fields out and reuse these.
         */
        private final Map<Integer, int[]> mInHeaders = new HashMap<>();
        /**
         * Partial message bodies are kept per chunk stream, because chunks of different streams
         * may interleave.
         */
        private final Map<Integer, ByteArrayOutputStream> mInPayloads = new HashMap<>();
        private Thread mReader;

        int connect() {
            URI uri;
            String app, stream;
            try {
                uri = new URI(mUrl);
                // If the path has no second slash, indexOf returns -1 and substring throws; the
                // catch turns that into ERR_URL.
                String path = uri.getPath().substring(1);
                int slash = path.indexOf('/');
                app = path.substring(0, slash);
                stream = path.substring(slash + 1);
                if (uri.getQuery() != null)
                    stream += "?" + uri.getQuery();
                if (!"rtmp".equals(uri.getScheme()) || uri.getHost() == null || app.isEmpty() || stream.isEmpty())
                    return ERR_URL;
            } catch (Exception e) {
                return ERR_URL;
            }
            int port = uri.getPort() > 0 ? uri.getPort() : 1935;
            try {
                mSocket = new Socket();
                // The connect, and each read during the handshake and commands, times out after 5
                // seconds. A timed-out read throws an IOException, which gives ERR_CONNECT.
                mSocket.connect(new InetSocketAddress(uri.getHost(), port), 5000);
                mSocket.setTcpNoDelay(true);
                mSocket.setSoTimeout(5000);
                mOut = mSocket.getOutputStream();
                mIn = new DataInputStream(mSocket.getInputStream());
            } catch (IOException e) {
                Log.e("RTMP connect failed: " + e);
                close();
                return ERR_CONNECT;
            }
            try {
                handshake();
                // Set Chunk Size (type 1) goes first on chunk stream 2, so that writeMessage's
                // 4096-byte chunks are read correctly by the server.
                writeMessage(2, 1, 0, 0, MP4Muxj.int32(CHUNK_SIZE));
                Map<String, Object> cmd = new HashMap<>();
                cmd.put("app", app);
                cmd.put("type", "nonprivate");
                cmd.put("flashVer", "FMLE/3.0");
                cmd.put("tcUrl", "rtmp://" + uri.getHost() + ":" + port + "/" + app);
                // connect, createStream and publish use transaction ids 1, 2 and 3, but
                // awaitCommand matches replies by name only.
                writeMessage(3, 20, 0, 0, amf("connect", 1.0, cmd));
                if (awaitCommand("_result") == null)
                    return fail(ERR_REJECTED);
                writeMessage(3, 20, 0, 0, amf("createStream", 2.0, null));
                List<Object> created = awaitCommand("_result");
                // The _result of createStream carries the new message stream id as its fourth
                // value, after the name, the transaction id and null.
                if (created == null || created.size() < 4 || !(created.get(3) instanceof Double))
                    return fail(ERR_REJECTED);
                mStreamId = ((Double) created.get(3)).intValue();
                // publish, metadata and media use this stream id; publish and metadata go on chunk
                // stream 4.
                writeMessage(4, 20, 0, mStreamId, amf("publish", 3.0, null, stream, "live"));
                List<Object> status = awaitCommand("onStatus");
                // The onStatus info object decodes to its code followed by the map (see
                // Amf0.read), so its code can be searched as text.
                if (status == null || !String.valueOf(status.get(3)).contains("Publish.Start"))
                    return fail(ERR_REJECTED);
                Map<String, Object> meta = new HashMap<>();
                meta.put("width", mWidth);
                meta.put("height", mHeight);
                meta.put("framerate", mFps);
                // These are FLV codec ids: 7 for AVC video, and for audio 10 for AAC, 7 for A-law
                // and 8 otherwise.
                meta.put("videocodecid", 7);
                if (mAudioEnabled) {
                    meta.put("audiocodecid", mCodecId == CodecID.CODEC_ID_AAC ? 10 : mCodecId == CodecID.CODEC_ID_PCM_ALAW ? 7 : 8);
                    meta.put("audiosamplerate", mSamplingRate);
                }
                // Sent as an AMF0 data message (type 18), not as a command, so no reply is
                // awaited.
                writeMessage(4, 18, 0, mStreamId, amf("@setDataFrame", "onMetaData", meta));
                // From here reads block with no timeout, so the reader thread waits on an idle
                // server for as long as needed.
                mSocket.setSoTimeout(0);
            } catch (IOException e) {
                Log.e("RTMP publish failed: " + e);
                return fail(ERR_CONNECT);
            }
            // The reader keeps draining server messages so pings get answered and chunk size
            // changes are applied. It ends on any IOException, including the one close causes.
            mReader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        while (true)
                            readMessage();
                    } catch (IOException e) {
                        // connection closed
                    }
                }
            }, "RtmpReader");
            mReader.start();
            return 0;
        }

        private int fail(int err) {
            close();
            return err;
        }

        /**
         * Simple handshake. C0 is version 3 and C1 is 1536 bytes, random apart from the first
         * eight, which are zeroed. S0 and S1 are read whole, S2 is read and discarded, and C2
         * echoes S1.
         */
        private void handshake() throws IOException {
            byte[] c1 = new byte[1536];
            new Random().nextBytes(c1);
            System.arraycopy(new byte[8], 0, c1, 0, 8);
            mOut.write(3);
            mOut.write(c1);
            mOut.flush();
            byte[] s0s1 = new byte[1537];
            mIn.readFully(s0s1);
            byte[] s2 = new byte[1536];
            mIn.readFully(s2);
            mOut.write(s0s1, 1, 1536);
            mOut.flush();
        }

        /** Audio: the first AAC packet is preceded by the AAC sequence header. */
        int sendAudio(byte[] data, long pts) {
            // For G.711 the one-byte audio header holds the format in the high nibble (0x70 for
            // A-law, 0x80 for mu-law), the 0x02 sample size flag, and the stereo bit when bits 3
            // to 6 of mAudioConfig equal 2.
            int sent = 0;
            byte head;
            if (mCodecId == CodecID.CODEC_ID_PCM_ALAW || mCodecId == CodecID.CODEC_ID_PCM_MULAW) {
                head = (byte) ((mCodecId == CodecID.CODEC_ID_PCM_ALAW ? 0x70 : 0x80) | 0x02 | (((mAudioConfig >> 3) & 0xf) == 2 ? 1 : 0));
            } else {
                // For AAC the second byte is 0 for the sequence header, which carries the
                // AudioSpecificConfig as two big-endian bytes, and 1 for raw frames.
                head = (byte) 0xAF;
                if (!mAudioHeaderSent) {
                    sent = send(8, pts, new byte[]{head, 0, (byte) (mAudioConfig >> 8), (byte) mAudioConfig});
                    if (sent < 0)
                        return sent;
                    mAudioHeaderSent = true;
                }
                int r = send(8, pts, MP4Muxj.concat(new byte[]{head, 1}, data));
                // Returns the bytes of the header and the frame together. A 4-byte header body
                // costs 12+4 = 16 bytes, and a 400-byte frame costs 12+402 = 414, so the call
                // returns 430.
                return r < 0 ? r : sent + r;
            }
            return send(8, pts, MP4Muxj.concat(new byte[]{head}, data));
        }

        /** One FLV tag as a message of this type: the bytes sent, or ERR_IO. */
        synchronized int send(int type, long pts, byte[] body) {
            try {
                return writeMessage(type == 8 ? 5 : 6, type, pts, mStreamId, body);
            } catch (IOException e) {
                Log.e("RTMP send failed: " + e);
                return ERR_IO;
            }
        }

        /**
         * Writes a format 0 chunk with the full 11-byte header, then format 3 continuation chunks
         * of at most CHUNK_SIZE bytes. csid goes in the single basic header byte. The message is
         * built in memory and written at once, so a pong cannot split it. A 10000-byte body
         * returns 12+10000+2 = 10014.
         */
        private synchronized int writeMessage(int csid, int type, long timestamp, int streamId, byte[] body) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 64);
            // A timestamp of 0xffffff or more puts 0xffffff in the header and the full value in a
            // 4-byte extended field, which is repeated after each continuation byte.
            boolean extended = timestamp >= 0xffffff;
            out.write(csid);
            out.write(int24(extended ? 0xffffff : (int) timestamp), 0, 3);
            out.write(int24(body.length), 0, 3);
            out.write(type);
            // The message stream id is the only little-endian field in the header.
            out.write(new byte[]{(byte) streamId, (byte) (streamId >> 8), (byte) (streamId >> 16), (byte) (streamId >> 24)}, 0, 4);
            if (extended)
                out.write(MP4Muxj.int32((int) timestamp), 0, 4);
            for (int pos = 0; pos < body.length; pos += CHUNK_SIZE) {
                if (pos > 0) {
                    out.write(0xc0 | csid);
                    if (extended)
                        out.write(MP4Muxj.int32((int) timestamp), 0, 4);
                }
                out.write(body, pos, Math.min(CHUNK_SIZE, body.length - pos));
            }
            mOut.write(out.toByteArray());
            mOut.flush();
            return out.size();
        }

        /** Reads messages until a command of this name; its values, or null when it was an error. */
        private List<Object> awaitCommand(String name) throws IOException {
            while (true) {
                int[] typeOut = new int[1];
                byte[] msg = readMessage(typeOut);
                if (typeOut[0] != 20)
                    continue;
                List<Object> values = Amf0.decode(msg);
                if (values.isEmpty())
                    continue;
                if (name.equals(values.get(0)))
                    return values;
                if ("_error".equals(values.get(0)))
                    return null;
                if ("onStatus".equals(values.get(0)) && values.size() > 3 && String.valueOf(values.get(3)).contains("error"))
                    return null;
            }
        }

        private void readMessage() throws IOException {
            readMessage(new int[1]);
        }

        /**
         * Reads chunks until one message is whole; protocol control messages are acted on here
         * (chunk size, ping).
         */
        private byte[] readMessage(int[] typeOut) throws IOException {
            while (true) {
                int b = mIn.readUnsignedByte();
                int fmt = b >> 6;
                int csid = b & 0x3f;
                if (csid == 0)
                    csid = 64 + mIn.readUnsignedByte();
                else if (csid == 1)
                    csid = 64 + mIn.readUnsignedByte() + mIn.readUnsignedByte() * 256;
                int[] h = mInHeaders.get(csid);
                if (h == null)
                    mInHeaders.put(csid, h = new int[4]); // timestamp, length, type, stream id
                if (fmt <= 2) {
                    h[0] = readInt(3);
                    if (fmt <= 1) {
                        h[1] = readInt(3);
                        h[2] = mIn.readUnsignedByte();
                        if (fmt == 0)
                            h[3] = Integer.reverseBytes(mIn.readInt());
                    }
                    // The extended timestamp is read and discarded, because incoming timestamps
                    // are not used.
                    if (h[0] == 0xffffff)
                        mIn.readInt();
                }
                ByteArrayOutputStream payload = mInPayloads.get(csid);
                if (payload == null)
                    mInPayloads.put(csid, payload = new ByteArrayOutputStream());
                // Each chunk carries at most mInChunkSize bytes of what the message still lacks. A
                // 300-byte message at chunk size 128 arrives in chunks of 128, 128 and 44.
                byte[] chunk = new byte[Math.min(mInChunkSize, h[1] - payload.size())];
                mIn.readFully(chunk);
                payload.write(chunk, 0, chunk.length);
                if (payload.size() < h[1])
                    continue;
                byte[] msg = payload.toByteArray();
                payload.reset();
                typeOut[0] = h[2];
                // Set Chunk Size is 31 bits, big-endian, with the top bit masked off.
                if (h[2] == 1 && msg.length >= 4)
                    mInChunkSize = ((msg[0] & 0x7f) << 24) | ((msg[1] & 0xff) << 16) | ((msg[2] & 0xff) << 8) | (msg[3] & 0xff);
                // A user control message (type 4) with event 6 is a ping request. The pong is the
                // same body with event 7, so the timestamp is echoed back.
                if (h[2] == 4 && msg.length >= 6 && msg[1] == 6) {
                    byte[] pong = msg.clone();
                    pong[1] = 7;
                    writeMessage(2, 4, 0, 0, pong);
                }
                return msg;
            }
        }

        /**
         * Reads n bytes as a big-endian unsigned value.
         */
        private int readInt(int n) throws IOException {
            int v = 0;
            for (int i = 0; i < n; i++)
                v = (v << 8) | mIn.readUnsignedByte();
            return v;
        }

        /**
         * Closing the socket makes the reader's blocked read throw, so the reader exits. The join
         * waits at most one second for that.
         */
        void close() {
            try {
                if (mSocket != null)
                    mSocket.close();
            } catch (IOException e) {
                // already closed
            }
            if (mReader != null) {
                try {
                    mReader.join(1000);
                } catch (InterruptedException e) {
                    // stop waiting
                }
            }
        }
    }

    /**
     * The low three bytes of v, big-endian.
     */
    static byte[] int24(int v) {
        return new byte[]{(byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] amf(Object... values) {
        return Amf0.encode(values);
    }

    /** The AMF0 values RTMP commands use: numbers, booleans, strings, objects and null. */
    static class Amf0 {
        static byte[] encode(Object... values) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Object v : values)
                write(out, v);
            return out.toByteArray();
        }

        @SuppressWarnings("unchecked")
        private static void write(ByteArrayOutputStream out, Object v) {
            if (v == null) {
                out.write(5);
            } else if (v instanceof Number) {
                out.write(0);
                long bits = Double.doubleToLongBits(((Number) v).doubleValue());
                out.write(MP4Muxj.int32((int) (bits >> 32)), 0, 4);
                out.write(MP4Muxj.int32((int) bits), 0, 4);
            } else if (v instanceof Boolean) {
                out.write(1);
                out.write((Boolean) v ? 1 : 0);
            } else if (v instanceof String) {
                out.write(2);
                writeName(out, (String) v);
            } else {
                out.write(3);
                for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
                    writeName(out, e.getKey());
                    write(out, e.getValue());
                }
                out.write(new byte[]{0, 0, 9}, 0, 3);
            }
        }

        private static void writeName(ByteArrayOutputStream out, String s) {
            // Uses the platform charset, with the length in two bytes.
            byte[] b = s.getBytes();
            out.write(b.length >> 8);
            out.write(b.length);
            out.write(b, 0, b.length);
        }

        /** Decodes the top-level values; an object becomes the text of its "code" or its fields. */
        static List<Object> decode(byte[] data) {
            List<Object> values = new java.util.ArrayList<>();
            ByteBuffer bb = ByteBuffer.wrap(data);
            // Decoding stops at the first unsupported type, and the values read before it are
            // still returned.
            try {
                while (bb.hasRemaining())
                    values.add(read(bb));
            } catch (RuntimeException e) {
                // the rest is of a kind no command here needs
            }
            return values;
        }

        private static Object read(ByteBuffer bb) {
            int type = bb.get() & 0xff;
            switch (type) {
                case 0:
                    return bb.getDouble();
                case 1:
                    return bb.get() != 0;
                case 2:
                    return readName(bb);
                case 3:
                // An ECMA array (type 8) has a 4-byte count in front of the same key/value pairs
                // as an object; that count is skipped.
                case 8: {
                    if (type == 8)
                        bb.getInt();
                    Map<String, Object> map = new HashMap<>();
                    while (true) {
                        String key = readName(bb);
                        // The end marker 9 is peeked after an empty name and then consumed.
                        if (key.isEmpty() && bb.get(bb.position()) == 9) {
                            bb.get();
                            // For an info object whose code is NetStream.Publish.Start, the result
                            // is that code followed by the map's text, which is what connect
                            // searches.
                            return map.containsKey("code") ? map.get("code") + " " + map : map;
                        }
                        map.put(key, read(bb));
                    }
                }
                // Type 5 (null) and type 6 (undefined) both decode to null.
                case 5:
                case 6:
                    return null;
                default:
                    throw new IllegalArgumentException("AMF0 type " + type);
            }
        }

        private static String readName(ByteBuffer bb) {
            byte[] b = new byte[bb.getShort() & 0xffff];
            bb.get(b);
            return new String(b);
        }
    }
}
