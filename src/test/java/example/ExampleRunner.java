package example;

import android.content.Intent;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import veg.mediacapture.sdk.CaptureTestBase;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;

/**
 * Runs ExampleActivity under Robolectric:
 *   mvn test -Dtest=ExampleRunner -Durl=rtmp://127.0.0.1:1935/live/example -Dsurefire.failIfNoSpecifiedTests=false
 * Robolectric has no camera frames, GL or hardware encoder, so this runner plays their part: it
 * adds a camera, creates the preview surface as the GL view would, and feeds 5 seconds of real
 * H.264 and AAC, made by Debian's ffmpeg, through OnMediaCodecFrame as the encoders would.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner extends CaptureTestBase {

    @Test
    public void run() throws Exception {
        // Robolectric's Camera reports only cameras added this way; without this call the capture
        // has none to open.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // Without -Durl the url is the empty string.
        Intent intent = new Intent().putExtra("url", System.getProperty("url", ""));
        ActivityController<ExampleActivity> app = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        capture = app.get().capture;
        // Robolectric runs no GL thread, so the renderer's surface callback is made by hand once
        // the renderer and view exist.
        waitFor(() -> CameraSurfaceRenderer.sCSRenderer != null && capture.getSurfaceView() != null, 3000);
        CameraSurfaceRenderer.sCSRenderer.onSurfaceCreated(null, null);
        // the preview comes up on the main looper before an encoder would start
        waitFor(() -> false, 1000);
        // The width tag 1280 matches the 1280x720 picture, and speed 1.0 paces the frames at real
        // time.
        feed(media(5, "aac", "1280x720"), 1280, 1.0);
        // Destroying the activity runs its onDestroy, which stops and closes the capture.
        app.pause().stop().destroy();
    }
}
