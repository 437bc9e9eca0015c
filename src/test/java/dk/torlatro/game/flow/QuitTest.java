/*
 * Drives the booted game by taps and key presses in the main menu, and checks the scene index, the
 * pause flag, whether the activity is finishing and the saved progress as the quit dialog opens,
 * closes unanswered and then quits.
 */
package dk.torlatro.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.torlatro.app.PauseControl;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.data.SceneTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// Back in the main menu opens the quit dialog (14); Back closes it (20 unanswered); OK
	// quits (21 + 20): the progress is saved and the activity finishes.
	@Test
	public void quitDialogClosesOnBackAndQuitsOnOk() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU + "; tap 160 300; frames 200; key BACK; frames 100");
		// Scene 9 is what the first Back from the menu shows, and the game stays paused while it
		// is up.
		assertEquals(9, SceneTable.currentIndex);
		assertTrue(PauseControl.active);
		d.run("key BACK; frames 100");
		assertEquals(1, SceneTable.currentIndex);
		assertFalse(PauseControl.active);
		assertFalse(d.activity.isFinishing());
		// The dialog is opened again before ENTER, so this ENTER answers it; the game booted with
		// no progress file, so the saved value is 0.
		d.run("key BACK; frames 100; key ENTER; frames 20");
		assertTrue(d.activity.isFinishing());
		assertEquals(0, d.savedProgress());
	}
}
