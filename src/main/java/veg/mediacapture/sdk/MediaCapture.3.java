package veg.mediacapture.sdk;

import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.util.HashMap;
import java.util.Map;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;

// buffered capture to video and streaming to rtmp protocol
public class MediaCapture 	extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback
{
	protected MediaCaptureConfig mConfig = null;
	static MLog Log;

	/**
	 * Each state has a fixed int code from 0 to 6; forValue returns null for a code outside that
	 * range.
	 */
	public enum CaptureState{ Opening(0),Opened(1),Started(2),Paused(3),Stopped(4),Closing(5),Closed(6);
		private final int value;
		private static final Map<Integer, CaptureState> typesByValue = new HashMap<Integer, CaptureState>();
		CaptureState(int value)       { this.value = value;      }
		static {for (CaptureState type : CaptureState.values()) { typesByValue.put(type.value, type); } }
		public static CaptureState forValue(int value) { return typesByValue.get(value);}
		public static int forType(CaptureState type)   { return type.value;}
	}

	/**
	 * The main channel uses rtmp_thread, the secondary channel uses rtmp_thread_sec, and both
	 * channels share the single rtsp_thread.
	 */
	private StreamThread rtmp_thread=null, rtmp_thread_sec=null, rtsp_thread=null;
	private RecThread rec_thread_sec=null;
	// --------------------------------------------------------------------------------
	// Statistics and information
	public long getLastVideoPTS(int streamer_type, boolean is_sec)
	{
		// The statistics getters return 0 when no streamer exists for the given type and channel.
		StreamThread s = _getStreamer(streamer_type, is_sec);
		return s==null ? 0L : s.last_pts_video;
	}
	public long getLastAudioPTS(int streamer_type, boolean is_sec)
	{
		StreamThread s = _getStreamer(streamer_type, is_sec);
		return s==null ? 0L : s.last_pts_audio;
	}
	public int getStatReconnectCount(int streamer_type, boolean is_sec)
	{
		StreamThread s = _getStreamer(streamer_type, is_sec);
		return s==null ? 0 : s.nstat_reconnect_count;
	}

	/**
	 * Timeshift counts as an active output when either the main or the secondary timeshift setting
	 * is non-zero; it is false when there is no config.
	 */
	public boolean isUseTimeshift()	{
		if(mConfig==null)
			return false;
		return mConfig.getRecordTimeshift()!=0 || mConfig.getRecordTimeshiftSec()!=0;
	}
	// --------------------------------------------------------------------------------
	// public methods Start, Stop, StartStreaming, StopStreaming - full main Start and stop rec+streaming with video controlling
	AudioEncoderCore audioCapture=null;
	CaptureState statePlayer;

