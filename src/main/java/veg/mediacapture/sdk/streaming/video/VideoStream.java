/*
 * Drives video capture for a stream, either from a device camera (camera and offscreen-surface
 * capture sources) or from the screen through a MediaProjection virtual display, depending on the
 * capture source in the session config. The constructor reads that config and then either picks a
 * camera index or records the real display metrics and registers a display listener.
 * prepare_preview opens and configures the camera and starts its preview, or, in virtual-display
 * mode, checks the stored permission result and creates the virtual displays. prepare binds the
 * camera to the inherited MediaRecorder using mQuality. stop, stop_preview and release tear these
 * down in that order. The quality setters raise mQualityHasChanged, and a successful prepare
 * clears it.
 */
package veg.mediacapture.sdk.streaming.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.camera.CameraService;
import veg.mediacapture.sdk.camera.CameraServiceFactory;
import veg.mediacapture.sdk.streaming.MediaStream;
import veg.mediacapture.sdk.streaming.SessionBuilder;

/**
 * Don't use this class directly.
 */
public abstract class VideoStream extends MediaStream {
	protected final static String TAG = "VideoStream";

	public static final int LOG_LEVEL = 7;

	/**
	 * Static, so every stream instance logs through this one logger at LOG_LEVEL.
	 */
	static MLog Log = new MLog(TAG, LOG_LEVEL);

	/**
	 * Starts as a copy of the shared default, so the setters below change only this stream's
	 * settings.
	 */
	protected VideoQuality mQuality = VideoQuality.defaultVideoQuality.clone();
	protected SurfaceHolder.Callback mSurfaceHolderCallback = null;
	protected SurfaceHolder mSurfaceHolder = null;
	protected SurfaceTexture mSurfaceTexture = null;
	protected boolean mFlashState = false;
	/**
	 * Raised by the quality setters only when a value really differs; cleared at the end of a
	 * successful prepare.
	 */
	protected boolean mQualityHasChanged = false;
	protected int mVideoEncoder;
	/**
	 * Index into the camera service's camera list, chosen by setCamera and used by
	 * prepare_preview, prepare and the CamcorderProfile lookups.
	 */
	protected int mCameraId = 0;
	protected CameraService mCamera;
	/**
	 * Filled by setCamera and never left null by it; its orientation and facing drive the rotation
	 * math in both prepare methods.
	 */
	protected CameraService.CameraInfo m_cameraInfo = null;
	/**
	 * Both are reset to 0 whenever a new camera is opened; mZoomMax is then read once from the
	 * camera, and setZoom rejects values above it.
	 */
	protected int mZoomVal = 0;
	protected int mZoomMax = 0;
	protected boolean isAutoFocusing = false;
	protected boolean isFocused = false;
	protected boolean isSamsungS4Zoom = false;
	protected boolean isZoomStarted = false;
	protected boolean isSmoothZoom = false;

	/**
	 * Copied from mQuality when the virtual display is created, so the display follows the stream
	 * resolution and not the screen size.
	 */
	private int mWidth;
	private int mHeight;
	private DisplayMetrics mMetrics = new DisplayMetrics();

	private DisplayManager mDisplayManager = null;
	private VirtualDisplay mVirtualDisplay = null;
	/**
	 * Second virtual display that mirrors into mImageReader, so TakeScreenshotImage can grab
	 * frames alongside the main display.
	 */
	private VirtualDisplay mVirtualDisplayScreenshot = null;
	private ImageReader mImageReader;
	private DisplayManager.DisplayListener mDisplayListener = null;

	private MediaProjectionManager mProjectionManager = null;
	private MediaProjection mProjection = null;
	private MediaProjection.Callback mProjectionCallback;
	/**
	 * Permission result stored by setResultCodeData; prepare_preview refuses virtual-display
	 * capture unless the code is RESULT_OK and the data is non-null.
	 */
	private int mResultCode = -1;
	private Intent mResultData = null;

	/**
	 * In virtual-display mode this wraps the preview SurfaceTexture and is the target of
	 * mVirtualDisplay.
	 */
	private Surface mSurface = null;

	public VideoStream(Context context) {
		// The front-facing value only matters when no config exists, because setCamera replaces
		// the argument with the config's facing.
		this(CameraService.Facing.FRONT.value(), context);
	}

	/**
	 * Don't use this class directly.
	 * 
	 * @param context
	 */
	public VideoStream(int camera_idx, Context context) {
		super(context);

		// Runs before the config is read; it only depends on Build fields.
		check_device();

		// Every later branch in this class switches on this config's capture source, so it must be
		// set before setCamera or any prepare call.
		mConfig = SessionBuilder.getInstance().getConfig();

		// Camera and offscreen-surface modes both take frames from a camera, so both need a camera
		// index chosen here.
		if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val()
				|| mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
			setCamera(camera_idx);
		} else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// getRealMetrics gives the full screen size, including the status bar
			display.getRealMetrics(mMetrics);

