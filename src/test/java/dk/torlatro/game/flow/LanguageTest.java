/*
 * Reads the first menu string and a block of title pixels, picks French in the options, and checks
 * that the menu is back in scene 1 with both changed.
 */
package dk.torlatro.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import dk.torlatro.android.PMGraphics;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.data.SceneTable;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LanguageTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	/**
	 * Copies the 280x70 block starting at screen point (20, 8), a row of 280 per line, so two
	 * captures can be compared with Arrays.equals.
	 */
	private static int[] title()
	{
		int[] pixels = new int[280 * 70];
		PMGraphics.screen.getPixels(pixels, 0, 280, 20, 8, 280, 70);
		return pixels;
	}

	// Français in the options (command 11, parameter 1) turns the menu's strings and its title
	// image French.
	@Test
	public void languageChangesTheStringsAndTheTitle() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU + "; tap 160 300; frames 200");
		assertEquals("Play", SceneTable.textAt(0));
		int[] english = title();
		// Opens the options, taps the French entry at y 110, then waits 200 frames for the menu to
		// return.
		d.run("tap 220 259; frames 160; tap 160 110; frames 200");
		assertEquals(1, SceneTable.currentIndex);
		assertEquals("Jouer", SceneTable.textAt(0));
		assertFalse(Arrays.equals(english, title()));
	}
}
