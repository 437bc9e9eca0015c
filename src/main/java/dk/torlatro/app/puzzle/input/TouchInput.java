package dk.torlatro.app.puzzle.input;

import dk.torlatro.app.FixedMath;
import dk.torlatro.app.ScreenIds;
import dk.torlatro.puzzle.mode.GameModeManager;
import dk.torlatro.ui.scene.Carousel;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.data.SpriteAnimator;
import dk.torlatro.rflib.timing.GameClock;

/**
 * Maps raw touch events to game gestures.
 *
 * Tracks press, drag, and release positions as grid cells, computes
 * velocity/angle/magnitude on each move, and forwards results to
 * GameModeManager.
 */
public final class TouchInput
{
	// touch state
	private static int pressCol, pressRow;
	private static int curCol, curRow;
	private static int velocityX, velocityY;
	private static int angle;
	private static int magnitude;

	// gating
	private static int minRow;
	private static int maxRow;

	// gesture flags
	private static boolean dragging;
	private static boolean moved;
	private static boolean consumed;

	// timing
	private static boolean touching;
	private static long lastTime;
	private static long pressTime;
	private static int eventCount;
	private static long resetDeadline;

	/**
	 * Screen coordinates are divided by these values. For example, x=250 gives column 1 and y=300
	 * gives row 2.
	 */
	private static int cellWidth  = 204;
	private static int cellHeight = 136;

	/**
	 * Reset all touch state. Called on state entry.
	 */
	public static void reset()
	{
		minRow = 0;
		maxRow = 0;
		pressCol = 0;
		pressRow = 0;
		curCol = 0;
		curRow = 0;
		velocityX = 0;
		velocityY = 0;
		angle = 0;
		magnitude = 0;
		moved = false;
		consumed = false;
		dragging = false;
		pressTime = -1;
		// eventCount is cleared every 1000 clock units in update().
		resetDeadline = GameClock.elapsed() + 1000;
		eventCount = 0;
		touching = false;
	}

	/**
	 * Switches the input screen and releases a touch that is still held.
	 */
	public static void showScreen(int screen)
	{
		dk.torlatro.rflib.input.TouchInput.activeScreen = -1;
		dk.torlatro.rflib.input.TouchInput.setZones(screen, ScreenIds.zoneTables[screen]);
		if (touching)
		{
			// A held touch is released as action 1 at (0,0). This reaches onPress or launch with
			// column 0 and row 0.
			onRelease(1, 0, 0);
		}
	}

	/**
	 * Called while a drag is in progress. Converts screen coordinates
	 * to grid cells and passes the new position to the active game mode.
	 */
	public static void onDrag(int x, int y)
	{
		++eventCount;

		// After a reward button sets consumed, drags are ignored until an action 1 release clears
		// it. Only an in-gate press sets dragging.
		if (!consumed && dragging)
		{
			curCol = x / cellWidth;
			curRow = y / cellHeight;
			// The angle and magnitude passed here come from the last update(), not from this
			// event.
			GameModeManager.onSwipe(curCol, curRow, angle, magnitude);
			GameClock.elapsed();
		}
	}

	/**
	 * Handles a touch or button event.
	 */
	public static void onEvent(int action, int x, int y)
	{
		touching = true;
		++eventCount;

		switch (action)
		{
			case 1:
			{
				int row = y / cellHeight;

				// Presses whose row index falls outside [minRow, maxRow] never start a drag.
				if (row >= minRow && row <= maxRow)
				{
					dragging = true;
					pressCol = x / cellWidth;
					pressRow = y / cellHeight;
					moved = false;
					pressTime = GameClock.elapsed();
					curCol = pressCol;
					curRow = pressRow;
					velocityX = 0;
					velocityY = 0;
					magnitude = 0;
					angle = 0;
				}
				break;
			}
			case 2:
			{
				GameModeManager.advance();
				break;
			}
			case 128:
			{
				// Stops the following release from turning into a launch.
				consumed = true;
				GameModeManager.setReward(4);
				AudioManager.play(9);
				break;
			}
			case 256:
			{
				consumed = true;
				GameModeManager.setReward(3);
				AudioManager.play(9);
				break;
			}
			case 32:
			{
				consumed = true;
				GameModeManager.setReward(1);
				AudioManager.play(9);
				break;
			}
			case 4:
			{
				GameModeManager.resume();
				break;
			}
			case 16:
			{
				consumed = true;
				GameModeManager.setReward(0);
				AudioManager.play(9);
				break;
			}
			case 64:
			{
				// This button only counts on the carousel's last page.
				if (Carousel.isLastPage())
				{
					consumed = true;
					GameModeManager.setReward(2);
					AudioManager.play(9);
				}
				break;
			}
			case 8:
			{
				GameModeManager.pause();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Called once per frame. Pulls elapsed time, computes velocity from
	 * the cell delta divided by dt, and computes the angle and magnitude
	 * of that velocity.
	 */
	public static void update()
	{
		long now = GameClock.elapsed();
		int dt = (int) (now - lastTime);
		lastTime = now;

		if (GameClock.elapsed() > resetDeadline)
		{
			resetDeadline = GameClock.elapsed() + 1000;
			eventCount = 0;
		}

		if (dt != 0)
		{
			// The cell deltas are in 16.16 fixed point, so one column equals 65536.
			int deltaX = (curCol - pressCol) << 16;
			int deltaY = (curRow - pressRow) << 16;

			// A pressTime of -1 means no press. A gesture counts as moved once it has been held
			// for more than 200 units or its cell has changed.
			if (!moved && pressTime > 0 && (GameClock.elapsed() - pressTime > 200 || Math.abs(deltaX) + Math.abs(deltaY) > 0))
			{
				moved = true;
				GameModeManager.onSwipe(curCol, curRow, velocityX, velocityY);
			}

			if (moved)
			{
				// Fixed-point cells per clock unit. For example, one column over dt=16 gives 4096.
				velocityX = deltaX / dt;
				velocityY = deltaY / dt;

				// fixed-point radians, wrapped to positive, converted to degrees
				int raw = -FixedMath.atan2Fixed(velocityY, velocityX);
				if (raw < 0)
				{
					// 411775 is about 2π in 16.16. Dividing by 1143, about π/180 in 16.16, gives
					// degrees. For example, 411775 / 1143 = 360, which wraps to 0.
					raw += 411775;
				}
				angle = raw / 1143 % 360;

				magnitude = SpriteAnimator.fixedMagnitude(velocityX, velocityY);
			}
			// The press point is re-based every frame, so the next delta and velocity cover one
			// frame only.
			pressCol = curCol;
			pressRow = curRow;
		}
	}

	/**
	 * Sets the minimum row for touch gating. Presses above this row
	 * are ignored.
	 */
	public static void setRowLimit(int limit)
	{
		minRow = limit;
		maxRow = 456;
	}

	/**
	 * Called on touch up.
	 */
	public static void onRelease(int action, int x, int y)
	{
		touching = false;
		++eventCount;
		dragging = false;

		// Only action 1 reports a tap or launch. Other actions only clear the touching and
		// dragging flags.
		if (action == 1)
		{
			int col = x / cellWidth;
			int row = y / cellHeight;

			// An unmoved gesture is a tap. A moved one launches unless a button consumed it.
			if (!moved)
			{
				GameModeManager.onPress(col, row);
			}
			else if (!consumed)
			{
				GameModeManager.launch(col, row, angle, magnitude);
			}

			consumed = false;
			moved = false;
			pressTime = -1;
		}
	}
}
