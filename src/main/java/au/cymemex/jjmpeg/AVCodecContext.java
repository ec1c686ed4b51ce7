package au.cymemex.jjmpeg;

/**
 * Codec context handle; the capture code only holds it as a field type.
 */
public class AVCodecContext {
}
