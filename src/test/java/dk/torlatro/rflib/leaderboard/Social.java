package dk.torlatro.rflib.leaderboard;

import static org.junit.Assert.assertTrue;

import dk.torlatro.camera.Play;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.leaderboard.social.facebook.FacebookClient;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** What the leaderboard job tests share: the player Ann and her friends, the menu's buttons, level 1 won. */
final class Social
{
	/** To the main menu, once its buttons have slid in. */
	static final String MENU = Device.TO_MENU + "; frames 150";
	static final String SIGN_IN_OUT = "tap 160 450", SCORES = "tap 243 339";
	/** Play from the menu, through the intro, then down, right and up onto the goal (tools/data/levels/lvl_nr_1.txt). */
	static void winLevel1(Device d) throws Exception
	{
		d.run("tap 145 192; frames 100");
		Play.intro(d);
		Play.move(d, Play.DOWN);
		Play.move(d, Play.RIGHT);
		Play.move(d, Play.UP);
	}

	/** Boots with the social user Ann (id 10), friend of Bob (20) and Cy (30), and that many levels completed. */
	static Device boot(int progress) throws Exception
	{
		System.setProperty(FacebookClient.USER, "10:Ann");
		System.setProperty(FacebookClient.FRIENDS, "20:Bob,30:Cy");
		File pmdata = File.createTempFile("pmdata", null);
		Files.write(pmdata.toPath(), new byte[] { (byte) progress, 0, 0, 0 });
		Device d = new Device();
		d.boot(pmdata.getPath());
		return d;
	}

	/** Runs frames until the condition holds: the sign-in and the server answer on threads of their own. */
	static void until(Device d, BooleanSupplier condition) throws Exception
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			assertTrue("timed out", i < 1000);
			d.frames(1);
			Thread.sleep(10);
		}
	}
}
