package veg.mediacapture.sdk;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

public class MediaCapture extends FrameLayout  implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback,
		InternalDataCallback {

	static MLog Log;

	protected MediaCaptureConfig mConfig = null ;

	private boolean misRec = false;

	private long        mstart_time;
	private long        mstart_time_stat;

	long                mstart_pts = 0;
	long                mstart_sec_pts = 0;
	long                mstart_pts_a = 0;

	private ByteBuffer bbspspps = null;
	private ByteBuffer bbspspps_sec = null;

	private StreamThread rtmp_thread = null;
	private StreamThread rtmp_thread_sec = null;
	private StreamThread rtsp_thread = null;
	private RecThread rec_thread = null;
	private RecThread rec_thread_sec = null;
	private TranscodeVideo trans_thread = null;

	/**
	 * These copy-on-write lists are handed to recorder threads while this callback keeps
	 * appending. Iteration therefore sees a snapshot rather than failing on concurrent change.
	 */
	private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v_sec = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a = new CopyOnWriteArrayList<AudioPacket>();
	private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a_sec = new CopyOnWriteArrayList<AudioPacket>();
	long timeshiftFrames_v_pts = -1;
	long timeshiftFrames_v_pts_sec = -1;

	/**
	 * Keeps a rolling pre-record window of encoded video for one stream. The config value is in
	 * seconds and is used as its absolute value, then converted to ms. The buffer always starts
	 * with a keyframe: non-key frames arriving while it is empty are discarded.
	 */
	private void put_timeshift_video(VideoFrame vf, boolean is_sec) {
		if (vf == null) {
			return;
		}
		if (is_sec && mConfig.getRecordTimeshiftSec() == 0 || !is_sec && mConfig.getRecordTimeshift() == 0) {
			return;
		}
		int timeshift_p = Math.abs(is_sec ? mConfig.getRecordTimeshiftSec() : mConfig.getRecordTimeshift());
		timeshift_p *= 1000;
		List<VideoFrame> timeshiftFrames_v_p = is_sec ? timeshiftFrames_v_sec : timeshiftFrames_v;
		long timeshiftFrames_v_pts_p = is_sec ? timeshiftFrames_v_pts_sec : timeshiftFrames_v_pts;

		if (vf.is_key == false
			&& timeshiftFrames_v_p.size() < 1) {
			return;
		}
		timeshiftFrames_v_p.add(vf);

		// Trimming is checked only when a keyframe arrives, so the window can only be cut at a
		// point that starts with a decodable frame.
		if (vf.is_key == false
			|| timeshiftFrames_v_p.size() < 2) {
			return;
		}
		// The first trimming keyframe records the window base pts. No frames are removed on this
		// call.
		if (timeshiftFrames_v_pts_p == -1) {
			timeshiftFrames_v_pts_p = vf.pts;
			if (is_sec) {
				timeshiftFrames_v_pts_sec = timeshiftFrames_v_pts_p;
			} else {
				timeshiftFrames_v_pts = timeshiftFrames_v_pts_p;
			}
		} else if (vf.pts - timeshiftFrames_v_pts_p > timeshift_p) {
			// drop frames up to the next keyframe that still fits the timeshift window
			timeshiftFrames_v_p.remove(0);
			while (timeshiftFrames_v_p.size() > 0) {
				VideoFrame v = timeshiftFrames_v_p.get(0);
				if (v == null)
					return;
				if (v.is_key) {
					timeshiftFrames_v_pts_p = v.pts;
					if (is_sec) {
						timeshiftFrames_v_pts_sec = timeshiftFrames_v_pts_p;
					} else {
						timeshiftFrames_v_pts = timeshiftFrames_v_pts_p;
					}
					// Trimming stops at the first keyframe that lies within the window plus 2000
					// ms of slack. Example: window 10,000 ms, new keyframe at 25,000 and a
					// buffered keyframe at 14,000 gives 25,000 - 14,000 - 2,000 = 9,000 < 10,000,
					// so frames from 14,000 on are kept.
					if (vf.pts - timeshiftFrames_v_pts_p - 2000 < timeshift_p) {
						break;
					}
				}
				timeshiftFrames_v_p.remove(0);
			}
		}
	}

	/**
	 * Clears the audio pre-record buffer after it has been handed to a recorder.
	 */
	private synchronized void reset_timeshift_audio(boolean is_sec) {
		List<AudioPacket> timeshiftFrames_a_p = is_sec ? timeshiftFrames_a_sec : timeshiftFrames_a;

		if (timeshiftFrames_a_p.size() < 1) {
			return;
		}
		timeshiftFrames_a_p.clear();
	}
	/**
	 * Keeps pre-record audio for one stream. Buffering is skipped only when both the main and the
	 * secondary timeshift are 0.
	 */
	private void put_timeshift_audio(AudioPacket ap, boolean is_sec) {
		if (ap == null) {
			return;
		}
		if (mConfig.getRecordTimeshift() == 0 && mConfig.getRecordTimeshiftSec() == 0)
			return;
		int timeshift_p = Math.abs(is_sec ? mConfig.getRecordTimeshiftSec() : mConfig.getRecordTimeshift());
		timeshift_p *= 1000;
		List<AudioPacket> timeshiftFrames_a_p = is_sec ? timeshiftFrames_a_sec : timeshiftFrames_a;

		AudioPacket a = null;
		timeshiftFrames_a_p.add(ap);
		long pts0 = 0;
		long timeshiftFrames_v_pts_p = is_sec ? timeshiftFrames_v_pts_sec : timeshiftFrames_v_pts;
		pts0 = ap.pts;
		// Packets older than the window relative to the newest packet are removed from the head.
		// Removal stops early at the first packet at or after the video window base, so audio is
		// never cut past the first buffered keyframe.
		while (timeshiftFrames_a_p.size() > 0 && null != (a = timeshiftFrames_a_p.get(0)) ) {
			if (timeshiftFrames_v_pts_p != -1
				&& a.pts >= timeshiftFrames_v_pts_p) {
				pts0 = a.pts;
				break;
			}
			if (ap.pts - a.pts > timeshift_p) {
				timeshiftFrames_a_p.remove(0);
			} else {
				pts0 = a.pts;
				break;
			}
		}
	}

	AudioEncoderCore audioCapture = null;

	long m_apts_prev = 0;

	Boolean m_is_aac = null;

	long m_video_timeshift = -1;

	@Override
	public void OnMediaCodecFrame(int stream_type, int width, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
		if (stream_type == 0
			&& bufferInfo.presentationTimeUs != 0) {
			if (m_video_timeshift == -1) {
				// Encoder timestamps more than 3 s (3,000,000 µs) away from System.nanoTime() are
				// treated as coming from another clock base. The offset is measured once, on the
				// first video frame with a nonzero pts, and then subtracted from every later video
				// frame. Example: a pts of 9,000,000,000 µs with a clock of 1,000,000,000 µs gives
				// an offset of 8,000,000,000 µs. Audio pts are never shifted this way.
				if (Math.abs(System.nanoTime()/1000 - bufferInfo.presentationTimeUs) > 3000000) {
					m_video_timeshift = bufferInfo.presentationTimeUs - System.nanoTime()/1000;
				} else {
					m_video_timeshift = 0; //correct values
				}
				Log.v("=OnMediaCodecFrame TIMESHIFT stream_type=" + stream_type + " bufferInfo.presentationTimeUs=" + bufferInfo.presentationTimeUs + " m_video_timeshift=" + m_video_timeshift);
			}
			bufferInfo.presentationTimeUs -= m_video_timeshift;
		}

		boolean _is_video = stream_type == 0;
		// The secondary encoder is recognised only by its width, which is always the configured
		// secondary width + 1. Consumers that need the real size therefore receive width - 1.
		boolean _is_secondary = mConfig.getSecVideoWidth() + 1 == width;
		boolean _is_timeshift_record = mConfig.getRecordTimeshift() != 0;
		boolean _is_timeshift_record_sec = mConfig.getRecordTimeshiftSec() != 0;

		boolean _main_rtmp = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false);
		boolean _main_rtsp = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false);
		boolean _sec_rtmp  = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true);
		boolean _sec_rtsp = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true);

		// A codec-config buffer carries SPS/PPS, not a frame. It is stored for its stream and
		// dropped from further processing. The audio pts delta and the AAC check are also reset
		// here, so they are recomputed after a reconfiguration.
		if (_is_video
				&& 0 != ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG))) {
			if (mConfig.isUseSec() && _is_secondary == true) { //sec width always main+1
				bbspspps_sec = ByteBuffer.allocate(encodedData.remaining());

				byte[] result = new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);
				bbspspps_sec.put(result, encodedData.position(), bufferInfo.size);

			} else if (_is_secondary == false) {
				bbspspps = ByteBuffer.allocate(encodedData.remaining());

				byte[] result = new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);
				bbspspps.put(result, encodedData.position(), bufferInfo.size);
			}
			m_apts_prev = 0;
			m_is_aac = null;
			return;
		}

		// When the secondary stream is in use, video is held back until both the main and the
		// secondary config buffers exist.
		boolean sps_ready = (bbspspps != null);
		if (mConfig.isUseSec() && _is_video)
			sps_ready = bbspspps != null && bbspspps_sec != null;
		// Streamers, recorders and the transcoder are started only on a keyframe that arrives
		// after the config. This makes the first frame each of them receives decodable on its own.
		if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 //IFRAME
			&& sps_ready
			&& _is_video == true) { //configured bbspspps

			Log.d("IFRAME");
			if (rtmp_thread != null
				&& mConfig.isStreaming()
				&& mConfig.isUseMainStreaming()
				&& rtmp_thread.is_started() == false
				&& _is_secondary == false
			&& _main_rtmp) {
				rtmp_thread.putSPSPPS(bbspspps);
				rtmp_thread.start(); //start stream-thread
			}
			if (rtmp_thread_sec != null
				&& mConfig.isStreaming()
				&& mConfig.isUseSecStreaming()
				&& rtmp_thread_sec.is_started() == false
				&& bbspspps_sec != null
				&& _is_secondary == true
			&& _sec_rtmp) {
				rtmp_thread_sec.putSPSPPS(bbspspps_sec);
				rtmp_thread_sec.start(); //start stream-thread
			}

			if (rtsp_thread != null
				&& mConfig.isStreaming()
				&& (mConfig.isUseMainStreaming()
					|| mConfig.isUseMainStreaming() == false
					&& mConfig.isUseSecStreaming())
				&& rtsp_thread.is_started() == false
				&& (_is_secondary == false
					|| _main_rtsp == false)) {
				rtsp_thread.putSPSPPS(bbspspps);
				if (bbspspps_sec != null)
					rtsp_thread.putSPSPPS_sec(bbspspps_sec);
				rtsp_thread.start(); //start stream-thread
			}

			if (rec_thread != null
				&& mConfig.isRecording()
				&& mConfig.isUseMainRecording()
				&& rec_thread.is_started() == false
				&& _is_secondary == false) {
				rec_thread.putSPSPPS(bbspspps);
				// The buffered timeshift frames are passed to the recorder before its buffers are
				// reset and the thread started. The order keeps the pre-roll at the head of the
				// recording.
				if (mConfig.getRecordTimeshift() != 0) {
					rec_thread.putVideoList(timeshiftFrames_v);
					rec_thread.putAudioList(timeshiftFrames_a);
				}
				reset_timeshift_video(false);
				reset_timeshift_audio(false);
				rec_thread.start(); //start/restart rec-thread
			}
			if (rec_thread_sec != null
					&& mConfig.isRecording()
					&& mConfig.isUseSecRecord()
					&& bbspspps_sec != null
					&& rec_thread_sec.is_started() == false
					&& _is_secondary == true) {
				rec_thread_sec.putSPSPPS(bbspspps_sec);
				if (mConfig.getRecordTimeshiftSec() != 0) {
					rec_thread_sec.putVideoList(timeshiftFrames_v_sec);
					rec_thread_sec.putAudioList(timeshiftFrames_a_sec);
				}
				reset_timeshift_video(true);
				reset_timeshift_audio(true);
				rec_thread_sec.start(); //start/restart rec-thread
			}
			if (trans_thread != null
				&& mConfig.isTranscoding()
				&& trans_thread.is_started() == false
				&& _is_secondary == false) { //only def-res encoded data
				trans_thread.putSPSPPS(bbspspps);
				trans_thread.start(0);
			}
		}

		// Audio-only capture never produces a keyframe, so the RTMP streamer is started on the
		// first audio packet instead.
		if (_is_video == false
			&& mConfig.isCaptureVideo() == false
			&& mConfig.isCaptureAudio() == true
			&& audioCapture != null) {
			//EXT-audio mode

			if (rtmp_thread != null
				&& mConfig.isStreaming()
				&& rtmp_thread.is_started() == false) {
				rtmp_thread.start(); //start stream-thread
			}
		}

		// Until the SPS/PPS are known, video capture drops every frame. This includes the audio
		// frames.
		if (sps_ready == false
			&& mConfig.isCaptureVideo()
		) { //first iframe
			return;
		}

		// Frames are only worth building when some consumer is running or a timeshift buffer is
		// being filled.
		if ( is_streaming_started() == false
			&& is_recording_started() == false
			&& is_transcoding_started() == false
			&& _is_timeshift_record == false
			&& _is_timeshift_record_sec == false
		) {
			return;
		}

		// The start pts is in ms and is taken once from the first frame that passes the gates
		// above. Zero means "unset", so all later pts are relative to this frame.
		if (mstart_pts==0) {
			mstart_pts = bufferInfo.presentationTimeUs / 1000;
			Log.v("=OnMediaCodecFrame startRec() time mstart_pts=" + mstart_pts);
			misRec = true;
		}
		// The secondary recording uses its own start pts, so its file starts at 0 independently of
		// the main stream.
		if (mstart_sec_pts==0
			&& _is_secondary == true) {
			mstart_sec_pts = bufferInfo.presentationTimeUs / 1000;
		}

		if (_is_video
				&& trans_thread != null
				&& is_transcoding_started() == true
		    && _is_secondary == false) {
			byte[] result = new byte[encodedData.remaining()];
			encodedData.duplicate().get(result);

			VideoFrame lrv_vf = new VideoFrame();
			lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
			lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
			lrv_vf.frame_size = bufferInfo.size;
			lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
			lrv_vf.width = width;
			lrv_vf.pts = bufferInfo.presentationTimeUs/1000 - mstart_pts;
			if (lrv_vf.pts < 0)
				lrv_vf.pts = 0;
			trans_thread.putFrame( lrv_vf );
		}

		if (_is_video) {

			byte[] result = new byte[encodedData.remaining()];
			encodedData.duplicate().get(result);

			if (is_streaming_started() == true) {
				if (_is_secondary) {
					if (rtmp_thread_sec != null
							&& rtmp_thread_sec.is_started() == true
					&& _sec_rtmp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
						lrv_vf.width = width - 1;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if (lrv_vf.pts < 0)
							lrv_vf.pts = 0;
						rtmp_thread_sec.putVideo(lrv_vf);
					}

					if (rtsp_thread != null
							&& rtsp_thread.is_started() == true
					&& _sec_rtsp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
						lrv_vf.width = width;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if (lrv_vf.pts < 0)
							lrv_vf.pts = 0;
						rtsp_thread.putVideo(lrv_vf);
					}
				} else {
					if (rtmp_thread != null
							&& rtmp_thread.is_started() == true
					&& _main_rtmp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
						lrv_vf.width = width;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if (lrv_vf.pts < 0)
							lrv_vf.pts = 0;
						rtmp_thread.putVideo(lrv_vf);
					}

					if (rtsp_thread != null
							&& rtsp_thread.is_started() == true
					&& _main_rtsp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
						lrv_vf.width = width;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if (lrv_vf.pts < 0)
							lrv_vf.pts = 0;
						rtsp_thread.putVideo(lrv_vf);
					}
				}
			}

			if (is_recording_started()
			|| _is_timeshift_record
			|| _is_timeshift_record_sec
			) {
				if (_is_secondary == false) {
					encodedData.rewind();
					VideoFrame lrv_vf = new VideoFrame();
					lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
					lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
					lrv_vf.frame_size = bufferInfo.size;
					lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
					lrv_vf.width = width;
					lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
					if (lrv_vf.pts < 0)
						lrv_vf.pts = 0;

					// While the recorder is not running, frames go to the timeshift buffer. That
					// buffer is handed to the recorder when it starts on a keyframe.
					if (is_recording_started() == true
							&& rec_thread != null
							&& rec_thread.is_started() == true
							) {
						rec_thread.putVideo(lrv_vf);
					} else {
						put_timeshift_video(lrv_vf, false);
					}
				} else {
					encodedData.rewind();
					VideoFrame lrv_vf = new VideoFrame();
					lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
					lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
					lrv_vf.frame_size = bufferInfo.size;
					lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
					lrv_vf.width = width - 1;
					lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_sec_pts;
					if (lrv_vf.pts < 0)
						lrv_vf.pts = 0;
					if (is_recording_started() == true
							&& rec_thread_sec != null
							&& rec_thread_sec.is_started() == true
					) {
						rec_thread_sec.putVideo(lrv_vf);
					} else {
						put_timeshift_video(lrv_vf, true);
					}
				}
			}
		} else {
			byte[] result = null;

			// The AAC check is cached until the next codec config. Non-AAC data is read through
			// encodedData.array(), which works only for array-backed buffers.
			if (m_is_aac == null)
				m_is_aac = mConfig.getAudioFormat().equals(MediaFormat.MIMETYPE_AUDIO_AAC);
			if (m_is_aac) {
				result = new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);
			}

			if (mstart_pts_a==0) {
				// The audio offset is half the gap between the first audio packet and the video
				// start. Example: first audio at 400 ms after mstart_pts gives 200, so audio pts
				// become pts - mstart_pts - 200. A result of 0 is stored as -1, so the offset is
				// not recomputed on the next packet; this shifts audio by +1 ms.
				mstart_pts_a = (bufferInfo.presentationTimeUs / 1000 - mstart_pts)/2;
				if (mstart_pts_a == 0)
					mstart_pts_a = -1;
			}
			long apts = bufferInfo.presentationTimeUs/1000 - mstart_pts - mstart_pts_a;
			// Packets earlier than the computed start are clamped to pts 0 rather than dropped.
			if (apts < 0)
				apts = 0;
			long apts_delta = apts - m_apts_prev;
			m_apts_prev = apts;

			if (is_streaming_started() == true) {
				if ( _is_secondary == false) {
					if (rtmp_thread != null && rtmp_thread.is_started() == true && _main_rtmp) {
						AudioPacket lrv_af = new AudioPacket();
						lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
						if (m_is_aac) {
							lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
						} else {
							lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
						}
						lrv_af.pts = apts;
						rtmp_thread.putAudio(lrv_af);
					}
					if (rtsp_thread != null && rtsp_thread.is_started() == true && (_main_rtsp || _sec_rtsp)) {
						AudioPacket lrv_af = new AudioPacket();
						lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
						if (m_is_aac) {
							lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
						} else {
							lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
						}
						lrv_af.pts = apts;
						rtsp_thread.putAudio(lrv_af);
					}
				} else //_is_secondary == true
				if (rtmp_thread_sec != null && rtmp_thread_sec.is_started() == true && _sec_rtmp) {
					AudioPacket lrv_af = new AudioPacket();
					lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
					if (m_is_aac) {
						lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
					} else {
						lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
					}
					lrv_af.pts = apts;
					rtmp_thread_sec.putAudio(lrv_af);
				}
			}

			if (is_recording_started()
			|| _is_timeshift_record
			|| _is_timeshift_record_sec
			) {
				if (_is_secondary == false) {
					AudioPacket lrv_af = new AudioPacket();
					lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
					if (m_is_aac) {
						lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
					} else {
						lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
					}
					lrv_af.pts = apts;
					if (is_recording_started() == true
							&& rec_thread != null
							&& rec_thread.is_started() == true
							) {
						rec_thread.putAudio(lrv_af);
					} else {
						put_timeshift_audio(lrv_af, false);
					}
				} else //_is_secondary == true
				{
					AudioPacket lrv_af = new AudioPacket();
					lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
					if (m_is_aac) {
						lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
					} else {
						lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
					}
					lrv_af.pts = apts;
					if (is_recording_started() == true
							&& rec_thread_sec != null
							&& rec_thread_sec.is_started() == true
					) {
						rec_thread_sec.putAudio(lrv_af);
					} else {
						put_timeshift_audio(lrv_af, true);
					}
				}
			}
		}

		//time updater
		if ( SystemClock.elapsedRealtime() - mstart_time_stat > 500 ) {
			mstart_time_stat = SystemClock.elapsedRealtime();
			OnUpdateDuration(mstart_time_stat-mstart_time, false);
		}
	}

	private static MediaCaptureAudioShare mAudioShare;

	public static final int SOURCE_AUDIO_PUSH = 171;

}
