/*
 * Boots with two levels completed and the social user set up by Social, then signs in from the
 * menu. It runs frames until the server's best score for id 10 under key "2" is 2 and that user's
 * friends have been uploaded.
 */
package dk.torlatro.rflib.leaderboard;

import static org.junit.Assert.assertEquals;

import dk.torlatro.host.Device;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoreReportTest
{
	private Device d;

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// Signing in reports the levels completed and uploads the friends (a won level: SocialSignInTest)
	@Test
	public void signInReportsTheScoreAndUploadsTheFriends() throws Exception
	{
		d = Social.boot(2);
		d.run(Social.MENU + "; " + Social.SIGN_IN_OUT);
		Social.until(d, () -> d.server().bestScore("10", "2") == 2 && d.server().friendsOf("10") != null);
		// The friends arrive in the order Social.boot lists them.
		assertEquals(Arrays.asList("20", "30"), d.server().friendsOf("10"));
	}
}
