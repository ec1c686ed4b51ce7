/*
 * Runs a small RTSP server for MediaStreaming. An accept thread starts one thread per connection,
 * and its Client parses requests and answers OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN and
 * GET_PARAMETER. The encoder calls putVideo and putAudio. Each packs the frame into RTP packets
 * once and hands the same list to every playing client of the channel and to that channel's
 * multicast sender. Settings and parameter sets are read from the owner's package fields.
 * Per-channel RTP sequence numbers and one-second counts feed fps and bitrate. A client joins
 * mClients when its thread starts and leaves when a write fails or its thread ends.
 */
package veg.mediacapture.sdk;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import au.cymemex.jjmpeg.CodecID;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;

/**
 * MediaStreaming's RTSP server: listens on the port of its url (over TLS when secure streaming
 * is on) and serves /ch0 (main) and /ch1 (secondary) as H.264 (RFC 6184) with AAC (RFC 3640) or
 * G.711, over TCP interleaved, UDP or a multicast group.
 */
class RtspServer {
    /**
     * The largest NAL unit sent in one RTP packet, and the slice size for G.711 audio. Larger NAL
     * units are split as FU-A.
     */
    private static final int MTU = 1400;
    /**
     * Dynamic payload types, announced in the SDP rtpmap lines.
     */
    private static final int PT_VIDEO = 96, PT_AUDIO = 97;

    private final MediaStreaming mOwner;
    private ServerSocket mServer;
    private Thread mAcceptThread;
    private final List<Client> mClients = new CopyOnWriteArrayList<>();
    /**
     * One multicast sender per channel, created by the first SETUP that asks for multicast and
     * shared by every player of that channel.
     */
    private final Client[] mMulticast = new Client[2];
    /**
     * Sequence numbers by channel and track (0 for video, 1 for audio). Each packet takes the next
     * one, and only the low 16 bits are written.
     */
    private final int[][] mSeq = new int[2][2];
    /**
     * A single random base: each channel and track adds ch*2+track, which gives four distinct
     * SSRCs.
     */
    private final int mSsrc = new Random().nextInt();
    /**
     * For each channel, the one-second window's start time, the frames and bytes counted in it,
     * and the fps and kbit/s of the last closed window.
     */
    private final long[] mStatStart = new long[2];
    private final int[] mStatFrames = new int[2], mStatBytes = new int[2], mFps = new int[2], mBitrate = new int[2];

    RtspServer(MediaStreaming owner) {
        mOwner = owner;
    }

