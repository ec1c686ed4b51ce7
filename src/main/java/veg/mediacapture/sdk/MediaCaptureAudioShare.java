/*
 * Shares one audio source among any number of registered listeners through a single process-wide
 * instance. For a recording source, a background thread reads from AudioRecord and passes each
 * buffer, with a microsecond timestamp, to every listener. For the push source, no thread is
 * started, and pushAudioPacket forwards buffers supplied by the caller instead. setConfig must
 * come before addAudioShare, because run reads the configuration only when a reader starts. Adding
 * a listener starts a reader if none is active, and removing the last one sets finish so the
 * reader stops and releases the recorder. The listener list's lock guards both registration and
 * delivery.
 */
package veg.mediacapture.sdk;

import android.media.AudioRecord;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.LinkedList;

class MediaCaptureAudioShare implements Runnable
{
	MLog Log = null;
	private static final String TAG = "MediaCaptureAudioShare";
	public static final int LOG_LEVEL = 2;
	
	public int audioSource;
	public int sampleRate;      
	public int channelConfig;
	public int audioFormat ;
	public int bufferSize;
	
	/**
	 * The active reader thread; a run loop whose thread is no longer this one exits, so replacing
	 * it retires an older reader.
	 */
	volatile Thread mthread;
	LinkedList<MediaCaptureCallback> mListeners = new LinkedList<MediaCaptureCallback>();
	/**
	 * Set when the last listener leaves or the recorder fails to start, and cleared when a
	 * listener is added and a new reader is started.
	 */
	volatile boolean finish = false;
	
	
	
	MediaCaptureAudioShare()
	{
		Log = new MLog(TAG, LOG_LEVEL);
	}
	private static volatile MediaCaptureAudioShare sInstance = null;
	/**
	 * Double-checked locking on the volatile field, so concurrent first calls still create exactly
	 * one instance.
	 */
	public final static MediaCaptureAudioShare getInstance()
	{
		if (sInstance == null)
		{
			synchronized (MediaCaptureAudioShare.class)
			{
				if (sInstance == null)
					sInstance = new MediaCaptureAudioShare();
			}
		}
		return sInstance;
	}

	/**
	 * Takes effect only for the next reader started by addAudioShare; a reader that is already
	 * running keeps its recorder.
	 */
	public void setConfig(int audioSource, int sampleRate, int channelConfig, int audioFormat, int bufferSize)
	{
	    this.audioSource = audioSource;
		this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat ;
        this.bufferSize = bufferSize;
	}
	
	/**
	 * 
	 * @param mListener target 
	 * @return number of current listeners
	 */
	public int addAudioShare(MediaCaptureCallback mListener)
	{
		synchronized (mListeners)
		{
			if (mListener != null) {
				mListeners.add(mListener);
			}
			
			// A reader is running and not winding down, so the listener only joins it.
			if (mthread != null && (finish == false)) {
				return mListeners.size();
			}
			else {
				// Clearing finish before starting keeps the new thread from exiting at once. A
				// reader that is still finishing sees that it is no longer mthread and ends.
				finish = false;
			    //for app internal audio (source 171) no need to create thread
			    if (audioSource != MediaCapture.SOURCE_AUDIO_PUSH)
			    {
				    mthread = new Thread(this, "MediaCaptureAudioShare");
				    mthread.start();
			    }
			    else
				    mthread = null;
			    
				return mListeners.size();
			}
		}
		
		 
	}
	
	public int removeAudioShare(MediaCaptureCallback mListener)
	{
		synchronized (mListeners)
		{
			if (mListener != null) {
				mListeners.remove(mListener);
			}
			// With no listeners left, the reader sees finish at its next loop check and stops, and
			// pushAudioPacket starts returning -2.
			if (mListeners.size() < 1)
				finish = true;
			
			return mListeners.size();
		}
		
	}
	
