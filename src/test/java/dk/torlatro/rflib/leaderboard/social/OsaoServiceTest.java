package dk.torlatro.rflib.leaderboard.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import dk.torlatro.camera.WorldUpdater;
import dk.torlatro.host.Device;
import dk.torlatro.rflib.leaderboard.Leaderboard;
import dk.torlatro.rflib.leaderboard.LeaderboardCallback;
import dk.torlatro.rflib.leaderboard.LeaderboardEntry;
import dk.torlatro.rflib.leaderboard.TaskGate;
import dk.torlatro.rflib.leaderboard.social.facebook.FacebookClient;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The leaderboard's requests and answers against the server stand-in, called directly. */
@RunWith(RobolectricTestRunner.class)
public class OsaoServiceTest
{
	private Device d;
	private LeaderboardEntry mine;
	private LeaderboardEntry[] entries;
	private boolean failed;

	@Before
	public void boot() throws Exception
	{
		System.setProperty(FacebookClient.USER, "10:Ann <&> Co");
		System.setProperty(FacebookClient.FRIENDS, "");
		d = new Device();
		d.boot(null);
		// as GameMain.loadResources does, past what an earlier test left in the static state
		OsaoService.initRequests();
		OsaoService.clearSession();
		FacebookSession.login();
		TaskGate.clearDispatching();
	}

	@After
	public void shutdown()
	{
		d.shutdown();
	}

	private LeaderboardCallback callback()
	{
		entries = null;
		failed = false;
		return new LeaderboardCallback() {
			@Override
			public void onResult(LeaderboardEntry myScore, LeaderboardEntry[] all)
			{
				mine = myScore;
				entries = all;
			}

			@Override
			public void onFailure()
			{
				failed = true;
			}
		};
	}

	/** Polls the answers as the game's frames do. */
	private static void poll() throws Exception
	{
		OsaoService.processResponses();
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	private static void until(BooleanSupplier condition) throws Exception
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			assertTrue("timed out", i < 1000);
			poll();
		}
	}

	// The user's name goes out escaped and comes back whole; all 100 ranks asked for are read, ranks as the server gives them, the user's own entry found
	@Test
	public void aFullAnswerIsReadRankedWithTheUsersEntry() throws Exception
	{
		StringBuilder friends = new StringBuilder();
		for (int i = 1; i < 100; i++)
		{
			friends.append(i > 1 ? "," : "").append(100 + i).append(":F").append(i);
			d.server().addScore("" + (100 + i), "F" + i, "2", i / 2);
		}
		System.setProperty(FacebookClient.FRIENDS, friends.toString());
		WorldUpdater.levelIndex = 50;
		TaskGate.dispatch(TaskGate.TASK_FACEBOOK_AUTHORIZE);
		until(() -> d.server().bestScore("10", "2") == 50 && d.server().friendsOf("10") != null);
		Leaderboard.fetchLeaderboard(callback());
		until(() -> entries != null);
		assertEquals(100, entries.length);
		assertEquals("Ann <&> Co", entries[0].userName);
		assertSame(entries[0], mine);
		assertArrayEquals(new int[] { 1, 2, 2, 4 }, new int[] { entries[0].rank, entries[1].rank, entries[2].rank, entries[3].rank });
		assertEquals(49, entries[1].score);
	}

	// Offline: signed out, the leaderboard fails at once; with the server gone the request fails, and the next ask goes out again
	@Test
	public void withoutSignInOrServerTheLeaderboardFails() throws Exception
	{
		Leaderboard.fetchLeaderboard(callback());
		assertTrue(failed);
		TaskGate.dispatch(TaskGate.TASK_FACEBOOK_AUTHORIZE);
		until(() -> OsaoService.isSignedIn() && !TaskGate.isActive());
		d.server().stop();
		Leaderboard.fetchLeaderboard(callback());
		until(() -> failed);
		assertNull(entries);
		assertFalse(TaskGate.isActive());
		Leaderboard.fetchLeaderboard(callback());
		assertFalse(failed);
		until(() -> failed);
	}

	// A failed sign-in (cancelled: no user) frees TaskGate, so the next tap signs in
	@Test
	public void aFailedSignInLetsTheNextOneThrough() throws Exception
	{
		System.clearProperty(FacebookClient.USER);
		TaskGate.dispatch(TaskGate.TASK_FACEBOOK_AUTHORIZE);
		assertFalse(FacebookSession.isLoggedIn());
		System.setProperty(FacebookClient.USER, "10:Ann");
		TaskGate.dispatch(TaskGate.TASK_FACEBOOK_AUTHORIZE);
		until(OsaoService::isSignedIn);
		assertEquals("Ann", FacebookSession.getUserName());
	}
}
