/*
 * Enters a level from the main menu through the level browser and taps through its intro. It then
 * uses Back and the in-game menu to check that Resume keeps the moved cursor and Restart restores
 * the start cursor. The icon leads to module 5, and Main menu clears GameFlow.levelData.
 */
package dk.torlatro.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import dk.torlatro.camera.Sprites;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.data.SceneTable;
import dk.torlatro.rflib.timing.ModuleStepper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InGameMenuTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// Back during play opens the in-game menu (scene 2): Resume (5) returns to the level as it
	// was, Restart (8) puts the player back at the start, the icon opens the leaderboard (module 5),
	// Main menu (7) abandons the level.
	@Test
	public void resumeRestartLeaderboardAndAbandon() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU + "; tap 160 300; frames 200; tap 145 192; frames 150");
		// Three taps, 60 frames apart, take the level through its intro before play answers
		// swipes.
		d.run("tap 160 240; frames 60; tap 160 240; frames 60; tap 160 240; frames 60");
		// The start position in Sprites' 16.16 cursor, compared after Restart.
		int startX = Sprites.cursorX, startY = Sprites.cursorY;
		// A downward drag; only the vertical cursor is checked to have changed.
		d.run("swipe 160 200 160 320; frames 60");
		int movedY = Sprites.cursorY;
		assertNotEquals(startY, movedY);
		d.run("key BACK; frames 170");
		assertEquals(0, ModuleStepper.currentStep);
		assertEquals(2, SceneTable.currentIndex);
		d.run("tap 89 139; frames 100");
		assertEquals(1, ModuleStepper.currentStep);
		assertEquals(movedY, Sprites.cursorY);
		d.run("key BACK; frames 170; tap 147 196; frames 150");
		assertEquals(1, ModuleStepper.currentStep);
		assertEquals(startX, Sprites.cursorX);
		assertEquals(startY, Sprites.cursorY);
		d.run("key BACK; frames 170; tap 249 379; frames 100");
		assertEquals(5, ModuleStepper.currentStep);
		// Back from the leaderboard returns to the in-game menu, where this tap picks Main menu.
		d.run("key BACK; frames 200; tap 230 254; frames 100");
		assertEquals(0, ModuleStepper.currentStep);
		assertEquals(1, SceneTable.currentIndex);
		// levelData being null shows the level was dropped, not just hidden.
		assertNull(GameFlow.levelData);
	}
}
