package dk.torlatro.rflib.input;

import android.view.MotionEvent;

import dk.torlatro.app.GameMain;
import dk.torlatro.rflib.platform.PMVersionWrap;

/**
 * Routes touches to the touch areas of the current screen. An area table is a flat run of
 * seven-int records {type, left, top, width, height, id, 0}, where left, top, width and height
 * are 16.16 fractions of the 320x480 screen. Type 2 is a pointer area: GameMain.onTouchEvent on
 * down, onTouchDrag on move and onTouchRelease on up, with the id and the point normalised to
 * 0..65535 across the area. Types 0 and 3 are key areas: KeyState.pressKeys(id) on down,
 * releaseKeys(id) on up. Type 1 is a swipe area: a drag presses the direction key (8 left,
 * 16 right, 32 up, 64 down) that id allows, once per touch.
 */
public final class TouchInput
{
	/** Where the 320x480 screen sits on the surface; subtracted from every touch. */
	public static int offsetX;
	public static int offsetY;
	/** The installed table itself, not a copy, so later edits of the table show in it. */
	public static int[] areas = new int[0];
	public static int activeScreen = -1;

	/** Pixels a drag must cover before a swipe area presses its key. */
	private static final int SWIPE_DISTANCE = 16;

	private static boolean ready;
	/**
	 * Per touch slot: the table its down hit (null while no touch is held), the areas it hit as
	 * bits, where it went down, and whether it has swiped.
	 */
	private static int[][] slotTable = new int[2][];
	private static int[] slotHits = new int[2];
	private static int[] startX = new int[2];
	private static int[] startY = new int[2];
	private static boolean[] swiped = new boolean[2];

	public static synchronized void init()
	{
		TouchTracker.initSlots();
		areas = new int[0];
		activeScreen = -1;
		slotTable = new int[2][];
		ready = true;
	}

	/**
	 * Installs the area table of a screen. Touches already held keep the areas they went down
	 * in, so their moves and ups still reach them.
	 */
	public static synchronized void setZones(int screen, int[] table)
	{
		areas = table;
		activeScreen = screen;
	}

	/**
	 * Called on the UI thread; update() runs on the GL thread, so both hold the class lock.
	 * Touches before init() are dropped.
	 */
	public static synchronized void onTouch(MotionEvent e)
	{
		if (!ready) {
			return;
		}
		int action = e.getAction();
		int act = action & PMVersionWrap.getActionMask(e);
		if (act == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < PMVersionWrap.getPointerCount(e); i++) {
				TouchTracker.touchMove(PMVersionWrap.getPointerId(e, i), PMVersionWrap.getPointerX(e, i) - offsetX, PMVersionWrap.getPointerY(e, i) - offsetY);
			}
			return;
		}
		boolean pointer = act == PMVersionWrap.getActionPointerDown(e) || act == PMVersionWrap.getActionPointerUp(e);
		int i = pointer ? PMVersionWrap.getPointerIndex(action) : 0;
		int id = PMVersionWrap.getPointerId(e, i);
		int x = PMVersionWrap.getPointerX(e, i) - offsetX;
		int y = PMVersionWrap.getPointerY(e, i) - offsetY;
		if (act == MotionEvent.ACTION_DOWN || act == PMVersionWrap.getActionPointerDown(e)) {
			TouchTracker.touchDown(id, x, y);
		} else if (act == MotionEvent.ACTION_UP || act == MotionEvent.ACTION_CANCEL || act == PMVersionWrap.getActionPointerUp(e)) {
			TouchTracker.touchUp(id, x, y);
		}
	}

	/**
	 * Once per module step: advances the tracker and dispatches each slot by its state. A down is
	 * dispatched where the finger went down (the slot's position minus this frame's movement),
	 * then the movement, then the up.
	 */
	public static synchronized void update()
	{
		TouchTracker.advanceFrame();
		for (int s = 0; s < 2; s++) {
			TouchSlot t = TouchTracker.previousSlots[s];
			// A slot shows 4 after 1 when the finger lifts in the frame after its down; that down
			// has been dispatched already.
			if ((t.state == 1 || t.state == 4) && slotTable[s] == null) {
				down(s, t.x - t.dx, t.y - t.dy);
			}
			if (slotTable[s] != null && (t.dx != 0 || t.dy != 0)) {
				dispatch(s, t.x, t.y, 1);
			}
			if ((t.state == 3 || t.state == 4) && slotTable[s] != null) {
				dispatch(s, t.x, t.y, 2);
				slotTable[s] = null;
			}
		}
	}

	private static void down(int s, int x, int y)
	{
		int[] table = areas;
		int fx = (x << 16) / 320;
		int fy = (y << 16) / 480;
		int hits = 0;
		for (int r = 0; r + 7 <= table.length; r += 7) {
			if (fx >= table[r + 1] && fx < table[r + 1] + table[r + 3] && fy >= table[r + 2] && fy < table[r + 2] + table[r + 4]) {
				hits |= 1 << r / 7;
			}
		}
		slotTable[s] = table;
		slotHits[s] = hits;
		startX[s] = x;
		startY[s] = y;
		swiped[s] = false;
		dispatch(s, x, y, 0);
	}

	/** phase 0 down, 1 move, 2 up, to every area the slot's down hit. */
	private static void dispatch(int s, int x, int y, int phase)
	{
		int[] table = slotTable[s];
		for (int r = 0; r + 7 <= table.length; r += 7) {
			if ((slotHits[s] & 1 << r / 7) == 0) {
				continue;
			}
			int id = table[r + 5];
			switch (table[r]) {
				case 2:
					int nx = (int) ((((long) x << 16) / 320 - table[r + 1] << 16) / table[r + 3]);
					int ny = (int) ((((long) y << 16) / 480 - table[r + 2] << 16) / table[r + 4]);
					if (phase == 0) {
						GameMain.onTouchEvent(id, nx, ny);
					} else if (phase == 1) {
						GameMain.onTouchDrag(id, nx, ny);
					} else {
						GameMain.onTouchRelease(id, nx, ny);
					}
					break;
				case 0:
				case 3:
					if (phase == 0) {
						KeyState.pressKeys(id);
					} else if (phase == 2) {
						KeyState.releaseKeys(id);
					}
					break;
				case 1:
					int dx = x - startX[s];
					int dy = y - startY[s];
					if (!swiped[s] && Math.max(Math.abs(dx), Math.abs(dy)) >= SWIPE_DISTANCE) {
						swiped[s] = true;
						int key = Math.abs(dx) > Math.abs(dy) ? (dx < 0 ? 8 : 16) : (dy < 0 ? 32 : 64);
						// Pressed and released together: down for exactly one frame.
						KeyState.pressKeys(key & id);
						KeyState.releaseKeys(key & id);
					}
					break;
			}
		}
	}
}
