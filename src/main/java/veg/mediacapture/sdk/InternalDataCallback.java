/*
 * Declares the callbacks through which a capture producer hands encoded codec output, video frames
 * and audio packets to a consumer. It also reports duration updates, camera loss, camera surface
 * readiness and size, and render-state changes, and asks the consumer for an external camera
 * object returned as a plain Object.
 */
package veg.mediacapture.sdk;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;

import java.nio.ByteBuffer;

import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

public interface InternalDataCallback {
	 void OnMediaCodecFrame(int trackIndex, int index, ByteBuffer buffer, MediaCodec.BufferInfo info);
	 void OnMediaFrameVideo(VideoFrame frame);
	 void OnMediaFrameAudio(AudioPacket packet);
	 void OnUpdateDuration(long duration, boolean isUpdate);
	 void OnCameraDied();
	 void OnCameraSurfaceReady(SurfaceTexture surface);
	 void OnCameraSurfaceChanged(SurfaceTexture surface, int width, int height);
	 void OnRenderStateChanged(int state);
	 Object OnRequestExternalCamera();
}
