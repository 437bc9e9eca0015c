/*
 * Boots with levelIndex 2, opens the level browser and checks that it starts at level 3. Keys and
 * the on-screen arrow step the level within 1 to 3, and Enter starts play on the chosen level.
 */
package dk.torlatro.game.flow;

import static org.junit.Assert.assertEquals;

import dk.torlatro.host.Device;
import dk.torlatro.rflib.data.SceneTable;
import dk.torlatro.rflib.timing.ModuleStepper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LevelBrowserTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// With levelIndex 2, Play opens the level browser (scene 3) at
	// level 3; the arrow keys and the arrows step the level within 1..3; OK plays it (command 4).
	@Test
	public void arrowsStepTheLevelWithinItsRangeAndOkPlaysIt() throws Exception
	{
		Path progress = Files.createTempFile("progress", null);
		// First byte 2 makes levelIndex 2; the browser starts one past it at 3, which is also its
		// top.
		Files.write(progress, new byte[] {2, 0, 0, 0});
		d.boot(progress.toString());
		d.run(Device.TO_MENU + "; tap 160 300; frames 200; tap 145 192; frames 100");
		assertEquals(0, ModuleStepper.currentStep);
		assertEquals(3, SceneTable.currentIndex);
		assertEquals(3, GameController.currentLevel);
		// At the top, RIGHT leaves the level at 3; the three LEFTs below go 2, 1, then stay at 1.
		d.run("key RIGHT");
		assertEquals(3, GameController.currentLevel);
		d.run("key LEFT; key LEFT; key LEFT");
		assertEquals(1, GameController.currentLevel);
		// The tap on the right arrow steps the level from 1 up to 2.
		d.run("frames 2; tap 251 232");
		assertEquals(2, GameController.currentLevel);
		d.run("key ENTER; frames 150");
		assertEquals(1, ModuleStepper.currentStep);
		assertEquals(2, GameController.currentLevel);
	}
}
