/*
 * Plays level 1 from the menu through the tutorial panel (state 4) and banner (state 2). It checks
 * that the intro view moves from near the goal to near the start and that swipes and a D-pad key
 * slide the player to walls. Enter then switches into free-look (state 6) and back, restoring the
 * view.
 */
package dk.torlatro.game.flow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import dk.torlatro.android.PMGraphics;
import dk.torlatro.camera.MapLoader;
import dk.torlatro.camera.Play;
import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.timing.ModuleStepper;
import dk.torlatro.tilemap.Camera;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameFlowTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	/** How far the view's centre lies from a tile's centre, in 16.16. */
	private static int fromView(int tile)
	{
		// Sum of column and row distances in 16.16, a tile's centre being its index shifted by 16
		// plus 32768; tile 10 on a width-8 map is column 2 row 1, centre (163840, 98304), so a
		// view at (131072, 98304) gives 32768.
		return Math.abs((tile % MapLoader.mapWidth << 16) + 32768 - Camera.centerX) + Math.abs((tile / MapLoader.mapWidth << 16) + 32768 - Camera.centerY);
	}

	// Level 1's intro (tutorial panel, banner, taps walk the view from the goal back to the start), a swipe
	// and a D-pad key slide the player until a wall stops it, Enter toggles the free-look view
	@Test
	public void playLevelOne() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU + "; frames 100; key ENTER; frames 250");
		assertTrue("level 1 is played", ModuleStepper.currentStep == 1 && GameController.currentLevel == 1);
		assertEquals("tutorial panel", 4, GameFlow.state);
		assertEquals("the panel (sprite 611) is drawn", 0xFFFFFFE6, PMGraphics.screen.getPixel(160, 300));
		// The goal's tile index sits in MapLoader.triggerTiles just past triggerCount.
		int goal = MapLoader.triggerTiles[MapLoader.triggerCount + 1];
		// Distances are compared rather than exact positions, since the view only has to be nearer
		// the goal than the start.
		assertTrue("the goal is shown", fromView(goal) < fromView(MapLoader.startTile));
		d.run("tap 160 240; frames 30");
		assertEquals("level banner", 2, GameFlow.state);
		Play.intro(d);
		assertTrue("the view walked back to the start", fromView(MapLoader.startTile) < fromView(goal));

		Play.move(d, Play.UP);
		assertArrayEquals("a wall above: no move", new int[] { 0, 0 }, Play.player());
		Play.move(d, Play.DOWN);
		assertArrayEquals("slid down, stopped by the wall below", new int[] { 0, 1 }, Play.player());
		Play.move(d, "key RIGHT");
		assertArrayEquals("slid right by the D-pad, stopped by the wall", new int[] { 4, 1 }, Play.player());

		// Saved so the final check can show that leaving free-look puts the view back where play
		// left it.
		int viewX = Camera.centerX;
		d.run("key ENTER; " + Play.RIGHT);
		assertTrue("free-look view", GameFlow.state == 6 && WorldUpdater.paused);
		assertNotEquals("the view scrolls", viewX, Camera.centerX);
		d.run("frames 100");
		// Read only after 100 more frames, so the comparison covers just the two drags that
		// follow.
		int lookX = Camera.centerX;
		d.run("swipe 162 240 160 240; swipe 160 240 162 240");
		assertEquals("slow drags there and back (under a pixel an event) leave the view where it was", lookX, Camera.centerX);
		d.run("key ENTER; frames 5");
		assertTrue("back to play", GameFlow.state == 1 && !WorldUpdater.paused && Camera.centerX == viewX);
	}
}
