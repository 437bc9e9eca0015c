package dk.torlatro.game.flow;

import static org.junit.Assert.assertEquals;

import dk.torlatro.host.Device;
import dk.torlatro.rflib.timing.ModuleStepper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// With no progress, Play (command 22) goes straight to level 1; with progress it opens the
	// level browser (LevelBrowserTest).
	@Test
	public void playWithoutProgressStartsLevelOne() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU + "; tap 160 300; frames 200; tap 145 192; frames 100");
		assertEquals(1, ModuleStepper.currentStep);
		assertEquals(1, GameController.currentLevel);
	}
}
