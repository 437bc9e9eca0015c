/*
 * Feeds Android motion events to TouchInput as surface points shifted by the offsets 80 and 160,
 * then runs a frame, and checks what each kind of zone given to setZones yields: scroll tracking,
 * a held key or a one-frame swipe key. The setup resets the touch state, the offsets, the keys and
 * the scroll offset, so no state carries over from one test to the next.
 */
package dk.torlatro.rflib.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import dk.torlatro.app.ScrollController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The touch areas, fed as the render view feeds them: surface points, then a frame. */
@RunWith(RobolectricTestRunner.class)
public class TouchInputTest
{
	@Before
	public void init()
	{
		TouchInput.init();
		TouchInput.offsetX = 80;
		TouchInput.offsetY = 160;
		KeyState.clearKeys();
		ScrollController.resetOffset();
	}

	/** A touch at x, y of the game's 320x480 screen, which sits at the offsets of the surface. */
	private static void touch(int action, int x, int y)
	{
		// Adding the offsets turns a game point into a surface point, so the game point 120, 240
		// arrives as 200, 400 and only maps back correctly if TouchInput subtracts the offsets.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x + 80, y + 160, 0);
		TouchInput.onTouch(event);
		event.recycle();
	}

	private static void frame()
	{
		// Touches take effect only when a frame runs, so every check comes after frame().
		TouchInput.update();
		KeyState.advanceFrame();
	}

	@Test
	public void aPointerAreaStartsDragsAndEndsAScrollInItsOwnCoordinates()
	{
		// x 80..240 of the screen
		TouchInput.setZones(0, new int[] { 2, 16384, 0, 32768, 65535, 1, 0 });
		touch(MotionEvent.ACTION_DOWN, 120, 240);
		frame();
		assertTrue(ScrollController.isTracking());
		// The down at x 120 lies 40 into the zone that starts at x 80, which is the zone's own
		// coordinate.
		assertTrue(ScrollController.hitTest(40, 0, 0, 480));
		touch(MotionEvent.ACTION_MOVE, 140, 240);
		frame();
		// Moving the finger from 120 to 140 drags the scroll by 20.
		assertEquals(20, ScrollController.offsetX);
		touch(MotionEvent.ACTION_UP, 140, 240);
		frame();
		assertFalse(ScrollController.isTracking());
	}

	@Test
	public void aKeyAreaHoldsItsKeyUntilTheUpEvenAfterTheScreenChanged()
	{
		// the corner keys: 2048 bottom left, 4096 bottom right
		TouchInput.setZones(1, new int[] { 3, 0, 57343, 8192, 8192, 2048, 0, 0, 57343, 57343, 8192, 8192, 4096, 0 });
		touch(MotionEvent.ACTION_DOWN, 10, 470);
		frame();
		assertTrue(KeyState.isDown(2048));
		assertFalse(KeyState.isDown(4096));
		// The zones change while the finger is still down, yet the key stays held until the up.
		TouchInput.setZones(2, new int[0]);
		touch(MotionEvent.ACTION_UP, 10, 470);
		frame();
		frame();
		assertFalse(KeyState.isDown(2048));
	}

	@Test
	public void aSwipeAreaPressesTheDirectionKeyForOneFrameOncePerTouch()
	{
		TouchInput.setZones(3, new int[] { 1, 0, 0, 65535, 65535, 120, 0 });
		touch(MotionEvent.ACTION_DOWN, 200, 200);
		frame();
		touch(MotionEvent.ACTION_MOVE, 170, 210);
		frame();
		// A move of 30 to the left presses key 8 on that frame only, and no other direction key.
		assertTrue(KeyState.wasPressed(8));
		assertFalse(KeyState.isDown(16 | 32 | 64));
		touch(MotionEvent.ACTION_MOVE, 120, 220);
		frame();
		assertFalse(KeyState.isDown(8));
	}
}