	boolean is_statePlayer_changed=false;
	public synchronized void Start()
	{
		Log.i("=>Start");
		// Below API 21 the secondary channel and video orientation are forced off before any
		// config check, so later code in Start sees isUseSec() false and never enables a secondary
		// streamer.
		if(Build.VERSION.SDK_INT < 21 ) {
			mConfig.setUseSec(false);
			mConfig.setVideoOrientation(0);
		}

		// Start is a no-op unless at least one output is requested; in that case audio is not
		// started, the state is not changed and is_statePlayer_changed stays as it was.
		if(! (mConfig.isRecording() || mConfig.isStreaming() || mConfig.isTranscoding() || isUseTimeshift())) {
			Log.e("<=Start config all stopped");
			return;
		}
		if(audioCapture!=null){
			if(0!=audioCapture.start()) { Log.e("Unable to start audio capture"); }
		}
		// activate the rtmp and rtsp channels that have an url set
		if(mConfig.isStreaming()) {
			// A streamer is switched on only when its url is non-empty; an empty url leaves that
			// type off even when streaming is requested.
			mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false, mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0);
			mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false, mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0);
			// Secondary streamers additionally need isUseSec(), which is always false below API
			// 21.
			mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true, mConfig.isUseSec() && mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0);
			mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true, mConfig.isUseSec() && mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0);
			// The main and secondary flags are derived from the per-type switches, so a channel
			// with no usable url ends up marked as unused.
			mConfig.setUseMainStreaming(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false)||mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false));
			mConfig.setUseSecStreaming (mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true)||mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true));
		}

		// startRec runs after the streaming switches are set, so it sees the final on/off state of
		// every streamer.
		startRec(); //start RecThread and RTMP channels internal
			statePlayer = CaptureState.Started;
			is_statePlayer_changed=true;

	Log.i("<=Start isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	public synchronized void Stop()
	{
		Log.i("=>Stop");
		// The first stopRec argument is 1 only for the camera capture source and 0 for every other
		// source.
		if(mConfig.getCaptureSource()==MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val())
			stopRec(1, 0);
		else
			stopRec(0, 0);
		// The state is set to Stopped before the streaming flags are cleared and regardless of
		// which outputs were running.
		statePlayer=CaptureState.Stopped ;
		is_statePlayer_changed=true;
		if(audioCapture!=null) audioCapture.release();
		// All four per-type switches are cleared so that a later Start recomputes them from the
		// urls.
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false, false);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false, false);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true, false);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true, false);
		mConfig.setUseMainStreaming(false);
		mConfig.setUseSecStreaming (false);
		Log.i("<=Stop");
	}
	// start and stop one streamer type of the main channel
	public synchronized void StartStreaming(int streamer_type)
	{
		if ((streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() && streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()))
		{
			Log.e("<=StartStreaming streamer_type="+streamer_type+" ERROR unsupported type");
			return;
		}
		Log.i("=>StartStreaming streamer_type="+streamer_type);
		// With secondary control on, starting main streaming from a fully stopped state also turns
		// the secondary channel off, so the secondary stays off until it is started on its own.
		if(!mConfig.isStreaming() && mConfig.isUseSecControl()) mConfig.setUseSecStreaming (false);
		mConfig.setStreaming(true);
		mConfig.setUseMainStreaming(true);
		mConfig._setStreamingOn(streamer_type,false,true);
		// When recording is not running, the recording and transcoding flags are cleared before
		// startRec, so the restart carries streaming only.
		if(!isRec()) { // if start after stopping - restart recording
			mConfig.setRecording(false);
			mConfig.setTranscoding(false);
			startRec();
		}else {
			// When recording is already running, only a missing thread for the requested type is
			// created; an existing thread is kept as it is.
			if (rtmp_thread == null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
				rtmp_thread = new StreamThread(streamer_type,false);
			if (rtsp_thread == null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
				rtsp_thread = new StreamThread(streamer_type,false);
		}
		statePlayer=CaptureState.Started ;
		is_statePlayer_changed=true;
		Log.i("<=StartStreaming streamer_type="+streamer_type+" isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	public synchronized void StopStreaming(int streamer_type)
	{
		if ((streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() && streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()))
		{
			Log.e("<=StopStreaming streamer_type="+streamer_type+" ERROR unsupported type");
			return;
		}
		Log.i("=>StopStreaming streamer_type="+streamer_type);
		mConfig._setStreamingOn(streamer_type, false, false);
		// Only the rtmp thread of the main channel is stopped directly, with a 10000 wait value;
		// the rtsp thread is shared and stopped only when no channel uses rtsp or rtmp.
		if(rtmp_thread !=null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
			rtmp_thread.stop(10000);
		// The main channel is marked unused only when neither of its streamer types is on, and
		// streaming as a whole ends only when the secondary channel is also idle.
		if(!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false))
		{
			mConfig.setUseMainStreaming(false);
			if (!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))
			{
				mConfig.setStreaming(false);
				if (rtsp_thread != null)
					rtsp_thread.stop(10000);
			}
		}
		// Recording stops only when nothing at all is left: no streaming, no file recording, no
		// transcoding and no timeshift.
		if(!(mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding() || isUseTimeshift())) { // if all streams and file stopped, then stop recording
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopStreaming streamer_type="+streamer_type+" isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}

	// start and stop all streamers of the main channel
	public synchronized void StartStreaming()
	{
		Log.i("=>StartStreaming");
		// As in the single-type version, secondary streaming is dropped when streaming starts from
		// off under secondary control.
		if(!mConfig.isStreaming() && mConfig.isUseSecControl()) mConfig.setUseSecStreaming (false);
		mConfig.setStreaming(true);
		mConfig.setUseMainStreaming(true);
		// Each main streamer type is switched on only if its url is non-empty.
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),false,mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),false,mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0);
		if(!isRec()) { // if start after stopping - restart recording
			mConfig.setRecording(false);
			mConfig.setTranscoding(false);
			startRec();
		}else {
			if (rtmp_thread == null && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),false))
				rtmp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),false);
			if (rtsp_thread == null && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),false))
				rtsp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),false);
		}
		statePlayer=CaptureState.Started ;
		is_statePlayer_changed=true;
		Log.i("<=StartStreaming isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	public synchronized void StopStreaming()
	{
		Log.i("=>StopStreaming");
		// Global streaming stays on only when secondary control is on and the secondary channel is
		// streaming.
		if(!mConfig.isUseSecControl() || !mConfig.isUseSecStreaming()) mConfig.setStreaming(false);
		mConfig.setUseMainStreaming(false);
		if(rtmp_thread !=null) rtmp_thread.stop(10000);
		// Without secondary control the secondary recording thread is stopped together with the
		// main channel.
		if(!mConfig.isUseSecControl() && rec_thread_sec !=null) rec_thread_sec.stop(10000);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),false,false);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),false,false);
		// Both main switches were just cleared, so this branch is always taken; streaming ends
		// only when the secondary switches are also off.
		if(!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false))
		{
			mConfig.setUseMainStreaming(false);
			if (!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))
			{
				mConfig.setStreaming(false);
				if (rtsp_thread != null)
					rtsp_thread.stop(10000);
			}
		}
		if(!(mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding() || isUseTimeshift())) { // if all streams and file stopped, then stop recording
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopStreaming isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}

	public synchronized void StartStreamingSec(int streamer_type)
	{
		if ((streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() && streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()))
		{
			Log.e("<=StartStreamingSec streamer_type="+streamer_type+" ERROR unsupported type");
			return;
		}
		Log.i("=>StartStreamingSec streamer_type="+streamer_type);
		// Starting the secondary channel from a fully stopped state marks the main channel unused,
		// so only the secondary streams.
		if(!mConfig.isStreaming()) mConfig.setUseMainStreaming(false);
		mConfig.setStreaming(true);
		mConfig.setUseSecStreaming(true);
		mConfig._setStreamingOn(streamer_type,true,true);
		if(!isRec()) { // if start after stopping - restart recording
			mConfig.setRecording(false);
			mConfig.setTranscoding(false);
			startRec();
		}else {
			// The rtmp thread of the secondary channel is separate from the main one; rtsp uses
			// the single shared rtsp_thread.
			if (rtmp_thread_sec == null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
				rtmp_thread_sec = new StreamThread(streamer_type,true);
			if (rtsp_thread == null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
				rtsp_thread = new StreamThread(streamer_type,false);
		}
		statePlayer=CaptureState.Started ;
		is_statePlayer_changed=true;
		Log.i("<=StartStreamingSec streamer_type="+streamer_type+" isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	public synchronized void StopStreamingSec(int streamer_type)
	{
		if ((streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() && streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()))
		{
			Log.e("<=StopStreamingSec streamer_type="+streamer_type+" ERROR unsupported type");
			return;
		}
		Log.i("=>StopStreamingSec streamer_type="+streamer_type);
		// Only the secondary switch for this type is cleared; the main channel's switch is left
		// alone.
		mConfig._setStreamingOn(streamer_type, true, false);
		if(rtmp_thread_sec !=null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
			rtmp_thread_sec.stop(10000);
		if(!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))
		{
			mConfig.setUseSecStreaming(false);
			if (!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false))
			{
				mConfig.setStreaming(false);
				// Unlike the other stop methods, the shared rtsp thread is stopped here only when
				// the type being stopped is rtsp.
				if (rtsp_thread != null && streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
					rtsp_thread.stop(10000);
			}
		}
		// Recording stops only when no streaming, file recording, transcoding or timeshift is
		// left.
		if(!(mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding() || isUseTimeshift())) { // if all streams and file stopped, then stop recording
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopStreamingSec streamer_type="+streamer_type+" isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	// start and stop all streamers of the secondary channel
	public synchronized void StartStreamingSec()
	{
		Log.i("=>StartStreamingSec");
		if(!mConfig.isStreaming()) mConfig.setUseMainStreaming(false);
		mConfig.setStreaming(true);
		mConfig.setUseSecStreaming(true);
		// Each secondary streamer type is switched on only if its secondary url is non-empty.
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),true,mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),true,mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0);
		// Streaming is set again before the recording and transcoding flags are cleared, so
		// startRec sees streaming as the only output.
		if(!isRec()) { // if start after stopping - restart recording
			mConfig.setStreaming(true);
			mConfig.setRecording(false);
			mConfig.setTranscoding(false);
			startRec();
		}else {
			if (rtmp_thread_sec == null && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),true))
				rtmp_thread_sec = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),true);
			if (rtsp_thread == null && mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),true))
				rtsp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),false);
		}
		statePlayer=CaptureState.Started ;
		is_statePlayer_changed=true;
		Log.i("<=StartStreamingSec isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
	public synchronized void StopStreamingSec(){
		Log.i("=>StopStreamingSec");
		// The secondary channel is marked unused first, and global streaming is kept only while
		// the main channel is streaming.
		mConfig.setUseSecStreaming(false);
		if(!mConfig.isUseMainStreaming()) mConfig.setStreaming(false);
		if(rtmp_thread_sec !=null) rtmp_thread_sec.stop(10000);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(),true,false);
		mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(),true,false);
		// Both secondary switches were just cleared, so this branch is always taken; the shared
		// rtsp thread is stopped only when the main switches are also off.
		if(!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))
		{
			mConfig.setUseSecStreaming(false);
			if (!mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) && !mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false))
			{
				mConfig.setStreaming(false);
				if (rtsp_thread != null)
					rtsp_thread.stop(10000);
			}
		}
		// Recording stops only when no streaming, file recording, transcoding or timeshift is
		// left.
		if(!(mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding() || isUseTimeshift())) { // if all streams and file stopped, then stop recording
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopStreamingSec isS=" + mConfig.isStreaming()+" m="+mConfig.isUseMainStreaming()+" s="+mConfig.isUseSecStreaming());
	}
}
