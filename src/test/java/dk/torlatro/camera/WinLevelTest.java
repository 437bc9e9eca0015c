/*
 * Boots from a progress file whose first byte is 3, lets the level browser pick level 4, then
 * plays levels 4 and 5 with fixed swipe sequences. It checks that winning saves the progress, that
 * a tap loads the next level and that module 7 follows level 5.
 */
package dk.torlatro.camera;

import static org.junit.Assert.assertEquals;

import dk.torlatro.game.flow.GameController;
import dk.torlatro.game.flow.GameFlow;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.timing.ModuleStepper;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WinLevelTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// Levels 4 and 5 played to their goals: a won level saves the progress and a tap loads the next; after
	// level 5 the end-of-game screen (module 7) follows
	@Test
	public void winTheLastTwoLevels() throws Exception
	{
		// The first of the four bytes becomes WorldUpdater.levelIndex; the browser then offers one
		// level past it, so 3 gives level 4.
		File progress = File.createTempFile("PMDATA", null);
		Files.write(progress.toPath(), new byte[] { 3, 0, 0, 0 });
		d.boot(progress.getPath());
		d.run(Device.TO_MENU + "; frames 100; key ENTER; frames 100; key ENTER; frames 150");
		assertEquals("the level browser plays level 4", 4, GameController.currentLevel);
		Play.intro(d);
		for (String step : new String[] { Play.RIGHT, Play.RIGHT, Play.DOWN, Play.LEFT })
			Play.move(d, step);
		assertEquals("level 4 won", 5, GameFlow.state);
		// Winning level 4 raises levelIndex from 3 to 4.
		assertEquals(4, WorldUpdater.levelIndex);
		Play.next(d);
		assertEquals("a tap loads level 5", 5, GameController.currentLevel);
		// The saved value is the new levelIndex 4, read back by the Device from the progress file.
		assertEquals("progress saved", 4, d.savedProgress());

		Play.intro(d);
		for (String step : new String[] { Play.RIGHT, Play.RIGHT, Play.UP, Play.UP })
			Play.move(d, step);
		assertEquals("level 5 won", 5, GameFlow.state);
		Play.next(d);
		assertEquals("end-of-game screen", 7, ModuleStepper.currentStep);
	}
}
