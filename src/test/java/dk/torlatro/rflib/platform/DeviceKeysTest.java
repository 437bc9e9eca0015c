package dk.torlatro.rflib.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.game.flow.GameFlow;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.data.SceneTable;
import dk.torlatro.rflib.timing.ModuleStepper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceKeysTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// With keys alone, the D-pad picks menu entries (its first press shows the selection),
	// Enter opens them, Back goes back, Enter walks the level intro, Back opens the in-game menu,
	// centre resumes, the D-pad wins level 1; the search key is swallowed.
	@Test
	public void keysDriveTheMenusAndPlayAndSearchIsSwallowed() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU + "; frames 100; key DPAD_DOWN; key DPAD_DOWN");
		assertEquals(1, SceneTable.frameIndex);
		d.run("key ENTER; frames 100");
		assertEquals(0, SceneTable.currentIndex);
		d.run("key BACK; frames 100");
		assertEquals(1, SceneTable.currentIndex);
		d.run("key ENTER; frames 100; key ENTER; frames 100; key ENTER; frames 100; key ENTER; frames 200");
		assertEquals(1, ModuleStepper.currentStep);
		assertEquals(1, GameFlow.state);
		d.run("key BACK; frames 150");
		assertEquals(0, ModuleStepper.currentStep);
		assertEquals(2, SceneTable.currentIndex);
		d.run("key DPAD_CENTER; frames 150; key DPAD_DOWN; frames 60; key DPAD_RIGHT; frames 60; key DPAD_UP; frames 100");
		assertEquals(1, WorldUpdater.levelIndex);
		assertTrue(d.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
		assertTrue(d.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH)));
	}
}
