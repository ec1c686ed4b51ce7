package veg.mediacapture.sdk;

import java.nio.ByteBuffer;

/**
 * Implemented by the app: status codes are MediaCapture.CaptureNotifyCodes values; data is
 * encoded or raw media handed out by the capture.
 */
public interface MediaCaptureCallback {
    int OnCaptureStatus(int code);
    int OnCaptureReceiveData(ByteBuffer bb, int flags, int len, long pts);
}
