/*
 * Drives the booted app through the options to the About page with scripted taps. It checks that
 * the page turns SoundTrack active in scene 4 and that Back returns to scene 0 with SoundTrack
 * off.
 */
package dk.torlatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.torlatro.host.Device;
import dk.torlatro.rflib.data.SceneTable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPageTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// The options' About (command 12) opens the text page, a drag scrolls it, Back closes it.
	@Test
	public void aboutOpensTheScrollingTextPageAndBackClosesIt() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU + "; tap 160 300; frames 200; tap 220 259; frames 160; tap 160 302; frames 100");
		assertTrue(SoundTrack.active);
		assertEquals(4, SceneTable.currentIndex);
		int top = ScrollController.offsetY;
		// The drag runs from y 400 up to y 200, so the text should move up and
		// ScrollController.offsetY fall below the value read before it.
		d.run("swipe 160 400 160 200; frames 5");
		assertTrue(ScrollController.offsetY < top);
		d.run("key BACK; frames 100");
		assertFalse(SoundTrack.active);
		assertEquals(0, SceneTable.currentIndex);
	}
}
