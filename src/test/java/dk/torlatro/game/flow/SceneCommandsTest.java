package dk.torlatro.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.torlatro.app.PauseControl;
import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.audio.AudioManager;
import dk.torlatro.rflib.font.Texture;
import dk.torlatro.rflib.timing.ModuleStepper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The scene commands of GameController.processCommands, given to a game standing at its main menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SceneCommandsTest
{
	/** One game for all cases: the process can start it only once. */
	private static Device d;

	@Before
	public void atMenu() throws Exception
	{
		if (d == null)
		{
			d = new Device();
			d.boot(null);
			d.run(Device.TO_MENU);
			d.shutdown();
		}
		TransitionScreen.instantMode = false;
		ModuleStepper.pendingStep = 0;
	}

	// Category 2 opcode 1 steps the chosen level by its parameter (255 is -1), within 1..levelIndex+1.
	@Test
	public void levelStepIsClampedToOneAndOnePastTheProgress()
	{
		WorldUpdater.levelIndex = 2;
		GameController.currentLevel = 3;
		assertEquals(3, GameController.processCommands(3, new int[] {0x020101}));
		assertEquals(3, GameController.currentLevel);
		GameController.processCommands(3, new int[] {0x0201FF, 0x0201FF});
		assertEquals(1, GameController.currentLevel);
		GameController.processCommands(3, new int[] {0x0201FF});
		assertEquals(1, GameController.currentLevel);
	}

	// Category 1 gives its opcode as the scene, the last one of a batch wins, scene 255 ends the
	// batch, and no batch keeps the scene.
	@Test
	public void navigationTakesTheLastSceneAndSceneFFEndsTheBatch()
	{
		assertEquals(3, GameController.processCommands(1, new int[] {0x010000, 0x010300}));
		WorldUpdater.levelIndex = 4;
		GameController.currentLevel = 1;
		assertEquals(255, GameController.processCommands(1, new int[] {0x01FF00, 0x000300}));
		assertEquals(1, GameController.currentLevel);
		assertEquals(1, GameController.processCommands(1, null));
	}

	// Reset dialog: 13 opens it, 19 closes it, and levelIndex goes back to 0 (saved) only when 21
	// came after the opening.
	@Test
	public void resetDialogResetsOnlyWhenAnsweredYes() throws Exception
	{
		WorldUpdater.levelIndex = 3;
		Texture.saveKey();
		GameController.processCommands(8, new int[] {0x000D00});
		assertTrue(PauseControl.active);
		GameController.processCommands(8, new int[] {0x001300});
		assertFalse(PauseControl.active);
		GameController.processCommands(8, new int[] {0x001500, 0x000D00, 0x001300});
		assertEquals(3, WorldUpdater.levelIndex);
		assertEquals(3, d.savedProgress());
		GameController.processCommands(8, new int[] {0x000D00, 0x001500, 0x001300});
		assertEquals(0, WorldUpdater.levelIndex);
		assertEquals(0, d.savedProgress());
	}

	// Quit dialog: 14 opens it, 20 without 21 only closes it, 21 + 20 quit with the sound off;
	// 6 and 0 quit at once.
	@Test
	public void quitOnlyOnYesOrAtOnceBy6And0()
	{
		GameController.processCommands(9, new int[] {0x000E00});
		assertTrue(PauseControl.active);
		GameController.processCommands(9, new int[] {0x001400});
		assertFalse(PauseControl.active);
		assertEquals(0, ModuleStepper.pendingStep);
		GameController.processCommands(9, new int[] {0x000E00, 0x001500, 0x001400});
		assertEquals(-1, ModuleStepper.pendingStep);
		assertFalse(AudioManager.isEnabled());
		for (int quit : new int[] {0x000600, 0x000000})
		{
			TransitionScreen.instantMode = false;
			ModuleStepper.pendingStep = 0;
			GameController.processCommands(2, new int[] {quit});
			assertEquals(-1, ModuleStepper.pendingStep);
		}
	}

	// 28 toggles the sound, 16 turns it off.
	@Test
	public void soundCommands()
	{
		AudioManager.setEnabled(true);
		GameController.processCommands(0, new int[] {0x001C00});
		assertFalse(AudioManager.isEnabled());
		GameController.processCommands(0, new int[] {0x001C00});
		assertTrue(AudioManager.isEnabled());
		GameController.processCommands(0, new int[] {0x001000});
		assertFalse(AudioManager.isEnabled());
	}
}
