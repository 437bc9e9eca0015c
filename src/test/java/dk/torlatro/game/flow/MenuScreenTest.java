package dk.torlatro.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dk.torlatro.camera.Sprites;
import dk.torlatro.host.Device;
import dk.torlatro.loading.LoadingScreen;
import dk.torlatro.rflib.data.SceneTable;
import dk.torlatro.rflib.timing.ModuleStepper;
import dk.torlatro.ui.scene.Carousel;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuScreenTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	/** Runs step, then frames until the player rests (or 900 frames). */
	private void move(String step) throws Exception
	{
		d.run(step + "; frames 10");
		for (int i = 0; i < 900 && (Sprites.state != -1 || Sprites.lastTime != 0L); i++)
			d.frames(1);
	}

	// Winning level 5 (levelIndex 4 handed in; tools/data/levels/lvl_nr_5.txt's solution)
	// shows the end-of-game screen (module 7); its left button opens the more-games screen on the
	// carousel, whose closing goes through the celebration (module 2) to the main menu. Back on the
	// end-of-game screen (entered again as GameFlow does) goes there the same way.
	@Test
	public void leftButtonOpensMoreGamesElseBackToTheMenu() throws Exception
	{
		Path progress = Files.createTempFile("progress", null);
		Files.write(progress, new byte[] {4, 0, 0, 0});
		d.boot(progress.toString());
		d.run(Device.TO_MENU + "; tap 160 300; frames 200; tap 145 192; frames 100; key ENTER; frames 150");
		for (int i = 0; i < 30 && (GameFlow.state != 1 || LoadingScreen.active); i++)
			d.run("tap 160 240; frames 30");
		move("swipe 100 240 220 240");
		move("swipe 100 240 220 240");
		move("swipe 160 300 160 200");
		d.run("swipe 160 300 160 200; frames 300");
		for (int i = 0; i < 30 && ModuleStepper.currentStep != 7; i++)
			d.run("tap 160 240; frames 30");
		assertEquals(7, ModuleStepper.currentStep);
		d.run("frames 30; tap 20 464; frames 100");
		assertEquals(6, ModuleStepper.currentStep);
		assertFalse(Carousel.isModeOne());
		d.run("tap 20 15; frames 60; tap 20 15; frames 100");
		assertEquals(2, ModuleStepper.currentStep);
		d.run("tap 160 240; frames 100");
		assertEquals(0, ModuleStepper.currentStep);
		assertEquals(1, SceneTable.currentIndex);
		MenuScreen.requested = true;
		TransitionScreen.beginTransition(7, 0);
		d.run("frames 60");
		assertEquals(7, ModuleStepper.currentStep);
		d.run("tap 300 464; frames 60");
		assertEquals(2, ModuleStepper.currentStep);
		d.run("tap 160 240; frames 100");
		assertEquals(0, ModuleStepper.currentStep);
		assertEquals(1, SceneTable.currentIndex);
		assertEquals(0, d.links.size());
	}
}
