/*
 * Runs a polling thread that turns the owner's capture-state changes into status callbacks. On
 * start it wakes the thread waiting on the owner's waitStartOpenThread and sets player_inst[0] to
 * 1. Every 50 ms it checks is_statePlayer_changed, clears it, and reports the current statePlayer
 * through mCallback. It stops when finish is set or the thread is interrupted, reports a pending
 * Closed state once more, and then resets player_inst[0] to 0.
 */
package veg.mediacapture.sdk;

class MediaCaptureWorker implements Runnable
{
	MLog Log = null;
	private static final String TAG = "MediaPlayerWorker";
	public static final int LOG_LEVEL = 2;

	public long[] player_inst = new long[1]; // non-zero while the worker thread runs
	
	public volatile boolean finish = false;
	public boolean isPreview = false;
	
	private MediaCapture owner = null;

	public MediaCaptureWorker(MediaCapture owner, boolean isvideoOnly)
	{
		Log = new MLog(TAG, LOG_LEVEL);
		player_inst[0] = 0;
		isPreview = isvideoOnly;
		this.owner = owner;
	}

	@Override
	public void run()
	{
		Log.d("MediaCaptureWorker");
		// Releases whoever is blocked waiting for this worker to begin running.
		this.owner.waitStartOpenThread.notify("Notify start open thread... ");
		
		player_inst[0] = 1;

		Log.d("MediaCaptureWorker started");
		
		while(!finish)
		{
			try
			{
				Thread.sleep(50);
				
				if (this.owner.is_statePlayer_changed)
				{
					// The flag is cleared before the state is read, so several changes within one
					// 50 ms interval produce a single callback for the state current at that
					// moment.
					this.owner.is_statePlayer_changed = false;
					if (this.owner.mCallback != null) {
						// States other than these four produce no callback.
						switch(this.owner.statePlayer)
						{
						case Opened:
							this.owner.mCallback.OnCaptureStatus(MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_OPENED));
							break;
						case Started:
							this.owner.mCallback.OnCaptureStatus(MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_STARTED));
							break;
						case Stopped:
							this.owner.mCallback.OnCaptureStatus(MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_STOPPED));
							break;						
						case Closed:
							this.owner.mCallback.OnCaptureStatus(MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_CLOSED));
							break;
						}
					
					}
				}				
			}
			catch (InterruptedException exp)
			{
				// An interrupt is treated the same as a stop request.
				finish = true;
				break;
			}
		}
		
		// This last check lets a Closed state set just before finish still reach the callback; any
		// other pending state is dropped.
		if (this.owner.is_statePlayer_changed)
		{
			this.owner.is_statePlayer_changed = false;
			if ((this.owner.mCallback != null) && (this.owner.statePlayer == MediaCapture.CaptureState.Closed))
				this.owner.mCallback.OnCaptureStatus(MediaCapture.CaptureNotifyCodes.forType(MediaCapture.CaptureNotifyCodes.CAP_CLOSED));
		}
			
		Log.d("MediaCaptureWorker finish "+finish);	
		player_inst[0] = 0;
	}

}