    /** 0, or -22 for a bad url, -98 when the port is taken, -5 when the server can't start. */
    int start() {
        int port;
        try {
            // Only the url's port is used; the server binds it on every local address.
            port = new URI(mOwner.mUrl).getPort();
        } catch (Exception e) {
            return MediaStreaming.ERR_URL;
        }
        if (port <= 0)
            return MediaStreaming.ERR_URL;
        try {
            mServer = mOwner.mSecure ? tlsContext().getServerSocketFactory().createServerSocket() : new ServerSocket();
            // Address reuse lets a restart bind the port while old connections on it are still
            // closing.
            mServer.setReuseAddress(true);
            mServer.bind(new InetSocketAddress(port));
        } catch (BindException e) {
            MediaStreaming.Log.e("RTSP port " + port + " in use: " + e);
            return -98;
        } catch (Exception e) {
            MediaStreaming.Log.e("RTSP server failed: " + e);
            return MediaStreaming.ERR_IO;
        }
        mAcceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // accept throws once stop closes the server socket, which ends this loop.
                        // Each Client adds itself to mClients from its own thread.
                        Client c = new Client(mServer.accept());
                        new Thread(c, "RtspClient").start();
                    }
                } catch (IOException e) {
                    // server closed
                }
            }
        }, "RtspServer");
        mAcceptThread.start();
        return 0;
    }

    /**
     * Closing a client's socket makes its request thread's read fail, so that thread ends.
     */
    void stop() {
        try {
            mServer.close();
        } catch (IOException e) {
            // closed already
        }
        for (Client c : mClients)
            c.close();
        mClients.clear();
        for (int ch = 0; ch < 2; ch++) {
            if (mMulticast[ch] != null)
                mMulticast[ch].close();
            mMulticast[ch] = null;
        }
    }

    /** An SSL context with the PEM certificate chain and PKCS#8 key (RSA or EC) of the config. */
    private SSLContext tlsContext() throws Exception {
        List<Certificate> chain = new ArrayList<>(CertificateFactory.getInstance("X.509")
                .generateCertificates(new ByteArrayInputStream(mOwner.mCert.getBytes())));
        byte[] der = Base64.getMimeDecoder().decode(mOwner.mKey.replaceAll("-----[A-Z ]+-----", ""));
        PrivateKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (Exception e) {
            key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
        }
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("rtsp", key, new char[0], chain.toArray(new Certificate[0]));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /**
     * Lists the remote addresses of unicast players now playing this channel. The multicast sender
     * has no socket and is not listed.
     */
    String[] clients(int channel) {
        List<String> out = new ArrayList<>();
        for (Client c : mClients)
            if (c.mPlaying && c.mChannel == channel && c.mSocket != null)
                out.add(c.mSocket.getInetAddress().getHostAddress());
        return out.toArray(new String[0]);
    }

    synchronized int fps(int channel) {
        roll(channel);
        return mFps[channel];
    }

    /** kbit/s sent in the last second. */
    synchronized int bitrate(int channel) {
        roll(channel);
        return mBitrate[channel];
    }

    /**
     * Closes the window once a second has passed. If the window closed within two seconds of its
     * start, its counts become the reported values; otherwise both drop to 0. For example, 30
     * frames and 250000 bytes closed at 1.2 s give fps 30 and bitrate 250000*8/1000 = 2000. The
     * first call, with a start of 0, only opens a window.
     */
    private void roll(int ch) {
        long now = System.currentTimeMillis();
        if (now - mStatStart[ch] >= 1000) {
            boolean lastSecond = now - mStatStart[ch] < 2000;
            mFps[ch] = lastSecond ? mStatFrames[ch] : 0;
            mBitrate[ch] = lastSecond ? mStatBytes[ch] * 8 / 1000 : 0;
            mStatStart[ch] = now;
            mStatFrames[ch] = mStatBytes[ch] = 0;
        }
    }

    /**
     * Only putVideo calls this, once per frame with its Annex B size, so fps and bitrate measure
     * video only.
     */
    private synchronized void count(int ch, int bytes) {
        roll(ch);
        mStatFrames[ch]++;
        mStatBytes[ch] += bytes;
    }

    /**
     * Builds one RTP packet: version 2 with no padding, extension or CSRC; the marker bit and
     * payload type; a 16-bit sequence number; the 32-bit timestamp and SSRC; then the prefix and
     * the payload slice.
     */
    private byte[] rtp(int ch, int track, boolean marker, long timestamp, byte[] payload, int off, int len, byte[] prefix) {
        byte[] p = new byte[12 + prefix.length + len];
        int seq = mSeq[ch][track]++;
        p[0] = (byte) 0x80;
        p[1] = (byte) ((marker ? 0x80 : 0) | (track == 0 ? PT_VIDEO : PT_AUDIO));
        p[2] = (byte) (seq >> 8);
        p[3] = (byte) seq;
        System.arraycopy(MP4Muxj.int32((int) timestamp), 0, p, 4, 4);
        System.arraycopy(MP4Muxj.int32(mSsrc + ch * 2 + track), 0, p, 8, 4);
        System.arraycopy(prefix, 0, p, 12, prefix.length);
        System.arraycopy(payload, off, p, 12 + prefix.length, len);
        return p;
    }

    /** Sends one frame to every playing client of its channel; the bytes sent. */
    int putVideo(byte[] annexB, long pts, boolean key, int ch) {
        // Nothing is packed when no one listens, so sequence numbers advance only while someone
        // receives.
        if (!listened(ch))
            return 0;
        List<byte[]> packets = new ArrayList<>();
        // The H.264 RTP clock runs at 90 kHz, so a pts of 1000 ms becomes timestamp 90000.
        long ts = pts * 90;
        List<byte[]> nals = new ArrayList<>();
        // Key frames are preceded by the stored SPS and PPS, so a player that joins at any key
        // frame can decode.
        if (key && mOwner.mSpsPpsRaw[ch * 2] != null) {
            nals.add(mOwner.mSpsPpsRaw[ch * 2]);
            nals.add(mOwner.mSpsPpsRaw[ch * 2 + 1]);
        }
        for (byte[] nal : MP4Muxj.splitNals(annexB, annexB.length)) {
            int type = nal[0] & 0x1f;
            // The encoder's own SPS (7), PPS (8) and access unit delimiters (9) are dropped in
            // favour of the stored sets.
            if (type != 7 && type != 8 && type != 9)
                nals.add(nal);
        }
        for (int n = 0; n < nals.size(); n++) {
            byte[] nal = nals.get(n);
            // The marker bit goes only on the final packet of the frame's last NAL unit.
            boolean last = n == nals.size() - 1;
            if (nal.length <= MTU) {
                packets.add(rtp(ch, 0, last, ts, nal, 0, nal.length, new byte[0]));
                continue;
            }
            // FU-A: the NAL header's bits go to the indicator and the header of each fragment
            for (int pos = 1; pos < nal.length; pos += MTU) {
                // The NAL header byte itself is not sent, so fragments start at byte 1. A
                // 3000-byte NAL unit gives fragments at 1, 1401 and 2801 of 1400, 1400 and 199
                // bytes; the first carries the start bit and the last the end bit.
                int len = Math.min(MTU, nal.length - pos);
                boolean end = pos + len == nal.length;
                byte fuHeader = (byte) ((pos == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | (nal[0] & 0x1f));
                // The FU indicator keeps the NAL unit's F and NRI bits, with type 28.
                packets.add(rtp(ch, 0, last && end, ts, nal, pos, len, new byte[]{(byte) ((nal[0] & 0xe0) | 28), fuHeader}));
            }
        }
        // key lets each client drop video until it sees its first key frame.
        int sent = send(ch, 0, packets, key);
        // Counted only when at least one receiver was sent some bytes.
        if (sent > 0)
            count(ch, annexB.length);
        return sent;
    }

    /** Sends one audio frame to the playing clients of both channels; the bytes sent. */
    int putAudio(byte[] data, long pts) {
        int sent = 0;
        // The audio clock is the sampling rate, so 20 ms at 48000 Hz becomes timestamp 960.
        long ts = pts * mOwner.mSamplingRate / 1000;
        for (int ch = 0; ch < 2; ch++) {
            if (!listened(ch))
                continue;
            List<byte[]> packets = new ArrayList<>();
            if (mOwner.mCodecId == CodecID.CODEC_ID_AAC) {
                // AU-headers-length 16 bits, then one AU header: 13 bits size, 3 bits index
                byte[] auHeader = {0, 16, (byte) (data.length >> 5), (byte) ((data.length & 0x1f) << 3)};
                // A 371-byte frame gives size bytes 371>>5 = 11 and (371&0x1f)<<3 = 0x98, with
                // index 0.
                packets.add(rtp(ch, 1, true, ts, data, 0, data.length, auHeader));
            } else {
                // Each slice's timestamp moves on by its byte offset, so 3000 bytes go out at ts,
                // ts+1400 and ts+2800.
                for (int pos = 0; pos < data.length; pos += MTU) {
                    int len = Math.min(MTU, data.length - pos);
                    packets.add(rtp(ch, 1, true, ts + pos, data, pos, len, new byte[0]));
                }
            }
            sent += send(ch, 1, packets, false);
        }
        return sent;
    }

    /** Whether a player or a multicast group takes this channel; else no packet is made. */
    private boolean listened(int ch) {
        if (mMulticast[ch] != null)
            return true;
        for (Client c : mClients)
            if (c.mPlaying && c.mChannel == ch)
                return true;
        return false;
    }

    /**
     * Sums the bytes written to every receiver. A client whose write fails removes itself during
     * the loop, which CopyOnWriteArrayList permits.
     */
    private int send(int ch, int track, List<byte[]> packets, boolean key) {
        int sent = 0;
        for (Client c : mClients)
            if (c.mPlaying && c.mChannel == ch)
                sent += c.send(track, packets, key);
        if (mMulticast[ch] != null)
            sent += mMulticast[ch].send(track, packets, key);
        return sent;
    }

    /**
     * Describes one channel. The session-level c= line holds the multicast group and TTL when
     * multicast is on, otherwise 0.0.0.0. It then adds an H.264 video track and, when audio is
     * enabled, an audio track, each with its trackID control.
     */
    private String sdp(int ch, String host) {
        StringBuilder sb = new StringBuilder();
        boolean multicast = mOwner.mMulticast;
        sb.append("v=0\r\no=- 0 0 IN IP4 ").append(host).append("\r\ns=MediaCapture\r\n")
                .append("c=IN IP4 ").append(multicast ? mOwner.mMulticastIp + "/" + mOwner.mMulticastTtl : "0.0.0.0")
                .append("\r\nt=0 0\r\na=control:*\r\n");
        sb.append("m=video 0 RTP/AVP ").append(PT_VIDEO).append("\r\na=rtpmap:").append(PT_VIDEO)
                .append(" H264/90000\r\na=fmtp:").append(PT_VIDEO).append(" packetization-mode=1");
        byte[] sps = mOwner.mSpsPpsRaw[ch * 2], pps = mOwner.mSpsPpsRaw[ch * 2 + 1];
        if (sps != null && pps != null) {
            // profile-level-id is SPS bytes 1 to 3, after the NAL header byte.
            // sprop-parameter-sets carries both sets in base64.
            sb.append(String.format(";profile-level-id=%02x%02x%02x", sps[1], sps[2], sps[3]))
                    .append(";sprop-parameter-sets=").append(Base64.getEncoder().encodeToString(sps))
                    .append(',').append(Base64.getEncoder().encodeToString(pps));
        }
        sb.append("\r\na=control:trackID=0\r\n");
        if (mOwner.mAudioEnabled) {
            // The channel count comes from bits 3 to 6 of the AudioSpecificConfig, with a minimum
            // of 1.
            int channels = Math.max(1, (mOwner.mAudioConfig >> 3) & 0xf);
            String codec = mOwner.mCodecId == CodecID.CODEC_ID_AAC ? "MPEG4-GENERIC"
                    : mOwner.mCodecId == CodecID.CODEC_ID_PCM_ALAW ? "PCMA" : "PCMU";
            sb.append("m=audio 0 RTP/AVP ").append(PT_AUDIO).append("\r\na=rtpmap:").append(PT_AUDIO).append(' ')
                    .append(codec).append('/').append(mOwner.mSamplingRate).append('/').append(channels).append("\r\n");
            // config is the AudioSpecificConfig as four hex digits; sizelength and indexlength
            // match the AU header putAudio writes.
            if (mOwner.mCodecId == CodecID.CODEC_ID_AAC)
                sb.append("a=fmtp:").append(PT_AUDIO).append(" streamtype=5;profile-level-id=15;mode=AAC-hbr;config=")
                        .append(String.format("%04x", mOwner.mAudioConfig & 0xffff))
                        .append(";sizelength=13;indexlength=3;indexdeltalength=3\r\n");
            sb.append("a=control:trackID=1\r\n");
        }
        return sb.toString();
    }

    /** One player's connection: its requests, and the transport its packets go by. */
    private class Client implements Runnable {
        final Socket mSocket;
        OutputStream mOut;
        volatile boolean mPlaying = false;
        int mChannel = 0;
        /**
         * The interleaved channel of each track over TCP, or -1 when that track is not carried
         * over TCP.
         */
        final int[] mInterleaved = {-1, -1};
        /**
         * One UDP socket serves both tracks, each sent to its own target.
         */
        DatagramSocket mUdp = null;
        final InetSocketAddress[] mUdpTargets = new InetSocketAddress[2];
        /**
         * Video is held back until a key frame, so playback starts at a frame that can be decoded.
         * PLAY sets this again.
         */
        boolean mWaitKey = true;
        /**
         * A random positive hex id, put in the Session header of responses.
         */
        final String mSession = Integer.toHexString(new Random().nextInt() & 0x7fffffff);

        Client(Socket socket) {
            mSocket = socket;
        }

        /** A group sender: every packet of its channel goes once to the group. */
        Client(int channel, int port) throws IOException {
            mSocket = null;
            mChannel = channel;
            MulticastSocket ms = new MulticastSocket();
            ms.setTimeToLive(mOwner.mMulticastTtl);
            mUdp = ms;
            InetAddress group = InetAddress.getByName(mOwner.mMulticastIp);
            mUdpTargets[0] = new InetSocketAddress(group, port);
            // Matches the port pairs that setup announces: video on port and port+1, audio on
            // port+2 and port+3.
            mUdpTargets[1] = new InetSocketAddress(group, port + 2);
            mPlaying = true;
        }

        /**
         * Returns the bytes written. In interleaved mode that is the RTP bytes plus 4 per packet;
         * over UDP it is the RTP bytes. It returns 0 while waiting for a key frame or when the
         * track has no transport.
         */
        int send(int track, List<byte[]> packets, boolean key) {
            // Only video waits for a key frame; audio flows from PLAY on.
            if (track == 0 && mWaitKey) {
                if (!key)
                    return 0;
                mWaitKey = false;
            }
            int sent = 0;
            try {
                if (mInterleaved[track] >= 0) {
                    // Shares the lock with handle's replies, so a response cannot land inside a
                    // packet on the same TCP stream.
                    synchronized (this) {
                        for (byte[] p : packets) {
                            // Interleaved framing: '$', the channel, then a 16-bit big-endian
                            // length.
                            mOut.write(new byte[]{'$', (byte) mInterleaved[track], (byte) (p.length >> 8), (byte) p.length});
                            mOut.write(p);
                            sent += p.length + 4;
                        }
                        mOut.flush();
                    }
                } else if (mUdp != null && mUdpTargets[track] != null) {
                    for (byte[] p : packets) {
                        mUdp.send(new DatagramPacket(p, p.length, mUdpTargets[track]));
                        sent += p.length;
                    }
                }
            } catch (IOException e) {
                // The failed client is dropped. Closing its socket also ends its request thread.
                close();
                mClients.remove(this);
            }
            return sent;
        }

        void close() {
            mPlaying = false;
            try {
                if (mSocket != null)
                    mSocket.close();
            } catch (IOException e) {
                // closed already
            }
            if (mUdp != null)
                mUdp.close();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(mSocket.getInputStream());
                mOut = new BufferedOutputStream(mSocket.getOutputStream());
                mClients.add(this);
                while (true) {
                    int first = in.readUnsignedByte();
                    // An interleaved frame from the player, such as an RTCP report, is skipped
                    // whole.
                    if (first == '$') {
                        in.readUnsignedByte();
                        in.skipBytes(in.readUnsignedShort());
                        continue;
                    }
                    List<String> lines = new ArrayList<>();
                    StringBuilder line = new StringBuilder().append((char) first);
                    // Header lines are read up to the first empty one; trim removes the carriage
                    // returns.
                    while (true) {
                        int c = in.readUnsignedByte();
                        if (c == '\n') {
                            String l = line.toString().trim();
                            if (l.isEmpty())
                                break;
                            lines.add(l);
                            line.setLength(0);
                        } else {
                            line.append((char) c);
                        }
                    }
                    // A stray line break between requests gives no lines and is ignored.
                    if (lines.isEmpty())
                        continue;
                    String length = header(lines, "Content-Length");
                    // Any request body is skipped before the request is handled.
                    if (length != null)
                        in.skipBytes(Integer.parseInt(length));
                    boolean keep = handle(lines);
                    if (!keep)
                        break;
                }
            } catch (IOException | RuntimeException e) {
                // the player went away
            }
            // Reached after TEARDOWN, when the connection closes, or on malformed input such as a
            // non-numeric Content-Length.
            close();
            mClients.remove(this);
        }

        /**
         * Case-insensitive lookup that skips the request line. It returns the first matching
         * value, or null.
         */
        private String header(List<String> lines, String name) {
            for (String l : lines.subList(1, lines.size())) {
                int colon = l.indexOf(':');
                if (colon > 0 && l.substring(0, colon).trim().equalsIgnoreCase(name))
                    return l.substring(colon + 1).trim();
            }
            return null;
        }

        /** The channel a url names, or -1 for an unknown path. */
        private int channel(String url) {
            String path;
            try {
                path = new URI(url).getPath();
            } catch (Exception e) {
                return -1;
            }
            if (path == null)
                return -1;
            path = path.replaceAll("/trackID=\\d+$", "").replaceAll("/$", "");
            if (path.equals("/ch0"))
                return 0;
            // /ch1 exists only once a secondary width has been set.
            if (path.equals("/ch1") && mOwner.mSecWidth > 0)
                return 1;
            return -1;
        }

        /**
         * Answers one request and returns false after TEARDOWN, so the connection closes. An
         * unknown method gets 405.
         */
        private boolean handle(List<String> lines) throws IOException {
            String[] request = lines.get(0).split(" ");
            String method = request[0];
            String url = request.length > 1 ? request[1] : "";
            String cseq = header(lines, "CSeq");
            StringBuilder extra = new StringBuilder();
            String body = "";
            int status = 200;
            switch (method) {
                case "OPTIONS":
                    extra.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n");
                    break;
                case "DESCRIBE": {
                    int ch = channel(url);
                    if (ch < 0) {
                        status = 404;
                        break;
                    }
                    // The channel named in DESCRIBE or SETUP becomes the one this client plays; a
                    // client plays only one channel.
                    mChannel = ch;
                    body = sdp(ch, mSocket.getLocalAddress().getHostAddress());
                    // Content-Base ends in a slash, so relative track urls resolve to
                    // .../ch0/trackID=0.
                    extra.append("Content-Base: ").append(url).append("/\r\nContent-Type: application/sdp\r\n");
                    break;
                }
                case "SETUP": {
                    int ch = channel(url);
                    String transport = header(lines, "Transport");
                    if (ch < 0 || transport == null) {
                        status = ch < 0 ? 404 : 461;
                        break;
                    }
                    mChannel = ch;
                    // Audio is track 1 only when the url ends in trackID=1; any other url sets up
                    // video.
                    int track = url.matches(".*trackID=1/?$") ? 1 : 0;
                    extra.append("Session: ").append(mSession).append("\r\nTransport: ").append(setup(track, transport)).append("\r\n");
                    break;
                }
                case "PLAY":
                    // Re-arms the key frame wait, so a resumed player starts on a key frame.
                    mWaitKey = true;
                    mPlaying = true;
                    extra.append("Session: ").append(mSession).append("\r\nRange: npt=0.000-\r\n");
                    break;
                case "TEARDOWN":
                    mPlaying = false;
                    extra.append("Session: ").append(mSession).append("\r\n");
                    break;
                case "GET_PARAMETER":
                    break;
                default:
                    status = 405;
            }
            String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : status == 461 ? "Unsupported Transport" : "Method Not Allowed";
            byte[] content = body.getBytes();
            String head = "RTSP/1.0 " + status + " " + reason + "\r\nCSeq: " + cseq + "\r\nServer: MediaCapture\r\n" + extra
                    + (content.length > 0 ? "Content-Length: " + content.length + "\r\n" : "") + "\r\n";
            synchronized (this) {
                mOut.write(head.getBytes());
                mOut.write(content);
                mOut.flush();
            }
            return !method.equals("TEARDOWN");
        }

        /** Chooses the transport of one track and says it in the Transport header's words. */
        private String setup(int track, String transport) throws IOException {
            java.util.regex.Matcher m;
            if (transport.contains("TCP")) {
                m = java.util.regex.Pattern.compile("interleaved=(\\d+)").matcher(transport);
                // The player's interleaved pair is kept. Without one, track 0 gets 0-1 and track 1
                // gets 2-3.
                int channel = m.find() ? Integer.parseInt(m.group(1)) : track * 2;
                mInterleaved[track] = channel;
                return "RTP/AVP/TCP;unicast;interleaved=" + channel + "-" + (channel + 1);
            }
            if (transport.contains("multicast") && mOwner.mMulticast) {
                // Group ports per channel start at server port + 2 + channel*4. With port 8554,
                // channel 0 uses 8556-8559 and channel 1 uses 8560-8563.
                int port = mServer.getLocalPort() + 2 + mChannel * 4;
                // Locked so that two players setting up at once create only one group sender per
                // channel.
                synchronized (mMulticast) {
                    if (mMulticast[mChannel] == null)
                        mMulticast[mChannel] = new Client(mChannel, port);
                }
                return "RTP/AVP;multicast;destination=" + mOwner.mMulticastIp + ";port=" + (port + track * 2) + "-"
                        + (port + track * 2 + 1) + ";ttl=" + mOwner.mMulticastTtl;
            }
            m = java.util.regex.Pattern.compile("client_port=(\\d+)").matcher(transport);
            // The IOException from a missing client_port ends this player's connection.
            if (!m.find())
                throw new IOException("no client port in " + transport);
            int clientPort = Integer.parseInt(m.group(1));
            // The UDP socket is created once and shared by both tracks; server_port reports its
            // port and the one after it.
            if (mUdp == null)
                mUdp = new DatagramSocket();
            mUdpTargets[track] = new InetSocketAddress(mSocket.getInetAddress(), clientPort);
            return "RTP/AVP;unicast;client_port=" + clientPort + "-" + (clientPort + 1) + ";server_port="
                    + mUdp.getLocalPort() + "-" + (mUdp.getLocalPort() + 1);
        }
    }
}
