package dk.torlatro.rflib.input;

public final class TouchSlot
{
	/**
	 * Pointer id, as TouchTracker was given it.
	 */
	public int id;
	public int x;
	public int y;
	/**
	 * Movement since the last TouchTracker.advanceFrame.
	 */
	public int dx;
	public int dy;
	/** 0 = free, 1 = down, 2 = held, 3 = released, 4 = pressed and released in one frame */
	public int state = 0;
}
