package dk.torlatro.rflib.input;

/** Tracks up to two simultaneous touches. */
public final class TouchTracker
{
	/**
	 * Slots written by the touch callbacks. advanceFrame copies them into the public
	 * previousSlots, which is what callers read.
	 */
	private static TouchSlot[] currentSlots = new TouchSlot[2];
	public static TouchSlot[] previousSlots = new TouchSlot[2];

	/**
	 * Returns the held slot (state 1 or 2) whose id equals pointerId, or null. A released slot waits
	 * for advanceFrame to free it, and the same id may touch down again meanwhile.
	 */
	private static TouchSlot findSlot(int pointerId) 
	{
		for(int i=0; i<2; i++) {
			if(currentSlots[i].state==0 || currentSlots[i].state>=3)
				continue;
			if(currentSlots[i].id==pointerId)
				return currentSlots[i];
		}
		return null;
	}
	
	/**
	 * Must run before any other method, because until then both arrays hold nulls.
	 */
	public static void initSlots()
	{
		for(int i=0; i<currentSlots.length; i++) {
			currentSlots[i] = new TouchSlot();
		}
		
		for(int i=0; i<previousSlots.length; i++) {
			previousSlots[i] = new TouchSlot();
		}
	}
	
	public static void touchDown(int pointerId, int x, int y) 
	{
		// Does a slot for this pointer id already exist ?
		TouchSlot slot = findSlot(pointerId);
		// A repeated down for an id that is already tracked is ignored.
		if(slot!=null) {
			return;
		}
		
		// Find a free slot
		for(int i=0; i<2; i++) {
			if(currentSlots[i].state==0) {
				slot = currentSlots[i];
				break;
			}
		}
		
		// With both slots busy, a third touch is dropped.
		if(slot!=null) {
			slot.id = pointerId;
			slot.x = x;
			slot.y = y;
			slot.dx = 0;
			slot.dy = 0;
			slot.state = 1;
		}
	}
	
	public static void touchMove(int pointerId, int x, int y) 
	{
		TouchSlot ts = findSlot(pointerId);
		if(ts!=null) {
			// Movement adds up until advanceFrame zeroes it, so dx is the total since the last
			// frame.
			ts.dx += x - ts.x;
			ts.dy += y - ts.y;
			ts.x = x;
			ts.y = y;
		}
	}
	
	public static void touchUp(int pointerId, int x, int y)
	{
		TouchSlot ts = findSlot(pointerId);
		if(ts!=null) {
			ts.dx += x - ts.x;
			ts.dy += y - ts.y;
			ts.x = x;
			ts.y = y;
			// Pressed and released before the next frame
			if(ts.state==1)	ts.state = 4;
			else			ts.state = 3;
		}
	}
	
	public static void advanceFrame()
	{
		for(int i=0; i<2; i++) {
			
			// A state moves on only once previousSlots has shown it for a frame. 1 becomes 2, and
			// 3 or 4 become 0, so each of 1, 3 and 4 is seen for exactly one frame.
			switch(previousSlots[i].state)
			{
			case 1:
				if(currentSlots[i].state==1)
					currentSlots[i].state = 2;
				break;
				
			case 3:
			case 4:
				if(currentSlots[i].state==3 || currentSlots[i].state==4)
					currentSlots[i].state = 0;
				break;
			}
		
			previousSlots[i].id = currentSlots[i].id;
			previousSlots[i].x = currentSlots[i].x;
			previousSlots[i].y = currentSlots[i].y;
			previousSlots[i].dx = currentSlots[i].dx;
			previousSlots[i].dy = currentSlots[i].dy;
			previousSlots[i].state = currentSlots[i].state;
			
			// Free slots keep their deltas; touchDown clears them.
			if(currentSlots[i].state!=0) {
				currentSlots[i].dx = 0;
				currentSlots[i].dy = 0;	
			}
		}
	}
}
