package veg.mediacapture.sdk;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import veg.mediacapture.sdk.api.ThreadHelper;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * Capture view that feeds encoded frames to per-stream recorder threads and reports record state
 * through notifyCaptureStatus.
 */
public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback {

    static MLog Log;

    protected MediaCaptureConfig mConfig = null;

    public String stat_file_name="";
    public String stat_file_name_sec="";

    public boolean m_record_new_segment = false;
    public boolean m_record_new_segment_sec = false;

    /**
     * Bit flags that are OR-ed together into the record flags value, so each value is a distinct
     * bit and NO_START is the empty set.
     */
    public static enum PlayerRecordFlags {
        PP_RECORD_NO_START (0x00),
        PP_RECORD_AUTO_START (0x01),
        PP_RECORD_SPLIT_BY_TIME (0x02),
        PP_RECORD_SPLIT_BY_SIZE (0x04),
        PP_RECORD_DISABLE_VIDEO (0x08),
        PP_RECORD_DISABLE_AUDIO (0x10);

        private final int value;

        private PlayerRecordFlags(int value) {
            this.value = value;
        }

        public static int forType(PlayerRecordFlags type) {
            return type.value;
        }
    }

    /**
     * Last result of starting or writing the main recording: 0 is running, -1 is idle, other
     * values are the error code from MediaRec. The _SEC field holds the same for the secondary
     * stream.
     */
    public static int sREC_STATUS =-1;
    public static int sREC_STATUS_SEC =-1;

    /**
     * Muxes the queued video and audio of one stream, either the main stream or the secondary one
     * when is_sec is set, into a sequence of files. A new file is started after each split or
     * error.
     */
    public class RecThread extends ThreadHelper {

        MediaRec lrv_stream = null;
        ByteBuffer lrv_firstbuffer = null;
        public long last_pts_video=0;
        public long last_pts_audio=0;
        public boolean is_sec =false;
        boolean is_timeshift =false;
        long ptsVideo = 0; // current PTS for video
        long ptsAudio = 0; // current PTS for audio
        long ptsVideoBeforePause = 0; // last PTS for video before the pause
        long ptsAudioBeforePause = 0; // last PTS for audio before the pause
        long ptsVideoPauseAdjustment = 0; // PTS duration where we did not stream anything
        long ptsAudioPauseAdjustment = 0; // PTS duration where we did not stream anything

        /**
         * Producers append and this thread removes from index 0, so both lists stay in arrival
         * order. Copy-on-write lets the two threads touch them without a lock.
         */
        public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<VideoFrame>();
        public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<AudioPacket>();

        @Override
            public void runt() {
            Log.v("=>RecThread runt is_sec=" + is_sec);
            int mProfile = 2; // Low Complexity
            int mSamplingRateIndex = 4;
            boolean isAudioEnabled = MediaCapture.this.mConfig.isCaptureAudio();
            int mSamplingRate = MediaCapture.this.mConfig.getAudioSamplingRate();
            int v_frames=0;
            String timeStamp;
            int rec_counter=0;
            String filename_ext ="mp4";
            String filename="";
            String filename_tmp ="";
            long stat_duration = 0;
            long stat_duration_total = 0;
            long stat_file_size = 0;
            long stat_file_size_total = 0;
            String m_stat_file_name="";
            String m_stat_file_name_stopped="";
            update_stat(stat_duration,stat_duration_total,stat_file_size,stat_file_size_total,null,null);

            long pts0=0;
            long max_file_size = 4190109696L; // just under 4 GB
            int record_flags = 0;
            int record_split_time = 0;
            int record_split_size = 0;
            // The secondary stream uses its own record settings only when sec control is on.
            // Otherwise it records with the main stream's flags, split time and split size.
            if (is_sec && MediaCapture.this.mConfig.isUseSecControl()) {
                record_flags =  MediaCapture.this.mConfig.getRecordFlagsSec();
            } else {
                record_flags =  MediaCapture.this.mConfig.getRecordFlags();
            }
            if (is_sec && MediaCapture.this.mConfig.isUseSecControl()) {
                record_split_time =  MediaCapture.this.mConfig.getRecordSplitTimeSec();
            } else {
                record_split_time =  MediaCapture.this.mConfig.getRecordSplitTime();
            }
            if (is_sec && MediaCapture.this.mConfig.isUseSecControl()) {
                record_split_size =  MediaCapture.this.mConfig.getRecordSplitSizeSec();
            } else {
                record_split_size =  MediaCapture.this.mConfig.getRecordSplitSize();
            }
            Log.i("=RecThread file RECORD is_sec="+is_sec+" getRecordFlags()="+record_flags+" getRecordSplitTime()="+record_split_time+" getRecordSplitSize()="+record_split_size);

            ptsVideo = 0; // current PTS for video
            ptsAudio = 0; // current PTS for audio
            ptsVideoBeforePause = 0; // last PTS for video before the pause
            ptsAudioBeforePause = 0; // last PTS for audio before the pause
            ptsVideoPauseAdjustment = 0; // PTS duration where we did not stream anything
            ptsAudioPauseAdjustment = 0; // PTS duration where we did not stream anything

            while (is_started()) {
                // Nothing can be written until the header buffer has arrived, since every file
                // starts with putHeaderVideo(lrv_firstbuffer).
                if (lrv_firstbuffer == null) {
                    sleep(100);
                    continue;
                }
                // With audio enabled, a packet is taken only when both queues hold one, so the two
                // can be interleaved by pts.
                if (listFrames_v.size() < 1 || (isAudioEnabled && listFrames_a.size() < 1)) {
                    sleep(10);
                    continue;
                }

                int err = 0;
                if (lrv_stream == null || !lrv_stream.isStarted()) {
                    if (lrv_stream == null) {
                        lrv_stream = new MediaRec();
                    }
                    if (is_sec) {
                        // While the status is -999 or -5, no file is opened and queued data is
                        // thrown away. -5 is reset to -1 so the next pass tries again, while -999
                        // stays set and keeps recording held off.
                        if (sREC_STATUS_SEC == -999 || sREC_STATUS_SEC == -5) {
                            if (sREC_STATUS_SEC != -999) {
                                sREC_STATUS_SEC = -1;
                            }
                            sleep(100);
                            listFrames_v.clear();
                            listFrames_a.clear();
                            continue;
                        }
                    } else {
                        if (sREC_STATUS == -999 || sREC_STATUS == -5) {
                            if (sREC_STATUS != -999) {
                                sREC_STATUS = -1;
                            }
                            sleep(100);
                            listFrames_v.clear();
                            listFrames_a.clear();
                            continue;
                        }
                    }

                    // Each new file restarts its own duration and size from zero. The -1 arguments
                    // leave the running totals untouched.
                    ptsVideo = 0;
                    ptsAudio = 0;
                    ptsVideoBeforePause = 0;
                    ptsAudioBeforePause = 0;
                    ptsVideoPauseAdjustment = 0;
                    ptsAudioPauseAdjustment = 0;
                    pts0=0;
                    stat_duration = 0;
                    stat_file_size = 0;
                    update_stat(stat_duration,-1,stat_file_size,-1,null,null);

                    int video_bitrate = is_sec?MediaCapture.this.mConfig.getSecVideoBitrate():MediaCapture.this.mConfig.getVideoBitrate();
                    int mChannel = MediaCapture.this.mConfig.getAudioChannels();
                    // Packs profile, sampling index and channel count into the AAC
                    // AudioSpecificConfig bit layout. With profile 2, index 4 and 1 channel this
                    // gives 2<<11 | 4<<7 | 1<<3 = 4096 + 512 + 8 = 4616 (0x1208).
                    int mAudioConfig = ((mProfile << 11) | (mSamplingRateIndex << 7) | (mChannel << 3));

                    timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String rec_path = MediaCapture.this.mConfig.getRecordPath();
                    if (is_sec && MediaCapture.this.mConfig.isUseSecControl()) {
                        if (MediaCapture.this.mConfig.getRecordPathSec() != null && MediaCapture.this.mConfig.getRecordPathSec().length() > 0) {
                            rec_path = MediaCapture.this.mConfig.getRecordPathSec();
                        }
                    }
                    String rec_prefix = null;
                    if (is_sec) {
                        rec_prefix = MediaCapture.this.mConfig.getRecordPrefixSec();
                    } else {
                        rec_prefix = MediaCapture.this.mConfig.getRecordPrefix();
                    }
                    // G.711 audio goes into an mkv container, and every other format goes into
                    // mp4.
                    if (isAudioEnabled && (MediaCapture.this.mConfig.getAudioFormat().equals("audio/g711-mlaw") || MediaCapture.this.mConfig.getAudioFormat().equals("audio/g711-alaw"))) {
                        filename_ext ="mkv";
                    } else {
                        filename_ext ="mp4";
                    }
                    // The counter keeps names unique when two segments start in the same second.
                    // Data is written to the dot-prefixed name, and FileComplete is then called
                    // with both names when the segment ends.
                    filename = String.format("%s/%s_%s_%d.%s", rec_path, rec_prefix, timeStamp,rec_counter,filename_ext);
                    filename_tmp = String.format("%s/.%s_%s_%d.%s", rec_path, rec_prefix, timeStamp,rec_counter,filename_ext);
                    rec_counter++;
                    Log.i("=RecThread filename="+filename+" filename_tmp="+filename_tmp+"is_sec="+is_sec);
                    lrv_stream.setUrl(filename_tmp);
                    m_stat_file_name = filename;
                    update_stat(-1,-1,-1,-1,m_stat_file_name,null);

                    if (is_sec) {
                        lrv_stream.setVideoParams(MediaCapture.this.mConfig.getSecVideoWidth(), MediaCapture.this.mConfig.getSecVideoHeight(), MediaCapture.this.mConfig.getSecVideoFramerate(), video_bitrate);
                    } else {
                        lrv_stream.setVideoParams(MediaCapture.this.mConfig.getVideoWidth(), MediaCapture.this.mConfig.getVideoHeight(), MediaCapture.this.mConfig.getVideoFramerate(), video_bitrate);
                    }
                    int audio_fmt=0x00015002;
                    if (MediaCapture.this.mConfig.getAudioFormat().equals("audio/g711-alaw")) {
                        audio_fmt=0x00010007;
                    }
                    if (MediaCapture.this.mConfig.getAudioFormat().equals("audio/mp4a-latm")) {
                        audio_fmt=0x00015002;
                    }
                    if (MediaCapture.this.mConfig.getAudioFormat().equals("audio/g711-mlaw")) {
                        audio_fmt=0x00010006;
                    }
                    lrv_stream.setAudioParams(isAudioEnabled, mSamplingRate, mAudioConfig,audio_fmt);

                    // A failed start is reported and its queued data dropped only when the error
                    // differs from the last stored status. It then waits 2 s before retrying.
                    err = lrv_stream.start();
                    if (is_sec) {
                        if (sREC_STATUS_SEC != err) {
                            sREC_STATUS_SEC = err;
                            if (err != 0) {
                                notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);
                                listFrames_v.clear();
                                listFrames_a.clear();
                                sleep(2000);
                                continue;
                            }
                        }
                    } else {
                        if (sREC_STATUS != err) {
                            sREC_STATUS = err;
                            if (err != 0) {
                                notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);
                                listFrames_v.clear();
                                listFrames_a.clear();
                                sleep(2000);
                                continue;
                            }
                        }
                    }
                    if (is_timeshift == false) {
                        // A backlog of more than 100 items at file start is discarded, so a new
                        // live file does not begin with stale frames. Timeshift recording keeps
                        // the backlog.
                        if (listFrames_v.size() > 100 || listFrames_a.size() > 100) {
                            listFrames_v.clear();
                            listFrames_a.clear();
                            continue;
                        }
                    }
                }

                if (!lrv_stream.isHead()) {
                    lrv_stream.putHeaderVideo(lrv_firstbuffer);

                    int cse = 0;
                    // rec_counter was already incremented, so 1 means this is the first file of
                    // the session and later values mean split fragments.
                    if (rec_counter == 1) {
                        cse = is_sec ? CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STARTED_SEC)  : CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STARTED);

                    } else {
                        cse = is_sec ? CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_FRAG_STARTED_SEC) : CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_FRAG_STARTED);
                    }
                    notifyCaptureStatus(CaptureNotifyCodes.forValue(cse));
                }

                VideoFrame vf=null;
                AudioPacket af=null;
                vf = listFrames_v.get(0);
                if (isAudioEnabled) {
                    af = listFrames_a.get(0);
                }
                long pts_v = vf.pts;
                // When there is no audio packet, pts_a is Long.MAX_VALUE, so the video frame
                // always wins the pts comparison below.
                long pts_a = 0x7FFFFFFFFFFFFFFFl;
                if (af != null) {
                    pts_a = af.pts;
                }
                int cnt_v = listFrames_v.size();
                int cnt_a = listFrames_a.size();
                // Only one packet is written per pass, whichever has the lower pts, which keeps
                // the file interleaved in time order. On equal pts, audio goes first.
                if (pts_v < pts_a) {                  // sync packets
                    af = null;
                } else {
                    vf = null;
                }
                if (0 == v_frames%100 && vf!=null) {
                    Log.v("=rec thread put v_frames="+v_frames+" pts_v="+pts_v+" pts_a="+pts_a+" vf.is_key="+vf.is_key+" cnt_v="+cnt_v+" cnt_a="+cnt_a+" is_sec="+is_sec);
                }
                // Segment splits happen only on a key frame, so every new file starts with a
                // decodable frame.
                if (vf!=null && vf.is_key) {
                    if ((is_sec&&m_record_new_segment_sec) || (!is_sec&&m_record_new_segment)) {
                        if(is_sec){
                            m_record_new_segment_sec=false;
                        }else{
                            m_record_new_segment=false;
                        }
                        // A requested new segment is honoured only after more than 1 s of
                        // recording, i.e. stat_duration of 2000 ms or more. The request flag is
                        // cleared either way.
                        if (stat_duration/1000>1) {
                            Log.i("=RecThread file NEW SEGMENTis_sec=" + is_sec);
                            lrv_stream.stop();
                            if (FileComplete(filename_tmp, filename)) {
                                m_stat_file_name_stopped = (is_sec?stat_file_name_sec:stat_file_name);
                            } else
                                m_stat_file_name_stopped = "";
                            update_stat(-1,-1,-1,-1,null,m_stat_file_name_stopped);
                            notifyCaptureStatus(is_sec ? CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED_SEC : CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED);
                            sleep(1);
                            continue;
                        }
                    }
                    // Split by time needs the flag and a split time of at least 10 s. It triggers
                    // once the duration in seconds exceeds that time. For example, with 60 the
                    // split happens at the first key frame from 61 s on.
                    if (0 != (record_flags & MediaCapture.PlayerRecordFlags.forType(MediaCapture.PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME)) && record_split_time>=10 && record_split_time < (stat_duration/1000)  ) {
                        Log.i("=RecThread file getRecordFlags()=" + record_flags + " mConfig.getRecordSplitTime()=" + record_split_time + " stat_duration=" + (stat_duration/1000)+"is_sec="+is_sec);
                        lrv_stream.stop();
                        if (FileComplete(filename_tmp, filename)) {
                            m_stat_file_name_stopped = (is_sec?stat_file_name_sec:stat_file_name);
                        } else
                            m_stat_file_name_stopped = "";
                        update_stat(-1,-1,-1,-1,null,m_stat_file_name_stopped);
                        notifyCaptureStatus(is_sec ? CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED_SEC : CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED);
                        sleep(1);
                        continue;
                    }

                    // Because && binds tighter than ||, exceeding max_file_size forces a split
                    // even when split-by-size is off. With split size N MiB, a split happens once
                    // the file reaches N MiB. For example, with 100 that is at 104857600 bytes.
                    if (0 != (record_flags & MediaCapture.PlayerRecordFlags.forType(MediaCapture.PlayerRecordFlags.PP_RECORD_SPLIT_BY_SIZE)) && record_split_size>0 && (record_split_size-1) < (stat_file_size/1024/1024) || stat_file_size>max_file_size ) {
                        Log.i("=RecThread file stat_file_size="+stat_file_size+" max_file_size="+max_file_size+" getRecordFlags()=" + record_flags + " mConfig.getRecordSplitSize()=" + record_split_size + " stat_file=" + (stat_file_size/1024/1024)+"is_sec="+is_sec);
                        lrv_stream.stop();
                        if (FileComplete(filename_tmp, filename)) {
                            m_stat_file_name_stopped = (is_sec?stat_file_name_sec:stat_file_name);
                        } else
                            m_stat_file_name_stopped = "";
                        update_stat(-1,-1,-1,-1,null,m_stat_file_name_stopped);
                        notifyCaptureStatus(is_sec ? CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED_SEC : CaptureNotifyCodes.CAP_RECORD_FRAG_STOPPED);
                        sleep(1);
                        continue;

                    }

                }
                if (vf != null) {
                    // The first written video pts becomes pts0 for the file. Duration is then
                    // measured from it, and the total grows by the change in duration on each
                    // frame.
                    if (pts0!=0) {
                        long dprev = stat_duration;
                        stat_duration = vf.pts - pts0;
                        stat_duration_total += stat_duration - dprev;
                        update_stat(stat_duration,stat_duration_total,-1,-1,null,null);
                    } else {
                        pts0 = vf.pts;
                    }
                    last_pts_video = vf.pts;
                    err = lrv_stream.putVideo(vf);
                    listFrames_v.remove(0);
                    v_frames++;

                    // The buffer is rewound after putVideo so that remaining() counts the whole
                    // frame for the size statistics.
                    vf.framebuf.rewind();
                    stat_file_size += vf.framebuf.remaining();
                    stat_file_size_total += vf.framebuf.remaining();
                    update_stat(-1,-1,stat_file_size,stat_file_size_total,null,null);
                }
                if (af != null) {
                    last_pts_audio = af.pts;
                    err = lrv_stream.putAudio(af);
                    listFrames_a.remove(0);
                    af.bb.rewind();
                    stat_file_size += af.bb.remaining();
                    stat_file_size_total += af.bb.remaining();
                    update_stat(-1,-1,stat_file_size,stat_file_size_total,null,null);
                }
                if (is_timeshift == false) {
                    // In live mode, a queue that had grown past 1500 video or 3000 audio items is
                    // dropped and reported as error -12.
                    if (cnt_v> 1500|| cnt_a> 3000) {
                        err = -12;
                        listFrames_v.clear();
                        listFrames_a.clear();
                    }
                }
                // CAP_ERROR is sent only when the status changes, not again for each repeated
                // failure.
                if (is_sec) {
                    if (sREC_STATUS_SEC != err) {
                        sREC_STATUS_SEC = err;
                        if (err != 0) {
                            notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);
                        }
                    }
                } else {
                    if (sREC_STATUS != err) {
                        sREC_STATUS = err;
                        if (err != 0) {
                            notifyCaptureStatus(CaptureNotifyCodes.CAP_ERROR);
                        }

                    }
                }

                // A write error closes the file. The next pass then opens a new one, unless the
                // status is -5 or -999.
                if (err != 0 && err != -999) {
                    Log.e("=RecThread runt "+(is_sec?"sREC_STATUS_SEC":"sREC_STATUS")+" err=" + err);
                    lrv_stream.stop();
                }

            }
            boolean is_notify = false;
            // CAP_RECORD_STOPPED is sent only when a file was actually open at shutdown.
            if (lrv_stream != null) {
                is_notify = lrv_stream.isStarted();
                lrv_stream.stop();
                lrv_stream = null;
            }
            if (FileComplete(filename_tmp, filename)) {
                m_stat_file_name_stopped = (is_sec?stat_file_name_sec:stat_file_name);
            } else
                m_stat_file_name_stopped = "";
            update_stat(-1,-1,-1,-1,null,m_stat_file_name_stopped);
            if (is_notify) {
                notifyCaptureStatus(is_sec ? CaptureNotifyCodes.CAP_RECORD_STOPPED_SEC : CaptureNotifyCodes.CAP_RECORD_STOPPED);
            }
            listFrames_v.clear();
            listFrames_a.clear();
            // Clearing the header means a restarted thread waits for a new header before recording
            // again.
            lrv_firstbuffer = null;
            Log.v("<=RecThread runt is_sec=" + is_sec);
        }

    }

}
