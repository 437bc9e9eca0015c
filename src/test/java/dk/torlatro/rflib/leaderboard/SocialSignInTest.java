package dk.torlatro.rflib.leaderboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dk.torlatro.app.ShareHelper;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.leaderboard.social.FacebookSession;
import dk.torlatro.rflib.leaderboard.social.OsaoService;
import dk.torlatro.rflib.leaderboard.social.facebook.FacebookClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocialSignInTest
{
	private Device d;

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	// Sign in and out from the menu's social row; a won level (reported again) that passes a friend publishes the feed story
	@Test
	public void signInAndOutThenAWonLevelPublishesTheFeedStory() throws Exception
	{
		d = Social.boot(0);
		// Ann and her friend Bob on the board with no level completed
		d.server().addScore("10", "Ann", "2", 0);
		d.server().addScore("20", "Bob", "2", 0);
		d.run(Social.MENU + "; " + Social.SIGN_IN_OUT);
		Social.until(d, () -> d.server().friendsOf("10") != null && !TaskGate.isActive());
		assertTrue(FacebookSession.isLoggedIn());
		d.run(Social.SIGN_IN_OUT);
		Social.until(d, () -> !OsaoService.isSignedIn());
		assertFalse(FacebookSession.isLoggedIn());
		d.run(Social.SIGN_IN_OUT);
		Social.until(d, OsaoService::isSignedIn);
		Social.winLevel1(d);
		Social.until(d, () -> d.server().bestScore("10", "2") == 1);
		// once the won level's panel is up, a tap goes on: first to the story
		d.run("frames 200; tap 160 240");
		Social.until(d, () -> !FacebookClient.published.isEmpty());
		assertTrue(FacebookClient.published.get(0).getString("attachment").contains("I just passed Bob"));
		// a new best passing a friend by more than a point (the board behind the progress) finds him too
		LeaderboardEntry ann = new LeaderboardEntry(), bob = new LeaderboardEntry();
		bob.score = 1;
		ShareHelper share = new ShareHelper(3);
		share.onResult(ann, new LeaderboardEntry[] { bob, ann });
		assertTrue(share.hasMatch());
	}
}
