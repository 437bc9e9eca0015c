package dk.torlatro.puzzleislandsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import dk.torlatro.android.GlStandIn;
import dk.torlatro.android.PMGraphics;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.audio.AudioManager;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PauseResumeTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	/** The title at the top of the menu, which stays put while the buttons and clouds move. */
	private static int[] title()
	{
		int[] pixels = new int[280 * 80];
		PMGraphics.screen.getPixels(pixels, 0, 280, 20, 5, 280, 80);
		return pixels;
	}

	// Pausing parks the audio thread, resuming restarts it, and the render view draws the
	// menu's title again on the surface the device gives back (a new GL context).
	@Test
	public void pauseParksTheAudioThreadAndResumeRestoresSoundAndScreen() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU + "; frames 100");
		int[] before = title();
		d.run("pause");
		assertEquals(Thread.State.WAITING, AudioManager.thread.getState());
		d.run("resume");
		for (int i = 0; i < 100 && AudioManager.thread.getState() == Thread.State.WAITING; i++)
			Thread.sleep(10);
		assertNotEquals(Thread.State.WAITING, AudioManager.thread.getState());
		GL10 gl = GlStandIn.create();
		d.view.onSurfaceCreated(gl, null);
		d.view.onSurfaceChanged(gl, Device.WIDTH, Device.HEIGHT);
		d.run("frames 10");
		// the same title, give or take a little (the menu's animations run on); a texture left
		// from the old context would leave only sky there
		int[] after = title();
		int same = 0;
		for (int i = 0; i < after.length; i++)
			if (after[i] == before[i])
				same++;
		assertTrue(same > after.length * 9 / 10);
	}
}
