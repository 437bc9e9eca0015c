package dk.torlatro.puzzle.mode;

import static org.junit.Assert.assertEquals;

import dk.torlatro.app.BoundedCounter;
import dk.torlatro.host.Device;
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
public class GameModeManagerTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// The more-games screen's rules, each visit entered as the game does (setStep 6, with 1
	// for the carousel as the end-of-game screen): the spin wheel settles on an item and that item
	// picks the game whose links open; on the carousel the BUY, FREE, VIDEO (last page only) and
	// site (top right) zones of ScreenIds open their links (tiers 1 to 4); BACK goes back to the
	// wheel, from which the carousel opens again on its first page, and from there closes the
	// screen with no link.
	@Test
	public void wheelPicksTheGameAndEachButtonOpensItsLink() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU + "; tap 160 300; frames 200");
		ModuleStepper.setStep(6, 0);
		d.run("frames 60; tap 250 390; frames 60");
		assertEquals(1, GameModeManager.getRewardIndex());
		d.run("tap 160 250; frames 60; tap 276 181; frames 100");
		ModuleStepper.setStep(6, 1);
		d.run("frames 60; tap 157 341; frames 100");
		assertEquals(6, ModuleStepper.currentStep);
		d.run("tap 300 432; frames 40; tap 300 432; frames 40; tap 157 341; frames 100");
		ModuleStepper.setStep(6, 1);
		d.run("frames 60; tap 49 181; frames 100");
		ModuleStepper.setStep(6, 1);
		d.run("frames 60; tap 280 15; frames 100");
		assertEquals(Arrays.asList("market://details?id=example.app.gametwo", "http://www.youtube.com/watch?v=qOe6ZGvXBDk",
				"market://details?id=example.app.gameonefree", "http://www.site.example"), d.links);
		ModuleStepper.setStep(6, 1);
		d.run("frames 60; tap 300 432; frames 40; tap 20 15; frames 60");
		assertEquals(6, ModuleStepper.currentStep);
		d.run("tap 160 250; frames 60");
		java.lang.reflect.Field scroll = Carousel.class.getDeclaredField("scrollOffset");
		scroll.setAccessible(true);
		assertEquals(0, ((BoundedCounter) scroll.get(null)).getValue());
		d.run("tap 20 15; frames 60; tap 20 15; frames 100");
		assertEquals(0, ModuleStepper.currentStep);
		assertEquals(4, d.links.size());
	}
}
