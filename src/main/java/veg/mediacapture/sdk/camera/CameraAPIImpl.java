/*
 * Adapts the legacy android.hardware.Camera API to the CameraService interface, keeping one Camera
 * object that open creates or that a constructor receives, and that close releases. Camera count,
 * facing and orientation go through Camera.getCameraInfo and need no open camera. Besides open and
 * those queries, every method returns early, or gives an empty, zero, false or null result, while
 * camera is null. Settings follow a read, modify, write pattern: getParameters, change a value,
 * setParameters, so each call keeps the device's other settings as they were.
 */
package veg.mediacapture.sdk.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Реализация сервиса камеры на камере 1го поколения
 */
public class CameraAPIImpl implements CameraService {
    private static final String TAG = "CameraService: Camera";
    /**
     * Null until open succeeds or a device is supplied, and null again after close; most methods
     * test it first.
     */
    private Camera camera;
    /**
     * Set by the constructor that takes a device; both open methods then keep the supplied Camera
     * instead of opening one, though close still releases it.
     */
    private Boolean isCameraExternal = false;

    /**
     * Конструктор API камеры 1го поколения
     */
    public CameraAPIImpl() {
        isCameraExternal = false;

        Log.e(TAG, "CameraAPI constructor");
    }

    /**
     * Конструктор API камеры 1го поколения
     *
     * @param inCamera внешнее устройство камеры
     */
    public CameraAPIImpl(Camera inCamera) {
        this.camera = inCamera;
        isCameraExternal = true;

        Log.e(TAG, "CameraAPI constructor with external");
    }

    @Override
    public int getNumberOfCameras() {
        return Camera.getNumberOfCameras();
    }

