/*
 * Checks that the first byte of the progress file is read into WorldUpdater.levelIndex at boot and
 * that leaving play with Back writes that value back.
 */
package dk.torlatro.game;

import static org.junit.Assert.assertEquals;

import dk.torlatro.camera.Play;
import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.game.flow.GameController;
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
public class ProgressTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// The progress in PMDATA is loaded at start; leaving play for the in-game menu saves it again
	@Test
	public void progressIsLoadedAtStartAndSaved() throws Exception
	{
		File progress = File.createTempFile("PMDATA", null);
		// First byte 2 gives levelIndex 2, and the browser then plays level 3, one past it.
		Files.write(progress.toPath(), new byte[] { 2, 0, 0, 0 });
		d.boot(progress.getPath());
		d.run(Device.TO_MENU);
		assertEquals("loaded at start", 2, WorldUpdater.levelIndex);
		d.run("frames 100; key ENTER; frames 100; key ENTER; frames 150");
		assertEquals("the next level is played", 3, GameController.currentLevel);
		Play.intro(d);
		// With the file deleted, any value read afterwards must come from a save made by the Back
		// below.
		d.progressFile().delete();
		d.run("key BACK; frames 100");
		assertEquals("in-game menu", 0, ModuleStepper.currentStep);
		// The save holds levelIndex 2, not the level 3 being played, which was never won.
		assertEquals("saved again", 2, d.savedProgress());
	}
}
