package dk.torlatro.rflib.audio;

/**
 * State codes are listed below. Every transition happens under this object's monitor, and each
 * request blocks until the thread acknowledges it.
 */
public final class AudioThread extends Thread
{
	// 0 running, 1 stop requested, 2 stopped, 3 paused, 4 pause requested, 5 resume requested
	private volatile int state = 2;
	
	private synchronized void markReady() 
	{
		state = 0;
	}
	
	/**
	 * Runs on the audio thread only. It parks until a resume or stop request arrives, and on
	 * resume it wakes the requester.
	 */
	private synchronized void pauseAndWait() 
	{
		state = 3;
		notifyAll();
		try 
		{
			while((state != 5) && (state != 1)) 
			{
				wait();
			}
			if(state == 5) 
			{
				state = 0;
				notifyAll();
			}
		}
		catch(Exception ex)
		{
		}
	}
	
	private synchronized void markIdle() 
	{
		state = 2;
		notifyAll();
	}
	
	/**
	 * Acts only while running. It blocks until the thread pauses after its current buffer, or
	 * stops, so it must not be called from the audio thread itself.
	 */
	public final synchronized void requestPause() 
	{
		if(state == 0) 
		{
			state = 4;
			try 
			{
				while((state != 3) && (state != 2)) 
				{
					wait();
				}
			}
			catch(Exception ex)
			{
			}
		}
	}
	
	public final synchronized void requestResume() 
	{
		if(state == 3) 
		{
			state = 5;
			notifyAll();
			try 
			{
				while((state != 0) && (state != 2)) 
				{
					wait();
				}
			}
			catch(Exception ex) 
			{
				
			}
		}
	}
	
	/**
	 * Does nothing once stopped. A stop also releases a paused thread, because pauseAndWait exits
	 * on state 1.
	 */
	public final synchronized void requestStop() 
	{
		if(state != 2) 
		{
			state = 1;
			notifyAll();
			try 
			{
				while(state != 2) 
				{
					wait();
				}
			}
			catch(Exception ex) 
			{
				
			}
		}	
	}
	
	@Override
	public final void run() 
	{
		markReady();
		while(state != 1)
        {
			AudioManager.writeBuffer();
            // Pause is checked only after each buffer write, so pausing takes effect up to one
            // buffer later.
            if(state == 4) 
            {
            	pauseAndWait();
            }
        }
		// Wakes any caller waiting in requestStop or requestResume.
		markIdle();
	}
}
