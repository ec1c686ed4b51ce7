package au.cymemex.jjmpeg;

/**
 * The codec ids (FFmpeg numbering) that the capture passes to its outputs as numbers.
 */
public class CodecID_FFMPEG_441 {
    /**
     * These are plain ints, not an enum, so outputs receive them as numbers.
     */
    public static final int CODEC_ID_H264 = 28;
    public static final int CODEC_ID_PCM_MULAW = 0x10006;
    public static final int CODEC_ID_PCM_ALAW = 0x10007;
    public static final int CODEC_ID_AAC = 0x15002;
}
