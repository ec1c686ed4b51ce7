package veg.mediacapture.sdk;

import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The rules of MediaCaptureConfig that the capture relies on. */
public class ConfigTest {
    private static final int RTMP = MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
    private static final int RTSP = MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();

    /** Every field gets a value other than its default, and the copy has each of them. */
    @Test
    public void copyConstructorCopiesEveryField() throws Exception {
        MediaCaptureConfig c = new MediaCaptureConfig();
        for (Field f : MediaCaptureConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()))
                continue;
            f.setAccessible(true);
            Class<?> t = f.getType();
            if (t == int.class) f.setInt(c, f.getInt(c) + 7);
            else if (t == boolean.class) f.setBoolean(c, !f.getBoolean(c));
            else if (t == float.class) f.setFloat(c, f.getFloat(c) + 0.5f);
            else if (t == String.class) f.set(c, "x" + f.get(c));
        }
        c.setTransType(MediaCaptureConfig.CaptureTransType.VT_RND_WND);
        c._setStreamingOn(RTSP, true, true);
        ArrayList<MediaCaptureConfig.CaptureVideoResolution> res = new ArrayList<>();
        res.add(MediaCaptureConfig.CaptureVideoResolution.VR_640x480);
        c.setVideoSupportedRes(res);

        MediaCaptureConfig copy = new MediaCaptureConfig(c);
        for (Field f : MediaCaptureConfig.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) || f.getType().isArray())
                continue;
            f.setAccessible(true);
            assertEquals(f.getName(), f.get(c), f.get(copy));
        }
        assertTrue(copy._getStreamingOn(RTSP, true));
        assertEquals(res, copy.getVideoSupportedRes());

        // the copy is independent of the original
        c._setStreamingOn(RTSP, true, false);
        res.clear();
        assertTrue(copy._getStreamingOn(RTSP, true));
        assertNotSame(res, copy.getVideoSupportedRes());
        assertEquals(1, copy.getVideoSupportedRes().size());
    }

    @Test
    public void streamingSwitchesArePerTypeAndChannel() {
        MediaCaptureConfig c = new MediaCaptureConfig();
        c._setStreamingOn(RTMP, true, true);
        assertTrue(c._getStreamingOn(RTMP, true));
        assertFalse(c._getStreamingOn(RTMP, false));
        assertFalse(c._getStreamingOn(RTSP, true));
        assertFalse(c._getStreamingOn(RTSP, false));
        c._setStreamingOn(RTSP, false, true);
        c._setStreamingOn(RTMP, true, false);
        assertTrue(c._getStreamingOn(RTSP, false));
        assertFalse(c._getStreamingOn(RTMP, true));
    }

    @Test
    public void theRtspUrlCarriesThePortOnlyForTheRtspServer() {
        MediaCaptureConfig c = new MediaCaptureConfig();
        c.setUrl("rtmp://h/app/s");
        c.setPort(8554);
        assertEquals("", c.getUrl(RTSP));
        assertEquals("rtmp://h/app/s", c.getUrl(RTMP));
        c.setStreamType(RTSP);
        assertTrue(c.getUrl(RTSP).endsWith(":8554/ch0"));
        assertTrue(c.getUrlSec(RTSP).endsWith(":8554/ch1"));
    }
}