	/**
	 * Returns -2 when the source is not the push source or finish is set, -22 for a null buffer,
	 * and 0 otherwise. The same buffer goes to each listener in list order.
	 */
	public int pushAudioPacket(ByteBuffer mbuffer, int bytesRead, long nanos)
	{
		// only app internal audio (source 171) is pushed from outside
		if (audioSource != MediaCapture.SOURCE_AUDIO_PUSH)
			return -2;
		else if (finish)
			return -2;
	       
		if (mbuffer == null) {
			return -22;
		}

		if (mListeners != null && mListeners.size() > 0 ) {
			synchronized (mListeners)
			{
				for (MediaCaptureCallback mListener : mListeners) {
					mListener.OnCaptureReceiveData(mbuffer, 1, bytesRead, nanos);
				}
			}
		}
		
		return 0;
	}

	@Override
	public void run()
	{
		Log.e("=>MediaCaptureAudioShare");
		
		AudioRecord mAudioRecord = null;
	    ByteBuffer bufferIn = null;
	    
	    if (audioSource != MediaCapture.SOURCE_AUDIO_PUSH)
	    {
	    	// The recorder and a direct buffer of bufferSize bytes are built from the values
	    	// stored by setConfig.
	    	mAudioRecord = new AudioRecord(audioSource, sampleRate, channelConfig, 2, bufferSize);
	    	bufferIn = ByteBuffer.allocateDirect(bufferSize);
	    	try {
	    		mAudioRecord.startRecording();
	    	} catch (IllegalStateException e) {
	    		// The next listener added starts a new reader.
	    		Log.e("Unable to start the audio recorder: " + e);
	    		mAudioRecord.release();
	    		finish = true;
	    		return;
	    	}
	    }
	    
	    int len = 0;
	    long last_apts = 0;
	    long last_elapsed = 0;
	    long  apts = 0;
	    long  elapsed = 0;
	    // Ends when finish is set or when addAudioShare has installed a different thread as
	    // mthread.
	    while(finish == false && mthread == Thread.currentThread())
	    {
	    	if (mAudioRecord != null)
	    	{
	    		len = mAudioRecord.read(bufferIn, bufferSize);
    		    // A negative result is an error code, so the loop waits 10 ms and retries; an
    		    // interrupt ends the loop.
    		    if(len < 0){
    		    	Log.e("An error occured with the AudioRecord API !"+" ret="+len);
        		    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        break;
                    }
        		    continue;
    		    }
    		    
    		    // Both clocks are converted to microseconds: nanoTime is divided by 1000, and
    		    // elapsedRealtime, in milliseconds, is multiplied by 1000.
    		    apts = System.nanoTime()/1000;
    		    elapsed = SystemClock.elapsedRealtime()*1000;
		         
		        //suppose len >= bufferSize
		        if (last_apts >= apts){	        	
		        	apts = last_apts +  (elapsed - last_elapsed);
		        	Log.e("=MediaCaptureAudioShare audio last_apts="+last_apts+" apts="+apts);
		        }
		        last_apts = apts;
		        last_elapsed = elapsed;
		        
		        if (mListeners != null && mListeners.size() > 0 ) {
		    		synchronized (mListeners)
		    		{
			    		for (MediaCaptureCallback mListener : mListeners) {
			    			// bufferIn is reused for every read, and len gives the byte count
			    			// valid for this call.
			    			mListener.OnCaptureReceiveData(bufferIn, 1, len, apts);
			    		}
		    		}
		    	}
	    	}
	    	else {
	    	    // Without a recorder, the loop idles in 100 ms steps until it is told to stop.
	    	    try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    break;
                }
	    		continue;
	    	}
	    }
	    
	    // The recorder is stopped and released while the listener lock is held, so this never
	    // interleaves with add or remove calls.
	    synchronized (mListeners)
		{
	    	if (mAudioRecord != null)
	    	{
			    mAudioRecord.stop();
			    mAudioRecord.release();
	    	}
		}

		Log.e("<=MediaCaptureAudioShare");
	    
	}
	
	
}
