/*
 * Runnable that finishes PMActivity's current instance, doing nothing if none exists.
 */
package dk.torlatro.puzzleislandsfree;

final class FinishActivityTask implements Runnable
{
	@Override
	public final void run() 
	{
		if(PMActivity.instance != null) 
		{
			PMActivity.instance.finish();
		}
	}
}
