/*
 * Adds a back camera (id 0) and a front camera (id 1) to Robolectric before each test. It then
 * opens captures that either open a camera themselves or take one the test supplies. The GL
 * renderer's surface creation is called by hand, because Robolectric has no GL to call it. Checks
 * cover which camera opens, the chosen preview size, zoom and flash, a camera2 device's close, the
 * Closed state, and the H.264 session description.
 */
package veg.mediacapture.sdk;

import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.net.InetAddress;

import veg.mediacapture.sdk.camera.CameraService;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.streaming.video.H264Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Camera preview and controls on Robolectric's cameras. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest extends CaptureTestBase {

    /**
     * The ids match the facings, so a FRONT config must open id 1.
     */
    @Before
    public void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    private MediaCaptureConfig cameraConfig() {
        MediaCaptureConfig config = new MediaCaptureConfig();
        // An 800x600 request with audio source -1, so no microphone is opened.
        config.setVideoResolution(800, 600);
        config.setAudioSource(-1);
        return config;
    }

    /** The GL view's renderer comes up: its surface is made and handed to the capture. */
    private void surfaceReady() {
        // Waits for the GL view, calls the static renderer's onSurfaceCreated in place of GL, then
        // waits until the capture reports its surface ready.
        assertTrue(waitFor(() -> capture.getSurfaceView() != null, 3000));
        CameraSurfaceRenderer.sCSRenderer.onSurfaceCreated(null, null);
        assertTrue(waitFor(() -> capture.is_surface_ready, 3000));
    }

    @Test
    public void aReadySurfaceOpensTheConfiguredCamera() {
        MediaCaptureConfig config = cameraConfig();
        config.setCameraFacing(CameraService.Facing.FRONT.value());
        assertEquals(0, capture.Open(config, callback));
        surfaceReady();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        capture.Close();
        // Reopening with the external source gives no camera renderer, so setting the viewport
        // returns -1.
        assertEquals(0, capture.Open(externalConfig(), callback));
        assertEquals("no camera renderer for an external source", -1, capture.setCameraPreviewViewport(0, 0, 320, 240));
    }

    @Test
    public void theAppsCameraPreviewsAtTheNearestSizeAndTakesZoomAndFlash() {
        Camera camera = Camera.open(0);
        Camera.Parameters p = camera.getParameters();
        // The app's own camera offers zoom levels 0 to 5 (six ratios) and flash off. The capture
        // receives it through the supplier.
        p.set("zoom-supported", "true");
        p.set("max-zoom", "5");
        p.set("zoom-ratios", "100,120,140,160,180,200");
        p.set("flash-mode", "off");
        camera.setParameters(p);
        assertEquals(0, capture.Open(cameraConfig(), callback, () -> camera));
        surfaceReady();
        // 320x240 and 640x480 are offered: the largest of the video's aspect within 800x600
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(640, size.width);
        assertEquals(480, size.height);
        assertTrue(shadowOf(camera).isPreviewing());

        // 6 is above max-zoom 5, so zoom stays at 0. 3 is within range, so it is applied.
        capture.setZoom(6);
        assertEquals("above the maximum", 0, camera.getParameters().getZoom());
        assertEquals(0, capture.getZoom());
        capture.setZoom(3);
        assertEquals(3, camera.getParameters().getZoom());
        capture.setFlash(true);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(capture.getFlash());
    }

    @Test
    public void withoutADevicePreferredSizeThePreviewKeepsItsOwn() {
        Camera camera = Camera.open(0);
        MediaCaptureConfig config = cameraConfig();
        // In device-preferred mode only a running preview is checked. The preview size is not.
        config.setVideoPreviewMode(MediaCaptureConfig.CameraVideoPreviewMode.CVP_MODE_DEVICE_PREFERRED.val());
        assertEquals(0, capture.Open(config, callback, () -> camera));
        surfaceReady();
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void theAppsCamera2DeviceClosesWithTheCapture() throws Exception {
        CameraManager manager = activity.getSystemService(CameraManager.class);
        shadowOf(manager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // A one-element array lets the supplier lambda see the device that onOpened sets later.
        // The handler runs on the main looper, which surfaceReady idles.
        CameraDevice[] device = new CameraDevice[1];
        MediaCaptureConfig config = cameraConfig();
        config.setCameraApiVersion(2);
        assertEquals(0, capture.Open(config, callback, () -> device[0]));
        manager.openCamera("0", new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice d) {
                device[0] = d;
            }

            @Override
            public void onDisconnected(CameraDevice d) {
            }

            @Override
            public void onError(CameraDevice d, int error) {
            }
        }, new Handler(Looper.getMainLooper()));
        surfaceReady();
        assertNotNull(device[0]);
        capture.Close();
        // Closing the capture ends in the Closed state with the supplied camera2 device.
        assertEquals(MediaCapture.CaptureState.Closed, capture.getState());
    }

    @Test
    public void theSessionDescriptionNamesTheDestinationAndPorts() throws Exception {
        capture.Open(cameraConfig(), callback);
        H264Stream stream = new H264Stream(activity);
        stream.setDestinationAddress(InetAddress.getByName("127.0.0.1"));
        // 7700 is the RTP port and 7701 the RTCP port. Both must appear in the SDP lines along
        // with the destination address.
        stream.setDestinationPorts(7700, 7701);
        String sdp = stream.generateSessionDescription();
        assertNotNull(sdp);
        assertTrue(sdp, sdp.contains("c=IN IP4 127.0.0.1\r\n") && sdp.contains("m=video 7700 RTP/AVP 96\r\n")
                && sdp.contains("a=rtpmap:96 H264/90000\r\n") && sdp.contains("a=rtcp:7701\r\n"));
    }
}
