package dk.torlatro.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.torlatro.android.PMGraphics;
import dk.torlatro.app.SplashScreen;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.data.SceneTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	/** Whether the screen at x, y shows about the colour rgb (textures are 16 bits a pixel). */
	static boolean shows(int x, int y, int rgb)
	{
		int p = PMGraphics.screen.getPixel(x, y);
		for (int s = 0; s < 24; s += 8)
			if (Math.abs((p >> s & 255) - (rgb >> s & 255)) > 12)
				return false;
		return true;
	}

	// A tap skips the title's bounce, the buttons slide in, D-pad + Enter and taps choose
	// entries, Back goes to the scene's base.
	@Test
	public void bounceSkippedButtonsSlideInEntriesChosenByKeysAndTapsBackGoesToBase() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU);
		assertFalse(SplashScreen.isBounceDone());
		d.run("tap 160 300");
		assertTrue(SplashScreen.isBounceDone());
		assertTrue(shows(160, 5, 0xFF8F00));
		assertFalse(shows(85, 192, 0x1E5AA8));
		d.run("frames 200");
		assertTrue(shows(85, 192, 0x1E5AA8));
		d.run("key DOWN; key DOWN; frames 2");
		assertTrue(shows(155, 259, 0x8E1B1B));
		d.run("key ENTER; frames 100");
		assertEquals(0, SceneTable.currentIndex);
		d.run("key BACK; frames 100");
		assertEquals(1, SceneTable.currentIndex);
		d.run("frames 160; tap 220 259; frames 100");
		assertEquals(0, SceneTable.currentIndex);
	}
}
