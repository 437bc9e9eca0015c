package dk.torlatro.rflib.leaderboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;

import dk.torlatro.android.PMGraphics;
import dk.torlatro.app.Scheduler;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.timing.ModuleStepper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LeaderboardScreenTest
{
	private Device d;

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	/** A list field of the screen (app/Scheduler). */
	private static Object list(String name) throws Exception
	{
		java.lang.reflect.Field field = Scheduler.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/** Whether light text fills the middle of the screen, where the list has neither names nor scores and a message is centred. */
	private static boolean message()
	{
		int light = 0;
		for (int x = 100; x < 260; x++)
			for (int y = 215; y < 260; y++)
				if (Color.red(PMGraphics.screen.getPixel(x, y)) > 200 && Color.blue(PMGraphics.screen.getPixel(x, y)) > 200)
					light++;
		return light > 100;
	}

	// The leaderboard screen asks the server and lists the entries ranked, or shows its no-entries / offline text; Back returns
	@Test
	public void listsTheEntriesRankedOrShowsItsText() throws Exception
	{
		d = Social.boot(3);
		d.server().addScore("20", "Bob", "2", 5);
		d.server().addScore("30", "Cy\u2019", "2", 2); // a character beyond the font's 256 codes
		d.server().addScore("40", "Dan", "2", 9); // not a friend
		// signed out: no entries
		d.run(Social.MENU + "; " + Social.SCORES + "; frames 150");
		assertEquals(5, ModuleStepper.currentStep);
		assertTrue(message());
		d.run("key BACK; frames 250; " + Social.SIGN_IN_OUT);
		assertEquals(0, ModuleStepper.currentStep);
		Social.until(d, () -> d.server().bestScore("10", "2") == 3 && d.server().friendsOf("10") != null);
		d.run(Social.SCORES + "; frames 150");
		Social.until(d, () -> !TaskGate.isActive());
		d.run("frames 10");
		assertArrayEquals(new int[] { 1, 2, 3 }, (int[]) list("entryIds"));
		String[] names = (String[]) list("entryNames");
		assertArrayEquals(new String[] { "Bob", "Ann", "Cy" }, new String[] { names[0], names[1], names[2].substring(0, 2) });
		assertArrayEquals(new String[] { "5", "3", "2" }, (String[]) list("entryScores"));
		assertFalse(message());
		d.run("key BACK; frames 250");
		// offline, the server gone: the list kept from before gives way to the offline text
		d.server().stop();
		shadowOf((ConnectivityManager) d.activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		d.run(Social.SCORES + "; frames 150");
		assertEquals(5, ModuleStepper.currentStep);
		assertTrue(message());
		d.run("key BACK; frames 100");
		assertEquals(0, ModuleStepper.currentStep);
	}
}
