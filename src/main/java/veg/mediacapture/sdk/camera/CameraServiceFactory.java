/*
 * Chooses the CameraService implementation. Below API 21 it always returns the legacy
 * implementation and ignores both arguments. From API 21, an already opened CameraDevice or Camera
 * is wrapped by its matching implementation. With no such object, camera_api == 2 selects the
 * camera2 implementation and any other value selects the legacy one.
 */
package veg.mediacapture.sdk.camera;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraDevice;
import android.os.Build;

public class CameraServiceFactory
{
    @SuppressWarnings("deprecation")
    public static CameraService build(Context context, int camera_api, Object camera_ptr)
    {
        if (Build.VERSION.SDK_INT < 21) {
            // camera_api parameter is ignored
            return new CameraAPIImpl();
        } else
        {
            if ((camera_ptr != null) && (camera_ptr instanceof CameraDevice))
            {
                return new Camera2APIImpl(context, (CameraDevice) camera_ptr);
            } else if ((camera_ptr != null) && (camera_ptr instanceof Camera))
            {
                return new CameraAPIImpl((Camera) camera_ptr);
            } else if(camera_api == 2) {
                return new Camera2APIImpl(context);
            } else
                return new CameraAPIImpl();
        }
    }
}