			if (Build.VERSION.SDK_INT >= 17) {
				// listen to the displays added/removed to handle the mirroring
				// mode
				mDisplayListener = new DisplayManager.DisplayListener() {
					// Tracks at most one added display at a time, which is the only one whose
					// later events are considered.
					private boolean mNewDisplayAdded = false;
					private int mCurrentDisplayId = -1;

					@Override
					public void onDisplayAdded(int displayId) {
						Log.d("onDisplayAdded id=" + displayId);

						// A second display added while one is tracked is ignored until the tracked
						// one is removed.
						if (!mNewDisplayAdded && mCurrentDisplayId == -1) {
							mNewDisplayAdded = true;
							mCurrentDisplayId = displayId;
						}
					}

					@Override
					public void onDisplayRemoved(int displayId) {
						Log.d("onDisplayRemoved id=" + displayId);

						// Removing some other display leaves the tracked one in place.
						if (mCurrentDisplayId == displayId) {
							mNewDisplayAdded = false;
							mCurrentDisplayId = -1;
						}
					}

					@Override
					public void onDisplayChanged(int displayId) {
						Log.d("onDisplayChanged id=" + displayId);

						// Only the first change event after the tracked display was added clears
						// the flag.
						if (mCurrentDisplayId == displayId && mNewDisplayAdded) {

							mNewDisplayAdded = false;

							if (Build.VERSION.SDK_INT >= 17) {
								Display display = mDisplayManager.getDisplay(displayId);
							}
						}
					}
				};

				mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
				// A null handler makes the callbacks run on the calling thread's looper; release
				// unregisters this listener.
				mDisplayManager.registerDisplayListener(mDisplayListener, null);
			}
		}
	}

	private void startScreenCapture() {
		// Both branches end in createVirtualDisplay, which does nothing if the projection is still
		// null.
		if (mProjection != null) {
			android.util.Log.i(TAG, "The media projection is already gotten");
			createVirtualDisplay();

		} else {
			android.util.Log.i(TAG, "Get media projection with the existing permission");
			// getProjection also registers the onStop callback and reports failure through
			// OnCameraDied.
			mProjection = getProjection();
			createVirtualDisplay();
		}
	}

	/**
	 * Only the displays and image reader are released; mProjection is kept, so a later start
	 * reuses it.
	 */
	private void stopScreenCapture() {
		destroyVirtualDisplay();
	}

	/**
	 * Must be called with the screen-capture permission result before prepare_preview in
	 * virtual-display mode.
	 */
	public void setResultCodeData(int resultCode, Intent resultData) {
		Log.d("SetResult " + resultCode + " " + resultData);

		mResultCode = resultCode;
		mResultData = resultData;

	}

	/**
	 * Needed before getProjection creates a projection; with a null manager the generic catch in
	 * getProjection reports OnCameraDied.
	 */
	public void setProjectionManager(MediaProjectionManager projectionManager) {
		mProjectionManager = projectionManager;
	}

	/**
	 * Returns the cached projection, or creates one from the stored permission result when none
	 * exists yet. On failure it calls OnCameraDied and returns whatever mProjection holds,
	 * possibly null. Below API 21 it only returns the field.
	 */
	public MediaProjection getProjection() {
		if (Build.VERSION.SDK_INT >= 21) {
			try {
				if (mProjection == null) {
					mProjection = mProjectionManager.getMediaProjection(mResultCode, mResultData);

					// When the system stops the projection, the displays are released and the
					// field cleared, so the next start asks the manager again.
					mProjectionCallback = new MediaProjection.Callback() {
						@Override
						public void onStop() {
							Log.d("MediaProjection.Callback onStop obj:" + this.toString());
							destroyVirtualDisplay();
							mProjection = null;
						}
					};

					// getMediaProjection can return null for a result that was not RESULT_OK; no
					// callback is registered then.
					if (mProjection != null) {
						mProjection.registerCallback(mProjectionCallback, null);
					}
				}
			} catch (IllegalStateException e) {
				Log.e("Failed to getMediaProjection: on Android API < 29 this error means that the user wants to start multiple concurrent media projections with the same capture intent.");
				if (media_callback != null) {
					media_callback.OnCameraDied();
				}
			} catch (Exception e) {
				Log.e("Failed to getMediaProjection " + e);
				if (media_callback != null) {
					media_callback.OnCameraDied();
				}
			}
		}

		return mProjection;
	}

	private void createVirtualDisplay() {
		// Runs only with a projection and no existing main display, so repeated starts do not
		// create duplicates.
		if (mProjection != null && mVirtualDisplay == null) {

			// Example: a quality of 1280x720 gives two 1280x720 virtual displays at the screen's
			// density.
			mWidth = mQuality.resX;
			mHeight = mQuality.resY;
			Log.d("createVirtualDisplay WxH (px): " + mWidth + "x" + mHeight + ", dpi: "
					+ mMetrics.densityDpi);

			int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;

			if (Build.VERSION.SDK_INT >= 21) {
				// mSurface may still be null here; setPreviewTexture later attaches a surface to
				// this display through setSurface.
				mVirtualDisplay = mProjection.createVirtualDisplay("MyVirtualDisplay", mWidth, mHeight,
						mMetrics.densityDpi, flags, mSurface, null, null);

				// RGBA_8888 with two buffers, so acquireLatestImage can hold at most two images at
				// once.
				mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
				mVirtualDisplayScreenshot = mProjection.createVirtualDisplay("MyVirtualDisplayScreenshot", mWidth, mHeight,
						mMetrics.densityDpi, flags, mImageReader.getSurface(), null, null);
			}
		}
	}

	private void destroyVirtualDisplay() {
		Log.d("destroyVirtualDisplay");
		// Both displays are released before the reader is closed, so no display still draws into
		// the reader's surface.
		if (Build.VERSION.SDK_INT >= 19) {
			if (mVirtualDisplay != null) {
				Log.d("destroyVirtualDisplay release");
				mVirtualDisplay.release();
				mVirtualDisplay = null;
			}
			if (mVirtualDisplayScreenshot != null) {
				Log.d("destroyVirtualDisplay for screenshots release");
				mVirtualDisplayScreenshot.release();
				mVirtualDisplayScreenshot = null;
			}
			if (mImageReader != null) {
				Log.d("ImageReader close");
				mImageReader.close();
				mImageReader = null;
			}
		}
	}

	/**
	 * Sets isSamsungS4Zoom when a case-insensitive substring match on both manufacturer and model
	 * succeeds; null fields skip the check.
	 */
	public void check_device() {
		Log.v("=VideoStream manufacturer=" + Build.MANUFACTURER + " model=" + Build.MODEL);
		if (Build.MANUFACTURER != null && Build.MODEL != null) {
			if (Build.MANUFACTURER.toLowerCase().contains("samsung")) {
				if (Build.MODEL.toLowerCase().contains("sm-c101")) {
					Log.i("Samsung S4 Zoom!");
					isSamsungS4Zoom = true;
				}
			}
		}
	}

	/**
	 * Sets the camera that will be used to capture video. You can call this method at any time and changes will take
	 * effect next time you start the stream.
	 * 
	 * @param camera
	 *            Can be either CameraInfo.CAMERA_FACING_BACK or CameraInfo.CAMERA_FACING_FRONT
	 */
	public void setCamera(int camera) {
		if (mConfig != null) {
			// When a config exists, its facing replaces the argument, so the argument only counts
			// without a config.
			camera = mConfig.getCameraFacing();
		}
		// Temporary service used only to enumerate cameras; prepare_preview and prepare build
		// their own instance.
		CameraService tmpCamera = CameraServiceFactory.build(mContext,
				mConfig != null ? mConfig.getCameraApiVersion() : 1, media_callback != null
						? media_callback.OnRequestExternalCamera() : null);

		int numCameras = tmpCamera.getNumberOfCameras();
		for (int i = 0; i < numCameras; i++) {
			CameraService.Facing type = tmpCamera.getCameraTypeByNumber(i);
			// in case we have only 1 camera - just use it
			if (numCameras == 1) {
				mCameraId = i;
				m_cameraInfo = tmpCamera.getCameraInfoByNumber(i);
				break;
			}
			// Otherwise the first camera whose facing value equals the requested one wins.
			if (type.value() == camera) {
				mCameraId = i;
				m_cameraInfo = tmpCamera.getCameraInfoByNumber(i);
				break;
			}
		}

		// With no match, or no cameras, a default info keeps later rotation code from
		// dereferencing null; mCameraId keeps its previous value, initially 0.
		if (m_cameraInfo == null) {
			m_cameraInfo = new CameraService.CameraInfo();
		}

	}

	/**
	 * Sets a Surface to show a preview of recorded media (video). You can call this method at any time and changes
	 * will take effect next time you call {@link #start()}.
	 */
	public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
		// The old callback is detached from the old holder first, so a replaced surface can no
		// longer report camera death.
		if (mSurfaceHolderCallback != null && mSurfaceHolder != null) {
			mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
		}

		// A null holder only detaches the earlier callback.
		if (surfaceHolder == null) {
			return;
		}

		mSurfaceHolderCallback = new SurfaceHolder.Callback() {
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				// Losing the surface is reported as camera death only while streaming.
				if (isStreaming()) {
					Log.d("Surface destroyed: video streaming stopped.");
					if (media_callback != null) {
						media_callback.OnCameraDied();
					}
				}
			}
		};

		mSurfaceHolder = surfaceHolder;
		mSurfaceHolder.addCallback(mSurfaceHolderCallback);
	}

	/**
	 * Stores the texture for prepare_preview. In virtual-display mode it also rebuilds mSurface
	 * around it and, if a display exists, retargets that display. Any earlier mSurface is released
	 * first.
	 */
	public void setPreviewTexture(SurfaceTexture st) {
		mSurfaceTexture = st;
		Log.d("Set surfaceTexture " + mSurfaceTexture + " prevSurface: " + mSurface);

		if (mSurface != null) {
			mSurface.release();
		}

		if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {

			Log.d("Wrap surface texture");

			// The buffer size is set before wrapping, so frames match the virtual display's
			// mQuality size.
			mSurfaceTexture.setDefaultBufferSize(mQuality.resX, mQuality.resY);
			mSurface = new Surface(mSurfaceTexture);
			if (mVirtualDisplay != null) {
				Log.d("Set surface " + mSurface);
				// VirtualDisplay.setSurface needs API 20; below that the new surface is used only
				// when a display is next created.
				if (Build.VERSION.SDK_INT >= 20) {
					mVirtualDisplay.setSurface(mSurface);
				}
			}
		}
	}

	/**
	 * Turns the LED on or off if phone has one.
	 */
	public void setFlashState(boolean state) {
		// Stored even without a camera; prepare_preview and prepare apply it when a camera is
		// configured.
		mFlashState = state;
		if (mCamera != null && mCamera.isFlashModeSupported()) {
			mCamera.setFlashMode(mFlashState ? CameraService.FlashMode.TORCH
					: CameraService.FlashMode.OFF);
		}
	}

	/** Returns the requested state of the LED. */
	public boolean getFlashState() {
		return mFlashState;
	}

	public void setZoom(int val) {
		if (mCamera == null) return;

		// mZoomMax stays 0 until a camera is prepared, so until then only 0 is applied. A
		// rejected value leaves the stored one as it was.
		if (val <= mZoomMax) {
			mZoomVal = val;
			mCamera.setZoom(val);
		} else {
			Log.d("Zoom value " + val + " is bigger than max supported zoom value " + mZoomMax);
		}
	}

	public int getZoom() {
		return mZoomVal;
	}

	/**
	 * Modifies the resolution of the stream. You can call this method at any time and changes will take effect next
	 * time you call {@link #start()}.
	 */
	public void setVideoSize(int width, int height) {
		// The flag is raised only on a real change, so repeating the same size does not force a
		// reconfiguration.
		if (mQuality.resX != width || mQuality.resY != height) {
			mQuality.resX = width;
			mQuality.resY = height;
			mQualityHasChanged = true;
		}
	}

	/**
	 * Modifies the framerate of the stream. You can call this method at any time and changes will take effect next
	 * time you call {@link #start()}.
	 */
	public void setVideoFramerate(int framerate) {
		if (mQuality.framerate != framerate) {
			mQuality.framerate = framerate;
			mQualityHasChanged = true;
		}
	}

	/**
	 * Modifies the bitrate of the stream. You can call this method at any time and changes will take effect next time
	 * you call {@link #start()}.
	 */
	public void setVideoEncodingBitrate(int bitrate) {
		if (mQuality.bitrate != bitrate) {
			mQuality.bitrate = bitrate;
			mQualityHasChanged = true;
		}
	}

	/** Modifies the quality of the stream. */
	public void setVideoQuality(VideoQuality quality) {
		// Relies on VideoQuality.equals; an equal quality leaves the flag untouched.
		if (!mQuality.equals(quality)) {
			// A copy is kept, so the caller's object and this stream's settings stay apart.
			mQuality = quality.clone();
			mQualityHasChanged = true;
		}
	}

	/**
	 * Encoder constant passed to MediaRecorder.setVideoEncoder in prepare.
	 */
	protected void setVideoEncoder(int videoEncoder) {
		mVideoEncoder = videoEncoder;
	}

	/**
	 * Stops the stream.
	 * */
	@Override
	public synchronized void stop() {
		// The base stream stops first; only then is the camera stopped, with the autofocus flag
		// telling it whether focusing was in progress.
		super.stop();

		if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val()
				|| mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
			Log.v("=>stop() mCamera=" + mCamera);
			if (mCamera != null) {
				mCamera.stop(isAutoFocusing);
				isAutoFocusing = false;
			}
			Log.v("<=stop() mCamera=" + mCamera);
		} else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
		}
	}

	/**
	 * Closes and clears the camera so the next prepare_preview opens a fresh one; every other
	 * capture source destroys the virtual displays instead.
	 */
	public void stop_preview() {
		if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val()
				|| mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
			if (mCamera != null) {
				Log.v("=stop_preview");
				mCamera.close();
				mCamera = null;
			}
		} else {
			stopScreenCapture();
		}
	}

	/**
	 * For camera sources it opens the camera if needed, then sets zoom limits, flash, focus,
	 * rotation and preview size, attaches the preview target and starts the preview. For virtual
	 * display it requires the stored permission result. A RuntimeException closes the camera and
	 * is rethrown.
	 */
	public void prepare_preview() throws IllegalStateException, IOException {
		Log.d("PREPARE_PREVIEW");

		if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val()
				|| mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {

			// The zoom state belonged to the previous camera, so it is reset whenever a new one is
			// opened.
			if (mCamera == null) {
				Log.v("CameraID=" + mCameraId);

				mCamera = CameraServiceFactory.build(mContext,
						mConfig != null ? mConfig.getCameraApiVersion() : 1, media_callback != null
								? media_callback.OnRequestExternalCamera() : null);

				mCamera.open(mCameraId, new CameraService.StateCallback() {
					@Override
					public void onOpened(CameraService camera) {
					}

					@Override
					public void onDisconnected(CameraService camera) {
						if (media_callback != null) {
							media_callback.OnCameraDied();
						}
					}

					@Override
					public void onError(CameraService camera, int error) {
						if (media_callback != null) {
							media_callback.OnCameraDied();
						}
					}

				});
				mZoomVal = 0;
				mZoomMax = 0;
			}

			try {
				Log.i("Camera parameters: " + mCamera.flatten());
				// The maximum is read only once per opened camera, since mZoomMax stays non-zero
				// afterwards.
				if (mZoomMax == 0) {
					if (mCamera.isZoomSupported()) {
						mZoomMax = mCamera.getMaxZoom();
						Log.v("Zoom supported! max_zoom: " + mZoomMax);
					} else {
						Log.v("Zoom NOT supported :(");
					}
				}

				isSmoothZoom = false;
				if (mCamera.isSmoothZoomSupported()) {
					isSmoothZoom = true;
					Log.v("Smooth Zoom supported! max_zoom=" + mZoomMax);
				} else {
					Log.v("Smooth Zoom NOT supported :(");
				}

				// Reapplies the stored flash state to the newly configured camera.
				mCamera.setFlashMode(mFlashState ? CameraService.FlashMode.TORCH : CameraService.FlashMode.OFF);

				// set focus mode CAF if supported
				List<CameraService.FocusMode> supportedFocusModes = mCamera.getSupportedFocusModes();
				if (supportedFocusModes != null
						&& supportedFocusModes.contains(CameraService.FocusMode.CONTINUOUS_VIDEO)) {
					mCamera.setFocusMode(CameraService.FocusMode.CONTINUOUS_VIDEO);
					Log.v("Set camera focus mode FOCUS_MODE_CONTINUOUS_VIDEO");
				} else {
					Log.w("Device's camera doesn't support FOCUS_MODE_CONTINUOUS_VIDEO mode!"
							+ "This may cause unfocused blurry video effect!");
				}

				// calculate and rotate preview correctly
				if (mConfig.getVideoOrientation() != 0) {
					int cameraRotationOffset = m_cameraInfo.orientation;
					Log.v("CameraInfo orientation=" + cameraRotationOffset + " mConfig.getVideoOrientation()="
							+ mConfig.getVideoOrientation());

					int degrees = 0;
					// Maps the display's rotation constant to degrees; any other value leaves 0.
					int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
							.getRotation();
					switch (rotation) {
					case Surface.ROTATION_0:
						degrees = 0;
						break;
					case Surface.ROTATION_90:
						degrees = 90;
						break;
					case Surface.ROTATION_180:
						degrees = 180;
						break;
					case Surface.ROTATION_270:
						degrees = 270;
						break;
					}

					int displayRotation = mConfig.getVideoOrientation();

					if (m_cameraInfo.facing == CameraService.Facing.FRONT) {
						// Front camera with sensor offset 270 and display at 90 gives (270+90)%360
						// = 0; unless the camera filter is 1, it is mirrored to (360-0)%360 = 0.
						displayRotation = (cameraRotationOffset + degrees) % 360;
						if (mConfig.getCameraFilter() != 1) {
							displayRotation = (360 - displayRotation) % 360;
						}
					} else {
						// Back camera with offset 90 and display at 0 gives (90-0+360)%360 = 90;
						// with camera filter 1 it becomes 270.
						displayRotation = (cameraRotationOffset - degrees + 360) % 360;
						if (mConfig.getCameraFilter() == 1) {
							displayRotation = (360 - displayRotation) % 360;
						}
					}

					mCamera.setDisplayOrientation(displayRotation);

					int rotate = 0;

					if (m_cameraInfo.facing == CameraService.Facing.FRONT) {
						// The rotation applied to captured frames, without mirroring: front offset
						// 270 at display 90 gives 0, back offset 90 at display 0 gives 90.
						rotate = (360 + cameraRotationOffset + degrees) % 360;
					} else {
						rotate = (360 + cameraRotationOffset - degrees) % 360;
					}
					Log.v("CameraInfo displayRotation=" + displayRotation + " degrees=" + degrees
							+ " cameraRotationOffset=" + cameraRotationOffset + " rotate=" + rotate);

					// Config orientation 90 gives portrait; every other non-zero value gives
					// landscape.
					mCamera.setDirectParam("orientation", mConfig.getVideoOrientation() == 90 ? "portrait"
							: "landscape");

					mCamera.setRotation(rotate);
				}

				// Supported preview sizes
				List<CameraService.Size> cam_preview_sizes = mCamera.getSupportedPreviewSizes();
				if (cam_preview_sizes != null && cam_preview_sizes.size() > 0) {
					int preview_w = 0;
					int preview_h = 0;

					// determine video aspect ratio
					double base_w = mConfig.getVideoOrientation() == 0 ? mConfig
							.getVideoWidth() : mConfig.getVideoHeight();

					double base_h = mConfig.getVideoOrientation() == 0 ? mConfig
							.getVideoHeight() : mConfig.getVideoWidth();

					double base_aspect = base_w / base_h;

					int near_w = 0;
					int near_h = 0;

					for (CameraService.Size prsize : cam_preview_sizes) {
						// Sizes with zero height are skipped so the aspect division is safe.
						if (prsize.height < 1) {
							continue;
						}

						// determine video width value
						int w = mConfig.getVideoOrientation() == 0 ? mConfig
								.getVideoWidth() : mConfig.getVideoHeight();

						// determine camera aspect ratio
						double cam_aspect = (double) prsize.width / prsize.height;

						// Keeps the widest size no wider than the target whose aspect is within
						// 0.001. Example: target 1280x720 among 1920x1080, 1280x720 and 640x480
						// picks 1280x720; 1920 is too wide and 640x480 is 1.333.
						if (preview_w <= prsize.width && prsize.width <= w
								&& Math.abs(base_aspect - cam_aspect) < 0.001) {
							// resolution is ok for our settings - store it
							preview_w = prsize.width;
							preview_h = prsize.height;
						}

						// Until an exact aspect match is found, tracks the widest size no wider
						// than the target whatever its aspect; once a match exists it stops
						// updating.
						if (preview_w == 0 && near_w <= prsize.width && prsize.width <= w) {
							// resolution is smaller but closer than the one
							// found before
							near_w = prsize.width;
							near_h = prsize.height;
						}
					}

					// chose preview resolution calculated above and provided by
					// user settings
					if (mConfig.getVideoPreviewMode() == MediaCaptureConfig.CameraVideoPreviewMode.CVP_MODE_DEVICE_PREFERRED
							.val()) {
						Log.i("Using camera video preview mode CVP_MODE_DEVICE_PREFERRED");
						CameraService.Size r = mCamera.getPreferredPreviewSizeForVideo();
						preview_w = r.width;
						preview_h = r.height;
					} else if (mConfig.getVideoPreviewMode() == MediaCaptureConfig.CameraVideoPreviewMode.CVP_MODE_ENCODE_NEAREST
							.val()) {
						Log.i("Using camera video preview mode CVP_MODE_ENCODE_NEAREST");
						if (preview_w == 0) {
							// only nearest value exists - use it to avoid
							// scaling
							preview_w = near_w;
							preview_h = near_h;
						}
					} else if (mConfig.getVideoPreviewMode() == MediaCaptureConfig.CameraVideoPreviewMode.CVP_MODE_CUSTOM
							.val()) {
						preview_w = mConfig.getVideoPreviewModeCustomResolutionWidth();
						preview_h = mConfig.getVideoPreviewModeCustomResolutionHeight();
						// -1 means the custom size was never configured, so preparation stops with
						// an exception.
						if (preview_w == -1 || preview_h == -1) {
							String errorMsg = "Camera video preview CVP_MODE_CUSTOM mode requested but custom resolution wasn't set!";
							Log.e(errorMsg);
							throw new RuntimeException(errorMsg);
						}
						Log.i("Using camera video preview mode CVP_MODE_CUSTOM with custom resolution "
								+ preview_w + "x" + preview_h);
					}

					Log.i("Requesting camera video preview resolution " + preview_w + "x" + preview_h);
					mCamera.setPreviewSize(preview_w, preview_h);
				}

				// Holder and texture are both applied when both are set; the texture call comes
				// second.
				if (mSurfaceHolder != null) {
					mCamera.setPreviewDisplay(mSurfaceHolder);
				}

				if (mSurfaceTexture != null) {
					mCamera.setPreviewTexture(mSurfaceTexture);
				}
				mCamera.startPreview();
			} catch (RuntimeException e) {
				Log.i("RuntimeException: " + e);
				mCamera.close();
				mCamera = null;
				throw e;
			}

		} else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
			// setResultCodeData must have supplied an OK code and non-null data before screen
			// capture can start.
			if (mResultCode != Activity.RESULT_OK || mResultData == null) {
				throw new RuntimeException("ResultCode != Activity.RESULT_OK, you have to ask permission first!");
			}

			startScreenCapture();
		}
	}

	/**
	 * Resets the recorder and opens the camera if needed, then applies flash, zoom limits and
	 * rotation. It unlocks the camera for the recorder, configures the recorder from mQuality and
	 * lets the base class finish with the file name. A RuntimeException or IOException closes and
	 * clears the camera before being rethrown.
	 */
	@Override
	public void prepare(String filename) throws IllegalStateException, IOException {

		mMediaRecorder.reset();

		if (mCamera == null) {
			mCamera = CameraServiceFactory.build(mContext,
					mConfig != null ? mConfig.getCameraApiVersion() : 1, media_callback != null
							? media_callback.OnRequestExternalCamera() : null);

			mCamera.open(mCameraId, new CameraService.StateCallback() {
				@Override
				public void onOpened(CameraService camera) {
				}

				@Override
				public void onDisconnected(CameraService camera) {
					if (media_callback != null) {
						media_callback.OnCameraDied();
					}
				}

				@Override
				public void onError(CameraService camera, int error) {
					if (media_callback != null) {
						media_callback.OnCameraDied();
					}
				}

			});
			mZoomVal = 0;
			mZoomMax = 0;
		}

		// Ranges come in thousandths of a frame per second and are divided by 1000 for the log, so
		// [15000, 30000] logs "15, 30, ".
		List<int[]> s_list = mCamera.getSupportedPreviewFpsRange();
		for (Iterator<int[]> iter = s_list.iterator(); iter.hasNext();) {
			int[] tmp_rate = iter.next();
			StringBuffer sb = new StringBuffer();
			sb.append("supportedPreviewRate: ");
			for (int i = 0, len = tmp_rate.length; i < len; i++) {
				sb.append(tmp_rate[i] / 1000 + ", ");
			}
			Log.d(sb.toString());
		}

		// The profiles only feed these log lines; when both exist, the 720P lookup replaces the
		// time-lapse one.
		CamcorderProfile pr = null;
		if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P)) {
			pr = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P);
			Log.v("QUALITY_TIME_LAPSE_720P " + pr.toString());
		} else {
			Log.v("NO PROFILE QUALITY_TIME_LAPSE_720P ");
		}
		if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P)) {
			pr = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_720P);
			Log.v("QUALITY_720P" + " quality=" + pr.quality + " bitrate=" + pr.videoBitRate + " fps="
					+ pr.videoFrameRate + " x=" + pr.videoFrameWidth + " y=" + pr.videoFrameHeight);
		} else {
			Log.v("NO PROFILE QUALITY_720P ");
		}

		try {

			mCamera.setFlashMode(mFlashState ? CameraService.FlashMode.TORCH : CameraService.FlashMode.OFF);

			if (mZoomMax == 0) {
				if (mCamera.isZoomSupported()) {
					mZoomMax = mCamera.getMaxZoom();
					Log.v("Zoom supported! max_zoom=" + mZoomMax);
				} else {
					Log.v("Zoom NOT supported :(");
				}
			}

			boolean isSmoothZoom = false;
			if (mCamera.isSmoothZoomSupported()) {
				isSmoothZoom = true;
				Log.v("Smooth Zoom supported! max_zoom=" + mZoomMax);
			} else {
				Log.v("Smooth Zoom NOT supported :(");
			}

			// calculate and rotate preview correctly
			if (mQuality.orientation == 90) {

				// video size is set rotated - set camera properties rotated to
				// get correct preview orientation as well
				int cameraRotationOffset = m_cameraInfo.orientation;
				Log.v("CameraInfo orientation=" + cameraRotationOffset);

				int degrees = 0;
				int rotation = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
						.getRotation();
				switch (rotation) {
				case Surface.ROTATION_0:
					degrees = 0;
					break;
				case Surface.ROTATION_90:
					degrees = 90;
					break;
				case Surface.ROTATION_180:
					degrees = 180;
					break;
				case Surface.ROTATION_270:
					degrees = 270;
					break;
				}

				int displayRotation = 0;
				if (m_cameraInfo.facing == CameraService.Facing.FRONT) {
					displayRotation = (cameraRotationOffset + degrees) % 360;
					displayRotation = (360 - displayRotation) % 360; // compensate
																		// the
																		// mirror
				} else { // back-facing
					displayRotation = (cameraRotationOffset - degrees + 360) % 360;
				}

				mCamera.setDisplayOrientation(displayRotation);

				int rotate = 0;

				if (m_cameraInfo.facing == CameraService.Facing.FRONT) {
					rotate = (360 + cameraRotationOffset + degrees) % 360;
				} else {
					rotate = (360 + cameraRotationOffset - degrees) % 360;
				}
				Log.v("CameraInfo displayRotation=" + displayRotation + " degrees=" + degrees + " cameraRotationOffset="
						+ cameraRotationOffset + " rotate=" + rotate);
				mCamera.setDirectParam("orientation", "portrait");
				mCamera.setRotation(rotate);
			}

			// Stop and bind to MediaRecorder
			mCamera.stopPreview();
			mCamera.unlock();

			mCamera.bindToMediaRecorder(mMediaRecorder);

			// MediaRecorder requires this order: video source, then output format, then encoder
			// and the video settings, before prepare.
			mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

			if (mode == 1 || mModeDefaultWasUsed) {
			}

			mMediaRecorder.setVideoEncoder(mVideoEncoder);

			mMediaRecorder.setVideoSize(mQuality.resX, mQuality.resY);
			Log.v("resX=" + mQuality.resX + " resY=" + mQuality.resY);

			mMediaRecorder.setVideoFrameRate(mQuality.framerate);

			Log.v("HRV bitrate=" + mQuality.bitrate);
			mMediaRecorder.setVideoEncodingBitRate(mQuality.bitrate);

			// Zero means no rotation, so the hint is set only for other orientations.
			if (mQuality.orientation != 0) {
				mMediaRecorder.setOrientationHint(mQuality.orientation);
			}

			// Only a SurfaceHolder gives the recorder a preview surface; a SurfaceTexture alone
			// gives none.
			if (mSurfaceHolder != null) {
				mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
			} else if (mSurfaceTexture != null) {
			}

			// The flag is cleared only after the base prepare succeeds, so a failed prepare leaves
			// pending changes marked.
			super.prepare(filename);
			mQualityHasChanged = false;
		} catch (RuntimeException e) {
			// Both exception kinds close and clear the camera so the next prepare opens it again.
			mCamera.close();
			mCamera = null;
			throw e;
		} catch (IOException e) {
			mCamera.close();
			mCamera = null;
			throw e;
		}
	}

	@Override
	public abstract String generateSessionDescription() throws IllegalStateException, IOException;

	/**
	 * Stops the stream and stops the preview.
	 */
	@Override
	public void release() {
		// Stream and preview stop first; the listener, the wrapper surface and the projection are
		// released after them, and the base class last.
		stop();
		stop_preview();

		if (Build.VERSION.SDK_INT >= 17 && mDisplayManager != null) {
			mDisplayManager.unregisterDisplayListener(mDisplayListener);
		}

		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		if (mProjection != null) {
			Log.v("Stop Virtual Display");

			if (Build.VERSION.SDK_INT >= 21) {
				if (mProjectionCallback != null) {
					// The callback is unregistered before stop, so its onStop handler does not run
					// during this teardown.
					mProjection.unregisterCallback(mProjectionCallback);
				}
				try {
					mProjection.stop();
				} catch (Exception e) {
					Log.e("MediaProjection stop failed: " + e);
				}
				mProjection = null;
			}
		}
		if (mProjectionManager != null) {
			mProjectionManager = null;
		}
		super.release();
	}

	/**
	 * Returns the camera's zoom ratio at index mZoomVal; it needs an open camera, and the index
	 * stays within the ratios only if mZoomMax matches the list.
	 */
	public int getZoomVal() {
		int val = 0;
		List<Integer> zoom_list = mCamera.getZoomRatios();

		if (isSamsungS4Zoom) {
			val = zoom_list.get(mZoomVal).intValue();
		} else {
			val = zoom_list.get(mZoomVal).intValue();
		}

		String sf = mCamera.flatten();
		Log.v("all params1=" + sf);

		return val;
	}

	/**
	 * Returns the newest frame from the screenshot reader, or null below API 19, without a reader,
	 * or when no new frame is ready; with two buffers, callers must close each Image before more
	 * can be acquired.
	 */
	public Image TakeScreenshotImage() {

		if (Build.VERSION.SDK_INT >= 19) {

			if (mImageReader != null) {
				return (mImageReader.acquireLatestImage());
			}
		}
		return null;
	}

}
