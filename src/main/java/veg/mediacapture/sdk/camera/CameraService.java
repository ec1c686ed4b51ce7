/*
 * Declares the camera abstraction that the capture code programs against. Callers look up cameras
 * by index and open one, optionally with a StateCallback for open, disconnect, close and error
 * events. They then configure preview size, focus, flash, zoom and orientation, attach a preview
 * target or a MediaRecorder, and start or stop preview. The nested enums carry integer codes, and
 * Size is a width and height value type that can serve as a hash key.
 */
package veg.mediacapture.sdk.camera;

import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import java.util.List;

@SuppressWarnings("deprecation")
public interface CameraService
{
    enum Facing
    {
        /**
         * UNKNOWN maps to -1, and the real facings count up from 0; value() exposes the code.
         */
        UNKNOWN(-1), BACK(0), FRONT(1), EXTERNAL(2);

        private final int value;

        Facing(int value)
        { this.value = value; }

        public int value() { return value; }
    }

    enum FlashMode
    {
        /**
         * OFF is -1 while AUTO is 0, so a code of 0 does not mean flash is off.
         */
        OFF(-1), AUTO(0), ON(1), RED_EYE(2), TORCH(3);

        private final int value;

        FlashMode(int value)
        { this.value = value; }

        public int value() { return value; }
    }

    enum FocusMode
    {
        /**
         * Unlike FlashMode, OFF here is 0, and the codes run from 0 to 5 without gaps.
         */
        OFF(0), AUTO(1), MACRO(2), CONTINUOUS_VIDEO(3), CONTINUOUS_PICTURE(4), EDOF(5);

        private final int value;

        FocusMode(int value)
        {
            this.value = value;
        }

        public int value()
        { return value; }
    }

    class CameraInfo
    {
        public Facing facing;
        public int    orientation;
    }

    class Size
    {
        public Size(int w, int h)
        { width = w; height = h; }

        public int width;
        public int height;

        @Override
        public boolean equals(Object obj) {
            // Any object that is not a Size fails the instanceof test and returns false, including
            // null. Otherwise both dimensions must match.
            if ( !(obj instanceof Size) ) {
                return false;
            }

            Size s = (Size) obj;

            return ( ( width == s.width ) && (height == s.height) );
        }

        @Override
        public int hashCode() {
            // Uses only width and height, which keeps it consistent with equals. For 1280x720 it
            // yields 1280 * 32713 + 720 = 41873360.
            return width * 32713 + height;
        }
    }

    abstract class StateCallback
    {
        public abstract void onOpened(CameraService camera);
        public abstract void onDisconnected(CameraService camera);
        /**
         * Only onClosed has an empty default body, so a subclass must implement the other three
         * callbacks but may skip this one.
         */
        public void onClosed(CameraService camera) { }
        public abstract void onError(CameraService camera, int error);
    }

    int getNumberOfCameras();
    Facing getCameraTypeByNumber(int camera_number);
    CameraInfo getCameraInfoByNumber(int camera_number);
    int getOrientation(int camera_number);
    CameraService open(int camera_number);
    CameraService open(int camera_number, StateCallback callback);
    void stop(Boolean preview);
    void unlock();
    void close();

    List<Size> getSupportedVideoSizes();
    List<Size> getSupportedPreviewSizes();
    List<int[]> getSupportedPreviewFpsRange();
    List<FocusMode> getSupportedFocusModes();
    Size getPreferredPreviewSizeForVideo();

    void setFocusMode(FocusMode mode);
    Boolean isFlashModeSupported();
    void setFlashMode(FlashMode mode);

    void setDisplayOrientation(int degrees); // Changes the preview orientation
    // Sets the JPEG orientation (rotation of the resulting image)
    void setRotation(int rotation);
    void setZoom(int level);
    Boolean isZoomSupported();
    Boolean isSmoothZoomSupported();
    int getMaxZoom();
    List<Integer> getZoomRatios();
    String flatten();

    void setPreviewSize(int width, int height);
    void setPreviewDisplay(SurfaceHolder holder);
    void setPreviewTexture(SurfaceTexture texture);
    void setDirectParam(String name, String value);
    void bindToMediaRecorder(MediaRecorder recorder);
    void startPreview();
    void stopPreview();
}
