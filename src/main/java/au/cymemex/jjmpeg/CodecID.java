package au.cymemex.jjmpeg;

/**
 * Codec ids.
 */
public class CodecID extends CodecID_FFMPEG_441 {
}
