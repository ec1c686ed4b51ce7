package veg.mediacapture.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;

public class MediaCapture extends FrameLayout
        implements SurfaceTexture.OnFrameAvailableListener,
        SurfaceHolder.Callback,
        InternalDataCallback
{
    static MLog Log;

    protected static transient Context mContext;
    public MediaCaptureCallback mCallback = null;
    protected MediaCaptureConfig mConfig = null;
    private GLSurfaceView mSurfaceView2 = null;
    private CameraSurfaceRenderer mRenderer;
	
    private boolean misRec = false;
    int widthSurface = 0;
    int heightSurface = 0;


    private StreamThread rtsp_thread = null;
    private RecThread rec_thread = null;
    private RecThread rec_thread_sec = null;
    private TranscodeVideo trans_thread = null;
    private long stat_abr_actual_bitrate = 0;
    private long stat_abr_actual_framerate = 0;
    private long stat_abr_actual_bitrate_sec = 0;
    private long stat_abr_actual_framerate_sec = 0;
    /**
     * These flags request that the next recording segment start. They are set by callers and read
     * elsewhere.
     */
    public boolean m_record_new_segment = false;
    public boolean m_record_new_segment_sec = false;
    
    
    public enum CaptureState {
        Opening (0),
		Opened (1),
        Started (2),
        Paused (3),
        Stopped (4),
		Closing (5),
        Closed (6);

        private final int value;
        private static final Map<Integer, CaptureState> typesByValue = new HashMap<Integer, CaptureState>();

        // Initialize map
        static {
            for (CaptureState type : CaptureState.values()) {
                typesByValue.put(type.value, type);
            }
        }

        CaptureState(int value) {
            this.value = value;
        }

        public static CaptureState forValue(int value) {
            return typesByValue.get(value);
        }

        public static int forType(CaptureState type) {
            return type.value;
        }
    }
    
    CaptureState statePlayer;
	boolean is_statePlayer_changed = false;

    OffscreenSurfaceRenderer mOffscreenRenderer = null;

    public static long MAX_DURATION_RESTART_SEC = 3600;
    public void SetRecordingNewSegment() {
        m_record_new_segment = true;
        // Without separate secondary control, a new main segment also rolls the secondary segment.
        if (!mConfig.isUseSecControl()) {
            m_record_new_segment_sec = true;
        }
    }
    public void SetRecordingNewSegmentSec() {
        m_record_new_segment_sec = true;
    }

	
	public synchronized void PauseRecording() {
        Log.i("PauseRecording");
		if(!mConfig.isRecording()) return;
		
		if (rec_thread != null) {
			rec_thread.setPaused(true);
		}

	}
	public synchronized void ResumeRecording()
	{
		if (rec_thread != null) {
			rec_thread.setPaused(false);
		}
		
	}	
	public synchronized boolean isRecordingPaused()
	{
		if (rec_thread != null) {
			return rec_thread.getPaused();
		} else {
			return false;
		}
	}

    public synchronized void StartRecording() {

        Log.i("=>StartRecording");
        // If secondary control is on and nothing is recording yet, a leftover secondary-record
        // flag is cleared, so that starting main recording does not also start the secondary
        // stream.
        if(!mConfig.isRecording() && mConfig.isUseSecControl()) {
            mConfig.setUseSecRecord(false);
        }
        mConfig.setRecording(true);
        mConfig.setUseMainRecording(true);

        // Nothing is running, so a fresh capture session starts with recording only. Streaming and
        // transcoding are switched off first because startRec reads these flags.
        if (!isRec()) {
			// стоим,начинаем писать (потоки не нужны)
            mConfig.setStreaming(false);
            mConfig.setTranscoding(false);
            startRec();
        } else {
            // The session is already running, so only the missing recorder thread is attached. A
            // secondary thread is added only when the config enables it without separate control.
            if (rec_thread == null) {
                rec_thread = new RecThread();
            }
            if (!mConfig.isUseSecControl() && mConfig.isUseSecRecord() && rec_thread_sec == null) {
                rec_thread_sec = new RecThread();
                rec_thread_sec.setSecondaryMode(true);
            }
        }

        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartRecording isR=" + mConfig.isRecording() + " m=" + mConfig.isUseMainRecording() + " s=" + mConfig.isUseSecRecord());
    }

    public synchronized void StopRecording()
	{
        Log.i("=>StopRecording");
        // Under separate secondary control with secondary recording still active, the global
        // recording flag stays set so the secondary recorder keeps running.
        if(!mConfig.isUseSecControl() || !mConfig.isUseSecRecord()) mConfig.setRecording(false);
        mConfig.setUseMainRecording(false);
		
		if(rec_thread!=null){
            // Unpauses first so that stop() does not wait on a paused thread. The wait is up to
            // 10000 ms.
            rec_thread.setPaused(false);
            rec_thread.stop(10000);
        }
		if(!mConfig.isUseSecControl() && rec_thread_sec!=null){
            rec_thread_sec.stop(10000);
		}

        // The whole capture session is torn down only when no output (streaming, recording,
        // transcoding or timeshift) still needs it.
        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift())
		{
			stopRec(1,0);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopRecording isR=" + mConfig.isRecording() + " m=" + mConfig.isUseMainRecording() + " s=" + mConfig.isUseSecRecord());
    }

    public synchronized void StartRecordingSec() {

        Log.i("=>StartRecordingSec");
        // If nothing was recording, this session is secondary-only, so the main recorder is marked
        // as unused.
        if(!mConfig.isRecording()) mConfig.setUseMainRecording(false);

        mConfig.setRecording(true);
        mConfig.setUseSecRecord(true);

        if (!isRec()) {
            // стоим,начинаем писать (потоки не нужны)
            mConfig.setStreaming(false);
            mConfig.setTranscoding(false);
            startRec();
        } else {
            if (rec_thread_sec == null) {
                rec_thread_sec = new RecThread();
                rec_thread_sec.setSecondaryMode(true);
            }
        }

        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartRecordingSec isR=" + mConfig.isRecording() + " m=" + mConfig.isUseMainRecording() + " s=" + mConfig.isUseSecRecord());
    }

    public synchronized void StopRecordingSec()
    {
        Log.i("=>StopRecordingSec");
        mConfig.setUseSecRecord(false);
        if(!mConfig.isUseMainRecording()) mConfig.setRecording(false);

        if(rec_thread_sec!=null){
            rec_thread_sec.stop(10000);
        }

        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift())
        {
            stopRec(1,0);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopRecordingSec isR=" + mConfig.isRecording() + " m=" + mConfig.isUseMainRecording() + " s=" + mConfig.isUseSecRecord());
    }


    public synchronized void StartTranscoding() {

        Log.i("=>StartTranscoding");
        mConfig.setTranscoding(true);

        if (!isRec()) {
            // стоим,начинаем transcoding (потоки не нужны)
            mConfig.setStreaming(false);
            mConfig.setRecording(false);
            startRec();
        } else {
            if (trans_thread == null) {
                // A transcoder is attached to a running session only for VT_HW_DEC. Other
                // transcode types get no thread here.
                if (mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_HW_DEC) {
                    trans_thread = new TranscodeVideo(mContext, mConfig, mCallback);
                }
            }
        }

        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartTranscoding");
    }

    public synchronized void StopTranscoding()
    {
        Log.i("=>StopTranscoding");
        mConfig.setTranscoding(false);

        if(trans_thread!=null){
            trans_thread.stop();
        }

        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift()) {
            stopRec(1, 0);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopTranscoding");
    }

    public static class WaitNotify
    {
        private Object obj;
        private boolean wasSignalled;

        public WaitNotify() {
            this.obj = new Object();
            this.wasSignalled = false;
        }
        public Object getObject() {
            return obj;
        }
        // Wait for notify to be called
        public boolean wait(String text) {
            synchronized (obj) {
                boolean ret = true;
                // The flag survives spurious wakeups and a notify that arrives before wait.
                // Interrupts are swallowed and the loop keeps waiting. The result is always true.
                // The flag is cleared afterwards, so each notify releases exactly one completed
                // wait.
                while (!this.wasSignalled) {
                    try {
                        Log.v(text);
                        obj.wait();
                        ret = true;
                    } catch (InterruptedException e) {
                    }
                }
                this.wasSignalled = false;
                return ret;
            }
        }
    // Notify the object waiting on obj.wait() to continue
        protected void notify(String text)
        {
            synchronized (obj) {
                this.wasSignalled = true;
                obj.notifyAll();
                Log.v(text);
            }
        }
    }

    public static String get_clip_str(long val)
    {
        // -1 means no value and maps to null. The input is seconds, e.g. 3725 becomes 01:02:05.
        // The frame field is always 00.
        if (val == -1) {
            return null;
        }
        String ret = "";
        long hour = val / 3600;
        long min = (val - hour * 3600) / 60;
        long sec = val - hour * 3600 - min * 60;
        int frame = 0;
        ret = String.format("%02d:%02d:%02d:%02d", hour, min, sec, frame);
        return ret;
    }
    public static String get_clip_str2(long val)
    {
        if (val == -1) {
            return null;
        }
        String ret = "";
        long hour = val / 3600;
        long min = (val - hour * 3600) / 60;
        long sec = val - hour * 3600 - min * 60;
        ret = String.format("%02d:%02d:%02d", hour, min, sec);
        return ret;
    }
    public static String get_clip_str3(long val)
    {
        if (val == -1) {
            return null;
        }
        String ret = "";
        long hour = val / 3600;
        long min = (val - hour * 3600) / 60;
        // The hours field is not wrapped, so 90000 s gives 25:00.
        ret = String.format("%02d:%02d", hour, min);
        return ret;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Log.d("=surfaceChanged holder=" + holder + " format=" + format + " width=" + width + " height=" + height);
    }
    public void surfaceCreated(SurfaceHolder holder)
    {
        Log.d("=surfaceCreated holder=" + holder);
    }
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.d("=surfaceDestroyed holder=" + holder);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture arg0)
    {
        // Redraws go to the on-screen GL view when one exists. Otherwise the frame is forwarded to
        // the offscreen renderer.
        if (mSurfaceView2 != null)
        mSurfaceView2.requestRender();
        else if (mOffscreenRenderer != null)
        mOffscreenRenderer.FrameAvailable();
    }

    public void onPause()
    {
        Log.i("=>onPause");
        if (mSurfaceView2 != null) {
            // The renderer is notified on the GL thread before the view pauses, while its context
            // is still alive.
            mSurfaceView2.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.notifyPausing();
                }
            });
            mSurfaceView2.onPause();
        }
        Log.i("<=onPause");
    }

    public void onResume()
    {
        Log.i("=>onResume");
        if (mSurfaceView2 != null) {
            // The view is resumed first so the queued event runs on a live GL thread. The event
            // restores the preview size recorded earlier.
            mSurfaceView2.onResume();
            mSurfaceView2.queueEvent(new Runnable() {
                @Override
                public void run() {
                mRenderer.setCameraPreviewSize(widthSurface,heightSurface);
                }
            });
        }
        Log.i("<=onResume");
    }

    public void onStart()
    {
        Log.i("=>onStart");
        Log.i("<=onStart");
    }

    public void onStop()
    {
        Log.i("=>onStop");
        stopRec( 0, 0);
        Log.i("<=onStop");
    }

    public void onDestroy()
    {
        Log.i("=>onDestroy");
        Close();
        Log.i("<=onDestroy");
    }

    private boolean isRec() {
		return misRec;
    }

    void calc_max_duration_for_restart(){
        long Vbitrate = mConfig.getVideoBitrate()*1000;
        // Sizes a recording segment so its byte count stays under 95% of twice Integer.MAX_VALUE.
        // The bitrate is in kbps, so it is multiplied by 1000 and then divided by 8 to give bytes
        // per second. For 2000 kbps that is 250000 B/s, and 2147483647/250000 = 8589, then *2 =
        // 17178, /100 = 171, *95 = 16245 seconds. Integer division is applied at each step, so the
        // result is rounded down. A video bitrate below 8 bps divides by zero.
        MAX_DURATION_RESTART_SEC = (0x7fffffff / (Vbitrate/8)) * 2 /100 * 95; // ~ 5%
        Log.i("=calc_max_duration_for_restart MAX_DURATION_RESTART_SEC=" + MAX_DURATION_RESTART_SEC + " Vbitrate=" + Vbitrate);
    }

    private static String getOutputSessionName(final Context context, final String path) {
		String filename = null;
		// Create file storage directory
		File mediaStorageDir = new File(context.getExternalFilesDir(null), path);
		// mkdirs can fail when another thread created the directory in the meantime. The failure
		// is fatal only if the path is still not a directory.
		if (! mediaStorageDir.exists()){
			if (! mediaStorageDir.mkdirs()) {
                if (! mediaStorageDir.isDirectory()) {
                    Log.e("failed to create directory");
                    return null;
                }
			}
		}
		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		// Names have one-second resolution, so two sessions started in the same second get the
		// same name.
		filename = mediaStorageDir.getPath() + File.separator + "SESSION_" + timeStamp;
		return filename;
	}

    public synchronized String[] getRTSPClients(int channel)
    {
        // When streaming is not running, the query returns an empty array or 0 and does not fail.
        if (is_streaming_started() && rtsp_thread != null) {
            return rtsp_thread.getRTSPClients(channel);
        }
        return new String[0];
    }

    public synchronized int getRTSPFps(int channel)
    {
        if (is_streaming_started() && rtsp_thread != null) {
            return rtsp_thread.getRTSPFps(channel);
        }
        return 0;
    }

    public synchronized int getRTSPBitRate(int channel)
    {
        if (is_streaming_started() && rtsp_thread != null) {
            return rtsp_thread.getRTSPBitRate(channel);
        }
        return 0;
    }

    public synchronized void setMulticast(boolean e, String ip, int ttl)
    {
        if (is_streaming_started() && rtsp_thread != null) {
            rtsp_thread.setMulticast(e, ip, ttl);
        }
    }
	
	public class AdaptiveBitrateControl
    {
        final long PERIOD_DOWN = 5000;
        final long PERIOD_UP = 10000;

        boolean is_abc_enabled = true;
        boolean is_sec = false;

        int br_declared_video;
        int br_declared_audio;
        int br_set ;
        int fps_declared;
        int fps_set;
        int stat_video = 0;
        int stat_audio = 0;
        long cnt_time_down = 0;
        long cnt_time_up = 0;
        int frames_v = 0;
        int frames_a = 0;

        public AdaptiveBitrateControl(boolean is_sec)
        {
            this.is_sec = is_sec;
            // ABR acts only when the bitrate mode is -1. In any other mode, statistics are still
            // gathered and the windows reset, but the settings are never changed.
            is_abc_enabled = is_sec ? (mConfig.getVideoSecBitrateMode() == -1) : (mConfig.getVideoBitrateMode() == -1);

            br_declared_video = is_sec ? mConfig.getSecVideoBitrate():mConfig.getVideoBitrate();
            br_declared_audio = (mConfig.isCaptureAudio()) ? mConfig.getAudioBitrate() : 0;
            br_set = br_declared_video;
            cnt_time_up = cnt_time_down = SystemClock.elapsedRealtime();
            fps_declared = is_sec ? mConfig.getSecVideoFramerate() : mConfig.getVideoFramerate();
            fps_set = fps_declared;
            if(is_sec) {
                stat_abr_actual_bitrate_sec = br_set;
                stat_abr_actual_framerate_sec = fps_set;
			} else {
				stat_abr_actual_bitrate = br_set;
				stat_abr_actual_framerate = fps_set;
			}
			
            Log.v("=ABR bitrate sec="+ is_sec + "set br_declared_video=" + br_declared_video + " br_declared_audio=" + br_declared_audio +" fps=" + fps_declared);
        }

        public void putV(int size, int frames_in_buf)
        {

            stat_video += size;
            frames_v = frames_in_buf;
            // More than 10 frames queued in the buffer means output is falling behind, so a
            // decrease is tried. Otherwise an increase is tried, but only while the set bitrate is
            // below the declared one.
            if(frames_in_buf > 10) {
               calc_down();
            } else {
                if (br_declared_video > br_set) {
                    calc_up();
                }
            }
        }
        public void putA(int size, int frames_in_buf)
        {
            frames_a = frames_in_buf;
            // Audio bytes count toward measured bandwidth only when audio capture is enabled in
            // the config, matching br_declared_audio.
            if(br_declared_audio != 0) {
                stat_audio += size;
            }
        }

        private void calc_down()
        {
            long time = SystemClock.elapsedRealtime();
            cnt_time_up = time;
            // cnt_time_up is reset on every overloaded frame, so calc_up cannot fire until
            // PERIOD_UP of quiet has passed since the last overload.
            if(Math.abs(time - cnt_time_down) < PERIOD_DOWN) return;
            if(mRenderer == null && mOffscreenRenderer == null) return;

            int actual = stat_video + stat_audio;
            if(actual < 8*1024) return; // not a lot of data received
            // The int product actual*8 is divided by a long count of milliseconds, so the division
            // is integer and whole kbps are stored into the double. Bits per millisecond equals
            // kbps. For example, 64000 bytes over 5000 ms gives 102 kbps.
            double actual_bandwidth = actual * 8 / (time - cnt_time_down); // in kbps
            stat_video = 0;
            stat_audio = 0;
            cnt_time_down = time;
            if(!is_abc_enabled) return;

            // Scales the set bitrate by the fraction of the declared framerate still in use, then
            // adds audio. For example, 1000 kbps at 15 of 30 fps with 128 audio gives 628. A
            // declared framerate of 0 throws ArithmeticException here.
            int required_bandwidth = br_set * fps_set/fps_declared + br_declared_audio;
            if((int)actual_bandwidth > required_bandwidth) return;

            int nset = (int)actual_bandwidth - br_declared_audio;
            if (nset < 400) {
                nset = 400;
            }
            // Both the bitrate and the framerate are at their floors, so nothing can be lowered
            // further.
            if (nset == br_set && fps_set == 1) {
                return; //nothing to set
            }

            // bitrate already at its minimum: lower the framerate instead
            boolean is_fps_set = false;
            // Framerate is halved only once the bitrate already sits at the 400 kbps floor. The
            // framerate floor is 1. From 30 fps it goes 15, 7, 3, 1.
            if(nset == 400 && br_set == nset) {
                fps_set /= 2;
                if (fps_set < 2) {
                    fps_set = 1;
                }
                is_fps_set = true;
            } else br_set = nset;

            if(mRenderer != null)
            {
                if(is_fps_set) mRenderer.ApplyFramerate(fps_set, is_sec);
                else           mRenderer.ApplyBitrate(br_set, is_sec);
            }
            if(mOffscreenRenderer != null)
            {
                if(is_fps_set) mOffscreenRenderer.ApplyFramerate(fps_set, is_sec);
                else           mOffscreenRenderer.ApplyBitrate(br_set, is_sec);
            }

            if(is_sec) {
                stat_abr_actual_bitrate_sec = (long)actual_bandwidth;
                stat_abr_actual_framerate_sec = fps_set;
			} else {
				stat_abr_actual_bitrate = (long)actual_bandwidth;
				stat_abr_actual_framerate = fps_set;
			}
            Log.v("=ABR bitrate "+ is_sec + " -- declared=" + br_declared_video + " bandwidth=" + actual_bandwidth + " set=" + br_set + " fps=" + fps_set + " v=" + frames_v + " a=" + frames_a);
        }
        private void calc_up()
        {
            long time = SystemClock.elapsedRealtime();
            if(Math.abs(time - cnt_time_up) < PERIOD_UP) return;
            if(mRenderer != null || mOffscreenRenderer != null) {
                int actual = stat_video + stat_audio;
                if (actual < 8 * 1024) return; // not a lot of data received
                double actual_bandwidth = actual * 8 / (time - cnt_time_up); // in kbps
                stat_video = 0;
                stat_audio = 0;
                // Both windows are restarted so that the next decrease measures from this point
                // and does not include the bytes already counted.
                cnt_time_down =
                cnt_time_up = time;
                if(!is_abc_enabled) return;

                int required_bandwidth = br_set * fps_set/fps_declared + br_declared_audio;
                // Raising is allowed only while measured bandwidth is within 100 kbps of what the
                // current settings require. Framerate is restored first, doubling up to the
                // declared value. After that the bitrate rises in steps of 100 kbps. It snaps to
                // the declared bitrate when it comes within 100 of it.
                if((int)actual_bandwidth + 100 < required_bandwidth) return;
                boolean is_fps_set = false;
                if (fps_set < fps_declared) {
                    fps_set *= 2;
                    if (fps_set > fps_declared) {
                        fps_set = fps_declared;
                    }
                    is_fps_set = true;
                } else {
                    int nset = br_set + 100;
                    if(br_declared_video - nset <=100) nset = br_declared_video;

                    br_set = nset;
                }

                if(mRenderer != null) {
                    if(is_fps_set) mRenderer.ApplyFramerate(fps_set, is_sec);
                    else           mRenderer.ApplyBitrate(br_set, is_sec);
                }
                if(mOffscreenRenderer != null) {
                    if(is_fps_set) mOffscreenRenderer.ApplyFramerate(fps_set, is_sec);
                    else           mOffscreenRenderer.ApplyBitrate(br_set, is_sec);
                }
                if(is_sec) {
                    stat_abr_actual_bitrate_sec = (long)actual_bandwidth;
                    stat_abr_actual_framerate_sec = fps_set;
				} else {
					stat_abr_actual_bitrate = (long)actual_bandwidth;
					stat_abr_actual_framerate = fps_set;
				}
                Log.v("=ABR bitrate "+ is_sec + "  ++ declared=" + br_declared_video + " bandwidth=" + actual_bandwidth + " set=" + br_set + " fps=" + fps_set + " v=" + frames_v + " a=" + frames_a);
            }
        }

    }
    int nFrameNumV = 0,nFrameNumA = 0;
}
