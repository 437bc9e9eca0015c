package dk.torlatro.puzzleislandsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import dk.torlatro.android.PMGraphics;
import dk.torlatro.game.flow.FadeTransition;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.data.SceneTable;
import dk.torlatro.rflib.timing.ModuleStepper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	/** A field of the logo screen (game/flow/FadeTransition). */
	private static int fade(String name) throws Exception
	{
		java.lang.reflect.Field field = FadeTransition.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(null);
	}

	// Splash image (a tap on it is dropped), then the logo screen, whose fades a tap and Enter
	// skip (a skipped fade-in fades out from the alpha it reached); the menu comes up in the
	// device's language.
	@Test
	@Config(qualifiers = "fr")
	public void splashThenLogoScreenSkippedByTapAndEnterThenMenuInTheDeviceLanguage() throws Exception
	{
		d.boot(null);
		ViewGroup layout = (ViewGroup) d.view.getParent();
		assertEquals(2, layout.getChildCount());
		assertTrue(((ImageView) layout.getChildAt(1)).getDrawable() != null);
		d.run("tap 160 240");
		assertEquals(1, layout.getChildCount());
		d.run("frames 20");
		assertEquals(4, ModuleStepper.currentStep);
		assertNotEquals(Color.WHITE, PMGraphics.screen.getPixel(160, 240));
		d.run("tap 160 240");
		for (int i = 0; i < 200 && (fade("step") != 1 || fade("alpha") < 40); i++)
			d.frames(1);
		d.run("key ENTER");
		assertTrue(fade("alpha") < 128);
		d.run("frames 100; key ENTER; frames 250");
		assertEquals(0, ModuleStepper.currentStep);
		assertEquals(1, SceneTable.currentIndex);
		assertEquals("Jouer", SceneTable.textAt(0));
	}
}