    @Override
    public Facing getCameraTypeByNumber(int cameraNumber) {
        Facing type = Facing.UNKNOWN;
        int numberOfCameras = Camera.getNumberOfCameras();
        // A negative number is not caught here and reaches Camera.getCameraInfo unchanged.
        if (numberOfCameras == 0 || cameraNumber >= numberOfCameras) {
            return type;
        }

        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraNumber, info);
        // Only front and back are recognized; any other facing value stays UNKNOWN.
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            type = Facing.FRONT;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            type = Facing.BACK;
        }

        return type;
    }

    @Override
    public CameraInfo getCameraInfoByNumber(int cameraNumber) {
        int numberOfCameras = Camera.getNumberOfCameras();
        // A number at or past the camera count gives null rather than a default object.
        if (numberOfCameras == 0 || cameraNumber >= numberOfCameras) {
            return null;
        }

        CameraInfo cameraInfo = new CameraInfo();
        Facing type = Facing.UNKNOWN;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraNumber, info);
        cameraInfo.facing = type;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            cameraInfo.facing = Facing.FRONT;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            cameraInfo.facing = Facing.BACK;
        }
        cameraInfo.orientation = info.orientation;

        return cameraInfo;
    }

    @Override
    public CameraService open(int cameraNumber) {
        // With an external camera no new one is opened; otherwise Camera.open replaces the field,
        // and the RuntimeException it throws on failure reaches the caller.
        if (isCameraExternal) {
            return this;
        }
        camera = Camera.open(cameraNumber);
        return this;
    }

    @Override
    public CameraService open(int cameraNumber, StateCallback callback) {
        if (isCameraExternal) {
            return this;
        }

        camera = Camera.open(cameraNumber);
        // Platform error codes are forwarded, with this service, to the client's onError.
        camera.setErrorCallback((error, camera) -> {
            if (callback != null) {
                callback.onError(this, error);
            }
        });
        camera.setZoomChangeListener((zoomValue, stopped, camera) -> {

        });
        return this;
    }

    @Override
    public void stop(Boolean isCancelAutoFocus) {
        if (camera == null) {
            return;
        }
        // reconnect takes the camera back after unlock handed it to another process; a failure is
        // ignored, so the autofocus cancel and the preview stop still run.
        try {
            camera.reconnect();
        } catch (Exception error) {

        }
        if (isCancelAutoFocus) {
            camera.cancelAutoFocus();
        }
        camera.stopPreview();
    }

    @Override
    public void unlock() {
        if (camera == null) {
            return;
        }

        // Hands the camera to another process such as a MediaRecorder; stop calls reconnect to
        // take it back.
        camera.unlock();
    }

    @Override
    public void close() {
        if (camera == null) {
            return;
        }

        // Nulling after release makes a second close do nothing and sends later calls into their
        // null-camera early returns.
        camera.release();
        camera = null;
    }

    @Override
    public List<Size> getSupportedVideoSizes() {
        List<Size> sizes = new ArrayList<Size>(1);
        if (camera == null) {
            return sizes;
        }

        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> camera_sizes = parameters.getSupportedVideoSizes();
        // null, если у камеры нет отдельных размеров для видео
        if (camera_sizes == null) {
            return sizes;
        }
        for (Camera.Size cameraSize : camera_sizes) {
            sizes.add(new Size(cameraSize.width, cameraSize.height));
        }
        return sizes;
    }

    @Override
    public List<Size> getSupportedPreviewSizes() {
        List<Size> sizes = new ArrayList<Size>(1);
        if (camera == null) {
            return sizes;
        }

        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> camera_sizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size cameraSize : camera_sizes) {
            sizes.add(new Size(cameraSize.width, cameraSize.height));
        }
        return sizes;
    }

    @Override
    public List<int[]> getSupportedPreviewFpsRange() {
        List<int[]> ranges = new ArrayList<int[]>(1);
        if (camera == null) {
            return ranges;
        }

        Camera.Parameters parameters = camera.getParameters();
        List<int[]> camera_ranges = parameters.getSupportedPreviewFpsRange();
        // The camera's own list is returned in place of the fresh one whenever it exists; each
        // int[] holds a minimum and a maximum fps scaled by 1000, for example {15000, 30000} for
        // 15 to 30 fps.
        if (camera_ranges != null) {
            return camera_ranges;
        }
        return ranges;
    }

    @Override
    public List<FocusMode> getSupportedFocusModes() {
        List<FocusMode> modes = new ArrayList<FocusMode>(1);
        if (camera == null) {
            return modes;
        }

        Camera.Parameters parameters = camera.getParameters();
        List<String> items = parameters.getSupportedFocusModes();
        if (items != null) {
            // Only continuous-video is mapped, so the list holds at most one mode, and every other
            // platform mode is dropped.
            if (items.contains("continuous-video")) {
                modes.add(FocusMode.CONTINUOUS_VIDEO);
            }
        }
        return modes;
    }

    @Override
    public Size getPreferredPreviewSizeForVideo() {
        if (camera == null) {
            return null;
        }
        // A camera without separate video sizes has no preferred one: its preview size serves.
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size item = parameters.getPreferredPreviewSizeForVideo();
        if (item == null) {
            item = parameters.getPreviewSize();
        }

        return new Size(item.width, item.height);
    }

    @Override
    public void setFocusMode(FocusMode mode) {
        // Every mode other than CONTINUOUS_VIDEO returns here, so the check below always holds
        // when it is reached.
        if (camera == null || mode != FocusMode.CONTINUOUS_VIDEO) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        if (mode == FocusMode.CONTINUOUS_VIDEO) {
            parameters.setFocusMode("continuous-video");
        }
        camera.setParameters(parameters);
    }

    @Override
    public Boolean isFlashModeSupported() {
        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();
        // A null current flash mode is how the legacy parameters report a camera with no flash.
        return (parameters.getFlashMode() != null);
    }

    @Override
    public void setFlashMode(FlashMode mode) {
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getFlashMode() == null) {
            return;
        }

        // Any mode other than OFF selects torch, a steady light, rather than a flash fired per
        // picture.
        parameters.setFlashMode((mode == FlashMode.OFF) ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }

    @Override
    public void setDisplayOrientation(int degrees) {
        if (camera == null) {
            return;
        }

        camera.setDisplayOrientation(degrees);
    }

    @Override
    public void setDirectParam(String key, String value) {
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        // Key and value go into the parameter set as given; setParameters throws a
        // RuntimeException if the device rejects them, and it reaches the caller.
        parameters.set(key, value);
        camera.setParameters(parameters);
    }

    @Override
    public void setRotation(int rotation) {
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        // Sets the rotation recorded for captured pictures in degrees; the preview display is
        // turned by setDisplayOrientation instead.
        parameters.setRotation(rotation);
        camera.setParameters(parameters);
    }

    @Override
    public void setZoom(int zoom) {
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        // zoom is an index from 0 to getMaxZoom into getZoomRatios. In the same write,
        // continuous-video focus is applied again whenever the device lists it.
        parameters.setZoom(zoom);
        List<String> items = parameters.getSupportedFocusModes();
        if (items != null) {
            if (items.contains("continuous-video")) {
                parameters.setFocusMode("continuous-video");
            }
        }
        camera.setParameters(parameters);
    }

    @Override
    public Boolean isZoomSupported() {
        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();
        return parameters.isZoomSupported();
    }

    @Override
    public Boolean isSmoothZoomSupported() {
        if (camera == null) {
            return false;
        }

        Camera.Parameters parameters = camera.getParameters();
        return parameters.isSmoothZoomSupported();
    }

    @Override
    public int getMaxZoom() {
        if (camera == null) {
            return 0;
        }

        Camera.Parameters parameters = camera.getParameters();
        return parameters.getMaxZoom();
    }

    @Override
    public List<Integer> getZoomRatios() {
        List<Integer> items = new ArrayList<>(1);
        // Ratios are percentages, one per zoom index from 0 to getMaxZoom: 100 means no zoom and
        // 250 means 2.5x.
        if (camera == null || !isZoomSupported()) {
            return items;
        }

        Camera.Parameters parameters = camera.getParameters();
        return parameters.getZoomRatios();
    }

    @Override
    public String flatten() {
        if (camera == null) {
            // Without a camera the result is an empty string, not null; with one, it is the whole
            // parameter set as semicolon-separated key=value pairs.
            return "";
        }

        Camera.Parameters parameters = camera.getParameters();
        return parameters.flatten();
    }

    @Override
    public void setPreviewSize(int width, int height) {
        if (camera == null) {
            return;
        }

        Camera.Parameters parameters = camera.getParameters();
        // The pair should come from getSupportedPreviewSizes, since setParameters throws on a size
        // the device does not support.
        parameters.setPreviewSize(width, height);
        camera.setParameters(parameters);
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }

        try {
            // A null holder is ignored; an IOException or RuntimeException from the platform is
            // logged.
            if (holder != null) {
                camera.setPreviewDisplay(holder);
            }
        } catch (RuntimeException | IOException error) {
            Log.e(TAG, "setPreviewDisplay failed: " + error);
        }
    }

    @Override
    public void setPreviewTexture(SurfaceTexture texture) {
        if (camera == null) {
            return;
        }

        try {
            // As with setPreviewDisplay, a null texture is ignored and platform failures are only
            // logged.
            if (texture != null) {
                camera.setPreviewTexture(texture);
            }
        } catch (RuntimeException | IOException error) {
            Log.e(TAG, "setPreviewTexture failed: " + error);
        }
    }

    @Override
    public void bindToMediaRecorder(MediaRecorder videoRecorder) {
        if ((videoRecorder == null) || (camera == null)) {
            return;
        }
        // MediaRecorder.setCamera expects the camera to be unlocked first, which unlock does.
        videoRecorder.setCamera(camera);
    }

    @Override
    public void startPreview() {
        if (camera == null) {
            return;
        }

        // A display or texture must be set before this; stop and stopPreview end the preview.
        camera.startPreview();
    }

    @Override
    public void stopPreview() {
        if (camera == null) {
            return;
        }

        camera.stopPreview();
    }

    /**
     * Получение ориентации устройства
     *
     * @param cameraNumber номер устройства
     *
     */
    @Override
    public int getOrientation(int cameraNumber) {
        // Unlike getCameraInfoByNumber, there is no range check here, so any number goes straight
        // to Camera.getCameraInfo.
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraNumber, info);
        return info.orientation;
    }
}
