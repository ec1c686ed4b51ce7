package veg.mediacapture.sdk.camera;

/**
 * By implementing this interface you will be able to control camera opening flow.
 * Implemented camera will be used further by CameraService
 */
public interface ExternalCameraDelegate {

    /**
     * Gets called when instance of this delegate is provided.
     * It is your responsibility here to open camera and return Camera or CameraDevice object
     * @return - Camera or CameraDevice
     */
    Object requestCamera();

}
