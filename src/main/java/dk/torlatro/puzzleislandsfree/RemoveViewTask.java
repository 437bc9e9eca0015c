/*
 * Runnable that removes PMActivity's topmost overlay view and decrements its count.
 */
package dk.torlatro.puzzleislandsfree;

final class RemoveViewTask implements Runnable 
{
	@Override
	public final void run()
	{
		PMActivity.instance.viewCount--;
		PMActivity.instance.layout.removeViewAt(PMActivity.instance.viewCount);
	}
}
