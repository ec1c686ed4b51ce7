package veg.mediacapture.sdk;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import veg.mediacapture.sdk.api.ThreadHelper;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

public class MediaCapture extends FrameLayout implements
        SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback
{
    static MLog Log;

    protected MediaCaptureConfig mConfig = null;

    public long stat_duration = 0;
    public long stat_duration_total= 0;
    public long stat_file_size= 0;
    public long stat_file_size_total= 0;
    public String stat_file_name="";
    public String stat_file_name_stopped="";
    
    public long stat_duration_sec = 0;
    public long stat_duration_total_sec= 0;
    public long stat_file_size_sec= 0;
    public long stat_file_size_total_sec= 0;
    public String stat_file_name_sec="";
    public String stat_file_name_stopped_sec="";

    //streaming status
    public static int sSTREAM_STATUS=-1;
    public static int sSTREAM_STATUS_SEC=-1;
    public static int sSTREAM_STATUS_RTSP = -1;

    //recording status
    public static int sREC_STATUS=-1;
    public static int sREC_STATUS_SEC=-1;

    public static boolean sNETWORK_ON = true;




    // stream thread
    public class StreamThread extends ThreadHelper
    {
        MediaStreaming lrv_stream = null;
        ByteBuffer lrv_firstbuffer = null;
        ByteBuffer lrv_firstbuffer_sec = null;

        public long last_pts_video = 0;
        public long last_pts_audio = 0;
        public long first_pts_video= 0;
        public long first_pts_audio= 0;
        public long last_pts_video_buffer = 0;

        public int nstat_reconnect_count = 0;
        int lrv_status = -1;

        public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<VideoFrame>();
        public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<AudioPacket>();

        final int MAX_STREAMING_QUEUE_VIDEO_FRAMES = 600;
        final int MAX_STREAMING_QUEUE_AUDIO_FRAMES = 600;

        AdaptiveBitrateControl lvr_abcontrol = new AdaptiveBitrateControl(false);
        int stream_type = MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
        public boolean is_sec = false;

        public StreamThread(int stream_type, boolean sec)
        {
            this.stream_type = stream_type;
            is_sec = sec;
        }

        /**
         * Copies the whole buffer from position 0 into a new buffer; the copy's position is left
         * at its end.
         */
        public synchronized int putSPSPPS(ByteBuffer encodedData )
        {
            Log.d("video sps/pps");
            encodedData.rewind();
            lrv_firstbuffer =  ByteBuffer.allocate(encodedData.remaining());
            lrv_firstbuffer.put(encodedData);
            return 0;
        }

        public synchronized int putSPSPPS_sec(ByteBuffer encodedData )
        {
            encodedData.rewind();
            lrv_firstbuffer_sec =  ByteBuffer.allocate(encodedData.remaining());
            lrv_firstbuffer_sec.put(encodedData);
            return 0;
        }

        public int putVideo(VideoFrame vf)
        {
            last_pts_video_buffer = vf.pts;
            listFrames_v.add(vf);
            return 0;
        }

        public int putAudio(AudioPacket af)
        {
            listFrames_a.add(af);
            return 0;
        }


        public String[] getRTSPClients(int channel)
        {
            if(lrv_stream!=null)
                return lrv_stream.getRTSPClients(channel);

            return new String[0];
        }

        public int getRTSPFps(int channel)
        {
            if(lrv_stream!=null)
                return lrv_stream.getRTSPFps(channel);

            return 0;
        }

        public int getRTSPBitRate(int channel)
        {
            if(lrv_stream!=null)
                return lrv_stream.getRTSPBitRate(channel);

            return 0;
        }

        public void setMulticast(boolean enabled, String ip, int ttl)
        {
            if(lrv_stream!=null)
                lrv_stream.setMulticast(enabled, ip, ttl);
        }

        public void setSecureStreaming(boolean enabled, String cert, String key)
        {
            if(lrv_stream!=null)
                lrv_stream.setSecureStreaming(enabled, cert, key);
        }


        /**
         * RTSP server status goes to its own static whatever is_sec says; otherwise primary and
         * secondary use separate statics.
         */
        private void setStatus(int st)
        {
            lrv_status = st;
            if(stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
            {
                sSTREAM_STATUS_RTSP = st;
            }
            else
            {
                if(is_sec)
                {
                    sSTREAM_STATUS_SEC = st;
                }
                else
                {
                    sSTREAM_STATUS = st;
                }
            }
        }

        private int getStatus()
        {
            if(stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
            {
                return sSTREAM_STATUS_RTSP;
            }
            else
            {
                if(is_sec)
                {
                    return sSTREAM_STATUS_SEC;
                }
                else
                {
                    return sSTREAM_STATUS;
                }
            }
        }



        @Override
        public void runt()
        {
            final boolean isAudioEnabled;
            final int samplingRate;
            final boolean isVideoEnabled;
            int v_frames = 0;
            boolean isSkipToKey = false;

            final boolean isRTSP;

            isAudioEnabled = mConfig.isCaptureAudio();
            samplingRate = mConfig.getAudioSamplingRate();
            isVideoEnabled = mConfig.isCaptureVideo();

            isRTSP = (stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val());



            Log.v("=>stream thread is_sec=" + is_sec + " runt is started " + is_started() + " lrv_firstbuffer: " + lrv_firstbuffer + " isVideoEnabled=" + isVideoEnabled + " isAudioEnabled=" + isAudioEnabled  + " samplingRate=" + samplingRate + " isRTSP=" +isRTSP);



            while (is_started())
            {
                // Video cannot be sent without the SPS/PPS header, so wait until putSPSPPS has
                // supplied it.
                if(isVideoEnabled && lrv_firstbuffer==null)
                {
                    Log.w("No firstbuffer, spinning"  + "is_sec=" + is_sec);
                    sleep(100);
                    continue;
                }

                if( (isVideoEnabled && listFrames_v.size() < 1) || (isAudioEnabled && listFrames_a.size() < 1) )
                {
                    long time_shift = 0;
                    //if rtsp stream, sleep only if audio and video diff is less then 300ms
                    if(isRTSP)
                        time_shift = 300;

                    // Even when one queue is empty, keep sending if the other stream is behind;
                    // for RTSP a 300 ms lead is tolerated so one silent track does not stall the
                    // other. Otherwise poll every 10 ms.
                    if( (listFrames_v.size() > 0 && last_pts_video < last_pts_audio + time_shift) || (isAudioEnabled && listFrames_a.size() > 0 && last_pts_video + time_shift > last_pts_audio ))
                    {

                    }
                    else
                    {
                        sleep(10);
                        continue;
                    }
                }

                int err = 0;

                if(lrv_stream == null || !lrv_stream.isStarted())
                {
                    if(lrv_stream==null) {
                        lrv_stream = new MediaStreaming();
                    }
                            
                    // While the network is off, or status is -999, frames are discarded so the
                    // queue does not grow while disconnected.
                    if(!sNETWORK_ON || lrv_status == -999)
                    {
                        if(lrv_status != -999)
                            setStatus(-1);
                        sleep(100);
                        listFrames_v.clear();
                        listFrames_a.clear();
                        continue;
                    }

                    int video_bitrate = is_sec ? mConfig.getSecVideoBitrate() : mConfig.getVideoBitrate();
                    int mProfile = 2; // AAC LC
                    int mSamplingRateIndex = 4;
                    int mChannel = mConfig.getAudioChannels();

                    // AAC AudioSpecificConfig packed as objectType(5 bits) | samplingIndex(4) |
                    // channels(4) | 3 zero bits; e.g. profile 2, index 4, 2 channels gives
                    // 0x1000|0x200|0x10 = 0x1210. The index is fixed at 4 regardless of
                    // samplingRate passed alongside.
                    int mAudioConfig = (mProfile << 11) | (mSamplingRateIndex << 7) | (mChannel << 3);

                    lrv_stream.setMulticast( mConfig.getMulticastEnabled(), mConfig.getMulticastIP(), mConfig.getMulticastTTL() );
                    lrv_stream.setSecureStreaming( mConfig.getSecureStreamingEnabled(), mConfig.getSSLCert(), mConfig.getSSLKey() );
                    lrv_stream.setUrl(is_sec ?  mConfig.getUrlSec(stream_type) : mConfig.getUrl(stream_type) );
                    lrv_stream.setServerType(stream_type);

                    if(isVideoEnabled)
                    {
                        if(is_sec)
                            lrv_stream.setVideoParams(mConfig.getSecVideoWidth(), mConfig.getSecVideoHeight(), mConfig.getSecVideoFramerate(), video_bitrate);
                        else
                        {
                            lrv_stream.setVideoParams(mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoFramerate(), video_bitrate);

                            //additional secondary stream for rtsp server
                            if(mConfig.isUseSec() && stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                            {
                                // The width passed for the secondary RTSP stream is one more than
                                // configured.
                                lrv_stream.setVideoParams_sec(mConfig.getSecVideoWidth() + 1 , mConfig.getSecVideoHeight(), mConfig.getSecVideoFramerate(), mConfig.getSecVideoBitrate());
                            }
                        }
                    }

                    // Default is AAC; only the three listed format strings select a codec, others
                    // keep AAC.
                    int codecId = 0x15002;
                    if(mConfig.getAudioFormat().equals("audio/g711-alaw"))
                        codecId =  0x10007; //G.711 a-law
                    if(mConfig.getAudioFormat().equals("audio/mp4a-latm"))
                        codecId = 0x15002; //AAC
                    if(mConfig.getAudioFormat().equals("audio/g711-mlaw"))
                        codecId = 0x10006;

                    lrv_stream.setAudioParams(isAudioEnabled, samplingRate,mAudioConfig, codecId);

                    // Drop frames queued before connecting so the stream starts from fresh data.
                    listFrames_v.clear();
                    listFrames_a.clear();

                    err = lrv_stream.start();
                    nstat_reconnect_count++;

                    if(0 != err)
                    {
                        setStatus(err);
                        notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);

                        listFrames_v.clear();
                        listFrames_a.clear();

                        // Status -5 waits 10 s before retrying; any other start failure retries
                        // after 2 s.
                        if(lrv_status == -5 )
                        {
                            sleep(10000);
                        }
                        else
                        {
                            sleep(2000);
                        }

                        continue;
                    }


                    //check on connect that we have no stalled frames

                    if(listFrames_v.size() > 100 || listFrames_a.size() > 100)
                    {
                        listFrames_v.clear();
                        listFrames_a.clear();
                        continue;
                    }
                }

                // The video header is sent once per connection, before any video frame.
                if(isVideoEnabled && !lrv_stream.isHead())
                {
                    lrv_stream.putHeaderVideo(lrv_firstbuffer, lrv_firstbuffer_sec);
                }

                if(!isAudioEnabled && listFrames_a.size()>0)
                {
                    Log.w("=stream thread audio off, cnt_a=" + listFrames_a.size() + "is_sec=" + is_sec);
                    listFrames_a.clear();
                }

                VideoFrame vf = isVideoEnabled && listFrames_v.size()>0 ? listFrames_v.get(0) : null;
                AudioPacket af = isAudioEnabled && listFrames_a.size()>0 ? listFrames_a.get(0) : null;
                long pts_v =  vf != null ? vf.pts : Long.MAX_VALUE;
                long pts_a =  af != null ? af.pts : Long.MAX_VALUE;

                int cnt_v = listFrames_v.size();
                int cnt_a = listFrames_a.size();



                // Interleave by timestamp: send whichever head frame is older, exactly one per
                // loop pass. An empty queue reads as Long.MAX_VALUE so the other side always wins;
                // equal pts sends audio first.
                if( pts_v < pts_a )
                {
                    af = null;
                }
                else
                {
                    vf = null;
                }

                if( 0 == v_frames % 100 && vf != null)
                    Log.v("=stream thread put v_frames=" + v_frames + " pts_v=" + pts_v + " pts_a=" + pts_a + " vf.is_key=" + (vf != null ? vf.is_key : false) + " cnt_v=" + cnt_v + " cnt_a=" + cnt_a  + " is_sec=" + is_sec);




                if(vf != null)
                {
                    last_pts_video = vf.pts;

                    boolean isSkipFrame = false;

                    long max_latency =  (long)mConfig.getVideoMaxLatency();

                    // Before Lollipop the latency floor is forced to 3000 ms, so smaller
                    // configured values are raised.
                    if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && max_latency < 3000) //at least 3 s latency before Lollipop
                        max_latency = 3000;

                    long mean_latency = max_latency /2;
                    // Latency is how far the newest queued video pts runs ahead of the one being
                    // sent. Past max_latency the frame is dropped outright; past half of it
                    // non-key frames are dropped until the next key frame, so the decoder restarts
                    // cleanly. E.g. max 3000 ms: lag 2000 skips to key, lag 3500 also drops this
                    // frame.
                    if(max_latency > 100 && last_pts_video_buffer - last_pts_video > max_latency )
                    {
                        isSkipToKey = true;
                        isSkipFrame = true;
                    }
                    else if(mean_latency > 50 && last_pts_video_buffer - last_pts_video > mean_latency )
                    {
                        isSkipToKey = true;
                    }
                    else if(isSkipToKey && vf.is_key == true)
                    {
                        isSkipToKey = false;
                    }


                    // A skipped frame still counts as 0 bytes to the bitrate controller and is
                    // still removed from the queue.
                    int sent_bytes =  isSkipFrame || (isSkipToKey && !vf.is_key ) ? 0 : lrv_stream.putVideo(vf);
                    if(sent_bytes<0)
                    {
                        err = (int)sent_bytes;
                        sent_bytes = 0;
                    }
                    listFrames_v.remove(0);
                    lvr_abcontrol.putV(sent_bytes, listFrames_v.size());
                    v_frames++;
                }

                if(af != null)
                {
                    int sent_bytes;
                    last_pts_audio = af.pts;
                    sent_bytes = lrv_stream.putAudio(af);
                    if(sent_bytes<0)
                    {
                        err = sent_bytes;
                        sent_bytes = 0;
                    }
                    listFrames_a.remove(0);
                    lvr_abcontrol.putA(sent_bytes,listFrames_a.size());
                }

                // Hard limits: 600*5/2 = 1500 video or 600*5 = 3000 audio frames queued. Both
                // queues are dropped and -12 is reported, which also stops the stream below so it
                // reconnects.
                if(cnt_v > MAX_STREAMING_QUEUE_VIDEO_FRAMES*5/2 || cnt_a > MAX_STREAMING_QUEUE_AUDIO_FRAMES*5 )
                {
                    err = -12; //out of memory
                    listFrames_v.clear();
                    listFrames_a.clear();
                    Log.w("Internal queues are full, network connection is slower than stream bitrate, dropping queues to prevent OOM");

                }

                //notify if streaming state changed
                if(lrv_status !=  err)
                {
                    setStatus(err);

                    if( err != 0 )
                    {
                        notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);
                    }
                }


                // The status is stored in shared statics per stream kind; re-sync it in case
                // another thread of the same kind overwrote it.
                if(this.getStatus() != lrv_status)
                {
                    setStatus(lrv_status);
                }


                // -999 is treated as a parked state: the stream is not stopped here, and the
                // reconnect branch above keeps waiting instead of restarting.
                if(0 != err && err != -999)
                {
                    Log.e("=stream thread  runt sSTREAM_STATUS err=" + err + "is_sec=" + is_sec);
                    lrv_stream.stop();
                }
            }


            if(lrv_stream != null)
            {
                lrv_stream.stop();
                lrv_stream = null;
            }

            listFrames_v.clear();
            listFrames_a.clear();
            lrv_firstbuffer = null;
            lrv_firstbuffer_sec = null;


            Log.v("<=stream thread runt"  + "is_sec=" + is_sec);
        }
    }








    public class RecThread extends ThreadHelper
    {
        MediaRec lrv_stream = null;
        ByteBuffer lrv_firstbuffer = null;
        public long last_pts_video = 0;
        public long last_pts_audio = 0;

        public int nstat_reconnect_count = 0;

        public boolean is_sec = false;

        boolean is_timeshift = false;

        boolean is_paused = false;
        boolean need_video_key = false;

        long ptsVideo = 0;
        long ptsAudio = 0;

        long ptsVideoBeforePause = 0;
        long ptsAudioBeforePause = 0;

        long ptsVideoPauseAdjustment = 0;
        long ptsAudioPauseAdjustment = 0;

        public void setSecondaryMode(boolean sec)
        {
            is_sec = sec;
        }

        public synchronized int putSPSPPS(ByteBuffer encodedData )
        {
            encodedData.rewind();
            lrv_firstbuffer =  ByteBuffer.allocate(encodedData.remaining());
            lrv_firstbuffer.put(encodedData);
            return 0;
        }

        /**
         * Pausing remembers the last pts seen; resuming adds the gap to the adjustment subtracted
         * from later frames, so the recording has no time hole. E.g. paused at 10000, resumed at
         * 15000: later frames shift by 5000. Resuming also waits for a key frame.
         */
        public synchronized void setPaused(boolean paused)
        {
            if(paused == is_paused)
                return;

            if(paused)
            {
                ptsVideoBeforePause = ptsVideo;
                ptsAudioBeforePause = ptsAudio;
            }
            else
            {

                ptsVideoPauseAdjustment += ptsVideo - ptsVideoBeforePause;
                ptsAudioPauseAdjustment += ptsAudio - ptsAudioBeforePause;

                need_video_key = true;
            }

            is_paused = paused;
        }

        public synchronized boolean getPaused() {
            return is_paused;
        }

        /**
         * ptsVideo tracks the live pts even while paused, so the pause gap can be measured.
         */
        public int putVideo(VideoFrame vf)
        {
            ptsVideo = vf.pts;

            if(is_paused)
                return 0;

            // When the queue is over its limit the frame is dropped and recording waits for a key
            // frame, since later non-key frames would reference a missing one.
            if(listFrames_v.size() > MAX_RECORDING_QUEUE_VIDEO_FRAMES)
            {
                Log.e("Video recording queue is full, skipping video frame");
                need_video_key = true;
                return 0;
            }

            if(need_video_key)
            {
                if(!vf.is_key)
                    return 0;
                else
                    need_video_key = false;
            }

            // Shifts the caller's frame in place; the same object may be shared with other
            // consumers.
            vf.pts -= ptsVideoPauseAdjustment;

            listFrames_v.add(vf);
            return 0;
        }

        public int putAudio(AudioPacket af)
        {
            ptsAudio = af.pts;

            if(listFrames_a.size() > MAX_RECORDING_QUEUE_AUDIO_FRAMES)
            {
                Log.e("Audio recording queue is full, skipping audio frame");
                return 0;
            }


            // Audio pts is tracked even when paused but nothing is queued; no key-frame wait is
            // needed for audio.
            if(!is_paused)
            {
                af.pts -= ptsAudioPauseAdjustment;

                listFrames_a.add(af);
            }
            return 0;
        }

        /**
         * Feeds a batch of earlier frames and marks the thread as timeshift; the recording status
         * is reset to -1.
         */
        public synchronized void putVideoList(List<VideoFrame> list)
        {
            if(is_paused)
                return;

            Log.v("putVideoList with " + list.size() + " frames ");

            for(VideoFrame v : list)
            {
                putVideo(v);
            }

            is_timeshift = true;

            if(is_sec)
                sREC_STATUS_SEC = -1;
            else
                sREC_STATUS = -1;
        }

        public synchronized void putAudioList(List<AudioPacket> list)
        {
            long pts_v = -1;

            if(is_paused)
                return;

            if(listFrames_v.size()>0)
            {
                VideoFrame v = listFrames_v.get(0);
                pts_v = v.pts;
            }

            Log.v("putAudioList with " + list.size() + " frames");
            for(AudioPacket a : list)
            {
                // skip audio older than the first queued video frame
                if(pts_v != -1 && pts_v > a.pts - ptsAudioPauseAdjustment)
                {
                }
                else
                {
                    putAudio(a);
                }
            }
        }

        /**
         * Temporary files under 30 KB are deleted rather than kept; otherwise the file is renamed
         * to its final name. Returns true only when the rename succeeded.
         */
        private boolean FileComplete(String file_temp, String file)
        {
            boolean f_success = false;
            File f = new File(file);

            File ft = new File(file_temp);
            if(ft.exists())
            {
                if(ft.length() < 30*1024)
                    ft.delete();
                else
                    f_success = ft.renameTo(f);
            }
            Log.i("=FileComplete f=" + f.getPath() + " f_success=" + f_success + " is_sec=" + is_sec );
            return f_success;
        };

        //Optionally update file stat
        private void update_stat(long duration, long duration_total, long file_size, long file_size_total , String file_name, String file_name_stopped)
        {
            if(is_sec)
            {
                if(duration != -1)
                    stat_duration_sec = duration;
                if(duration_total != -1)
                    stat_duration_total_sec = duration_total;
                if(file_size != -1)
                    stat_file_size_sec = file_size;
                if(file_size_total != -1)
                    stat_file_size_total_sec = file_size_total;
                if(file_name != null)
                    stat_file_name_sec = file_name;
                if(file_name_stopped != null)
                    stat_file_name_stopped_sec = file_name_stopped;
            }
            else
            {
                if(duration != -1)
                    stat_duration = duration;
                if(duration_total !=-1)
                    stat_duration_total = duration_total;
                if(file_size != -1)
                    stat_file_size = file_size;
                if(file_size_total != -1)
                    stat_file_size_total = file_size_total;
                if(file_name != null)
                    stat_file_name = file_name;
                if(file_name_stopped != null)
                    stat_file_name_stopped = file_name_stopped;
            }
        }


        public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<> ();
        public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<> ();
        /**
         * Recording queue caps; beyond these, incoming frames are dropped rather than queued.
         */
        private final int MAX_RECORDING_QUEUE_VIDEO_FRAMES = 1200;
        private final int MAX_RECORDING_QUEUE_AUDIO_FRAMES = 2000;




    }



}
