/*
 * Boots the game from a temporary progress file holding level 2 and taps through the options to
 * the reset dialog. It then checks the scene index, the pause flag, levelIndex and the saved
 * progress, first after declining the dialog and then after accepting it.
 */
package dk.torlatro.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.torlatro.app.PauseControl;
import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.data.SceneTable;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResetProgressTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// The options' Reset progress opens the dialog (13); Back closes it (19) and keeps the
	// progress; OK answers yes (21) and the close then puts levelIndex back to 0 and saves it.
	@Test
	public void dialogResetsTheProgressOnlyOnYes() throws Exception
	{
		Path progress = Files.createTempFile("progress", null);
		// Four bytes with 2 first, which the boot reads as levelIndex 2, as the check after Back
		// shows.
		Files.write(progress, new byte[] {2, 0, 0, 0});
		d.boot(progress.toString());
		d.run(Device.TO_MENU + "; tap 160 300; frames 200; tap 220 259; frames 160; tap 160 340; frames 100");
		assertEquals(8, SceneTable.currentIndex);
		assertTrue(PauseControl.active);
		d.run("key BACK; frames 100");
		assertEquals(0, SceneTable.currentIndex);
		assertFalse(PauseControl.active);
		assertEquals(2, WorldUpdater.levelIndex);
		// The same tap at 160 340 reopens the dialog from the options scene, and this time ENTER
		// answers it.
		d.run("frames 60; tap 160 340; frames 100; key ENTER; frames 100");
		assertEquals(0, SceneTable.currentIndex);
		assertFalse(PauseControl.active);
		assertEquals(0, WorldUpdater.levelIndex);
		// Reading 0 back from the file shows that the reset was written out, not only set in
		// memory.
		assertEquals(0, d.savedProgress());
	}
}
