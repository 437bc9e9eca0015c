package dk.torlatro.app.puzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.torlatro.host.Device;
import dk.torlatro.rflib.data.SceneTable;
import dk.torlatro.rflib.timing.ModuleStepper;
import dk.torlatro.ui.scene.Carousel;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMainTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// The help button opens the more-games screen (module 6) on the spin wheel; a tap on the
	// middle shows the carousel, whose BUY button opens the selected game's store link in the
	// browser; the screen then closes back to the main menu.
	@Test
	public void helpOpensMoreGamesWhoseBuyButtonOpensTheStoreLink() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU + "; tap 160 300; frames 200; tap 268 450; frames 100");
		assertEquals(6, ModuleStepper.currentStep);
		assertTrue(Carousel.isModeOne());
		d.run("tap 160 250; frames 60");
		assertFalse(Carousel.isModeOne());
		assertTrue(d.links.isEmpty());
		d.run("tap 276 181; frames 100");
		assertEquals(Arrays.asList("market://details?id=example.app.gameone"), d.links);
		assertEquals(0, ModuleStepper.currentStep);
		assertEquals(1, SceneTable.currentIndex);
	}
}
