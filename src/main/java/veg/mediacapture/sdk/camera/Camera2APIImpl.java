/*
 * Adapts the Camera2 framework to the CameraService interface. Camera numbers index the
 * CameraManager id list, and the count, facing, sensor orientation, output size and flash queries
 * read the manager directly. open(int, StateCallback) starts a background HandlerThread and opens
 * the device on it. It then waits, up to 30 seconds, on a one-permit semaphore that a device
 * callback frees. startPreview needs a texture from setPreviewTexture and builds a repeating
 * preview request on a new capture session. close tears down the session, the device and the
 * thread. When a CameraDevice is passed in, open(int, StateCallback) and startPreview leave it
 * alone.
 */
package veg.mediacapture.sdk.camera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Реализация сервиса камеры на камере 2го поколения
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Camera2APIImpl implements CameraService {
    private static final String TAG = "CameraService: Camera2";
    /**
     * System camera service, fetched in each constructor and used for id lists, characteristics,
     * opening the device and the torch.
     */
    private final CameraManager manager;
    // Контекст с которого создана сессия съёмки.
    private final Context context;
    // Устройство камеры.
    private CameraDevice camera;
    // Текстура публикации превью на UI.
    private SurfaceTexture texture;
    // Текущий идентификатор камеры.
    private String cameraId;
    // Параметры захвата.
    private CaptureRequest.Builder mPreviewBuilder;
    // Сессия съёмки.
    private CameraCaptureSession mPreviewSession;
    // The surface of the preview session, released when the session closes.
    private Surface mPreviewSurface;
    // Если камера предоставлена извне, то не трогаем ее.
    private Boolean isCameraExternal = false;
    // Поток фоновых событий.
    private HandlerThread mBackgroundThread;
    // Обработчик фоновых событий.
    private Handler mBackgroundHandler;
    // Семафор управления доступом к камере.
    private Semaphore mCameraOpenLock = new Semaphore(1);

    /**
     * Конструктор API камеры 2го поколения
     *
     * @param context контекст приложения
     */
    public Camera2APIImpl(Context context) {
        this.context = context;
        // cameraId stays empty until an open call picks one from the id list, and the
        // characteristic queries read from that id.
        cameraId = "";
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        isCameraExternal = false;

        Log.e(TAG, "Camera2API constructor");
    }

    /**
     * Конструктор API камеры 2го поколения
     *
     * @param context контекст приложения
     * @param inCamera внешнее устройство камеры
     */
    public Camera2APIImpl(Context context, CameraDevice inCamera) {
        this.context = context;
        cameraId = "";
        manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // The supplied device is kept as camera, so close still closes it, while isCameraExternal
        // makes open(int, StateCallback) and startPreview return early.
        this.camera = inCamera;
        isCameraExternal = true;

        Log.e(TAG, "Camera2API constructor with external");
    }

    @Override
    public int getNumberOfCameras() {
        Log.e(TAG, "getNumberOfCameras");
        // Any failure from the manager, such as a CameraAccessException, is reported as zero
        // cameras.
        try {
            String[] cameraIds = manager.getCameraIdList();
            return cameraIds.length;
        } catch (Exception error) {
            return 0;
        }
    }

    @Override
    public Facing getCameraTypeByNumber(int cameraNumber) {
        Log.e(TAG, "getCameraTypeByNumber " + cameraNumber);
        Facing type = Facing.UNKNOWN;
        try {
            String[] cameraIds = manager.getCameraIdList();
            int numberOfCameras = cameraIds.length;
            // A number at or past the end of the list gives UNKNOWN here; a negative number passes
            // this check and makes the array index throw, which the catch also turns into UNKNOWN.
            if (numberOfCameras == 0 || cameraNumber >= numberOfCameras) {
                return type;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIds[cameraNumber]);
            // Each check unboxes LENS_FACING and compares it with one constant; a value matching
            // none keeps UNKNOWN, and a null value throws into the catch, which also yields
            // UNKNOWN.
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                type = Facing.FRONT;
            }
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                type = Facing.BACK;
            }
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                type = Facing.EXTERNAL;
            }
            return type;
        } catch (Exception error) {
        }
        return type;
    }

    @Override
    public CameraInfo getCameraInfoByNumber(int cameraNumber) {
        try {
            String[] cameraIds = manager.getCameraIdList();
            int numberOfCameras = cameraIds.length;
            // A number outside the list gives null rather than a default object; any exception,
            // including a negative index, also ends in the null return below.
            if (numberOfCameras == 0 || cameraNumber >= numberOfCameras) {
                return null;
            }

            CameraInfo cameraInfo = new CameraInfo();
            Facing type = Facing.UNKNOWN;
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIds[cameraNumber]);
            cameraInfo.facing = type;
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
                cameraInfo.facing = Facing.FRONT;
            }
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK) {
                cameraInfo.facing = Facing.BACK;
            }
            if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_EXTERNAL) {
                cameraInfo.facing = Facing.EXTERNAL;
            }
            cameraInfo.orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            return cameraInfo;
        } catch (Exception error) {
            return null;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public CameraService open(int cameraNumber) {
        Log.e(TAG, "open " + cameraNumber);

        // Only the chosen id is recorded here; no device is opened. Missing permission gives null,
        // while an exception such as a number outside the list is swallowed and this is returned
        // with cameraId unchanged.
        try {
            String[] cameraIds = manager.getCameraIdList();
            if (context.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            Log.e(TAG, "openCamera " + cameraNumber);
            cameraId = cameraIds[cameraNumber];
        } catch (Exception e) {
        }
        return this;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public CameraService open(int cameraNumber, StateCallback callback) {
        Log.e(TAG, "open " + cameraNumber);
        // opening is true only while openCamera itself runs, so the catch gives back the permit
        // only for a throw from that call.
        boolean opening = false;
        try {
            String[] cameraIds = manager.getCameraIdList();
            if (context.checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            // An external device is used as given: no thread is started, cameraId is not changed
            // and nothing waits.
            if (isCameraExternal) {
                return this;
            }
            // The thread is started before openCamera so the device and session callbacks run on
            // its looper; startBackgroundThread first stops any earlier thread.
            startBackgroundThread();
            Log.e(TAG, "openCamera " + cameraNumber);
            cameraId = cameraIds[cameraNumber];

            // The permit taken here is returned only by one of the three device callbacks, so the
            // tryAcquire below blocks until the device is opened, disconnected or has failed.
            mCameraOpenLock.acquire();
            opening = true;
            manager.openCamera(cameraIds[cameraNumber], new CameraDevice.StateCallback() {
                @Override
                public void onOpened(@NonNull CameraDevice inCamera) {
                    // camera is written on the background thread and read by the caller after the
                    // wait; the semaphore release and the later acquire order the write before the
                    // read.
                    camera = inCamera;
                    cameraId = cameraIds[cameraNumber];
                    Log.e(TAG, "onOpened: camera: " + inCamera);
                    mCameraOpenLock.release();
                    Log.e(TAG, "onOpened: camera: " + inCamera);
                }

                @Override
                public void onDisconnected(@NonNull CameraDevice device) {
                    Log.e(TAG, "onDisconnected: camera: " + device);
                    // The client is notified before the device is closed and the fields cleared,
                    // so inside its callback it still sees the old camera and id.
                    if (callback != null) {
                        callback.onDisconnected(Camera2APIImpl.this);
                    }
                    device.close();
                    camera = null;
                    cameraId = "";
                    // Releasing here also ends the wait in open when the device could not be
                    // opened.
                    mCameraOpenLock.release();
                }

                @Override
                public void onError(@NonNull CameraDevice device, int error) {
                    Log.e(TAG, "onError: camera: " + device + ", error: " + error);
                    if (callback != null) {
                        callback.onError(Camera2APIImpl.this, error);
                    }
                    device.close();
                    camera = null;
                    cameraId = "";
                    mCameraOpenLock.release();
                }
            }, mBackgroundHandler);
            opening = false;

            // Waits at most 30000 ms, that is 30 s, for a callback; whether the permit is won or
            // the wait times out, execution continues the same way and this is returned.
            if (!(mCameraOpenLock.tryAcquire(30000, TimeUnit.MILLISECONDS))) {

            }
            // Handing the permit back leaves the semaphore free for close, which holds it while
            // tearing the device down.
            mCameraOpenLock.release();
            Log.e(TAG, "open finished.");
        } catch (Exception e) {
            Log.e(TAG, "open failed: " + e);
            // No callback will give back the permit of an openCamera call that threw.
            if (opening) {
                mCameraOpenLock.release();
            }
        }

        return this;
    }

    @Override
    public void stop(Boolean isCancelAutoFocus) {
        if (camera == null) {
            return;
        }
        // TODO реализовать
    }

    @Override
    public void unlock() {
    }

    @Override
    public void close() {
        Log.e(TAG, "close started.");
        // The permit is taken so the teardown cannot interleave with an open still waiting on a
        // device callback; a failed acquire is ignored and the teardown goes ahead.
        if (camera != null) {
            try {
                mCameraOpenLock.acquire();
            } catch (Exception e) {

            }
            // The session and its Surface are closed before the device that owns them.
            closePreviewSession();
            camera.close();
            mCameraOpenLock.release();
        }
        // A device that was disconnected or failed has left camera null; its thread stops too.
        stopBackgroundThread();

        Log.e(TAG, "close finished.");
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public List<Size> getSupportedVideoSizes() {
        // Sizes come from the YUV_420_888 outputs in the stream configuration map of cameraId; any
        // failure, such as a missing map or an unknown id, leaves the list empty.
        Log.e(TAG, "getSupportedVideoSizes " + cameraId);
        List<Size> sizes = new ArrayList<Size>(1);
        try {
            CameraCharacteristics properties = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap  configMap = properties.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            android.util.Size[] camera_sizes = configMap.getOutputSizes(ImageFormat.YUV_420_888);
            for (android.util.Size cameraSize : camera_sizes) {
                sizes.add(new Size(cameraSize.getWidth(), cameraSize.getHeight()));
            }
        } catch (Exception error) {
        }
        return sizes;
    }

    @Override
    public List<Size> getSupportedPreviewSizes() {
        List<Size> sizes = new ArrayList<Size>(1);

        return sizes;
    }

    @Override
    public List<int[]> getSupportedPreviewFpsRange() {
        List<int[]> ranges = new ArrayList<int[]>(1);

        return ranges;
    }

    @Override
    public List<FocusMode> getSupportedFocusModes() {
        List<FocusMode> modes = new ArrayList<FocusMode>(1);

        return modes;
    }

    @Override
    public Size getPreferredPreviewSizeForVideo() {
        // A fixed 640x480 is reported whichever camera is chosen.
        return new Size(640, 480);
    }

    @Override
    public void setFocusMode(FocusMode mode) {
    }

    @Override
    public Boolean isFlashModeSupported() {
        Log.e(TAG, "isFlashModeSupported " + cameraId);
        try {
            // FLASH_INFO_AVAILABLE is returned as the Boolean the characteristics hold; a failed
            // lookup gives false.
            CameraCharacteristics properties = manager.getCameraCharacteristics(cameraId);
            return properties.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        } catch (Exception error) {

        }
        return false;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void setFlashMode(FlashMode mode) {
        Log.e(TAG, "setFlashMode " + cameraId);
        try {
            CameraCharacteristics properties = manager.getCameraCharacteristics(cameraId);
            // Flash is driven through the manager's torch mode, not through a capture request: any
            // mode other than OFF turns the torch on, and a camera without a flash unit is left
            // alone. A null FLASH_INFO_AVAILABLE and any torch failure end in the empty catch.
            if (properties.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                manager.setTorchMode(cameraId, mode == FlashMode.OFF ? false : true);
            }
        } catch (Exception error) {
        }
    }

    @Override
    public void setDisplayOrientation(int degrees) {
    }

    @Override
    public void setDirectParam(String key, String value) {
    }

    @Override
    public void setRotation(int rotation) {

    }

    @Override
    public void setZoom(int zoom) {
        Log.e(TAG, "setZoom " + cameraId);
    }

    @Override
    public Boolean isZoomSupported() {
        return false;
    }

    @Override
    public Boolean isSmoothZoomSupported() {
        return false;
    }

    @Override
    public int getMaxZoom() {
        return 0;
    }

    @Override
    public List<Integer> getZoomRatios() {
        List<Integer> items = new ArrayList<>(1);

        return items;
    }

    @Override
    public String flatten() {
        return null;
    }

    @Override
    public void setPreviewSize(int width, int height) {
    }

    @Override
    public void setPreviewDisplay(SurfaceHolder holder) {
    }

    @Override
    public void setPreviewTexture(SurfaceTexture texture) {
        // The texture is only stored here; startPreview wraps it in a Surface, so it must be set
        // before startPreview is called.
        this.texture = texture;
    }

    @Override
    public void bindToMediaRecorder(MediaRecorder videoRecorder) {
    }

    @Override
    public void startPreview() {
        // Needs a device opened by open(int, StateCallback); an external device is never previewed
        // here.
        if (camera == null || isCameraExternal) {
            return;
        }
        try {
            // Any earlier session and its Surface are released first, so only one preview session
            // targets the texture.
            closePreviewSession();
            // создаём билдер
            mPreviewBuilder = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // The Surface is kept in mPreviewSurface so closePreviewSession can release it later.
            Surface previewSurface = mPreviewSurface = new Surface(texture);
            mPreviewBuilder.addTarget(previewSurface);

            // The session outputs only to this Surface. Configuration finishes asynchronously on
            // the background handler, and only then is the repeating request started.
            camera.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {

                @Override
                public void onConfigured(@NonNull CameraCaptureSession cameraCaptureSession) {
                    mPreviewSession = cameraCaptureSession;
                    updatePreview();
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession cameraCaptureSession) {

                }
            }, mBackgroundHandler);

        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void stopPreview() {
    }

    /**
     * Получение ориентации устройства
     *
     * @param cameraNumber номер устройства
     */
    @Override
    public int getOrientation(int cameraNumber) {
        // Reads the sensor orientation of the numbered camera regardless of cameraId or whether a
        // device is open; only CameraAccessException gives 0, and an out-of-range number throws to
        // the caller.
        try {
            String[] cameraIds = manager.getCameraIdList();
            CameraCharacteristics properties = manager.getCameraCharacteristics(cameraIds[cameraNumber]);
            return properties.get(CameraCharacteristics.SENSOR_ORIENTATION );
        } catch (CameraAccessException e) {
            return 0;
        }
    }

    private void startBackgroundThread() {
        // Stopping first means repeated opens leave no older HandlerThread running. getLooper
        // waits until the started thread has prepared its looper, so the handler is bound before
        // any callback is posted.
        stopBackgroundThread();
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        // quitSafely lets queued callbacks finish, and join waits for the thread to end. The
        // fields are cleared only when the join completes without interruption. Without a
        // thread (an external camera, open(int), or closed already) there is nothing to stop.
        if (mBackgroundThread == null) {
            return;
        }
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void updatePreview() {
        // This runs from onConfigured on the background thread; the null check covers a device
        // cleared by a disconnect or error in between.
        if (camera == null || isCameraExternal) {
            return;
        }
        try {
            // The builder from startPreview gets its control mode, is built into a request and
            // repeats until the session closes; no result callback is attached, so frames go to
            // the Surface with no per-frame reports.
            setUpCaptureRequestBuilder(mPreviewBuilder);
            mPreviewSession.setRepeatingRequest(mPreviewBuilder.build(), null, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void setUpCaptureRequestBuilder(CaptureRequest.Builder builder) {
        // CONTROL_MODE_AUTO lets the device's auto-exposure, auto-focus and auto-white-balance
        // routines each follow their own mode settings.
        builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
    }

    private void closePreviewSession() {
        // The session is closed before its Surface is released, and each field is nulled, so
        // calling this again does nothing.
        if (mPreviewSession != null) {
            mPreviewSession.close();
            mPreviewSession = null;
        }
        if (mPreviewSurface != null) {
            mPreviewSurface.release();
            mPreviewSurface = null;
        }
    }
}
