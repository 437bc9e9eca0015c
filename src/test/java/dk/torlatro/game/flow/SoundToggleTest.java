package dk.torlatro.game.flow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.torlatro.android.ShadowPMAudioAPI;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.audio.AudioManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundToggleTest
{
	private final Device d = new Device();

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// The sound toggle turns the sound off (what plays stops, the toggle shows OFF, nothing
	// new plays); the options' Sound on/off (command 28) turns it on again.
	@Test
	public void toggleStopsTheSoundAndOptionsTurnItBackOn() throws Exception
	{
		d.boot(null);
		d.run(Device.TO_MENU + "; tap 160 300; frames 200");
		// the menus play no sound themselves: one is started here
		int handle = AudioManager.play(9);
		assertTrue(ShadowPMAudioAPI.playing.containsKey(handle));
		d.run("tap 52 462; frames 2");
		assertFalse(AudioManager.isEnabled());
		assertTrue(ShadowPMAudioAPI.playing.isEmpty());
		assertTrue(MainMenuTest.shows(40, 470, 0xB71C1C));
		assertEquals(-1, AudioManager.play(9));
		d.run("tap 220 259; frames 160; tap 160 264; frames 5");
		assertTrue(AudioManager.isEnabled());
	}
}
